package prilatia.net.optixapp.venue

import android.os.Looper
import io.reactivex.Flowable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.injector.AppComponent

/** Signing in against the stub server and waiting for the app's background work in the venue tests. */
object VenueTestSupport {
    val app: PrilatiaApplication get() = RuntimeEnvironment.getApplication() as PrilatiaApplication

    /** Runs the main looper until done() holds (10 s at most). */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun <T : Any> await(flowable: Flowable<T>): T {
        var result: T? = null
        var error: Throwable? = null
        flowable.firstOrError().subscribe({ result = it }, { error = it })
        idleUntil { result != null || error != null }
        error?.let { throw it }
        return result!!
    }

    /** Signs in as a member and loads the venue as the start path does. */
    fun signIn(email: String = "member@example.com"): AppComponent {
        StubServer.start()
        var failure: String? = null
        var user: User? = null
        APIAuthService(app).login(email, "password123", "", object : APIAuthService.APIAuthService_Login {
            override fun apiAuthService_LoginSuccess(u: User) { user = u }
            override fun apiAuthService_LoginFailed(errorCode: Int, errorMessage: String?, errorDetail: String?) { failure = errorMessage }
        })
        idleUntil { user != null || failure != null }
        check(failure == null) { failure!! }
        val component = PrilatiaApplication.appComponent(app)
        await(component.venueRepository().getFullVenueInfo(true))
        return component
    }

    /** The signed-in member as the server now holds it (members/get). */
    fun serverMember(): JSONObject {
        val request = Request.Builder().url(System.getProperty("optix.server") + "/api/members/get/" + APIAuthService.getMemberId(app) + "/")
            .header("access_token", APIAuthService.getAccessToken(app)).build()
        OkHttpClient().newCall(request).execute().use { return JSONObject(it.body!!.string()).getJSONObject("response") }
    }
}
