/*
 * Keeps recent booking data in a MemoryCache and serves it only while it is fresh and current.
 * Availability is kept for one spec at a time for a minute, booking lists per category for five
 * minutes, and active bookings per category for a minute. Each entry records the generation
 * counter and time it was saved under. Invalidation raises the counters instead of deleting, so
 * outdated entries are filtered out on read, and each reader gets a Flowable that emits one list
 * or completes empty.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.api.APIBookingService
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.venue.venueLocation.VenueLocationChangedEvent

/**
 * Short-lived copies of availability and booking lists. A miss completes empty, so
 * concat(cache, api).take(1) falls through to the backend.
 */
class BookingInMemoryCache(
    private val cache: MemoryCache,
    private val timeSource: TimeSource
) {
    companion object {
        private val ONE_MINUTE = TimeUnit.MINUTES.toMillis(1)
        private val FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5)
    }

    /** Bumped on every invalidation; entries of an older generation are never served. */
    private var generation = 0
    /**
     * A separate counter for active bookings, so they can be dropped alone while ordinary lists
     * stay readable.
     */
    private var activeGeneration = 0

    /**
     * Read anew on each use through the injected TimeSource.
     */
    private val now get() = timeSource.currentTimeMillis()

    init {
        // Availability is asked per location: another location's answer is not served after a switch.
        RxBus.instance().observe().ofType(VenueLocationChangedEvent::class.java).subscribe { invalidateMemory() }
    }

    /**
     * One slot holds the last spec saved. A read for another spec misses, and so does an entry
     * past one minute or saved before an invalidation.
     */
    fun getResourceAvailability(spec: BookingPlanner.BookingSpec): Flowable<List<ResourceAvailability>> =
        cache.get<Entry<List<ResourceAvailability>>>("booking_availability")
            .filter { it.key == spec && it.generation == generation && it.isValid(now, ONE_MINUTE) }
            .map { it.value }
            .toFlowable()

    fun saveAvailableResources(spec: BookingPlanner.BookingSpec, list: List<ResourceAvailability>) {
        // Overwrites whatever spec was cached before.
        cache.put("booking_availability", Entry(spec, list, generation, now))
    }

    /**
     * Each category has its own cache key, built from its string form.
     */
    fun getBookings(category: APIBookingService.MyBookingsCategory): Flowable<List<BookingInfo>> =
        read("bookings_$category", generation, FIVE_MINUTES)

    fun saveBookings(list: List<BookingInfo>, category: APIBookingService.MyBookingsCategory) {
        cache.put("bookings_$category", Entry(category, list, generation, now))
    }

    fun getActiveBookings(category: APIBookingService.MyBookingsCategory): Flowable<List<BookingInfo>> =
        read("active_bookings_$category", activeGeneration, ONE_MINUTE)

    fun saveActiveBookings(list: List<BookingInfo>, category: APIBookingService.MyBookingsCategory) {
        // Tagged with activeGeneration, so invalidateActiveBooking alone makes it unreadable.
        cache.put("active_bookings_$category", Entry(category, list, activeGeneration, now))
    }

    /**
     * Invalidates everything: ordinary entries here, and active ones through the second call.
     */
    fun invalidateMemory() {
        generation++
        invalidateActiveBooking()
    }

    fun invalidateActiveBooking() {
        activeGeneration++
    }

    /**
     * Example: an entry saved under generation 3 is never emitted once invalidateMemory has raised
     * generation to 4, however young it is.
     */
    private fun read(key: String, gen: Int, maxAge: Long): Flowable<List<BookingInfo>> =
        cache.get<Entry<List<BookingInfo>>>(key)
            .filter { it.generation == gen && it.isValid(now, maxAge) }
            .map { it.value }
            .toFlowable()

    /**
     * key is compared only for availability; booking entries store their category there but are
     * told apart by cache key.
     */
    private class Entry<T>(val key: Any, val value: T, val generation: Int, storedAt: Long) :
        MemoryCache.TimelyObject(storedAt)
}
