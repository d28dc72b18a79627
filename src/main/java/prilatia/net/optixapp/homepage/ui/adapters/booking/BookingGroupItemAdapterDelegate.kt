/*
 * Binds each BookingItem onto the shared card view holder: a title, a line of date, time and space
 * name, the space image, and a tap that passes the item to the optional listener.
 */
package prilatia.net.optixapp.homepage.ui.adapters.booking

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardSectionAdapterDelegate.HomepageCardViewHolder
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

/**
 * Cards of the user's bookings: title or space, day and time.
 */
class BookingGroupItemAdapterDelegate(
    private val items: List<BookingItem>,
    private val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<BookingItem>?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    /**
     * A single booking gets the full-size card and two or more get the regular card, chosen from
     * the list size.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = HomepageCardViewHolder(LayoutInflater.from(parent.context)
        .inflate(if (items.size == 1) R.layout.list_item_homepage_card_full_size else R.layout.list_item_homepage_card, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val item = items[position]
        val booking = item.booking
        with(holder as HomepageCardViewHolder) {
            val context = itemView.context
            // Falls back to wsName when bookingTitle is null, empty or only whitespace; for
            // example, a title of two spaces shows the space name.
            titleTextView.text = booking.bookingTitle?.takeIf { it.isNotBlank() } ?: booking.wsName
            // Reads as the check-in date from AppUtil, a comma, the booking time string, a middle
            // dot and the space name.
            linkTextView.text = "${AppUtil.dateStringMMMD(context, booking.checkinTime)}, ${booking.getBookingTimeString(context)} · ${booking.wsName}"
            imageView.loadUrlCenterCrop(booking.wsImageUrl)
            // With a null listener the tap does nothing.
            itemView.setOnClickListener { clickListener?.onItemClicked(item) }
        }
    }

    override fun itemCount(): Int = items.size
}
