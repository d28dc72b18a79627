package prilatia.net.optixapp.onboarding

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.homepage.SignedIn
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A member who has just joined (pending, nothing on the profile, no plan, no card), signed in with
 * the venue loaded, as the app has them when onboarding starts; and the stub server's view of them.
 */
object NewMember {

    private var count = 0

    fun signUp(): User {
        val email = "onboarding${System.nanoTime()}-${count++}@example.com"
        call("POST", "users/registration/signup/", "email" to email, "name" to "Nia", "surname" to "Novak", "password" to "password123")
        return APIAuthService.getAuthenticatedUser(SignedIn.start(email, null))
    }

    /** The onboarding assets as the app loads them at its start. */
    fun assets(): OnBoardingAssets {
        val app = RuntimeEnvironment.getApplication() as PrilatiaApplication
        val holder = OnboardingSectionsOverviewActivity().also { PrilatiaApplication.appComponent(app).inject(it) }
        var assets: OnBoardingAssets? = null
        OnBoardingRequestManager(app, holder.venueRepository, holder.userRepository, holder.paymentRepository, holder.plansRepository)
            .getOnBoardingAssets().subscribe({ assets = it }, { throw AssertionError(it) })
        return await { assets }
    }

    /** A stub server call with the signed-in member's token; gives the envelope's response. */
    fun call(method: String, path: String, vararg params: Pair<String, Any>): Any? {
        val query = params.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v.toString(), "UTF-8") }
        val url = System.getProperty("optix.server") + "/api/" + path + if (method == "GET" && query.isNotEmpty()) "?$query" else ""
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        APIAuthService.getAccessToken(RuntimeEnvironment.getApplication()).takeIf { !it.isNullOrEmpty() }?.let { connection.setRequestProperty("access_token", it) }
        if (method == "POST") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(query.toByteArray()) }
        }
        val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        val envelope = JSONObject(body)
        check(connection.responseCode < 400) { envelope.getJSONObject("status").getString("message") }
        return envelope.opt("response")
    }

    /** Stores a card for the member as the provider's card page does. */
    fun addCard(memberId: Int, number: String = "4242424242424242") {
        val token = (call("POST", "payments/tokenize/", "card_number" to number, "exp_month" to 12, "exp_year" to 2031) as JSONObject).getString("token")
        call("POST", "payments/add/", "member_id" to memberId, "token_id" to token, "processor_id" to 1, "type_id" to 1)
    }

    fun member(memberId: Int) = call("GET", "members/get/$memberId/") as JSONObject

    fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> if (v.isShown) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        else -> emptyList()
    }

    /** Clicks the shown button or clickable view holding the text. */
    fun tap(activity: Activity, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v: View? = await { find(activity.window.decorView) }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** The primary button of a DoneButtonLayout. */
    fun tapDone(layout: View) {
        fun button(v: View): Button? = when (v) {
            is Button -> v.takeIf { it.isShown && it.hasOnClickListeners() }
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it)) }
            else -> null
        }
        await { button(layout) }.performClick()
    }
}
