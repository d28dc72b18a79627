/*
 * Implements VenueLocalDataStore in memory: venue, locations and workspaces are written to and
 * read from fields of APIVenueService, while available workspaces and filters live in two maps
 * keyed by type. Getters wrap the read in a Flowable that runs only on subscription, so a
 * subscriber sees the value current when it subscribes, not when the getter was called. The
 * selected location id is read from PersistenceUtil instead.
 */
package prilatia.net.optixapp.venue

import io.reactivex.Flowable
import io.reactivex.Maybe
import java.util.concurrent.ConcurrentHashMap
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Venue data kept for the life of the process. Venue, locations and workspaces are the ones the
 * rest of the app reads from APIVenueService.
 */
class VenueInMemoryCache(private val app: PrilatiaApplication) : VenueLocalDataStore {

    /**
     * Keyed by workspace type; saving again for the same type replaces the earlier list.
     */
    private val availableWorkspaces = ConcurrentHashMap<String, List<Workspace>>()
    /**
     * Keyed by booking type, apart from the workspace-type keys above.
     */
    private val filters = ConcurrentHashMap<String, FilterSettings>()

    override fun saveVenue(venue: Venue) {
        // Writes through to the shared field, so every reader of APIVenueService.venue sees the
        // new venue, not only this store's getters.
        APIVenueService.venue = venue
    }

    override fun saveVenueLocations(locations: List<VenueLocation>) {
        APIVenueService.venueLocations = locations
    }

    override fun saveWorkspaces(workspaces: List<Workspace>) {
        APIVenueService.workspaces = workspaces
    }

    override fun saveAvailableWorkspaces(type: String, workspaces: List<Workspace>) {
        availableWorkspaces[type] = workspaces
    }

    override fun saveWorkspaceFilters(bookingType: String, filter: FilterSettings) {
        filters[bookingType] = filter
    }

    override fun getVenue(): Flowable<Venue> = stored { APIVenueService.venue }

    override fun getVenueLocations(): Flowable<List<VenueLocation>> = stored { APIVenueService.venueLocations }

    /**
     * Unlike the other getters this one does not read memory: it reads the persisted selection
     * when subscribed.
     */
    override fun getSelectedLocationId(): Flowable<Int> =
        Flowable.fromCallable { PersistenceUtil.getSelectedVenueLocationId(app) }

    override fun getWorkspaces(): Flowable<List<Workspace>> = stored { APIVenueService.workspaces }

    override fun getAvailableWorkspaces(workspaceType: String): Flowable<List<Workspace>> =
        stored { availableWorkspaces[workspaceType] }

    override fun getWorkspaceFilters(bookingType: String): Flowable<FilterSettings> = stored { filters[bookingType] }

    /** Read on subscription; completes empty while nothing is stored. */
    private fun <T : Any> stored(value: () -> T?): Flowable<T> = Maybe.fromCallable<T> { value() }.toFlowable()
}
