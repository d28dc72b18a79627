/*
 * Talks to the back end's plan endpoints through a Retrofit proxy of the private Api interface and
 * turns the replies into app models. Each request method except allPlans reads the access token
 * from AuthManager at call time and sends it as the access_token header. Each then converts the
 * body with convertToJson or unwrap and applies onNewThread. memberPlans also reads the current
 * venue from VenueManager to filter and group plans, so a venue must be chosen before it runs.
 * Form posts build their fields in a HashMap that is sent as one FieldMap.
 */
package prilatia.net.optixapp.plans

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.plans.model.PlanKotlin
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager

class PlansApi(retrofit: Retrofit, private val auth: AuthManager, private val venueManager: VenueManager) : PlansRemoteDataStore {

    /**
     * Created once in the constructor from the injected Retrofit, so every request below shares
     * its base URL and client.
     */
    private val api: Api = retrofit.create(Api::class.java)

    /**
     * Throws UnsupportedOperationException as soon as it is called, before any Single exists, so
     * the error reaches the caller directly and not through onError.
     */
    override fun allPlans(): Single<List<MemberPlan>> =
            throw UnsupportedOperationException("Not supported. The app should not fetch all plans organization has due to heavy latency.")

    /**
     * Fetches the signed-in member with the organizations, member_plans, organization_plans and
     * plan_usage scopes, then builds a map from group title to plans, keeping only plans whose
     * venueId equals the current venue.
     */
    override fun memberPlans(): Single<HashMap<String, List<MemberPlan>>> =
            api.getMemberPlans(auth.accessToken(), auth.memberId().toString(), "organizations,member_plans,organization_plans,plan_usage")
                    .convertToJson()
                    .map {
                        val map = HashMap<String, List<MemberPlan>>()
                        val planJsonArray = it.getJSONArray("plans")
                        // Each element of the plans array becomes one MemberPlan, in response
                        // order; a missing plans key makes getJSONArray throw, which fails the
                        // Single.
                        val plans = (0 until planJsonArray.length()).map { MemberPlan(planJsonArray.getJSONObject(it)) }

                        // A plan can land in both groups: one with mpId 4, opId 9 and team name
                        // "Design" is added to "Personal plan" and to "Design", while one with
                        // both ids at -1 is dropped even at the right venue.
                        for (plan in plans) {
                            if (venueManager.getVenueId() == plan.venueId) {

                                if (plan.mpId > -1) {
                                    if (map["Personal plan"] == null) {
                                        map["Personal plan"] = arrayListOf(plan)
                                    } else {
                                        // Appending builds a new list from the old entries plus
                                        // this plan, so each group keeps the order in which plans
                                        // arrived.
                                        map["Personal plan"] = arrayListOf<MemberPlan>() + (map["Personal plan"] ?: emptyList()) + plan
                                    }
                                }

                                // Team groups are keyed by teamName, so plans whose team names are
                                // equal share one entry.
                                if (plan.opId > -1) {
                                    if (map[plan.teamName] == null) {
                                        map[plan.teamName] = arrayListOf(plan)
                                    } else {
                                        map[plan.teamName] = arrayListOf<MemberPlan>() + (map[plan.teamName] ?: emptyList()) + plan
                                    }
                                }

                            }
                        }

                        // With no plan at the current venue this is an empty map, not an error.
                        map
                    }
                    .onNewThread()

    /**
     * onErrorReturn comes last, so a failure in the request, in convertToJson or in the map ends
     * as an empty Optional and the returned Single never signals an error.
     */
    override fun findBestPlanForBooking(memberId: Int, wsId: Int, durationInSeconds: Int): Single<Optional<MemberPlan>> =
            api.findBestPlanForBooking(auth.accessToken(), memberId, wsId, durationInSeconds)
                    .convertToJson()
                    .onNewThread()
                    .map {
                        // The response is not parsed; no plan is ever picked
                        Optional.empty<MemberPlan>()
                    }
                    .onErrorReturn { Optional.empty<MemberPlan>() }


    /**
     * Asks for the venue with the plans scope; the portal query takes its default of "1" because
     * this call leaves it out. Unlike memberPlans, the plans are neither filtered by venue nor
     * grouped.
     */
    override fun getVenuePlans(venueId: Int): Single<List<MemberPlan>> =
            api.getVenuePlans(auth.accessToken(), venueId.toString(), "plans")
                    .convertToJson()
                    .map {
                        val planJsonArray = it.getJSONArray("plans")
                        (0 until planJsonArray.length()).map { MemberPlan(planJsonArray.getJSONObject(it)) }
                    }
                    .onNewThread()

    /**
     * The reply must hold an invoice object, since getJSONObject throws otherwise and the Single
     * fails.
     */
    override fun getMemberPlanPrice(memberId: Int, planId: Int, startDate: String, endDate: String?) =
            api.getMemberPlanPrice(
                    auth.accessToken(),
                    hashMapOf<String, Any>("member_id" to memberId, "plan_id" to planId, "start_date" to startDate).apply {
                        // A null or empty endDate means an open-ended plan: memberId 5, planId 2
                        // and endDate "" send member_id=5, plan_id=2, start_date and no_end=true,
                        // with no end_date field.
                        if (endDate == null || endDate.isEmpty()) {
                            this["no_end"] = true
                        } else {
                            this["no_end"] = false
                            this["end_date"] = endDate
                        }
                    })
                    .convertToJson()
                    .map{ Invoice(it.getJSONObject("invoice")) }
                    .onNewThread()

    override fun subscribeToPlan(memberId: Int, planId: Int?, startDate: String?, endDate: String?) =
            api.subscribeToPlan(
                    auth.accessToken(),
                    hashMapOf<String, Any>("member_id" to memberId).apply {
                        // plan_id is sent only when given.
                        planId?.let { this["plan_id"] = it }
                        // The end-date fields hang on startDate: with a null startDate neither
                        // no_end nor end_date is sent, even when endDate is set.
                        startDate?.let {
                            this["start_date"] = it
                            if (endDate == null || endDate.isEmpty()) {
                                this["no_end"] = true
                            } else {
                                this["no_end"] = false
                                this["end_date"] = endDate
                            }
                        }
                    })
                    .convertToJson()
                    .map {
                        // optJSONObject gives null when invoice is absent or not an object, and
                        // that becomes an empty Optional instead of an error.
                        val invoiceJson = it.optJSONObject("invoice")

                        if (invoiceJson == null) {
                            Optional.empty()
                        } else {
                            Optional.of(Invoice(invoiceJson))
                        }
                    }
                    .onNewThread()

    /**
     * Accept and decline post member_id and plan_id, and their RetrofitResponse<Boolean> goes
     * through unwrap rather than convertToJson.
     */
    override fun acceptPlan(memberId: Int, planId: Int): Single<Boolean> =
        api.acceptPlan(auth.accessToken(), hashMapOf<String, Any>("member_id" to memberId, "plan_id" to planId))
                .unwrap()
                .onNewThread()

    override fun declinePlan(memberId: Int, planId: Int): Single<Boolean> =
            api.declinePlan(auth.accessToken(), hashMapOf<String, Any>("member_id" to memberId, "plan_id" to planId))
                    .unwrap()
                    .onNewThread()

    /**
     * Acts on an organization's plan, so the form key is org_id rather than member_id.
     */
    override fun acceptTeamPlan(orgId: Int, planId: Int): Single<Boolean> =
            api.acceptTeamPlan(auth.accessToken(), hashMapOf<String, Any>("org_id" to orgId, "plan_id" to planId))
                    .unwrap()
                    .onNewThread()

    override fun declineTeamPlan(orgId: Int, planId: Int): Single<Boolean> =
            api.declineTeamPlan(auth.accessToken(), hashMapOf<String, Any>("org_id" to orgId, "plan_id" to planId))
                    .unwrap()
                    .onNewThread()

    @JvmSuppressWildcards
    private interface Api {

        @GET("plans/")
        fun getAllPlans(@Header("access_token") accessToken: String, @Query("venue_id") venueId: Int): Single<RetrofitResponse<List<PlanKotlin>>>

        @FormUrlEncoded
        @POST("plans/members/getPrice/")
        fun getMemberPlanPrice(@Header("access_token") accessToken: String, @FieldMap values: HashMap<String, Any>): Single<ResponseBody>

        @FormUrlEncoded
        @POST("plans/members/selfSubscribe/")
        fun subscribeToPlan(@Header("access_token") accessToken: String, @FieldMap values: HashMap<String, Any>): Single<ResponseBody>

        // Callers that leave out portal send portal=1.
        @GET("venues/get/{venueId}/")
        fun getVenuePlans(@Header("access_token") accessToken: String, @Path("venueId") venueId: String, @Query("scope") scope: String, @Query("portal") portal: String = "1"): Single<ResponseBody>

        // The parameter named venueId fills the memberId path segment; memberPlans passes the
        // member id into it.
        @GET("members/get/{memberId}/")
        fun getMemberPlans(@Header("access_token") accessToken: String, @Path("memberId") venueId: String, @Query("scope") scope: String): Single<ResponseBody>

        // duration is sent unchanged, as the seconds value that findBestPlanForBooking receives.
        @GET("members/bookings/bestPlan/")
        fun findBestPlanForBooking(@Header("access_token") accessToken: String, @Query("member_id") memberId: Int, @Query("ws_id") wsId: Int, @Query("duration") duration: Int): Single<ResponseBody>

        @FormUrlEncoded
        @POST("plans/members/accept/")
        fun acceptPlan(@Header("access_token") accessToken: String, @FieldMap values: HashMap<String, Any>): Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("plans/members/decline/")
        fun declinePlan(@Header("access_token") accessToken: String, @FieldMap values: HashMap<String, Any>): Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("plans/organizations/accept/")
        fun acceptTeamPlan(@Header("access_token") accessToken: String, @FieldMap values: HashMap<String, Any>): Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("plans/organizations/decline/")
        fun declineTeamPlan(@Header("access_token") accessToken: String, @FieldMap values: HashMap<String, Any>): Single<RetrofitResponse<Boolean>>

    }
}
