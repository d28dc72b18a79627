/*
 * Implements TeamRemoteDataStore on top of a private Retrofit interface. Each method reads the
 * access token at call time, and where it needs them the member id or the current venue id, then
 * makes one HTTP request and turns the raw ResponseBody into model objects or a Boolean. Reads go
 * through convertToJson, pick one JSON array by key and map each element through a model's
 * JSONObject constructor; writes go through done. Every result is a Single turned into a Flowable,
 * so each stream emits at most once. The Retrofit proxy is created from the application's Retrofit
 * instance the first time any call needs it.
 */
package prilatia.net.optixapp.teams

import android.content.Context
import android.graphics.Bitmap

import io.reactivex.Flowable
import io.reactivex.Single

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIInvoicingService
import prilatia.net.optixapp.api.APITeamService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.unsupported
import prilatia.net.optixapp.venue.VenueManagerFactory

/**
 * The legacy team calls: the member's teams, a team's people, plans and cards, and team changes.
 * Team members come back as users whose isAdmin tells whether they administer the team; a team
 * member's people id is their member id.
 */
class TeamRemoteDataStoreRxImpl(
        @Suppress("unused") private val userService: APIUserService,
        private val teamService: APITeamService,
        @Suppress("unused") private val invoicingService: APIInvoicingService) : TeamRemoteDataStore {

    /**
     * The context is borrowed from teamService, so the token, member and venue lookups all use
     * that service's context.
     */
    private val context: Context get() = teamService.context
    /**
     * Created on first use rather than in the constructor, so building the store does not touch
     * the application component; later calls reuse the same proxy.
     */
    private val api: Api by lazy { PrilatiaApplication.appComponent(context).retrofit().create(Api::class.java) }
    /**
     * A getter, not a stored value: the token is read again on every request, so a new sign-in
     * applies to the next call.
     */
    private val token: String get() = APIAuthService.getAccessToken(context)
    /**
     * Also read on each access, so switching venue changes the venue id of the next venue-scoped
     * request.
     */
    private val venueId: Int get() = VenueManagerFactory.getInstance(context).manager.venueId

    /**
     * Asks the member endpoint with scope organizations and maps each object of the organizations
     * array to an Organization. With onlyAdmin true, only teams whose admin flag is exactly "1"
     * are kept; for example, flags "1", "0", "1" keep the first and third. With false, all are
     * kept, and a missing array gives an empty list.
     */
    override fun getUserOrganizations(onlyAdmin: Boolean): Flowable<List<Organization>> =
            api.getMember(token, APIAuthService.getMemberId(context), "organizations")
                    .convertToJson()
                    .map { json -> json.optJSONArray("organizations").objects().map { Organization(it) }.filter { !onlyAdmin || it.admin == "1" } }
                    .toFlowable()

    /**
     * Cards are requested for the current venue and the given organization; a missing
     * payment_methods array yields an empty list.
     */
    override fun getCardsForOrganization(organizationId: Int): Flowable<List<PaymentMethod>> =
            api.getPaymentMethods(token, venueId, organizationId)
                    .convertToJson()
                    .map { json -> json.optJSONArray("payment_methods").objects().map { PaymentMethod(it) } }
                    .toFlowable()

    /**
     * Same organization endpoint as getTeamPlans; only the scope (people) and the array read
     * differ, and each element becomes a User.
     */
    override fun getTeamMember(organizationId: Int): Flowable<List<User>> = api.getTeam(token, organizationId, venueId, "people")
            .convertToJson().map { json -> json.optJSONArray("people").objects().map { User(it) } }.toFlowable()

    /**
     * Scope plans on the same request; each element of the plans array becomes a MemberPlan.
     */
    override fun getTeamPlans(organizationId: Int): Flowable<List<MemberPlan>> = api.getTeam(token, organizationId, venueId, "plans")
            .convertToJson().map { json -> json.optJSONArray("plans").objects().map { MemberPlan(it) } }.toFlowable()

    /**
     * Sends all editable fields of the team at once. Specialties are flattened into one
     * comma-joined string, so [design, ux] becomes "design,ux" and an empty list sends an empty
     * string.
     */
    override fun updateTeam(team: Organization) =
            api.updateTeam(token, team.organizationId, team.name, team.description, team.specialties.joinToString(",")).done()

    /**
     * Creates the team in the current venue with the given user's member id, and builds the
     * Organization from the top-level response object rather than from a nested key.
     */
    override fun addTeam(teamName: String, user: User): Flowable<Organization> =
            api.addTeam(token, venueId, teamName, user.memberId).convertToJson().map { Organization(it) }.toFlowable()

    /**
     * Base64 encoding runs inside fromCallable, so it happens on subscription, on the subscriber's
     * scheduler, not when this method is called. The stream emits the response's logo field, or an
     * empty string if that field is absent.
     */
    override fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String> =
            Single.fromCallable { PhotoUtil.bitmapToBase64(createdBitmap) }
                    .flatMap { api.setTeamLogo(token, organizationId, it).convertToJson() }
                    .map { it.optString("logo") }
                    .toFlowable()

    override fun deleteTeam(organizationId: Int) = api.deleteTeam(token, organizationId).done()

    /**
     * Takes a people id, which for a team member is their member id, not an organization or user
     * id.
     */
    override fun removeTeamMembers(peopleId: Int) = api.removeTeamMember(token, peopleId).done()

    override fun setTeamAdmin(organizationId: Int, userId: Int) = api.setTeamAdmin(token, organizationId, userId).done()

    override fun revokeTeamAdmin(organizationId: Int, userId: Int) = api.revokeTeamAdmin(token, organizationId, userId).done()

    /**
     * Each participant becomes an indexed form field. Three picks send user_id[0], user_id[1] and
     * user_id[2] with their user ids; an empty list sends only org_id.
     */
    override fun addTeamMembers(organizationId: Int, newParticipants: ArrayList<Participant>): Flowable<Boolean> =
            api.addTeamMembers(token, organizationId, newParticipants.withIndex().associate { (i, p) -> "user_id[$i]" to "${p.userId}" }).done()

    /**
     * These four calls are not served here; each hands off to unsupported with the same message.
     */
    override fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean) = unsupported("Served by TeamAPI")
    override fun searchTeamSpecialities(search: String) = unsupported("Served by TeamAPI")
    override fun getTeamDirectory() = unsupported("Served by TeamAPI")
    override fun getTeamDetail(teamId: Int) = unsupported("Served by TeamAPI")

    /**
     * Shared tail of every write: the body becomes a Boolean through convertToBoolean, and the
     * Single becomes a one-item Flowable.
     */
    private fun Single<ResponseBody>.done(): Flowable<Boolean> = convertToBoolean().toFlowable()

    /**
     * Handles a missing array by returning an empty list. An element that is not an object makes
     * getJSONObject throw, which fails the stream.
     */
    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private interface Api {
        @GET("members/get/{memberId}/")
        fun getMember(@Header("access_token") accessToken: String, @Path("memberId") memberId: Int, @Query("scope") scope: String): Single<ResponseBody>

        @GET("payments/getPaymentMethods/")
        fun getPaymentMethods(@Header("access_token") accessToken: String, @Query("venue_id") venueId: Int, @Query("org_id") orgId: Int): Single<ResponseBody>

        /**
         * The scope query value is the only difference between the people read and the plans read.
         */
        @GET("organizations/get/{orgId}/")
        fun getTeam(@Header("access_token") accessToken: String, @Path("orgId") orgId: Int, @Query("venue_id") venueId: Int, @Query("scope") scope: String): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/update/")
        fun updateTeam(@Header("access_token") accessToken: String, @Field("org_id") orgId: Int, @Field("name") name: String,
                       @Field("description") description: String, @Field("specialties") specialties: String): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/create/")
        fun addTeam(@Header("access_token") accessToken: String, @Field("venue_id") venueId: Int, @Field("name") name: String, @Field("member_id") memberId: Int): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/setLogo/")
        fun setTeamLogo(@Header("access_token") accessToken: String, @Field("org_id") orgId: Int, @Field("image") image: String): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/delete/")
        fun deleteTeam(@Header("access_token") accessToken: String, @Field("org_id") orgId: Int): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/people/remove/")
        fun removeTeamMember(@Header("access_token") accessToken: String, @Field("people_id") peopleId: Int): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/admin/set/")
        fun setTeamAdmin(@Header("access_token") accessToken: String, @Field("org_id") orgId: Int, @Field("user_id") userId: Int): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/admin/revoke/")
        fun revokeTeamAdmin(@Header("access_token") accessToken: String, @Field("org_id") orgId: Int, @Field("user_id") userId: Int): Single<ResponseBody>

        /**
         * FieldMap spreads the indexed user_id entries into the form body next to org_id.
         */
        @FormUrlEncoded
        @POST("organizations/people/add/")
        fun addTeamMembers(@Header("access_token") accessToken: String, @Field("org_id") orgId: Int, @FieldMap userIds: Map<String, String>): Single<ResponseBody>
    }
}
