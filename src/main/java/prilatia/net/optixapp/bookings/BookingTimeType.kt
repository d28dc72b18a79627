package prilatia.net.optixapp.bookings

/** Which bookings a list asks for: ending from now on, started before now, or in progress. */
enum class BookingTimeType {
    Active,
    Past,
    Now
}
