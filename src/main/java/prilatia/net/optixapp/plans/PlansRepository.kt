/*
 * Sits between callers and PlansRemoteDataStore, passing each request straight to the remote store
 * with no caching. getMemberPlans and getVenuePlans are turned into Flowables, and every other
 * call stays a Single. Each method except findBestPlanForBooking applies withDefaultThreading.
 */
package prilatia.net.optixapp.plans

import io.reactivex.Flowable
import io.reactivex.Single
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class PlansRepository(private val remoteDataStore: PlansRemoteDataStore, private val authManager: AuthManager) {

    /**
     * toFlowable emits the single map and then completes; an error from the store ends the
     * Flowable with that error.
     */
    fun getMemberPlans(): Flowable<HashMap<String, List<MemberPlan>>> = remoteDataStore
            .memberPlans()
            .toFlowable()
            .withDefaultThreading()

    /**
     * Takes the member id from AuthManager instead of from the caller, and applies no
     * withDefaultThreading, so scheduling is whatever the data store sets.
     */
    fun findBestPlanForBooking(wsId: Int, duration: Int): Single<Optional<MemberPlan>> = remoteDataStore
            .findBestPlanForBooking(authManager.memberId(), wsId, duration)

    fun getVenuePlans(venueId: Int): Flowable<List<MemberPlan>> = remoteDataStore
            .getVenuePlans(venueId)
            .toFlowable()
            .withDefaultThreading()

    fun getMemberPlanPrice(memberId: Int, planId: Int, startDate: String, endDate: String?) =
            remoteDataStore.getMemberPlanPrice(memberId, planId, startDate, endDate).withDefaultThreading()

    fun subscribeToPlan(memberId: Int, planId: Int?, startDate: String?, endDate: String?): Single<Optional<Invoice>> =
            remoteDataStore.subscribeToPlan(memberId, planId, startDate, endDate).withDefaultThreading()

    fun acceptPlan(memberId: Int, planId: Int) = remoteDataStore.acceptPlan(memberId, planId).withDefaultThreading()

    fun declinePlan(memberId: Int, planId: Int) = remoteDataStore.declinePlan(memberId, planId).withDefaultThreading()

    fun acceptTeamPlan(orgId: Int, planId: Int) = remoteDataStore.acceptTeamPlan(orgId, planId).withDefaultThreading()

    fun declineTeamPlan(orgId: Int, planId: Int) = remoteDataStore.declineTeamPlan(orgId, planId).withDefaultThreading()

}
