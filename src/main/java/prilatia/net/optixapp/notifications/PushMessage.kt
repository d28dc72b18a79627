package prilatia.net.optixapp.notifications

/**
 * A push as the server sends it in the FCM data payload (msg_venue_id, msg_title, msg_body,
 * msg_type, msg_location_id).
 */
open class PushMessage(
    val venueId: Int,
    val title: String?,
    val body: String?,
    val type: String?,
    val locationId: Int = -1
) {
    companion object {
        /**
         * post_id makes a feed message, booking_id a booking message, a check-in type a plain one;
         * anything else opens its deep_link, or the path its type names, when tapped.
         */
        @JvmStatic
        fun fromFCMDataPayload(data: Map<String, String>): PushMessage {
            val venueId = data["msg_venue_id"]?.toIntOrNull() ?: -1
            val title = data["msg_title"]
            val body = data["msg_body"]
            val type = data["msg_type"]
            val locationId = data["msg_location_id"]?.toIntOrNull() ?: -1
            val bookingId = data["booking_id"]?.toIntOrNull()
            return when {
                data["post_id"] != null -> FeedPushMessage(venueId, title, body, type, data["post_id"]!!)
                bookingId != null -> BookingPushMessage(venueId, title, body, type, locationId, bookingId,
                    data["availability_in_min"]?.toIntOrNull() ?: 0)
                PushTypes.hasCheckInAction(type) || PushTypes.hasBookingEndingAction(type) ->
                    PushMessage(venueId, title, body, type, locationId)
                else -> GenericPushMessage(venueId, title ?: "", body ?: "", type ?: "",
                    data["on_click_type"], data["deep_link"] ?: type)
            }
        }
    }
}

/**
 * A new post in the venue's feed.
 */
class FeedPushMessage(venueId: Int, title: String?, body: String?, type: String?, val postId: String) :
    PushMessage(venueId, title, body, type)

/**
 * A booking about to end; availabilityInMin is how long it can still be extended.
 */
class BookingPushMessage(venueId: Int, title: String?, body: String?, type: String?, locationId: Int,
                         val bookingId: Int, val availabilityInMin: Int) :
    PushMessage(venueId, title, body, type, locationId)
