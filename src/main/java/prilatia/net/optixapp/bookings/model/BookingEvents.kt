package prilatia.net.optixapp.bookings.model

/**
 * Sent on the RxBus after a booking was extended, so active bookings are reloaded.
 */
class BookingExtendedEvent

/**
 * Sent on the RxBus after a booking was cancelled, so active bookings are reloaded.
 */
class BookingCancelledEvent
