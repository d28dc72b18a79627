/*
 * Shows a user's bookings as a RecyclerView list that mixes section headers and booking rows. Each
 * item carries an enum type whose integer value goes to getItemViewType, which picks the layout in
 * onCreateViewHolder and the branch in onBindViewHolder. A booking row shows month, day, resource
 * name and a time range. It adds a second range when the venue's offset differs from the adapter's
 * timezone. Tapping a row hands its booking to the listener.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar
import java.util.TimeZone

import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Items must pair each type with its matching subclass, because binding casts on the type alone
 * and a mismatch throws ClassCastException.
 */
class MyBookingsAdapter(
    val context: Context,
    val timezone: TimeZone,
    val items: ArrayList<MyBookingsAdapter.Item>,
    val listener: MyBookingsAdapterActionListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * One Calendar is shared by every bind, so each booking bind sets its time before reading
     * month and day.
     */
    private val calendar = AppUtil.getCalendarInstance(timezone)

    enum class MyBookingsAdapterItemType(val type: Int) {
        SECTION(1),
        CELL_BOOKING(2),
    }

    open class Item(val type: MyBookingsAdapterItemType)

    class SectionItem(val title: String, val bold: Boolean): MyBookingsAdapter.Item(MyBookingsAdapterItemType.SECTION)

    class BookingItem(val booking: BookingsQuery.Data1):
        MyBookingsAdapter.Item(MyBookingsAdapterItemType.CELL_BOOKING)

    private class SectionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val sectionGridLine = itemView.findViewById<View>(R.id.sectionTopBorder)
    }

    private class BookingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val dateMonthTextView: TextView = itemView.findViewById(R.id.dateMonthTextView)
        val dateDayTextView: TextView = itemView.findViewById(R.id.dateDayTextView)

        val nameTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val timeTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
    }

    interface MyBookingsAdapterActionListener {
        fun onItemClicked(booking: BookingsQuery.Data1)
    }

    override fun getItemViewType(position: Int): Int {
        // Any value other than SECTION's falls through to the booking layout in
        // onCreateViewHolder.
        return items[position].type.type
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == MyBookingsAdapterItemType.SECTION.type) {
            val view = inflater.inflate(R.layout.list_section_dense_w_title, parent, false)
            return SectionViewHolder(view)
        }
        val view = inflater.inflate(R.layout.list_item_dense_w_date_title_subtitle, parent, false)
        return BookingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (items[position].type) {
            MyBookingsAdapterItemType.SECTION -> {
                // This cast holds only while onCreateViewHolder maps the SECTION value to
                // SectionViewHolder.
                val sectionHolder = holder as SectionViewHolder
                val item = items[position] as SectionItem

                val sectionGridLine: View = sectionHolder.sectionGridLine
                // Holders are recycled, so visibility is set on every bind rather than left to the
                // layout.
                sectionGridLine.visibility = View.VISIBLE

                sectionHolder.titleTextView.text = item.title
                // Both branches set typeface and colour, so a recycled holder never keeps the
                // previous item's bold accent style.
                if (item.bold) {
                    sectionHolder.titleTextView.setTypeface(null, Typeface.BOLD)
                    sectionHolder.titleTextView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorAccent
                        )
                    )
                } else {
                    sectionHolder.titleTextView.setTypeface(null, Typeface.NORMAL)
                    sectionHolder.titleTextView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.black_secondary
                        )
                    )
                }
            }

            MyBookingsAdapterItemType.CELL_BOOKING -> {
                val bookingHolder = holder as BookingViewHolder
                val item = items[position] as BookingItem

                // The timestamp is multiplied by 1000 before going into timeInMillis, so
                // 1,700,000,000 becomes 1,700,000,000,000.
                calendar.timeInMillis = item.booking.start_timestamp() * 1000L

                bookingHolder.dateMonthTextView.text = AppUtil.month3Letters(context, calendar.get(Calendar.MONTH))
                // Pads to two digits, so day 5 shows as "05".
                bookingHolder.dateDayTextView.text = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))

                if (item.booking.resource() == null) {
                    bookingHolder.nameTextView.text = ""
                } else {
                    bookingHolder.nameTextView.text = item.booking.resource()?.fragments()?.resourceFragment()?.name() ?: ""
                }

                // The start and end strings come from different AppUtil helpers, both in the
                // adapter's timezone.
                val startTimeString = AppUtil.timeString(context, AppUtil.getDayMinutes(context, item.booking.start_timestamp(), timezone))
                val endTimeString = AppUtil.timeString(context, AppUtil.getDayMinutesWithHour0As24(context, item.booking.end_timestamp(), timezone))

                // A booking with no location passes -1 as its id.
                val itemLocationId: Int = item.booking.location()?.location_id()?.toInt() ?: -1
                val itemTimezone = AppUtil.getVenueLocationTimezone(context, itemLocationId, false)

                // Only the UTC offsets at the booking's start instant are compared, not the zone
                // identities. Two zones with equal offsets at that moment count as the same and
                // give a single line.
                val sameTimeZone = itemTimezone.getOffset(item.booking.start_timestamp() * 1000L) == timezone.getOffset(item.booking.start_timestamp() * 1000L)

                if (sameTimeZone) {
                    bookingHolder.timeTextView.text = "${startTimeString} - ${endTimeString}"
                } else {
                    val itemStartTimeString = AppUtil.timeString(context, AppUtil.getDayMinutes(context, item.booking.start_timestamp(), itemTimezone))
                    val itemEndTimeString = AppUtil.timeStringWithTimezone(context, item.booking.end_timestamp(), itemTimezone)

                    // The first line uses the adapter's timezone and the second the venue's, with
                    // its end time from timeStringWithTimezone.
                    bookingHolder.timeTextView.text = "${startTimeString} - ${endTimeString}\n${itemStartTimeString} - ${itemEndTimeString}"
                }

                // Both branches set the drawables and padding, so a recycled row never keeps
                // another booking's repeat icon.
                if (item.booking.recurrence() != null) { // Booking is recurring
                    bookingHolder.timeTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.repeat_small,
                        0, 0, 0
                    )
                    bookingHolder.timeTextView.compoundDrawablePadding = AppUtil.dpToPixel(4)
                } else { // Booking is not recurring
                    bookingHolder.timeTextView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, 0
                    )
                    bookingHolder.timeTextView.compoundDrawablePadding = 0
                }
                // Null slots are skipped by the safe call, and every present drawable is tinted
                // black_secondary.
                for (drawable in bookingHolder.timeTextView.compoundDrawables) {
                    drawable?.colorFilter = PorterDuffColorFilter(
                        ContextCompat.getColor(context, R.color.black_secondary),
                        PorterDuff.Mode.SRC_IN
                    )
                }

                // The listener is replaced on every bind, so it always captures the booking now
                // shown.
                holder.itemView.setOnClickListener { listener.onItemClicked(item.booking) }
            }
        }
    }
}
