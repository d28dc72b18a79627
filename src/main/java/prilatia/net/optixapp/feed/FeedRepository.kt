package prilatia.net.optixapp.feed

import com.google.gson.annotations.Expose

import io.reactivex.Single

import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Posts to the community feed.
 */
class FeedRepository(private val app: PrilatiaApplication, retrofit: Retrofit, private val auth: AuthManager, private val venueManager: VenueManager) {

    private val api = retrofit.create(Api::class.java)

    /**
     * Posts a message with an optional base64 JPEG to the given locations; emits the new post's id.
     * The server refuses a post without a message with code 601.
     */
    fun createPost(message: String, image: String?, locationIds: List<Int>): Single<Int> {
        val params = hashMapOf("venue_id" to "${venueManager.venueId}", "message" to message)
        image?.let { params["image"] = it }
        locationIds.forEachIndexed { i, id -> params["location_id[$i]"] = "$id" }
        return api.createPost(auth.accessToken(), params).unwrap().map { it.postId }.withDefaultThreading()
    }

    class PostResponse(@Expose val postId: Int)

    interface Api {
        @FormUrlEncoded
        @POST("feed/posts/create/")
        fun createPost(@Header("access_token") token: String, @FieldMap params: Map<String, String>): Single<RetrofitResponse<PostResponse>>
    }
}
