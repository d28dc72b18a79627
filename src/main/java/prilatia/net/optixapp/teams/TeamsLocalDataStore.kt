package prilatia.net.optixapp.teams

import io.reactivex.Flowable

import prilatia.net.optixapp.teams.model.Organization

/**
 * The member's teams kept on the device between reads.
 */
interface TeamsLocalDataStore {
    /** Completes empty when nothing is kept. */
    fun getUserTeams(): Flowable<List<Organization>>
    fun saveUserTeams(teams: List<Organization>)
}
