/*
 * Carries out the legacy user calls over a private Retrofit interface. Each raw response body is
 * converted with the rx convert helpers, and each call ends in a Flowable. The Retrofit service is
 * built lazily from the app component, while the access token and venue id are read again on every
 * call, so a new sign-in or venue is picked up without rebuilding this store. Profile saves and
 * picture uploads also write their results into the stored user through APIAuthService. Sign-in
 * look-ups pass straight to APIUserService and APIAuthService.
 */
package prilatia.net.optixapp.user

import android.content.Context
import android.graphics.Bitmap

import io.reactivex.Flowable
import io.reactivex.Single

import okhttp3.ResponseBody

import org.json.JSONArray

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.convertToJsonArray
import prilatia.net.optixapp.utilities.unsupported
import prilatia.net.optixapp.venue.VenueManagerFactory

/**
 * The legacy user calls (profile, member, notification settings, favourites, sign-in look-ups).
 * The calls UserAPI serves are not offered here.
 */
class UserRemoteDataStoreRxImpl(private val userService: APIUserService, private val authService: APIAuthService) : UserRemoteDataStore {

    /**
     * The other getters and the lazy api all derive from the APIUserService's context.
     */
    private val context: Context get() = userService.context
    /**
     * Built on first use rather than in the constructor, and reused by every later call.
     */
    private val api: Api by lazy { PrilatiaApplication.appComponent(context).retrofit().create(Api::class.java) }
    /**
     * Read on each access, so every request carries the token stored at that moment.
     */
    private val token: String get() = APIAuthService.getAccessToken(context)
    /**
     * Also read per call. favoriteWorkspaces sends it, and updateMember passes it to the Member
     * parse.
     */
    private val venueId: Int get() = VenueManagerFactory.getInstance(context).manager.venueId

    override fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String) = userService.getUserStatusByEmail(loginUserStatus, email)

    override fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String) = userService.getUserByEmail(loginUserStatus, email)

    override fun getUserDetail(userId: Int) = userService.getUserDetail(userId)

    /**
     * A null argument yields an IllegalArgumentException error rather than a request. Otherwise
     * the provider's value and the email, name and city fields go to APIAuthService.
     */
    override fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo?): Flowable<User> = socialLoginUserInfo?.let {
        authService.loginWithSocial(it.provider.value, it.email, it.firstname, it.lastname, it.city)
    } ?: Flowable.error(IllegalArgumentException("No social sign-in data"))

    /**
     * The six arguments become six form fields under the backend's names, for example firstname as
     * name and lastname as surname.
     */
    override fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String) =
            updateUser(mapOf("name" to firstname, "surname" to lastname, "city" to city, "phone" to phone,
                    "company" to company, "title" to title))

    /**
     * Sends the same six fields as updateUserInfo, plus bio, linkedin and skills, all read from
     * the UserDetail.
     */
    override fun updateExtendedUserProfile(userDetail: UserDetail) = with(userDetail) {
        updateUser(mapOf("name" to name, "surname" to surname, "city" to city, "phone" to phone, "company" to company,
                "title" to title, "bio" to bio, "linkedin" to linkedin, "skills" to skills))
    }

    /** Saves the fields, then puts them into the user kept on the device (the profile title and menu header read it). */
    private fun updateUser(fields: Map<String, String>) = api.updateUser(token, fields).convertToBoolean()
            .doOnSuccess { saved -> if (saved) APIAuthService.updateStoredUser(context, fields) }.toFlowable()

    /**
     * Sends the picture as base64 JPEG and keeps the new image addresses with the signed-in user.
     */
    override fun setProfilePic(bitmap: Bitmap): Flowable<Boolean> = Single.fromCallable { PhotoUtil.bitmapToBase64(bitmap) }
            .flatMap { api.setImage(token, mapOf("image" to it)).convertToJson() }
            .map { json ->
                APIAuthService.setProfileImage(context, json.optString("image_large"), json.optString("image_xlarge"))
                // Any parsed reply maps to true. optString yields an empty string for a missing
                // key, and that empty value is what gets stored. The base64 encoding runs only on
                // subscription, because fromCallable defers it until then.
                true
            }.toFlowable()

    /**
     * A value of -1 leaves that field unchanged.
     */
    override fun updateMember(memberId: Int, memberStatus: Int, anonymousTracking: Int, listOnDirectory: Int): Flowable<Member> {
        // member_id is always sent, and each other field only when it is not -1. Example:
        // updateMember(12, -1, 1, -1) sends member_id=12 and anonymous_tracking=1.
        val params = hashMapOf("member_id" to memberId)
        if (memberStatus != -1) params["status"] = memberStatus
        if (anonymousTracking != -1) params["anonymous_tracking"] = anonymousTracking
        if (listOnDirectory != -1) params["list_on_directory"] = listOnDirectory
        // The JSON reply becomes a Member built with the venue id current at the time of parsing.
        return api.updateMember(token, params).convertToJson().map { Member(it, venueId) }.toFlowable()
    }

    /**
     * The whole JSON reply is handed to the NotificationSettings constructor.
     */
    override fun getNotificationSettings() = api.getNotificationSettings(token).convertToJson().map { NotificationSettings(it) }.toFlowable()

    /**
     * Sends the type id and the status's Int value. The emitted Int is that same status value,
     * whatever Boolean the reply converts to.
     */
    override fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus): Flowable<Int> =
            api.updateNotificationSetting(token, mapOf("notification_type_id" to notificationTypeId, "status" to status.value))
                    .convertToBoolean().map { status.value }.toFlowable()

    /**
     * Each element of the JSON array becomes a Workspace in array order. An empty array gives an
     * empty list.
     */
    override fun favoriteWorkspaces(): Flowable<List<Workspace>> = api.favorites(token, venueId).convertToJsonArray()
            .map { array: JSONArray -> (0 until array.length()).map { Workspace(array.getJSONObject(it)) } }.toFlowable()

    /**
     * Only the workspace's wsId is sent, as the ws_id form field.
     */
    override fun favoriteWorkspace(workspace: Workspace) = api.favorite(token, mapOf("ws_id" to workspace.wsId)).convertToBoolean().toFlowable()

    override fun unfavoriteWorkspace(workspace: Workspace) = api.unfavorite(token, mapOf("ws_id" to workspace.wsId)).convertToBoolean().toFlowable()

    /**
     * The calls that UserAPI serves all return the result of unsupported with the same message,
     * typed by the interface.
     */
    override fun updateDeviceInformation(info: DeviceInformation) = unsupported("Served by UserAPI")
    override fun obtainSurveyQuestion() = unsupported("Served by UserAPI")
    override fun answerSurveyQuestion(question: prilatia.net.optixapp.user.survey.SurveyQuestion, answer1: String, answer2: String, declined: Boolean) = unsupported("Served by UserAPI")
    override fun checkIn(locationId: Int) = unsupported("Served by UserAPI")
    override fun checkOut(locationId: Int) = unsupported("Served by UserAPI")
    override fun checkInStatus(locationId: Int) = unsupported("Served by UserAPI")
    override fun timelineItems() = unsupported("Served by UserAPI")
    override fun getUserUpdates(deviceId: String) = unsupported("Served by UserAPI")
    override fun signupUser(email: String, name: String, surname: String, password: String) = unsupported("Served by UserAPI")
    override fun completeRegistration(email: String, name: String, surname: String, password: String) = unsupported("Served by UserAPI")
    override fun getOrganization(teamId: String) = unsupported("Served by UserAPI")
    override fun getMember(memberId: Int, includeFullInfo: Boolean) = unsupported("Served by UserAPI")
    override fun getCustomPropertyDisplayGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean) = unsupported("Served by UserAPI")
    override fun getCustomPropertyGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean, isRequired: Boolean?) = unsupported("Served by UserAPI")
    override fun setCustomProperty(propertyId: Int, referenceId: Int, propertyOptionList: ArrayList<Int>, valueList: ArrayList<String>) = unsupported("Served by UserAPI")
    override fun searchUserSkills(search: String, addSearch: Boolean) = unsupported("Served by UserAPI")
    override fun getMemberExistsByEmail(venueId: Int, email: String) = unsupported("Served by UserAPI")
    override fun agreeToCustomTerms(venueId: Int, memberId: Int) = unsupported("Served by UserAPI")
    override fun searchMember(search: String) = unsupported("Served by UserAPI")

    private interface Api {
        @FormUrlEncoded
        @POST("users/update/")
        fun updateUser(@Header("access_token") token: String, @FieldMap params: Map<String, String>): Single<ResponseBody>

        @FormUrlEncoded
        @POST("users/setImage/")
        fun setImage(@Header("access_token") token: String, @FieldMap params: Map<String, String>): Single<ResponseBody>

        @FormUrlEncoded
        @POST("members/update/")
        fun updateMember(@Header("access_token") token: String, @FieldMap params: Map<String, Int>): Single<ResponseBody>

        @GET("users/notificationSettings/")
        fun getNotificationSettings(@Header("access_token") token: String): Single<ResponseBody>

        @FormUrlEncoded
        @POST("users/notificationSettings/update/")
        fun updateNotificationSetting(@Header("access_token") token: String, @FieldMap params: Map<String, Int>): Single<ResponseBody>

        // A GET request, so the venue goes as the venue_id query parameter rather than as a form
        // field.
        @GET("workspaces/favorites/")
        fun favorites(@Header("access_token") token: String, @retrofit2.http.Query("venue_id") venueId: Int): Single<ResponseBody>

        @FormUrlEncoded
        @POST("workspaces/favorite/")
        fun favorite(@Header("access_token") token: String, @FieldMap params: Map<String, Int>): Single<ResponseBody>

        @FormUrlEncoded
        @POST("workspaces/unfavorite/")
        fun unfavorite(@Header("access_token") token: String, @FieldMap params: Map<String, Int>): Single<ResponseBody>
    }
}
