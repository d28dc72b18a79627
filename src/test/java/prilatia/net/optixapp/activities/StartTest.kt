/*
 * Drives the launch activity under Robolectric against a stub server started once for the class,
 * and checks where the launch routes for three starting states: nothing stored, a signed-in
 * install whose version name is set to "4.0", and a signed-in session with both onboarding flags
 * stored. Each test builds MainActivity, then reads the intent that awaitStarted returns and
 * compares its component class name. The terms test goes on to build the terms screen from that
 * same intent, taps done, and checks the accepted version both in local storage and in the
 * server's user record.
 */
package prilatia.net.optixapp.activities

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.more.TermsUpdateActivity
import prilatia.net.optixapp.activities.more.UpgradePromptActivity
import prilatia.net.optixapp.activities.more.WelcomeLandingActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.login.app
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.login.awaitStarted
import prilatia.net.optixapp.login.serverGet
import prilatia.net.optixapp.login.signIn
import prilatia.net.optixapp.login.tapPrimary
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.PersistenceUtil

/** The launcher's flow against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    @Test
    fun freshInstallShowsTheWelcomePages() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(WelcomeLandingActivity::class.java.name, awaitStarted().component!!.className)
    }

    @Test
    fun upgradeRequiredShowsTheUpgradeScreenAndNothingBeyond() {
        // Sets the package's version name in Robolectric's package manager before the launch, so
        // the launch path reads "4.0"; the test expects that value to route to the upgrade screen.
        shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName).versionName = "4.0"
        signIn("member@example.com")
        PersistenceUtil.finishOnboarding(app())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val upgrade = awaitStarted()
        assertEquals(UpgradePromptActivity::class.java.name, upgrade.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the upgrade intent, so the upgrade screen
        // replaces the task instead of sitting on top of earlier screens.
        assertTrue(upgrade.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Sleeping half a second and running await once gives any delayed launch work a chance to
        // start another activity; the null check then shows nothing was started after the upgrade
        // screen.
        Thread.sleep(500)
        await { true }
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    /** Carla accepted terms version 4: the health check leads to the terms, accepting them is recorded. */
    @Test
    fun storedSessionRunsTheHealthCheckAndTheTermsGate() {
        signIn("carla@example.com")
        PersistenceUtil.finishOnboarding(app())
        // Marks onboarding done in both stored forms before the launch, unlike the first test,
        // which sets neither and lands on the welcome pages.
        PersistenceUtil.setOnBoardingDone(app(), true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val terms = awaitStarted()
        assertEquals(TermsUpdateActivity::class.java.name, terms.component!!.className)

        // The terms screen is built from the very intent the launch produced, so it receives the
        // same extras.
        val activity = Robolectric.buildActivity(TermsUpdateActivity::class.java, terms).setup().get()
        activity.findViewById<android.view.View>(R.id.doneButton).tapPrimary()
        await { activity.isFinishing }
        // The accepted version "5" is checked in two places: the local preference and the server's
        // record for user 503, read with the session's access token.
        assertEquals("5", PersistenceUtil.getAcceptedTermsAndConditionsVersion(app()))
        assertEquals("5", serverGet("users/get/503/", APIAuthService.getAccessToken(app())).getString("terms_version"))
    }
}
