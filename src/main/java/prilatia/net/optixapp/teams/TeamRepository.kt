/*
 * Gives callers one entry point for team data by sending each call to one of two remote sources
 * and applying the default threading to the result. Detail, the membership update, the directory
 * and the specialty search go through TeamAPI. The other calls go through
 * TeamRemoteDataStoreRxImpl, which is built from three API service objects. Only the organization
 * list uses localStore: it reads the store as a cache and refills it from the network.
 */
package prilatia.net.optixapp.teams

import android.graphics.Bitmap

import io.reactivex.Flowable

import retrofit2.Retrofit

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIInvoicingService
import prilatia.net.optixapp.api.APITeamService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Only localStore is kept as a property; the other arguments are used just to build the two remote
 * sources below.
 */
class TeamRepository(
        app: PrilatiaApplication,
        retrofit: Retrofit,
        auth: AuthManager,
        venueManager: VenueManager,
        private val localStore: TeamsLocalDataStore) {
    /**
     * Source for every Flowable-returning call except the cache half of the organization list; the
     * deprecation names TeamAPI as its replacement.
     */
    @Deprecated("Use TeamAPI instead")
    private val remoteDataStore = TeamRemoteDataStoreRxImpl(APIUserService(app), APITeamService(app), APIInvoicingService(app))
    private val teamApi = TeamAPI(retrofit, app, auth, venueManager)

    /**
     * Returns a Single, unlike the remoteDataStore calls further down.
     */
    fun getTeamDetail(teamId: Int) = teamApi.getTeamDetail(teamId)
            .withDefaultThreading()

    fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean) = teamApi.updateTeamMembership(teamId, listOnDirectory)
            .withDefaultThreading()

    /**
     * invalidateCache defaults to true, which gives a network-only stream. With false, concatWith
     * subscribes to net only after cache completes, and take(1) cancels after the first item. A
     * cached list, even an empty one, is emitted alone and no request is made. If the cache
     * completes with no item, the network list is emitted and saved.
     */
    fun getUserOrganizations(onlyAdmin: Boolean, invalidateCache: Boolean = true): Flowable<List<Organization>> {
        val cache = localStore.getUserTeams()
        // Nothing runs yet: the request and the save to localStore happen only when net is
        // subscribed.
        val net = remoteDataStore.getUserOrganizations(onlyAdmin).doOnNext { localStore.saveUserTeams(it) }

        // Without invalidation, the first emission wins: cached teams if present, otherwise the network result
        return (if (invalidateCache) net else cache.concatWith(net).take(1)).withDefaultThreading()
    }

    fun getTeamDirectory() = teamApi.getTeamDirectory().withDefaultThreading()

    /**
     * Of the TeamAPI calls, only this one is turned into a Flowable; the other three stay Single.
     */
    fun searchTeamSpecialities(search: String) = teamApi.searchTeamSpecialities(search).withDefaultThreading().toFlowable()

    /**
     * From here on, each call passes straight to remoteDataStore and only adds threading through
     * RxUtils.
     */
    fun getCardsForOrganization(organizationId: Int) = remoteDataStore.getCardsForOrganization(organizationId)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun updateTeam(team: Organization) = remoteDataStore.updateTeam(team)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun deleteTeam(organizationId: Int) = remoteDataStore.deleteTeam(organizationId)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun addTeam(teamName: String, user: User): Flowable<Organization> = remoteDataStore.addTeam(teamName, user)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String> = remoteDataStore.setTeamLogo(organizationId, createdBitmap)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun getTeamPlans(organizationId: Int) = remoteDataStore.getTeamPlans(organizationId)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun getTeamMember(organizationId: Int) = remoteDataStore.getTeamMember(organizationId)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun addTeamMembers(organizationId: Int, newParticipants: ArrayList<Participant>) = remoteDataStore.addTeamMembers(organizationId, newParticipants)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun removeTeamMembers(peopleId: Int) = remoteDataStore.removeTeamMembers(peopleId)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun setTeamAdmin(organizationId: Int, userId: Int) = remoteDataStore.setTeamAdmin(organizationId, userId)
            .compose(RxUtils.flowableWithDefaultThreading())

    fun revokeTeamAdmin(organizationId: Int, userId: Int) = remoteDataStore.revokeTeamAdmin(organizationId, userId)
            .compose(RxUtils.flowableWithDefaultThreading())

}
