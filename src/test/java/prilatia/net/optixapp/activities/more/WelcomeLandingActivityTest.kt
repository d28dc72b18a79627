/*
 * Checks that the welcome screen's bottom button opens the email login and also stores onboarding
 * as finished and the accepted terms version as "5".
 */
package prilatia.net.optixapp.activities.more

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.login.LoginEmailActivity
import prilatia.net.optixapp.login.app
import prilatia.net.optixapp.login.awaitStarted
import prilatia.net.optixapp.utilities.PersistenceUtil

@RunWith(RobolectricTestRunner::class)
class WelcomeLandingActivityTest {

    @Test
    fun welcomeButtonStoresTheFirstRunAndOpensTheEmailLogin() {
        // Clears the shared venue first, so a venue left by another test in the same process does
        // not change what the screen does.
        APIVenueService.venue = null
        val activity = Robolectric.buildActivity(WelcomeLandingActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.bottomButton).performClick()
        assertEquals(LoginEmailActivity::class.java.name, awaitStarted().component!!.className)
        assertTrue(PersistenceUtil.isOnboardingFinished(app()))
        assertEquals("5", PersistenceUtil.getAcceptedTermsAndConditionsVersion(app()))
    }
}
