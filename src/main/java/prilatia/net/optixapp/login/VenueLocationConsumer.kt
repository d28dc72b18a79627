/*
 * Opens the venue location profile for the first location in a loaded list; a null list throws
 * through checkNotNull and an empty list does nothing.
 */
package prilatia.net.optixapp.login

import io.reactivex.functions.Consumer

import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

internal class VenueLocationConsumer(private val outer: ViewVenueProfileClickListener) : Consumer<List<VenueLocation>> {

    override fun accept(locationList: List<VenueLocation>?) {
        val location = checkNotNull(locationList)
        when {
            location.isNotEmpty() -> OptixNavUtils.Venue.showVenueLocationProfile(outer.activity, location[0].locationId)
        }
    }

}
