package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.dataModels.BookingInfo

/**
 * The bookings a create or update request made.
 */
class BookingInfos(val bookings: List<BookingInfo>) {
    fun first(): BookingInfo? = bookings.firstOrNull()
}
