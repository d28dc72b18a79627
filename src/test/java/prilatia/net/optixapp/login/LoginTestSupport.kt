package prilatia.net.optixapp.login

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.OptixServer
import prilatia.net.optixapp.homepage.SignedIn
import prilatia.net.optixapp.homepage.SignedIn.await

/** Helpers of the sign-in tests: signing in, asking the stub server, finding views. */

fun app(): PrilatiaApplication = RuntimeEnvironment.getApplication() as PrilatiaApplication

/** The next activity the app starts, waiting for it. */
fun awaitStarted(): Intent = await { shadowOf(app()).nextStartedActivity }

fun signIn(email: String) = SignedIn.start(email, null, venue = false)

/** Loads the venue as the start does (APIVenueService.venue, features, specialities). */
fun loadVenue() = SignedIn.loadVenue()

/** A GET of the stub server's REST API: the payload of its envelope. */
fun serverGet(path: String, token: String = ""): JSONObject {
    val request = Request.Builder().url(OptixServer.api + path).header("access_token", token).build()
    OkHttpClient().newCall(request).execute().use { return JSONObject(it.body!!.string()).getJSONObject("response") }
}

fun View.descendants(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

/** Taps the primary (visible) button of a DoneButtonLayout. */
fun View.tapPrimary() {
    descendants().filterIsInstance<Button>().last { it.visibility == View.VISIBLE }.performClick()
}

fun View.texts(): List<String> = descendants().filterIsInstance<TextView>().map { it.text.toString() }

/** The provider's page, started for the login: its script hands the profile to the app (Android.postMessage). Its WebView. */
fun postSocialProfile(page: OAuthLoginWebviewActivity, json: String): android.webkit.WebView {
    val web = page.window.decorView.descendants().filterIsInstance<android.webkit.WebView>().single()
    val bridge = shadowOf(web).getJavascriptInterface("Android")
    bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
    return web
}
