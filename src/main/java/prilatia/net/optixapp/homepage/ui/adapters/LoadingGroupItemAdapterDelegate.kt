/*
 * Shows one placeholder tile per LoadingItem in the action tile layout. Nothing is bound, so every
 * tile stays blank.
 */
package prilatia.net.optixapp.homepage.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.LoadingItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView

/**
 * Blank tiles shown while the home page loads.
 */
class LoadingGroupItemAdapterDelegate(private val items: List<LoadingItem>) : GroupItemRecyclerView.GroupAdapterDelegate() {

    /**
     * Uses the same layout as the action tiles, so the placeholders take their shape.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_homepage_action, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {}

    /**
     * The count follows the list passed in; an empty list shows no tiles.
     */
    override fun itemCount(): Int = items.size
}
