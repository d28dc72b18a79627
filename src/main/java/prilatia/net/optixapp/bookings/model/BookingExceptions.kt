package prilatia.net.optixapp.bookings.model

/**
 * The booking spec with this id is no longer held by the planner, e.g. after the app was restarted.
 */
class BookingSpecExpiredException(val specId: Int) : RuntimeException("Booking spec $specId has expired")

/**
 * The chosen time is outside the location's opening hours.
 */
class BookingOffVenueHoursException(message: String = "Booking is outside of opening hours") : Exception(message)

/**
 * The chosen day is further ahead than the workspace may be booked.
 */
class BookingOffWorkspaceDaysLimitException(message: String = "Booking is too far in the future") : Exception(message)
