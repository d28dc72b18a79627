package prilatia.net.optixapp.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.OptixServer
import prilatia.net.optixapp.dataModels.User

/** Helpers of the sign-in tests: letting the app's work finish, signing in, asking the stub server. */

fun app(): PrilatiaApplication = RuntimeEnvironment.getApplication() as PrilatiaApplication

/** Runs the main looper until the condition holds (the app's requests run on their own threads). */
fun await(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The next activity the app starts, waiting for it. */
fun awaitStarted(): Intent {
    var intent: Intent? = null
    await("an activity to start") { intent = shadowOf(app()).nextStartedActivity; intent != null }
    return intent!!
}

fun signIn(email: String) {
    var done = false
    APIAuthService(app()).login(email, "password123", "", object : APIAuthService.APIAuthService_Login {
        override fun apiAuthService_LoginSuccess(user: User) { done = true }
        override fun apiAuthService_LoginFailed(errorCode: Int, errorMessage: String?, errorDetail: String?) { fail(errorMessage) }
    })
    await("signing in $email") { done }
}

/** Loads the venue as the start does (APIVenueService.venue, features, specialities). */
fun loadVenue() {
    var done = false
    PrilatiaApplication.appComponent(app()).venueRepository().getFullVenueInfo(true).firstOrError()
            .subscribe({ done = true }, { fail(it.toString()) })
    await("the venue") { done }
}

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
