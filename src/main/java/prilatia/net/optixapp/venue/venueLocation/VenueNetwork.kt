/*
 * Models a venue network with its id, name and per-venue info.
 */
package prilatia.net.optixapp.venue.venueLocation

class VenueNetwork (
        val networkId:Int,
        val name: String,
        val venueInfos: List<VenueInfo> )
