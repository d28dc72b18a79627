/*
 * Drives the e-mail step of sign-in against the stub server. A known address moves on to the
 * password step, a malformed one is refused on the spot, and an address the server has never seen
 * brings up the new-member sheet.
 */
package prilatia.net.optixapp.login

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginEmailActivityTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    private lateinit var activity: LoginEmailActivity

    @Before
    fun start() {
        loadVenue()
        activity = Robolectric.buildActivity(LoginEmailActivity::class.java).setup().get()
    }

    private fun submit(email: String) {
        activity.findViewById<EditText>(R.id.emailTextField).setText(email)
        // tapPrimary clicks the last visible Button inside the done button layout, not the layout
        // view itself.
        activity.findViewById<android.view.View>(R.id.doneButton).tapPrimary()
    }

    @Test
    fun knownMemberGoesOnToThePassword() {
        submit("member@example.com")
        val next = awaitStarted()
        assertEquals(LoginPasswordActivity::class.java.name, next.component!!.className)
        assertEquals("member@example.com", next.getStringExtra("email"))
    }

    @Test
    fun malformedEmailIsRefusedBeforeAnyRequest() {
        submit("member@")
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.emailTextFieldLayout).error)
        // nextStartedActivity pops from the app's queue, so null means nothing was started; there
        // is no await because the refusal is expected at once.
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    @Test
    fun unknownEmailOffersTheNewMemberSheet() {
        // nanoTime gives an address the stub server has not seen in this run.
        submit("newcomer-${System.nanoTime()}@example.com")
        // The lambda returns a Boolean, so await keeps running the main looper until it turns true
        // or the 20-second limit passes.
        await { activity.supportFragmentManager.findFragmentByTag("new_member") is NewMemberBottomFragment }
    }
}
