/*
 * Implements the user remote data store over Retrofit: each method checks login where needed,
 * builds form or query parameters, and calls the matching endpoint of the nested Api interface
 * with the access token from the auth manager. It then maps the reply into an Rx type. Replies
 * come in three shapes: RetrofitResponse wrappers passed through unwrap, raw bodies converted to
 * JSON or booleans, or whole Response objects reduced to their success flag. Venue scope is read
 * from the venue manager on every call, and the currency symbol comes from APIVenueService's
 * venue. Check-in calls share two private helpers: one stamps the requested location id onto the
 * returned CheckIn, the other attaches a cost message fetched from the validate endpoint.
 */
package prilatia.net.optixapp.user

import android.graphics.Bitmap

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Field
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
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.beacons.monitoring.DeviceMetrics
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.PropertyDisplayGroup
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.dataModels.exceptions.UnauthorizedException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.user.model.CheckInCost
import prilatia.net.optixapp.user.model.EmptyTimelineKotlin
import prilatia.net.optixapp.user.model.TimelineItem
import prilatia.net.optixapp.user.model.UserNotification
import prilatia.net.optixapp.user.survey.SurveyQuestion
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.convertToJsonArray
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Needs the Retrofit instance to build the Api proxy. The application supplies package info, the
 * device id, the selected location and the stored member id. The auth manager supplies login
 * state, user id and the token sent in every access_token header.
 */
class UserAPI(val retrofit: Retrofit,
              private val app: PrilatiaApplication,
              private val auth: AuthManager,
              private val venueManager: VenueManager) : UserRemoteDataStore {

    /**
     * Created once per UserAPI, so every call shares the Retrofit instance's base URL, client and
     * converters.
     */
    private val api = retrofit.create(Api::class.java)

    override fun favoriteWorkspaces(): Flowable<List<Workspace>> {
        throw IllegalArgumentException("Not implemented yet!")
    }

    override fun favoriteWorkspace(workspace: Workspace): Flowable<Boolean> {
        throw IllegalArgumentException("Not implemented yet!")
    }

    override fun unfavoriteWorkspace(workspace: Workspace): Flowable<Boolean> {
        throw IllegalArgumentException("Not implemented yet!")
    }

    /**
     * Sends device details as form fields. The result is true only for a 2xx HTTP reply, because
     * Response.isSuccessful checks the code; a 4xx or 5xx reply yields false rather than an error.
     */
    override fun updateDeviceInformation(info: DeviceInformation): Single<Boolean> {
        val params = hashMapOf<String, Any>(
            "user_id" to auth.userId(),
            "venue_id" to venueId,
            "device_id" to info.deviceId,
            "device_type_id" to info.deviceTypeId,
            "push_notification_token" to info.pushToken,
            "bluetooth" to info.bluetoothStatus,
            "model" to info.model,
            "os_version" to info.osVersion,
            "app_version" to info.appVersion,
            "build" to info.appBuild,
            "package_name" to info.packageName)

        // -1 marks an unknown location status; in that case the location field is left out of the
        // form instead of being sent as -1.
        if (info.locationStatus != -1)
            params["location"] = info.locationStatus

        return api.storeDevice(auth.accessToken(), params)
            .map { response -> response.isSuccessful }
    }

    /**
     * Completes empty, not with an error, when the reply lacks either the response wrapper or the
     * question. The filter guarantees both are non-null before the map dereferences them.
     */
    override fun obtainSurveyQuestion() : Maybe<SurveyQuestion> {
        if (!auth.isLoggedIn())
            return Maybe.error(UnauthorizedException())

        return api.getSurveyQuestion(auth.accessToken(), venueId)
            .filter{ response -> response.response?.question != null }
            .map { response -> response.response!!.question!!}
    }

    override fun answerSurveyQuestion(question: SurveyQuestion, answer1: String,
                                      answer2: String, declined: Boolean): Single<Boolean> {
        if (!auth.isLoggedIn())
            return Single.error(UnauthorizedException())

        // Flag 0 requests package info with no extra data. versionName and versionCode are joined
        // as, for example, "2.3 (41)". The declined flag is sent as 1 or 0.
        val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
        val params = hashMapOf<String, Any>(
                "question_id" to question.questionId,
                "venue_id" to venueId,
                "device_id" to DeviceMetrics.getDeviceID(app),
                "app_version" to "${packageInfo.versionName} (${packageInfo.versionCode})",
                "answer1" to answer1,
                "answer2" to answer2,
                "declined" to if (declined) 1 else 0)

        return api.answerSurveyQuestion(auth.accessToken(), params)
            .map{ response -> response.isSuccessful}
    }

    /**
     * Api.checkIn sends confirmed=1 through its default argument. Whatever location id the server
     * returns is replaced by the one passed in.
     */
    override fun checkIn(locationId: Int): Single<CheckIn> {
        return when (auth.isLoggedIn()) {
            false -> { Single.error(UnauthorizedException()) }
            true -> {
                api.checkIn(auth.accessToken(), locationId)
                    .unwrap()
                    .withLocationId(locationId)
                    .onNewThread()
            }
        }
    }

    /**
     * After the cancel request, a second request to the validate endpoint fills in the cost
     * message. If that second call fails, the whole Single fails even though the cancel already
     * went through.
     */
    override fun checkOut(locationId: Int): Single<CheckIn> {
        return when (auth.isLoggedIn()) {
            false -> { Single.error(UnauthorizedException()) }
            true -> {
                api.cancelCheckIn(auth.accessToken(), locationId)
                    .unwrap()
                    .withLocationId(locationId)
                    .onNewThread()
                    .flatMap { status -> status.withCheckInCosts() }
            }
        }
    }

    /**
     * The cost request is made only when the status says not checked in. A checked-in status is
     * returned as is, without a second request.
     */
    override fun checkInStatus(locationId: Int): Single<CheckIn> {
        return if (auth.isLoggedIn()) {
            api.checkInStatus(auth.accessToken(), locationId)
                .unwrap()
                .withLocationId(locationId)
                .flatMap { latest ->
                    if (!latest.checkedIn)
                        latest.withCheckInCosts()
                    else
                        Single.just(latest)
                }.onNewThread()
        } else {
            Single.error(UnauthorizedException())
        }
    }

    /**
     * An extension on CheckIn, so locationId, checkedIn and copy refer to the receiver. It posts
     * to the validate endpoint and rebuilds the CheckIn with its third constructor argument set to
     * the message from CheckInCost. That message uses the venue's currency symbol, or an empty
     * symbol when no venue is loaded.
     */
    private fun CheckIn.withCheckInCosts(): Single<CheckIn> {
         return api.verifyCheckIn(auth.accessToken(), locationId)
             .unwrap()
             .map { costs ->
                 copy(locationId, checkedIn, costs.getCostMessage(app, venue?.currencySymbol?: ""))
             }.onNewThread()
        }

    override fun timelineItems(): Single<List<TimelineItem>> {
        val authenticated = auth.isLoggedIn()
        return if (!authenticated) {
            Single.error(UnauthorizedException())
        } else {
            // dropWhile stops at the first real item, so placeholders after it are kept: [Empty,
            // Empty, A, Empty, B] becomes [A, Empty, B]. An all-placeholder timeline becomes an
            // empty list.
            api.timelineItems(auth.accessToken(), APIAuthService.getMemberId(app).toString())
                .unwrap()
                // leading empty placeholders are skipped
                .map { response -> response
                    .timeline
                    .dropWhile{ item -> item is EmptyTimelineKotlin}
                    .toList()
                }
        }
    }

    override fun getUserUpdates(deviceId: String): Single<UserNotification> {
        if (!auth.isLoggedIn()) return Single.error(UnauthorizedException())
        // A missing selected location maps to -1. Only a positive id is sent, so 0 and -1 both
        // leave location_id out of the query.
        val locationId = VenueLocation.getSelectedVenueLocation(app)?.locationId ?: -1
        val params = hashMapOf("device_id" to deviceId)
        if (locationId > 0)
            params["location_id"] = locationId.toString()
        return api.getUserNotifications(auth.accessToken(), params).unwrap()
    }

    /**
     * Needs no login and sends no token. status and skip_verification_email are always sent as
     * "1". The User is built from the "user" object of the JSON body; if that key is missing,
     * getJSONObject throws a JSONException, which reaches the subscriber as an error.
     */
    override fun signupUser(email: String, name: String, surname: String, password: String): Single<User> {
        val params = hashMapOf<String, String>(
            "email" to email,
            "name" to name,
            "surname" to surname,
            "password" to password,
            "status" to 1.toString(),
            "skip_verification_email" to 1.toString(),
        )
        return api.signupUser(params)
            .convertToJson()
            .map{json -> User(json.getJSONObject("user"))}
            .onNewThread()
    }

    /**
     * Same flow as signupUser, but posts to the completion endpoint and sends only the four given
     * fields.
     */
    override fun completeRegistration(email: String, name: String, surname: String, password: String): Single<User> {
        val params = hashMapOf<String, String>(
            "email" to email,
            "name" to name,
            "surname" to surname,
            "password" to password,
        )
        return api.completeRegistration(params)
            .convertToJson()
            .map{ json -> User(json.getJSONObject("user"))}
            .onNewThread()
    }

    /**
     * The team id goes into the URL path. The current venue id is sent as a string query value.
     */
    override fun getOrganization(teamId: String): Single<Organization> {
        return if (!auth.isLoggedIn()) Single.error(UnauthorizedException())
        else api.getOrganization(auth.accessToken(), teamId, venueId.toString())
            .unwrap()
            .onNewThread()
    }

    /**
     * Overwrites any locationId the server put in the CheckIn, so check-in results always carry
     * the id that was asked for.
     */
    private fun Single<CheckIn>.withLocationId(locationId: Int): Single<CheckIn>
            = map { state -> state.copy(locationId = locationId) }

    override fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> {
        TODO("not implemented")
    }

    override fun getUserDetail(userId: Int): Flowable<UserDetail> {
        TODO("not implemented")
    }

    override fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> {
        TODO("not implemented")
    }

    override fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo?): Flowable<User> {
        TODO("not implemented")
    }

    override fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun updateMember(memberId: Int, memberStatus: Int, anonymousTracking: Int, listOnDirectory: Int): Flowable<Member> {
        TODO("not implemented")
    }

    override fun getNotificationSettings(): Flowable<NotificationSettings> {
        TODO("not implemented")
    }

    override fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus): Flowable<Int> {
        TODO("not implemented")
    }

    override fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun setProfilePic(bitmap: Bitmap): Flowable<Boolean> {
        TODO("not implemented")
    }

    /**
     * The full-info scope asks for several related sections in one request. Otherwise an empty
     * scope is still sent as scope with no value, since Retrofit skips only null query values.
     * Member is parsed with the current venue id.
     */
    override fun getMember(memberId: Int, includeFullInfo: Boolean) : Flowable<Member> {
        val scope = if (includeFullInfo)
            "primary_location,membership_status,member_plans,organizations,plan_usage"
        else
            ""

        return api.getMember(auth.accessToken(), memberId.toString(), scope)
            .convertToJson()
            .map { json -> Member(json, venueId) }
            .toFlowable()
            .onNewThread()
    }

    /**
     * Matches a body shaped like {"response":{"question":...}}. Both levels are nullable, so a
     * missing level reads as null instead of failing the parse.
     */
    class SurveyQuestionResponse(@SerializedName("response") @Expose val response: Wrapper?)
    {
        class Wrapper(@SerializedName("question") @Expose val question : SurveyQuestion?)
    }

    /**
     * is_public is sent as "1" or "0". Any error from the request or unwrap is replaced by
     * Optional.empty(), so callers get an empty value instead of an error signal.
     */
    override fun getCustomPropertyDisplayGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean): Single<Optional<List<PropertyDisplayGroup>>> {
        val params = hashMapOf<String, String>(
            "venue_id" to venueId.toString(),
            "reference_type" to referenceType,
            "reference_id" to referenceId.toString(),
            "is_public" to if (isPublic) 1.toString() else 0.toString())
        return api.getCustomPropertyDisplayGroups(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
            .map { groups -> Optional.of(groups) }
            .onErrorReturn { Optional.empty() }
    }

    /**
     * required is added only when isRequired is non-null, and is sent as "true" or "false" via
     * Boolean.toString. is_public, by contrast, uses "1" or "0".
     */
    override fun getCustomPropertyGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean, isRequired: Boolean?): Single<List<PropertyGroup>> {
        val params = hashMapOf<String, String>(
            "venue_id" to venueId.toString(),
            "reference_type" to referenceType,
            "reference_id" to referenceId.toString(),
            "is_public" to if (isPublic) 1.toString() else 0.toString())

        isRequired?.let { required -> params["required"] = required.toString() }
        return api.getCustomPropertyGroups(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
    }

    /**
     * valueList drives the loop, and options past its length are ignored. For values ["a","b"]
     * with options [7]: index 0 has option 7 > 0, so it sends values[0][property_option_id]=7.
     * Index 1 has no option, so getOrNull gives -1 and it sends values[1][value]=b. Each entry
     * also repeats property_id and reference_id.
     */
    override fun setCustomProperty(propertyId: Int, referenceId: Int, propertyOptionList: ArrayList<Int>, valueList: ArrayList<String>): Single<Boolean> {
        val params = hashMapOf<String, Any>().apply { put("property_id", propertyId) }
        valueList.forEachIndexed { index, value ->
            val option = propertyOptionList.getOrNull(index) ?: -1
            params["values[$index][property_id]"] = propertyId
            params["values[$index][reference_id]"] = referenceId
            if (option > 0) {
                params["values[$index][property_option_id]"] = option
            } else {
                params["values[$index][value]"] = value
            }
        }
        return api.setCustomProperty(auth.accessToken(), params)
            .convertToBoolean()
    }

    /**
     * Asks for at most 20 skills already in use at the current venue. The Accept-Language header
     * is the default locale's toString, such as "en_US".
     */
    override fun searchUserSkills(search: String, addSearch: Boolean): Single<List<Skill>> {
        val params = hashMapOf<String, String>(
            "search" to search,
            "only_used" to 1.toString(),
            "venue_id" to venueId.toString(),
            "limit" to 20.toString(),
        )
        return api.searchUserSkills(auth.accessToken(), Locale.getDefault().toString(), params)
            .unwrap()
            .map { skills ->
                val result = arrayListOf<Skill>().apply { addAll(skills) }
                // The match is exact and case-sensitive, so "kotlin" does not match "Kotlin".
                val exactMatch = skills.map { skill -> skill.skill }.any { name -> name == search }
                // For search "Kotlin" with reply ["Java"] and addSearch true, the result is
                // [Skill("Kotlin", 1), Java]. An empty search never adds an entry.
                if (!exactMatch && search.isNotEmpty() && addSearch) {
                    result.add(0, Skill(search, 1))
                }
                result.toList()
            }
            .onNewThread()
    }

    override fun getMemberExistsByEmail(venueId: Int, email: String): Single<Boolean> {
        val params = hashMapOf<String, String>("email" to email, "venue_id" to venueId.toString())
        return api.getMemberExistsByEmail(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
    }

    override fun agreeToCustomTerms(venueId: Int, memberId: Int): Single<Boolean> {
        val params = hashMapOf<String, String>("member_id" to memberId.toString(), "venue_id" to venueId.toString())
        return api.agreeToCustomTerms(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
    }

    /**
     * Searches members of the current venue with status 1. The raw body is read as a JSON array,
     * and each element becomes a User.
     */
    override fun searchMember(search: String): Flowable<ArrayList<User>> {
        val params = hashMapOf<String, String>("venue_id" to venueId.toString()
                                               ,"search" to  search
                                               ,"status" to 1.toString())

        return   api.searchMember(auth.accessToken(), params)
                .convertToJsonArray()
                .map { ja ->
                    val list = ArrayList<User>()
                    // An empty array gives an empty list. A non-object element makes getJSONObject
                    // throw, which fails the stream.
                    for (i in 0 until ja.length()) {
                        val jo = ja.getJSONObject(i)
                        list.add( User(jo))
                    }
                    list
                }
                .toFlowable()
                .onNewThread()
    }

    /**
     * Read from APIVenueService on every access, so it reflects whichever venue is loaded at that
     * moment, and may be null.
     */
    private val venue: Venue?
        get() = APIVenueService.venue

    /**
     * Read from the venue manager on each use, so requests always carry the currently selected
     * venue id.
     */
    private val venueId
        get() = venueManager.venueId

    /**
     * Stops Kotlin from emitting wildcard generic types, such as Map<String, ? extends Object>, in
     * the Java signatures that Retrofit reflects on.
     */
    @JvmSuppressWildcards
    interface Api {
        /**
         * Returns the whole Response so the caller can read the HTTP status instead of parsing the
         * body.
         */
        @FormUrlEncoded
        @POST("users/devices/store/")
        fun storeDevice(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>): Single<Response<ResponseBody>>

        /**
         * Also returns the whole Response; answerSurveyQuestion maps it to its success flag.
         */
        @FormUrlEncoded
        @POST("surveys/addAnswer/")
        fun answerSurveyQuestion(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>): Single<Response<ResponseBody>>

        /**
         * Each QueryMap entry becomes one query parameter, so location_id appears only when
         * getUserUpdates added it.
         */
        @GET("other/getNotifications/")
        fun getUserNotifications(
            @Header("access_token") token: String,
            @QueryMap values: HashMap<String, String>): Single<RetrofitResponse<UserNotification>>

        /**
         * Parsed straight into SurveyQuestionResponse rather than a RetrofitResponse, so no unwrap
         * step applies.
         */
        @GET("surveys/getQuestion/")
        fun getSurveyQuestion(
            @Header("access_token") token: String,
            @Query("venue_id") venueId: Int): Single<SurveyQuestionResponse>

        /**
         * Callers in this file never pass confirmed, so the default value 1 is always sent.
         */
        @FormUrlEncoded
        @POST("members/checkin/create/")
        fun checkIn(
            @Header("access_token") token: String,
            @Field("location_id") locationId: Int,
            @Field("confirmed") confirmed: Int = 1,
        ) : Single<RetrofitResponse<CheckIn>>

        @FormUrlEncoded
        @POST("members/checkin/cancel/")
        fun cancelCheckIn(
            @Header("access_token") token: String,
            @Field("location_id") locationId: Int
        ) : Single<RetrofitResponse<CheckIn>>

        /**
         * Returns the cost data that withCheckInCosts turns into a message for check-out and
         * status results.
         */
        @FormUrlEncoded
        @POST("members/checkin/validate/")
        fun verifyCheckIn(
            @Header("access_token") token: String,
            @Field("location_id") locationId: Int
        ) : Single<RetrofitResponse<CheckInCost>>

        @GET("members/checkin/status/")
        fun checkInStatus(
            @Header("access_token") token: String,
            @Query("location_id") locationId: Int
        ) : Single<RetrofitResponse<CheckIn>>

        /**
         * The member id is passed as a string, taken from APIAuthService's stored value.
         */
        @GET("members/mobile/timeline/")
        fun timelineItems(
            @Header("access_token") token: String,
            @Query("member_id") memberId: String
        ) : Single<RetrofitResponse<TimelineResponse>>

        /**
         * Has no access_token header, since signup happens before a token exists; the body is
         * parsed by the caller.
         */
        @FormUrlEncoded
        @POST("users/registration/signup/")
        fun signupUser(@FieldMap params: Map<String, Any>) : Single<ResponseBody>

        @FormUrlEncoded
        @POST("users/registration/complete/")
        fun completeRegistration(@FieldMap params: Map<String, Any>) : Single<ResponseBody>

        /**
         * The id path segment is filled from the teamId argument.
         */
        @GET("organizations/get/{id}")
        fun getOrganization(
            @Header("access_token") token: String,
            @Path("id") teamId: String,
            @Query("venue_id") venueId: String) : Single<RetrofitResponse<Organization>>

        @GET("properties/display/")
        fun getCustomPropertyDisplayGroups(
            @Header("access_token") token: String,
            @QueryMap values: HashMap<String, String>) : Single<RetrofitResponse<List<PropertyDisplayGroup>>>

        @GET("properties/values/")
        fun getCustomPropertyGroups(
            @Header("access_token") token: String,
            @QueryMap values: HashMap<String, String>) : Single<RetrofitResponse<List<PropertyGroup>>>

        /**
         * Returns the raw body; setCustomProperty converts it to a Boolean.
         */
        @FormUrlEncoded
        @POST("properties/saveValue/")
        fun setCustomProperty(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>) : Single<ResponseBody>

        @GET("users/availableSkills")
        fun searchUserSkills(
            @Header("access_token") token: String,
            @Header("Accept-Language") language: String,
            @QueryMap params: Map<String, String>): Single<RetrofitResponse<List<Skill>>>

        /**
         * Form-encoded POST with email and venue_id; the wrapped Boolean is unwrapped by
         * getMemberExistsByEmail.
         */
        @FormUrlEncoded
        @POST("members/mobile/exists")
        fun getMemberExistsByEmail(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>) : Single<RetrofitResponse<Boolean>>

        /**
         * The body is parsed by hand into Member, so scope controls which extra sections the JSON
         * contains.
         */
        @GET("members/get/{id}")
        fun getMember(
            @Header("access_token") token: String,
            @Path("id") memberId: String,
            @Query("scope") scope: String) : Single<ResponseBody>

        /**
         * Form-encoded POST with member_id and venue_id; the wrapped Boolean is unwrapped by
         * agreeToCustomTerms.
         */
        @FormUrlEncoded
        @POST("members/terms/agree")
        fun agreeToCustomTerms(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>) : Single<RetrofitResponse<Boolean>>

        /**
         * Returns the raw body; searchMember expects it to be a JSON array.
         */
        @GET("members/")
        fun searchMember(
            @Header("access_token") token: String,
            @QueryMap values: HashMap<String, String>) : Single<ResponseBody>
    }

    /**
     * Holds the timeline array from the unwrapped reply; timelineItems reads only this list before
     * dropping leading placeholders.
     */
    data class TimelineResponse(@Expose val timeline: List <TimelineItem> = arrayListOf())
}
