/*
 * Drives the password step for the seeded member. The right password signs in and opens the home
 * screen. A wrong one shows the server's message in a dialog and leaves the member signed out on
 * the same screen.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.api.APIAuthService

@RunWith(RobolectricTestRunner::class)
class LoginPasswordActivityTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    private lateinit var activity: LoginPasswordActivity

    @Before
    fun start() {
        loadVenue()
        val intent = Intent(app(), LoginPasswordActivity::class.java).putExtra("email", "member@example.com")
        activity = Robolectric.buildActivity(LoginPasswordActivity::class.java, intent).setup().get()
    }

    private fun signInWith(password: String) {
        activity.findViewById<EditText>(R.id.passwordTextField).setText(password)
        activity.findViewById<android.view.View>(R.id.doneButton).tapPrimary()
    }

    @Test
    fun rightPasswordSignsInAndOpensTheApp() {
        signInWith("password123")
        // Waiting for the started activity also covers the sign-in reply, so the stored user can
        // be read right after.
        val next = awaitStarted()
        assertEquals("member@example.com", APIAuthService.getAuthenticatedUser(app())!!.email)
        assertEquals("prilatia.net.optixapp.activities.HomeActivity", next.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStays() {
        signInWith("not-the-password")
        // The dialog appears only once the server's reply is handled, so the looper runs until one
        // is showing.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The expected text is the server's own message, searched among every TextView in the
        // dialog's window.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains("Incorrect e-mail or password"))
        assertFalse(activity.isFinishing)
        // null means the failed attempt started no activity; the next line checks that no user was
        // stored either.
        assertNull(shadowOf(app()).nextStartedActivity)
        assertNull(APIAuthService.getAuthenticatedUser(app()))
    }
}
