/*
 * Sends the team requests to the server through Retrofit and backs four calls of the remote team
 * store: team detail, directory listing, specialty search and the directory-membership update. The
 * nested Api interface declares those HTTP routes, and the constructor turns it into a client
 * once. Each call builds its headers and parameters and passes the result through unwrap and
 * onNewThread. The membership update instead maps the raw response to a success flag.
 */
package prilatia.net.optixapp.teams

import android.graphics.Bitmap

import io.reactivex.Flowable
import io.reactivex.Single

import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Specialty
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager

class TeamAPI(
        val retrofit: Retrofit,
        private val app: PrilatiaApplication,
        private val auth: AuthManager,
        private val venueManager: VenueManager
) : TeamRemoteDataStore {
    /**
     * Retrofit generates the Api implementation once per TeamAPI, using the base URL and
     * converters of the retrofit instance passed in.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * A custom getter, so APIAuthService is asked for the token on every request and a new token
     * is picked up without rebuilding this object.
     */
    private val token: String get() = APIAuthService.getAccessToken(app)

    private val venueId: Int get() = venueManager.venueId

    /**
     * The id goes into the URL path as text, and scope=people is sent as a query parameter.
     */
    override fun getTeamDetail(teamId: Int) =
            api.getTeamDetail(token, teamId.toString(), "people")
                    .unwrap()
                    .onNewThread()

    /**
     * Posts the fields org_id, venue_id and list_on_directory, with the flag sent as "1" for true
     * and "0" for false. Only the HTTP status is checked: a 2xx response gives true, and any other
     * status gives false rather than an error.
     */
    override fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean): Single<Boolean> =
            hashMapOf<String, Any>(
                    "org_id" to teamId,
                    "venue_id" to venueManager.venueId,
                    "list_on_directory" to (if (listOnDirectory) 1 else 0).toString()
            ).let { params ->
                api.updateTeamMembership(auth.accessToken(), params)
                        .map { it.isSuccessful }
            }

    override fun searchTeamSpecialities(search: String): Single<List<Specialty>> {
        // Asks for at most 20 specialties of the current venue, with only_used set to 1. Every
        // value is a string because the query map is typed Map<String, String>.
        val params = hashMapOf(
                "search" to search,
                "only_used" to 1.toString(),
                "venue_id" to venueId.toString(),
                "limit" to 20.toString()
        )

        // The default locale text, such as "en_US", is sent as the Accept-Language header.
        return api.searchTeamSpecialities(token, Locale.getDefault().toString(), params).unwrap()
                .map {
                    // Copied into a mutable list so an entry can be inserted at the front.
                    val matchesSearch = ArrayList(it)
                    // The comparison is exact and case-sensitive: searching "yoga" when the server
                    // returns "Yoga" still adds "yoga" on top.
                    val foundSearch = it.any { it.specialty == search }

                    // Offer the typed text itself as the first entry when no exact match came back
                    if (!foundSearch && search.isNotEmpty()) {
                        // Index 0 puts it first: searching "Rowing" with results [Running] yields
                        // [Rowing, Running]. An empty search never adds an entry.
                        matchesSearch.add(0, Specialty(search, 1))
                    }

                    matchesSearch.toList()
                }
                .onNewThread()
    }

    override fun getTeamDirectory() = api.getTeamDirectory(token, venueManager.venueId.toString())
            .unwrap()
            .onNewThread()

    override fun getUserOrganizations(onlyAdmin: Boolean): Flowable<List<Organization>> {
        TODO("not implemented")
    }

    override fun getTeamMember(organizationId: Int): Flowable<List<User>> {
        TODO("not implemented")
    }

    override fun updateTeam(team: Organization): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun addTeam(teamName: String, user: User): Flowable<Organization> {
        TODO("not implemented")
    }

    override fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String> {
        TODO("not implemented")
    }

    override fun getTeamPlans(organizationId: Int): Flowable<List<MemberPlan>> {
        TODO("not implemented")
    }

    override fun deleteTeam(organizationId: Int): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun getCardsForOrganization(organizationId: Int): Flowable<List<PaymentMethod>> {
        TODO("not implemented")
    }

    override fun removeTeamMembers(peopleId: Int): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun setTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun revokeTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun addTeamMembers(organizationId: Int, newParticipants: ArrayList<Participant>): Flowable<Boolean> {
        TODO("not implemented")
    }

    /**
     * Keeps Kotlin from writing wildcard generics such as Map<String, ? extends Object> into the
     * Java signatures, which Retrofit rejects for parameter types.
     */
    @JvmSuppressWildcards
    interface Api {
        /**
         * Form-encoded POST: each FieldMap entry becomes one name=value field in the body.
         */
        @FormUrlEncoded
        @POST("venues/organizations/update/")
        fun updateTeamMembership(
                @Header("access_token") accessToken: String,
                @FieldMap params: Map<String, Any>
        ): Single<Response<ResponseBody>>

        @GET("organizations/availableSpecialties")
        fun searchTeamSpecialities(
                @Header("access_token") accessToken: String,
                @Header("Accept-Language") language: String,
                @QueryMap params: Map<String, String>
        ): Single<RetrofitResponse<List<Specialty>>>

        @GET("organizations/get/{teamId}/")
        fun getTeamDetail(@Header("access_token") accessToken: String,
                          @Path("teamId") teamId: String,
                          @Query("scope") scope: String
        ): Single<RetrofitResponse<Organization>>


        @GET("organizations/directory")
        fun getTeamDirectory(@Header("access_token") accessToken: String,
                             @Query("venue_id") venueId: String
        ): Single<RetrofitResponse<List<Organization>>>

    }
}
