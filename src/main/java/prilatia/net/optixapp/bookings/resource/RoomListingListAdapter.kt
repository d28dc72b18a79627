/*
 * Shows available resource items as room rows in a RecyclerView. Row taps go to the given click
 * listener, and taps on the favourite box go to the callback with the row's current position; the
 * adapter does not change its own data for either. The host then updates the item's isFavo and can
 * notify a change with a LikePayload, which redraws only the checkbox. Any other rebind fills
 * every view from the item.
 */
package prilatia.net.optixapp.bookings.resource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadCenterCrop

/** Rooms free in the listing's window: photo, name, capacity, when free, and a favourite toggle. */
class RoomListingListAdapter(
    private val context: Context,
    private val data: ArrayList<AvailableResourceListItem>,
    private val listener: View.OnClickListener,
    selectedTimestamp: Int,
    private val callback: AdapterCallback
) : RecyclerView.Adapter<RoomListingListAdapter.RoomViewHolder>() {

    /**
     * Implemented by the host to record a favourite change; favorite is the checkbox's state just
     * after the tap.
     */
    interface AdapterCallback {
        fun onFavoriteStatusChanged(position: Int, favorite: Boolean)
    }

    /** Rebinds only the favourite toggle. */
    class LikePayload

    private val inflater = LayoutInflater.from(context)

    class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.roomImageView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val subtitleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
        val statusTextView: TextView = itemView.findViewById(R.id.statusTextView)
        val favoriteCheckBox: CheckBox = itemView.findViewById(R.id.favoriteCheckBox)
    }

    /**
     * Exposes the same list the adapter binds, not a copy.
     */
    fun getResources(): List<AvailableResourceListItem> = data

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val holder = RoomViewHolder(inflater.inflate(R.layout.list_item_room_listing, parent, false))
        holder.itemView.setOnClickListener(listener)
        holder.favoriteCheckBox.setOnClickListener {
            // adapterPosition is negative while the holder is not bound to an item, for example
            // during a removal, so such taps are dropped.
            val position = holder.adapterPosition
            if (position >= 0) callback.onFavoriteStatusChanged(position, holder.favoriteCheckBox.isChecked)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int, payloads: MutableList<Any>) {
        // A LikePayload skips reloading the image and texts; an empty payload list falls through
        // to the full bind.
        if (payloads.any { it is LikePayload }) holder.favoriteCheckBox.isChecked = data[position].isFavo
        else onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val item = data[position]
        val availability = item.availability
        holder.titleTextView.text = availability.title
        // A null capacity counts as 1, both for choosing the plural form and for the number shown.
        holder.subtitleTextView.text = context.resources.getQuantityString(R.plurals.room_listing_capacity,
                availability.capacity ?: 1, availability.capacity ?: 1)
        holder.statusTextView.text = availability.times.getAvailableString(context)
        holder.favoriteCheckBox.isChecked = item.isFavo
        // The image is loaded only when a large image exists and isHttpUrl accepts it; otherwise
        // the image view is not touched.
        availability.image?.large?.takeIf { it.isHttpUrl() }?.let { holder.imageView.loadCenterCrop(it) }
    }
}
