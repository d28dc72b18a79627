package prilatia.net.optixapp.bookings.model

/**
 * How often a booking repeats; NEVER for a single booking, UNKNOWN for a rule the app can't show.
 */
enum class RecurrenceFrequency { NEVER, DAILY, WEEKLY, MONTHLY, YEARLY, UNKNOWN }
