package prilatia.net.optixapp.venue

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.homepage.SignedIn
import prilatia.net.optixapp.injector.AppComponent

/** Signing in against the stub server in the venue tests, and the server's view of the member. */
object VenueTestSupport {
    val app: PrilatiaApplication get() = RuntimeEnvironment.getApplication() as PrilatiaApplication

    /** Signs in as a member and loads the venue as the start path does. */
    fun signIn(email: String = "member@example.com"): AppComponent = PrilatiaApplication.appComponent(SignedIn.start(email, null))

    /** The signed-in member as the server now holds it (members/get). */
    fun serverMember(): JSONObject {
        val request = Request.Builder().url(System.getProperty("optix.server") + "/api/members/get/" + APIAuthService.getMemberId(app) + "/")
            .header("access_token", APIAuthService.getAccessToken(app)).build()
        OkHttpClient().newCall(request).execute().use { return JSONObject(it.body!!.string()).getJSONObject("response") }
    }
}
