/*
 * Use-case functions that turn repository streams into resource availability for the selected
 * location and a count of the user's organizations.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Flowable

import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.venue.VenueRepository

fun getResourceAvailability(
    bookingRepo : BookingsRepository,
    venueRepo : VenueRepository,
    bookingSpecId: Int,
    invalidCache : Boolean) : Flowable<List<ResourceAvailability>> {
    // Blocks the calling thread until the selected location emits and takes only that first value,
    // so later location changes do not affect the returned stream.
    val placeId = venueRepo.selectedLocationId.blockingFirst()
    return bookingRepo.getResourceAvailability(placeId, bookingSpecId, invalidCache)
}

fun getTeamMembershipCount(
    teamsRepo : TeamRepository,
    invalidateCache : Boolean = false
) : Flowable<Int> {
    return teamsRepo.getUserOrganizations(false, invalidateCache)
            .map { it.size }
            .onErrorReturn { 0 }
}
