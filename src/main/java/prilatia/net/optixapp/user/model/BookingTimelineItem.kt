/*
 * Timeline entry for a booking, on top of the title and timestamp given to TimelineItem: the
 * booking ID, start and end times read from the JSON keys "checkin" and "checkout", and an invitee
 * list that may be null.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BookingTimelineItem(
        title: String,
        timestamp: Int,
        /**
         * ID of the booking.
         */
        @Expose
        val bookingId: Int,
        @Expose
        @SerializedName("checkin")
        val startTimestamp: Int,
        @Expose
        @SerializedName("checkout")
        val endTimestamp: Int,
        /**
         * List of invitees in the booking
         */
        @Expose
        val invitees: List<BookingTimelineItemInvitee>?) : TimelineItem(title, timestamp) {}
