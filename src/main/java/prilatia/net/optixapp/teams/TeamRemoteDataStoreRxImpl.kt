package prilatia.net.optixapp.teams

import android.content.Context
import android.graphics.Bitmap

import io.reactivex.Flowable
import io.reactivex.Single

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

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

    private val context: Context get() = teamService.context
    private val api: Api by lazy { PrilatiaApplication.appComponent(context).retrofit().create(Api::class.java) }
    private val token: String get() = APIAuthService.getAccessToken(context)
    private val venueId: Int get() = VenueManagerFactory.getInstance(context).manager.venueId

    override fun getUserOrganizations(onlyAdmin: Boolean): Flowable<List<Organization>> =
            api.get(token, "members/get/${APIAuthService.getMemberId(context)}", mapOf("scope" to "organizations"))
                    .convertToJson()
                    .map { json -> json.optJSONArray("organizations").objects().map { Organization(it) }.filter { !onlyAdmin || it.admin == "1" } }
                    .toFlowable()

    override fun getCardsForOrganization(organizationId: Int): Flowable<List<PaymentMethod>> =
            api.get(token, "payments/getPaymentMethods", mapOf("venue_id" to "$venueId", "org_id" to "$organizationId"))
                    .convertToJson()
                    .map { json -> json.optJSONArray("payment_methods").objects().map { PaymentMethod(it) } }
                    .toFlowable()

    override fun getTeamMember(organizationId: Int): Flowable<List<User>> = team(organizationId, "people")
            .map { json -> json.optJSONArray("people").objects().map { User(it) } }.toFlowable()

    override fun getTeamPlans(organizationId: Int): Flowable<List<MemberPlan>> = team(organizationId, "plans")
            .map { json -> json.optJSONArray("plans").objects().map { MemberPlan(it) } }.toFlowable()

    override fun updateTeam(team: Organization) =
            post("organizations/update", mapOf("org_id" to "${team.organizationId}", "name" to team.name, "description" to team.description,
                    "specialties" to team.specialties.joinToString(",")))

    override fun addTeam(teamName: String, user: User): Flowable<Organization> =
            api.post(token, "organizations/create", mapOf("venue_id" to "$venueId", "name" to teamName, "member_id" to "${user.memberId}"))
                    .convertToJson().map { Organization(it) }.toFlowable()

    override fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String> =
            Single.fromCallable { PhotoUtil.bitmapToBase64(createdBitmap) }
                    .flatMap { api.post(token, "organizations/setLogo", mapOf("org_id" to "$organizationId", "image" to it)).convertToJson() }
                    .map { it.optString("logo") }
                    .toFlowable()

    override fun deleteTeam(organizationId: Int) = post("organizations/delete", mapOf("org_id" to "$organizationId"))

    override fun removeTeamMembers(peopleId: Int) = post("organizations/people/remove", mapOf("people_id" to "$peopleId"))

    override fun setTeamAdmin(organizationId: Int, userId: Int) =
            post("organizations/admin/set", mapOf("org_id" to "$organizationId", "user_id" to "$userId"))

    override fun revokeTeamAdmin(organizationId: Int, userId: Int) =
            post("organizations/admin/revoke", mapOf("org_id" to "$organizationId", "user_id" to "$userId"))

    override fun addTeamMembers(organizationId: Int, newParticipants: ArrayList<Participant>): Flowable<Boolean> {
        val params = hashMapOf("org_id" to "$organizationId")
        newParticipants.forEachIndexed { i, p -> params["user_id[$i]"] = "${p.userId}" }
        return post("organizations/people/add", params)
    }

    override fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean) = unsupported("Served by TeamAPI")
    override fun searchTeamSpecialities(search: String) = unsupported("Served by TeamAPI")
    override fun getTeamDirectory() = unsupported("Served by TeamAPI")
    override fun getTeamDetail(teamId: Int) = unsupported("Served by TeamAPI")

    private fun team(organizationId: Int, scope: String): Single<JSONObject> =
            api.get(token, "organizations/get/$organizationId", mapOf("venue_id" to "$venueId", "scope" to scope)).convertToJson()

    private fun post(path: String, params: Map<String, String>): Flowable<Boolean> = api.post(token, path, params).convertToBoolean().toFlowable()

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private interface Api {
        @GET("{path}/")
        fun get(@Header("access_token") token: String, @Path("path", encoded = true) path: String,
                @QueryMap params: Map<String, String>): Single<ResponseBody>

        @FormUrlEncoded
        @POST("{path}/")
        fun post(@Header("access_token") token: String, @Path("path", encoded = true) path: String,
                 @FieldMap params: Map<String, String>): Single<ResponseBody>
    }
}
