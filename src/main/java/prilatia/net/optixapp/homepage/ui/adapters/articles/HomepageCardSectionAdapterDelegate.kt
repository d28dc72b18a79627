/*
 * Shows homepage cards, such as articles or product collections, as one section of a
 * GroupItemRecyclerView. onCreateViewHolder inflates a full-size layout when the section has
 * exactly one card and the regular card layout otherwise, and onBindViewHolder passes the card at
 * the given position to HomepageCardViewHolder. The holder writes title, description and image,
 * and forwards clicks with the bound card to the optional listener.
 */
package prilatia.net.optixapp.homepage.ui.adapters.articles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

class HomepageCardSectionAdapterDelegate(
        items: List<HomepageCardItemUIModel>,
        val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<HomepageCardItemUIModel>?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    /**
     * The list reference is kept as passed, so the count and bound items follow any later change
     * to a mutable list given here.
     */
    private val items = items

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(getLayoutId(), parent, false)
        return HomepageCardViewHolder(itemView = view)
    }

    private fun getLayoutId(): Int = when (itemCount()) {
        1 -> R.layout.list_item_homepage_card_full_size
        else -> R.layout.list_item_homepage_card
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        (holder as HomepageCardViewHolder).bind(items[position], clickListener)
    }

    override fun itemCount(): Int = items.size

    class HomepageCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findImageView(R.id.articleImageView)
        val titleTextView: TextView = itemView.findTextView(R.id.titleTextView)
        val linkTextView: TextView = itemView.findTextView(R.id.linkTextView)

        fun bind(item: HomepageCardItemUIModel, clickListener: GroupItemRecyclerView.OnGroupItemClickListener<HomepageCardItemUIModel>?) {
            titleTextView.text = item.title
            // The link view shows description, not linkTarget; a null description leaves the view
            // empty.
            linkTextView.text = item.description
            imageView.loadUrlCenterCrop(item.image)
            // The listener is rebuilt per bind so a click reports the card now bound; with a null
            // clickListener a tap does nothing.
            itemView.setOnClickListener(View.OnClickListener { clickListener?.onItemClicked(item) })
        }
    }
}
