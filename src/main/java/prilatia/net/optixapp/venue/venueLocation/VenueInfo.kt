package prilatia.net.optixapp.venue.venueLocation

import prilatia.net.optixapp.dataModels.Venue

/**
 * One venue of a network with its locations; venues is null when the venue could not be read.
 */
class VenueInfo(val venues: Venue?, val locations: List<VenueLocation>)
