/*
 * Robolectric tests that set the stub server to name an alert page and title, then check that two
 * entry points start CustomExtensionActivity with that page's full URL and the title. The server
 * starts once for the class. Before each test the alert settings are posted, and after each one
 * settings() with no arguments restores the seed values so later tests do not see the alert.
 */
package prilatia.net.optixapp.activities

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.more.CustomExtensionActivity
import prilatia.net.optixapp.api.OptixServer
import prilatia.net.optixapp.login.app
import prilatia.net.optixapp.login.awaitStarted
import prilatia.net.optixapp.login.signIn
import prilatia.net.optixapp.onboarding.NewMember
import prilatia.net.optixapp.onboarding.OnboardingWelcomeActivity
import prilatia.net.optixapp.utilities.PersistenceUtil

/** The server names an alert page (the stub's STUB_ALERT_URL): the app shows it in CustomExtensionActivity. */
@RunWith(RobolectricTestRunner::class)
class AlertPageTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    @Before
    fun alert() { StubServer.settings("STUB_ALERT_URL", "/static/alert.html", "STUB_ALERT_TITLE", "Service notice") }

    @After
    fun seed() { StubServer.settings() }

    private fun assertAlertPage() {
        val page = awaitStarted()
        // Checks the intent returned by awaitStarted for its target class and its "url" and
        // "title" extras.
        assertEquals(CustomExtensionActivity::class.java.name, page.component!!.className)
        assertEquals(OptixServer.url + "/static/alert.html", page.getStringExtra("url"))
        assertEquals("Service notice", page.getStringExtra("title"))
    }

    /** An outdated app's start opens the alert page rather than the upgrade prompt. */
    @Test
    fun startOpensThePageInsteadOfTheUpgradePrompt() {
        // Lowers the installed version name to 4.0 through Robolectric's package manager shadow,
        // so the start takes the outdated-app path while the alert page is still expected.
        shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName).versionName = "4.0"
        signIn("member@example.com")
        PersistenceUtil.finishOnboarding(app())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertAlertPage()
    }

    /** The onboarding welcome of an up-to-date app opens the page too. */
    @Test
    fun onboardingWelcomeOpensThePage() {
        // A fresh sign-up with no version change covers the onboarding entry point.
        NewMember.signUp()
        Robolectric.buildActivity(OnboardingWelcomeActivity::class.java,
                OnboardingWelcomeActivity.getStartingIntent(app(), NewMember.assets())).setup()
        assertAlertPage()
    }
}
