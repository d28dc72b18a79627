/*
 * Keeps homepage groups in an in-memory cache under one key per location, stamping each entry with
 * the time it was stored. putGroups writes the entry, and getGroups reads it back, discards it
 * once it fails the one-minute freshness check, and returns only the list.
 */
package prilatia.net.optixapp.homepage.data

import io.reactivex.Maybe
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.utilities.TimeSource

class HomepageMemoryCache(
    private val cache: MemoryCache,
    private val timeSource: TimeSource
) : HomepageLocalStorage {

    companion object {

        private val FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5)
        private val ONE_MINUTES = TimeUnit.MINUTES.toMillis(1)
    }

    private val now
        get() = timeSource.currentTimeMillis()

    /**
     * The Maybe completes empty when no entry exists for the location or when isValid rejects it
     * for the current time and a 60,000 ms window, so a stale entry reads the same as a missing
     * one.
     */
    override fun getGroups(locationId: Int): Maybe<List<Group>> {
        return cache.get<InMemoryHomepageGroups>("homepage_groups_$locationId")
            .filter { it.isValid(now, ONE_MINUTES) }
            .map { it.groups }
    }

    override fun putGroups(locationId: Int, groups: List<Group>) {
        cache.put(
            "homepage_groups_$locationId",
            InMemoryHomepageGroups(groups, now)
        )
    }

    data class InMemoryHomepageGroups(
        val groups: List<Group>,
        val timestamp: Long
    ) : MemoryCache.TimelyObject(timestamp)
}
