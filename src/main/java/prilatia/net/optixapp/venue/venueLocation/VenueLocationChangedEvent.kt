package prilatia.net.optixapp.venue.venueLocation

/**
 * Sent on the RxBus after the user selected another location.
 */
data class VenueLocationChangedEvent(val locationId: Int)
