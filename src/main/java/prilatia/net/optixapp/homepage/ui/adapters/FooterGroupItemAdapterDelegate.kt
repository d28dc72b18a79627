/*
 * Supplies one empty View, full width and as tall as the active booking bottom panel dimension,
 * with nothing to bind.
 */
package prilatia.net.optixapp.homepage.ui.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView

/**
 * Space at the end of the home page, so the active booking tray hides no group.
 */
class FooterGroupItemAdapterDelegate : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(View(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.active_booking_bottom_panel_height))
    }) {}

    /**
     * Nothing to bind, because the view has no content.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {}

    /**
     * Always one row, whatever the data.
     */
    override fun itemCount(): Int = 1
}
