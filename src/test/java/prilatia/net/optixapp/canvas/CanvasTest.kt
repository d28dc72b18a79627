/*
 * Robolectric tests that drive the canvas web pages against a stub server started once for the
 * class. Each test signs in first, then reaches a screen either through the bottom navigation of
 * HomeActivity or by building CanvasWebViewActivity from the intent the app recorded. The tests
 * wait for the WebView that loaded a given page and check the exact URL it was given. They then
 * act as the page's script by calling the interface the page registered as "Android", and check
 * the buttons, spinner, intents or toasts that result.
 */
package prilatia.net.optixapp.canvas

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.canvas.ui.CanvasTabFragment
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity
import prilatia.net.optixapp.homepage.SignedIn
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.homepage.ui.adapters.canvas.CanvasJavaScriptInterface

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4800dp")
class CanvasTest {

    companion object {
        /**
         * Base URL that StubServer.start returns, used to build the expected page URLs; being
         * lateinit, reading it before startServer has run throws.
         */
        lateinit var server: String

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs once before any test of the class, so every test shares one server and one base
            // URL.
            server = StubServer.start()
        }
    }

    /**
     * Depth-first search of the view tree for a WebView whose last loaded URL contains page; it
     * returns null until one has loaded, which lets await keep retrying.
     */
    private fun webView(v: View, page: String): WebView? = when {
        v is WebView && shadowOf(v).lastLoadedUrl?.contains(page) == true -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it), page) }
        else -> null
    }

    /** Calls Android.canvasCommand(json) of the page, as its script would. */
    private fun canvasCommand(web: WebView, json: String) {
        // The object registered under the name "Android", which is the same one the page's script
        // reaches.
        val bridge = shadowOf(web).getJavascriptInterface("Android")
        // Reflection with isAccessible lets the call work whatever the method's visibility on the
        // concrete class; String::class.java picks the overload that takes the single JSON string.
        bridge.javaClass.getDeclaredMethod("canvasCommand", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
    }

    private fun canvasTab(): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // CanvasTabFragment.instance(null) is only used to read the tab's navigation id, and
        // selecting that id switches the activity to the Canvas tab.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = CanvasTabFragment.instance(null).navigationId
        return activity
    }

    @Test
    fun canvasTabShowsTheTabCanvasWithTheAccessTokenAndLocation() {
        val app = SignedIn.start()
        val activity = canvasTab()
        val web = await { webView(activity.window.decorView, "events.html") }
        // The expected URL is the server base and page path, the stored access token as token, and
        // location_id=301.
        assertEquals("$server/static/canvas/events.html?token=${APIAuthService.getAccessToken(app)}&location_id=301", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun homeCanvasSectionLoadsWithThePersonalTokenAndWaitsForThePage() {
        SignedIn.start()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val web = await { webView(activity.window.decorView, "perks.html") }
        // This section is loaded with a fixed token from the stub rather than the signed-in access
        // token.
        assertEquals("$server/static/canvas/perks.html?token=canvas-2102-u501&location_id=301", shadowOf(web).lastLoadedUrl)
        val spinner = (web.parent as View).findViewById<ProgressBar>(R.id.progressBar)
        // Reporting the page as finished must not hide the spinner; only the page's own
        // canvasFinishLoading command should do that.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // Passes through await once so work queued by onPageFinished can settle before the spinner
        // is checked.
        SignedIn.await { Unit }
        assertEquals(View.VISIBLE, spinner.visibility)
        (shadowOf(web).getJavascriptInterface("Android") as CanvasJavaScriptInterface).canvasCommand("""{"command":"canvasFinishLoading"}""")
        await { spinner.takeIf { it.visibility == View.GONE } }
    }

    @Test
    fun modalCanvasShowsTheActionLinkThePageSets() {
        val app = SignedIn.start()
        // start only records the intent under Robolectric; the next line builds the activity from
        // that recorded intent. The context {"from":"test"} becomes from=test ahead of token and
        // location_id in the URL.
        CanvasWebViewActivity.start(app, Canvas("$server/static/canvas/welcome.html", "Welcome pack", false, "tok-1"), JSONObject().put("from", "test"))
        val activity = Robolectric.buildActivity(CanvasWebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = await { webView(activity.window.decorView, "welcome.html") }
        assertEquals("$server/static/canvas/welcome.html?from=test&token=tok-1&location_id=301", shadowOf(web).lastLoadedUrl)
        // disabled true should leave the action link visible but not clickable.
        canvasCommand(web, """{"command":"setActionLink","payload":{"text":"Done","disabled":true}}""")
        // The command is handled asynchronously, so this waits until the button is actually shown.
        val button = await { activity.findViewById<Button>(R.id.actionLinkButton).takeIf { it.isShown } }
        assertEquals("Done", button.text.toString())
        assertFalse(button.isEnabled)
    }

    @Test
    fun openCommandOpensTheMatchingModalCanvasAndABadCommandIsRefused() {
        val app = SignedIn.start()
        val activity = canvasTab()
        val web = await { webView(activity.window.decorView, "events.html") }
        // An open command names a canvas by client_id and identifier; the matching canvas here is
        // the one titled "Welcome pack", and its context object is passed on as a JSON string
        // extra.
        canvasCommand(web, """{"command":"open","payload":{"client_id":"community-app","identifier":"welcome","context":{"event":"7"}}}""")
        val opened = await { shadowOf(activity).nextStartedActivity }
        assertEquals("Welcome pack", opened.getStringExtra("title"))
        assertEquals("""{"event":"7"}""", opened.getStringExtra("context"))
        // Input that is not JSON must be refused with the cannot-be-performed toast rather than
        // crashing the page bridge.
        canvasCommand(web, "not a command")
        assertEquals(app.getString(R.string.action_cannot_be_performed), await { ShadowToast.getTextOfLatestToast() })
    }
}
