/*
 * VenueAPI serves VenueRemoteDataStore by calling a private Retrofit interface and turning each
 * HTTP response into app models inside a lazy Rx Single or Flowable, so no request is sent until
 * the stream is subscribed. Calls that return a raw ResponseBody are parsed by hand from JSON,
 * while calls that return a RetrofitResponse wrapper are reduced to their payload with unwrap. The
 * venue id and most access tokens are read when a method builds its request, so the request
 * follows whatever venue and login are current at that moment. getVenue also writes the fetched
 * venue into shared preferences, APIVenueService, VenueSettings, Features and Specialities.
 */
package prilatia.net.optixapp.venue

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.bookings.model.FilterSettingsResponse
import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.login.model.VenueListItemResponse
import prilatia.net.optixapp.plans.model.PlanKotlin
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.convertToJsonArray
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.setString
import prilatia.net.optixapp.venue.feedback.WorkspaceSelectorActivity
import prilatia.net.optixapp.venue.venueLocation.VenueInfo
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.venue.venueLocation.VenueLocationsResponse
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork

/**
 *  Network Api to access optix apis related to venue.
 */
class VenueAPI(private val app: PrilatiaApplication,
               retrofit: Retrofit,
               private val venueManager: VenueManager,
               private val authManager: AuthManager)
    : VenueRemoteDataStore {

    /**
     * Retrofit builds the implementation of Api once for each VenueAPI, and every method below
     * goes through it.
     */
    private val api: Api = retrofit.create(Api::class.java)

    /**
     * A getter, so each access asks APIAuthService for the token again instead of keeping the
     * value from construction time.
     */
    private val token: String
        get() = APIAuthService.getAccessToken(app)

    /**
     * Read from VenueManager on every access, so methods that take no venue id use the venue
     * selected when they are called.
     */
    private val venueId get() = venueManager.venueId

    override fun getVenue(venueId: Int): Single<Venue> {
        // The scope list asks for the full venue plus its sub-objects. The raw JSON is stored
        // before it is mapped to Venue, so the stored copy is the server text and not a rebuilt
        // model.
        val venueInfo = api.getVenue(venueId.toString(),
                "full,organizations,membership,sign_on_methods,payout_methods,app_links,payment_gateway,integrations")
                .convertToJson()
                .doOnSuccess {
                    //Updating shared pref
                    val sharedPreferences = app.getSharedPreferences("venue", Context.MODE_PRIVATE)
                    // This goes to the private preferences file "venue", under a key that is also
                    // "venue", replacing any earlier copy.
                    val editor = sharedPreferences.edit()
                    editor.setString("venue" to it.toString())
                    // apply() writes in the background, so a read made right after this may still
                    // see the old value.
                    editor.apply()
                }.map { Venue(it) }
                .doOnSuccess { info ->
                    APIVenueService.venue = info
                    //update venue settings
                    VenueSettings.with(app).writeSettings(info)
                    //update features settings
                    val features = info.membership
                    // A venue with no membership object leaves Features and Specialities as they
                    // were.
                    if (features != null) {
                        Features.with(app).writeFeatures(features)
                        Specialities.with(app).writeSpecialities(features)
                    }
                }

        // This request runs alongside venueInfo through the zip below. Specialities is written
        // from both responses, and the order of those two writes depends on which response arrives
        // first. The zip emits only the Venue, and it fails if either request fails.
        val profileSettings = api.getVenueProfileSettings(venueId.toString())
                .convertToJson()
                .map {  ProfileOptions(it) }
                .doOnSuccess {
                    //update specialities settings
                    Specialities.with(app).writeSpecialities(it)
                }

        //Zip venueInfo and venueProfile settings
        return Single.zip(venueInfo, profileSettings, BiFunction { t1: Venue, _: ProfileOptions -> t1 })
    }

    /**
     * Unlike most methods here, the token comes from AuthManager rather than APIAuthService.
     */
    override fun getWorkspaces(): Single<List<Workspace>> {
        // Array elements are mapped by index, so the list keeps the server's order, and an empty
        // array gives an empty list.
        val workspaces = api.getWorkspaces(authManager.accessToken(), venueId.toString())
                .convertToJsonArray()
                .map { jsonArray ->
                    (0 until jsonArray.length())
                            .map { Workspace(jsonArray.optJSONObject(it)) }.toList()
                }
        return workspaces.onNewThread()
    }

    /**
     * Builds a multipart form: required text fields, optional note and workspace fields, and an
     * optional image part.
     */
    override fun reportIssue(category: String, subcategory: String,
                             locationId: Int,
                             workspaceId: Int, note: String?, imageFile: File?): Flowable<Boolean> {
        // The categories are sent in lower case, so "Wifi" is posted as "wifi".
        val map = hashMapOf(
                Pair("venue_id", createTextBody(venueId.toString())),
                Pair("location_id", createTextBody(locationId.toString())),
                Pair("category1", createTextBody(category.lowercase())),
                Pair("category2", createTextBody(subcategory.lowercase())))

        // A null note leaves out the notes part, but an empty string is still sent as an empty
        // part.
        if (note != null) {
            map["notes"] = createTextBody(note)
        }

        // The default-selection value means no workspace was chosen, and in that case no ws_id
        // part is sent.
        if (workspaceId != WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE) {
            map["ws_id"] = createTextBody(workspaceId.toString())
        }

        // With a null file the part is null, and Retrofit then leaves it out of the form.
        val image = imageFile?.let {
            val reqFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            // The file name in the form is always "image.jpg", whatever the real file is called.
            MultipartBody.Part.createFormData("image", "image.jpg", reqFile)
        }

        // The token goes in an access_token header, not in the form parts. A refused report
        // (HTTP 4xx or 5xx) reaches the caller as an error.
        return api.reportIssue(token, map, image)
                .map { if (!it.isSuccessful) throw HttpException(it); true }
    }

    /**
     * Fetches venue locations for given [venueId] and returns as a Flowable of list of venue
     * locations.
     */
    override fun getVenueLocations(): Flowable<List<VenueLocation>> {
        // Uses VenueManager's current venue id, and errors pass through logErrors before they
        // reach the subscriber.
        return api.getVenueLocations(venueId, "hours,map,wifi_ip,gallery,amenities,host")
                .logErrors()
                .map { it.venueLocations }
    }

    /**
     * Same request and scope for a venue id chosen by the caller, but errors are not passed
     * through logErrors.
     */
    override fun getVenueLocations(venueId: Int): Flowable<List<VenueLocation>> =
        api.getVenueLocations(venueId, "hours,map,wifi_ip,gallery,amenities,host").map { it.venueLocations }

    /**
     * Fetch [VenueLocation] info for the given [locationId]
     */
    override fun getVenueLocation(locationId: Int): Flowable<VenueLocation> {
        // The location is read from the "response" key through VenueLocationResponse.
        return api.getVenueLocation(locationId.toString(), "hours,map,wifi_ip,gallery,amenities,host")
                .logErrors()
                .map { it.venueLocation }
    }

    override fun getAllPlans(): Single<List<PlanKotlin>> {
        // unwrap turns the RetrofitResponse into its list payload.
        return api.getAllPlans(token, venueId).unwrap()
    }

    /**
     * requested_access is always sent as "1".
     */
    override fun getUserVenueList(email: String): Flowable<List<VenueListItem>> {
        return api.getUserVenueList(token, email,
                "locations,custom_terms", 1.toString())
                .map { it.venues }
    }

    /**
     * Calls API to retrieve a list of possible venues for the user
     */
    override fun getVenueList(longitude: Double, latitude: Double): Single<List<VenueListItem>> {
        // The coordinates go out latitude first, so longitude -79.4 and latitude 43.6 become
        // "43.6,-79.4". The other filters come from the defaults in Api, which return at most 100
        // results ordered by distance.
        return api.getVenueList(token, "$latitude,$longitude",
                "locations") //scope
                .unwrap()
    }

    override fun getWorkspaceAmenities(): Single<List<Amenity>> {
        // Sends only the token; no venue or location is given.
        return api.getWorkspaceAmenities(token).unwrap()
    }

    override fun getWorkspaceFilters(venueLocationId: Int, bookingType: String): Single<FilterSettings> {
        // Only the nested filters object of the response is returned to the caller.
        return api.getWorkspaceFilters(token, venueLocationId.toString(), bookingType)
                .onNewThread()
                .map { it.response.filters }
    }

    /**
     * A venue without an app config counts as not a network.
     */
    override fun getIsNetwork(): Single<Boolean> {
        // Reads the app config of a fixed venue to tell whether this is a network app
        return api.getVenue(18597.toString(),
                "basic,membership")
                .convertToJson()
                .map { Venue(it) }
                .map { it.appConfig?.isNetworkEnabled() ?: false }
    }

    /**
     * Parses the network object into a VenueNetwork: each venue is built from its JSON object and
     * paired with its own parsed list of locations.
     */
    override fun getVenueNetwork(venueId: Int): Single<VenueNetwork> {
        return api.getVenueNetwork(token, venueId.toString(),
                "venues,locations,membership,gallery,host")
                .convertToJson()
                .map { json ->
                    val obj = json.optJSONObject("network") ?: throw NullPointerException("Network doesn't exist")
                    // If the response has no network object, the exception thrown in map ends the
                    // Single with an error. A missing id becomes -1 and a missing name becomes "".
                    val networkId = obj.optInt("network_id", -1)
                    val networkName = obj.optString("name", "")

                    val venues: MutableList<VenueInfo> = mutableListOf()
                    // Venues and their locations keep the array order from the server.
                    val venueArray = obj.optJSONArray("venues")
                    for (i in 0 until venueArray.length()) {
                        val venueObject = venueArray.getJSONObject(i)
                        val locationArray = venueObject.optJSONArray("locations")
                        val locations: MutableList<VenueLocation> = mutableListOf()
                        for (j in 0 until locationArray.length()) {
                            val locationObject = locationArray.getJSONObject(j)
                            val venueLocation = VenueLocation(locationObject)
                            locations.add(venueLocation)
                        }
                        // Venue is built from the same object whose locations were just parsed, so
                        // both the Venue and the list carry the location data.
                        val venue = Venue(venueObject)
                        venues.add(VenueInfo(venue, locations))
                    }
                    VenueNetwork(networkId, networkName, venues)
                }
                .onNewThread()

    }

    /**
     * Converts [String] text to [RequestBody] type of media parse multipart/form-data.
     *
     * @param [text] String to be converted to RequestBody.
     * @return converted text as [RequestBody]
     */
    private fun createTextBody(text: String): RequestBody {
        // Every text part in reportIssue is created here with this one media type.
        return text.toRequestBody("multipart/form-data".toMediaTypeOrNull())
    }

    /**
     * Endpoint paths are relative to the base URL of the Retrofit instance that was passed in.
     * Methods that return ResponseBody leave JSON parsing to their callers.
     */
    private interface Api {

        @GET("networks/venue/")
        fun getVenueNetwork(@Header("access_token") accessToken: String,
                            @Query("venue_id") venueId: String,
                            @Query("scope") scope: String
        ): Single<ResponseBody>

        /**
         * No access_token header is sent with this request.
         */
        @GET("venues/options/profileFields/")
        fun getVenueProfileSettings(@Query("venue_id") venueId: String): Single<ResponseBody>

        /**
         * [GET] "locations/get/{locationId}/"
         */
        @GET("locations/get/{locationId}/")
        fun getVenueLocation(@Path("locationId") venueLocationId: String,
                     @Query("scope") scope: String): Flowable<VenueLocationResponse>

        /**
         * The venue id is passed as an Int, unlike most endpoints here, which take it as a String.
         */
        @GET("locations/")
        fun getVenueLocations(@Query("venue_id") venueId: Int,
                              @Query("scope") scope: String): Flowable<VenueLocationsResponse>

        /**
         * The default arguments fix the search filters, so callers only pass the token, the
         * coordinates and the scope.
         */
        @GET("venues/")
        fun getVenueList(@Header("access_token") accessToken: String,
                         @Query("geo_coordinates") name: String,
                         @Query("scope") scope: String,
                         @Query("has_optix") hasOptix: Int = 1,
                         @Query("onboardable") onboardable: Int = 1,
                         @Query("order") order: String = "distance",
                         @Query("status") status: Int = 1,
                         @Query("limit") limit: Int = 100
        ): Single<RetrofitResponse<List<VenueListItem>>>

        @GET("plans/")
        fun getAllPlans(@Header("access_token") accessToken: String,
                        @Query("venue_id") venueId: Int): Single<RetrofitResponse<List<PlanKotlin>>>

        @GET("members/memberships/")
        fun getUserVenueList(@Header("access_token") accessToken: String,
                             @Query("email") email: String,
                             @Query("scope") scope: String,
                             @Query("requested_access") requestedAccess: String)
                : Flowable<VenueListItemResponse>

        @GET("workspaces/")
        fun getWorkspaces(@Header("access_token") accessToken: String,
                          @Query("venue_id") venueId: String): Single<ResponseBody>

        /**
         * Returning Response means an HTTP error arrives as a value and not as a stream error,
         * which is why reportIssue checks isSuccessful itself.
         */
        @Multipart
        @POST("venues/issues/create/")
        fun reportIssue(@Header("access_token") token: String,
                        @PartMap map: HashMap<String, RequestBody>,
                        @Part image: MultipartBody.Part?): Flowable<Response<ResponseBody>>

        /**
         * The portal query is "1" unless a caller gives another value.
         */
        @GET("venues/get/{venueId}/")
        fun getVenue(@Path("venueId") venueId: String, @Query("scope") scope: String,
                     @Query("portal") portal: String = 1.toString(),
        ): Single<ResponseBody>

        @GET("amenities/workspace/")
        fun getWorkspaceAmenities(@Header("access_token") accessToken: String): Single<RetrofitResponse<List<Amenity>>>

        /**
         * The query is named location_id even though the Kotlin parameter is named venueId.
         */
        @GET("workspaces/filters/")
        fun getWorkspaceFilters(@Header("access_token") accessToken: String,
                              @Query("location_id") venueId: String,
                              @Query("booked_as") bookingType: String
                              ): Single<RetrofitResponse<FilterSettingsResponse>>
    }

    /**
     * Gson fills venueLocation from the "response" key of the single-location reply.
     */
    class VenueLocationResponse(@Expose @SerializedName("response") val venueLocation: VenueLocation)
}
