/*
 * Declares the server calls behind the plans feature, each returning a Single of the parsed
 * result. The interface fixes only the shapes of the calls; implementations perform the requests.
 */
package prilatia.net.optixapp.plans

import io.reactivex.Single

import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.utilities.Optional

/**
 * Remote source of the member's plans, the venue's plans and plan subscriptions.
 */
interface PlansRemoteDataStore {
    fun allPlans(): Single<List<MemberPlan>>

    fun memberPlans(): Single<HashMap<String, List<MemberPlan>>>

    /**
     * The result is an Optional, so a caller has to handle the case where no plan is returned.
     */
    fun findBestPlanForBooking(memberId: Int, wsId: Int, durationInSeconds: Int): Single<Optional<MemberPlan>>

    fun getVenuePlans(venueId: Int): Single<List<MemberPlan>>

    fun getMemberPlanPrice(memberId: Int, planId: Int, startDate: String, endDate: String?): Single<Invoice>

    /**
     * Unlike getMemberPlanPrice, the plan id and both dates are nullable here, and the invoice
     * comes back as an Optional.
     */
    fun subscribeToPlan(memberId: Int, planId: Int?, startDate: String?, endDate: String?): Single<Optional<Invoice>>

    fun acceptPlan(memberId: Int, planId: Int): Single<Boolean>

    fun declinePlan(memberId: Int, planId: Int): Single<Boolean>

    fun acceptTeamPlan(orgId: Int, planId: Int): Single<Boolean>

    fun declineTeamPlan(orgId: Int, planId: Int): Single<Boolean>
}
