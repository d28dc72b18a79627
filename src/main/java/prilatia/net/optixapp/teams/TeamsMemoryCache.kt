/*
 * Keeps the member's teams in the shared MemoryCache under one fixed key. Saving stores a toList
 * copy, so later changes to the caller's list do not reach the cached value.
 */
package prilatia.net.optixapp.teams

import io.reactivex.Flowable

import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.teams.model.Organization

class TeamsMemoryCache(private val cache: MemoryCache) : TeamsLocalDataStore {

    override fun getUserTeams(): Flowable<List<Organization>> = cache.get<List<Organization>>(KEY).toFlowable()

    override fun saveUserTeams(teams: List<Organization>) = cache.put(KEY, teams.toList())

    private companion object {
        const val KEY = "user_teams"
    }
}
