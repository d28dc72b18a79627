/*
 * Binds each WorkspaceItem onto the shared card view holder: the workspace title, its availability
 * text, its large image, and a tap that passes the item to the optional listener.
 */
package prilatia.net.optixapp.homepage.ui.adapters.availability

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardSectionAdapterDelegate.HomepageCardViewHolder
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

/**
 * Cards of spaces free soon, with their first free time.
 */
class AvailabilitySectionAdapterDelegate(
    private val items: List<WorkspaceItem>,
    private val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<WorkspaceItem>?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    /**
     * The layout depends on the whole list size, not the position. One item gets the full-size
     * card and two or more get the regular card, so every holder of this delegate has the same
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = HomepageCardViewHolder(LayoutInflater.from(parent.context)
        .inflate(if (items.size == 1) R.layout.list_item_homepage_card_full_size else R.layout.list_item_homepage_card, parent, false))

    /**
     * The position indexes items directly, so it must lie within 0 until itemCount().
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val item = items[position]
        with(holder as HomepageCardViewHolder) {
            titleTextView.text = item.workspace.title
            linkTextView.text = item.workspace.times.getAvailableString(itemView.context)
            // A workspace without an image passes null to the loader.
            imageView.loadUrlCenterCrop(item.workspace.image?.large)
            // With a null listener the tap does nothing.
            itemView.setOnClickListener { clickListener?.onItemClicked(item) }
        }
    }

    override fun itemCount(): Int = items.size
}
