/*
 * Checks the two screens that end navigation: the upgrade prompt and an alert page marked not
 * closable. Each test builds the activity directly, presses back, and asserts the activity
 * finishes with no further activity started; the upgrade test first taps the primary button and
 * checks the view intent it opens.
 */
package prilatia.net.optixapp.activities.more

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.login.app
import prilatia.net.optixapp.login.tapPrimary

/** The upgrade screen and a server's alert page let the user nowhere but out of the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GateScreensTest {

    @Test
    fun upgradeScreenOffersTheStoreAndBackLeavesTheApp() {
        val activity = Robolectric.buildActivity(UpgradePromptActivity::class.java, UpgradePromptActivity.getStartingIntent(app())).setup().get()
        activity.findViewById<android.view.View>(R.id.doneButton).tapPrimary()
        // nextStartedActivity removes the intent it returns from the shadow's queue, so the later
        // null check only sees activities started after this one.
        val store = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=prilatia.net.optixapp", store.dataString)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    @Test
    fun alertPageThatIsNotClosableHasNoWayBack() {
        // Sets the shared venue before the activity is built, so the screen finds a venue when it
        // starts.
        APIVenueService.venue = Venue(JSONObject().put("venue_id", 18597))
        // isClosable set to false is the case under test; only the title and the back behaviour
        // are asserted.
        val intent = Intent(app(), CustomExtensionActivity::class.java)
                .putExtra("url", "http://127.0.0.1:1/static/alert.html").putExtra("title", "Notice").putExtra("isClosable", false)
        val activity = Robolectric.buildActivity(CustomExtensionActivity::class.java, intent).setup().get()
        assertEquals("Notice", activity.supportActionBar!!.title)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app()).nextStartedActivity)
    }
}
