/*
 * Changes the stub server's venue settings for each test and reloads the venue so the app picks
 * them up. After each test the defaults are restored and the venue is loaded again, so later tests
 * see the seed's venue.
 */
package prilatia.net.optixapp.login

import android.view.View
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.more.WelcomeLandingActivity
import prilatia.net.optixapp.homepage.SignedIn.await

/** Venue settings the seed doesn't take: single sign-on, no access requests. */
@RunWith(RobolectricTestRunner::class)
class VenueSettingsTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    @After
    fun seed() {
        StubServer.settings()
        loadVenue()
    }

    /** A venue with single sign-on: the welcome's Get started offers e-mail or social sign-in. */
    @Test
    fun singleSignOnOpensTheMethodChoice() {
        StubServer.settings("STUB_SSO", "1")
        // The venue is reloaded so the app's venue data reflects single sign-on before the welcome
        // screen is built.
        loadVenue()
        val welcome = Robolectric.buildActivity(WelcomeLandingActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.bottomButton).performClick()
        assertEquals(LoginMethodSelectionActivity::class.java.name, awaitStarted().component!!.className)
    }

    /** Without access requests a non-member at the e-mail step is told so and stays. */
    @Test
    fun noAccessRequestsTellsANonMemberAndStays() {
        StubServer.settings("STUB_REQUEST_ACCESS", "0")
        // The venue is reloaded for the same reason, this time with access requests turned off.
        loadVenue()
        val login = Robolectric.buildActivity(LoginEmailActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.emailTextField).setText("erin@example.com")
        login.findViewById<View>(R.id.doneButton).tapPrimary()
        await { login.supportFragmentManager.findFragmentByTag("new_member") != null }
        // This is the same path that opens the request page in RequestAccessActivityTest, but with
        // requests turned off no page is started.
        login.loginFromNewMemberBottomFragment()
        await { ShadowToast.getTextOfLatestToast() == app().getString(R.string.loginEmailActivity_no_member_request) }
        // null confirms no activity was started, and the next line checks that the e-mail step
        // stays open.
        assertNull(shadowOf(app()).nextStartedActivity)
        assertFalse(login.isFinishing)
    }
}
