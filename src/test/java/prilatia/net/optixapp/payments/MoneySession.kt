/*
 * Starts a signed-in money test against the stub server and lets tests read what the app shows and
 * what the server holds, over REST and GraphQL. signIn must run first: it sets server, from which
 * rest and gql build every URL, and it signs in so that both can send the stored access token.
 * signIn keeps that same order itself, starting the server and signing in before it calls rest for
 * the venue.
 */
package prilatia.net.optixapp.payments

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.homepage.SignedIn

/**
 * The money tests' start: the stub server, a member signed in through the app's own sign-in, the
 * venue loaded; plus reading the server's state.
 */
object MoneySession {
    lateinit var server: String

    fun signIn(email: String) {
        server = StubServer.start()
        val app = SignedIn.start(email, null, venue = false)
        // Needs server and the token from the two lines above; the venue is built from the
        // envelope's response object.
        val venue = Venue(rest("GET", "venues/get/18597/?scope=full").getJSONObject("response"))
        APIVenueService.venue = venue
        VenueSettings.with(app).writeSettings(venue)
        Features.with(app).writeFeatures(venue.membership)
        PrilatiaApplication.appComponent(app).venueRepository().selectVenueLocation(301)
    }

    /** Every text the activity shows. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        activity.window.decorView.apply {
            // Lists and other adapter views only create their rows when laid out, so the window
            // gets a fixed 1080 by 1920 layout before the walk.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        walk(activity.window.decorView)
        return out
    }

    fun shows(activity: Activity, text: String) = texts(activity).any { it.contains(text) }

    private fun token() = APIAuthService.getAccessToken(RuntimeEnvironment.getApplication())

    /** A REST call to the server as the signed-in member; the whole envelope. */
    fun rest(method: String, path: String, form: Map<String, Any> = emptyMap()): JSONObject {
        val c = URL("$server/api/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("access_token", token())
        if (method == "POST") {
            c.doOutput = true
            // Only POST sends a body: keys go as they are and values as UTF-8 form-encoded
            // strings, so 4111 1111 becomes 4111+1111 and 11 stays 11.
            c.outputStream.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }.toByteArray())
        }
        // Status 400 and above is read from the error stream, so an error envelope is still parsed
        // and returned.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** A GraphQL query as the signed-in member; its data. */
    fun gql(query: String): JSONObject {
        val c = URL("$server/graphql").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("access_token", token())
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.write(JSONObject().put("query", query).toString().toByteArray())
        return JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("data")
    }
}
