package prilatia.net.optixapp.feed.adapter

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.feed.model.FeedItem

/**
 * Base of the feed lists: the items in order; subclasses make the cards.
 */
abstract class FeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected val items = ArrayList<FeedItem>()

    override fun getItemCount() = items.size

    /** Null outside the list. */
    fun getItemAt(position: Int): FeedItem? = items.getOrNull(position)
}
