/*
 * Stores venue data, venue locations, workspace lists and per-booking-type filters in a key-value
 * disk cache, and reads them back. Saves are plain synchronous puts. Each read looks up the cache
 * once and passes the value through getIfPresent inside a Flowable. Lists are wrapped in entry
 * classes so that each key maps to one concrete class. The selected location id is the exception:
 * it comes from PersistenceUtil, not from the cache.
 */
package prilatia.net.optixapp.venue

import io.reactivex.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.persistence.DiskCache
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.getIfPresent
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class VenueDiskCache(
    private val app: PrilatiaApplication,
    private val cache: DiskCache
) : VenueLocalDataStore {

    override fun saveVenue(venue: Venue) {
        cache.put(CacheKeys.VENUE, venue)
    }

    override fun saveVenueLocations(locations: List<VenueLocation>) {
        cache.put(CacheKeys.VENUE_LOCATIONS, VenueLocationsEntry(locations))
    }

    override fun saveWorkspaces(workspaces: List<Workspace>) {
        cache.put(CacheKeys.WORKSPACES, WorkspacesEntry(workspaces))
    }

    override fun saveAvailableWorkspaces(type: String, workspaces: List<Workspace>) {
        // The type is part of the key, so each workspace type gets its own entry. For example,
        // "desk" is stored under available_ws_desk.
        cache.put("available_ws_$type", WorkspacesEntry(workspaces))
    }

    override fun getVenue(): Flowable<Venue> {
        // Flowable.just takes a value that is already computed, so the cache is read when this
        // method is called, not when a subscriber arrives.
        return Flowable.just(cache.get(CacheKeys.VENUE, Venue::class.java)).getIfPresent()
    }

    override fun getVenueLocations(): Flowable<List<VenueLocation>> {
        return Flowable.just(cache.get(CacheKeys.VENUE_LOCATIONS, VenueLocationsEntry::class.java))
            .getIfPresent().map { it.entries }
    }

    override fun getSelectedLocationId(): Flowable<Int> {
        // This read skips getIfPresent and emits whatever PersistenceUtil returns.
        return Flowable.just(PersistenceUtil.getSelectedVenueLocationId(app))
    }

    override fun getWorkspaces(): Flowable<List<Workspace>> {
        return Flowable.just(cache.get(CacheKeys.WORKSPACES, WorkspacesEntry::class.java))
            .getIfPresent().map { it.entries }
    }

    override fun getAvailableWorkspaces(workspaceType: String): Flowable<List<Workspace>> {
        return Flowable.just(cache.get("available_ws_$workspaceType", WorkspacesEntry::class.java))
            .getIfPresent().map { it.entries }
    }

    override fun saveWorkspaceFilters(bookingType: String, filter: FilterSettings) {
        // The booking_filter_ prefix keeps filters apart from the available_ws_ keys, even when
        // the type string is the same.
        cache.put("booking_filter_$bookingType", filter)
    }

    override fun getWorkspaceFilters(bookingType: String): Flowable<FilterSettings> {
        return Flowable.just(cache.get("booking_filter_$bookingType", FilterSettings::class.java))
            .getIfPresent()
    }

    private object CacheKeys {
        const val VENUE = "venue"
        const val VENUE_LOCATIONS = "venue_locations"
        const val WORKSPACES = "venue_ws"
    }

    /**
     * A List class token cannot carry its element type, so each list is stored inside a named
     * class that can be passed to cache.get. Because every parameter has a default, Kotlin also
     * generates a no-argument constructor.
     */
    data class VenueLocationsEntry(
        val entries: List<VenueLocation> = emptyList()
    )

    data class WorkspacesEntry(
        val entries: List<Workspace> = emptyList()
    )
}
