package prilatia.net.optixapp.api

import android.content.Context
import io.reactivex.Flowable
import io.reactivex.Single
import okhttp3.ResponseBody
import org.json.JSONObject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.UserStatus
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.venue.VenueManagerFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * User look-ups by e-mail and id. The token is sent when signed in; the e-mail look-ups also work
 * before sign-in.
 */
class APIUserService(val context: Context) {

    enum class InvoiceType { Member, Organization }

    private val api: Api by lazy { PrilatiaApplication.appComponent(context).retrofit().create(Api::class.java) }

    private val token: String
        get() = APIAuthService.getAccessToken(context)

    /**
     * Fills loginUserStatus.userStatus with the user's and member's state at the selected venue,
     * and keeps the e-mail as the one the next steps use before sign-in.
     */
    fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> {
        val manager = VenueManagerFactory.getInstance(context).manager
        return api.getUserStatusByEmail(token, email, if (manager.isVenueSelected) manager.venueId else null)
                .doOnSuccess { APIAuthService.setCachedEmailAddress(context, email) }
                .map { loginUserStatus.copy(userStatus = UserStatus(it.payload())) }
                .toFlowable()
    }

    /**
     * Fills loginUserStatus.user, or leaves it null when no user has the e-mail.
     */
    fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> =
            api.getUserByEmail(token, email)
                    .map { body -> loginUserStatus.copy(user = body.payload().optJSONObject("user")?.let { User(it) }) }
                    .toFlowable()

    fun getUserDetail(userId: Int): Flowable<UserDetail> =
            api.getUser(token, userId).map { UserDetail(it.payload()) }.toFlowable()

    private fun ResponseBody.payload(): JSONObject = PlainJsonResponseConverter(this).convert()

    private interface Api {
        @GET("users/statusByEmail/")
        fun getUserStatusByEmail(@Header("access_token") token: String,
                                 @Query("email") email: String,
                                 @Query("venue_id") venueId: Int?): Single<ResponseBody>

        @GET("users/getByEmail/")
        fun getUserByEmail(@Header("access_token") token: String, @Query("email") email: String): Single<ResponseBody>

        @GET("users/get/{userId}/")
        fun getUser(@Header("access_token") token: String, @Path("userId") userId: Int): Single<ResponseBody>
    }
}
