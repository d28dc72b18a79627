package prilatia.net.optixapp.api

import org.json.JSONObject
import prilatia.net.optixapp.dataModels.BookingInfo

object APIBookingService {

    enum class MyBookingsCategory { ROOM, DESK }

    enum class MyBookingsTimeFilter { ACTIVE, PAST, NOW }

    /**
     * The bookings of a booking payload: its `bookings` array, or its single `booking`.
     */
    fun parseMyBookings(json: JSONObject): List<BookingInfo> {
        val array = json.optJSONArray("bookings") ?: return listOfNotNull(json.optJSONObject("booking")?.let { BookingInfo(it) })
        return (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let { BookingInfo(it) } }
    }
}
