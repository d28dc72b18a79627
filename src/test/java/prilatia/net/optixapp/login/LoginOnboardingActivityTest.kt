/*
 * Drives the new-member form. Filling in the names and a valid password registers the account on
 * the stub server and signs it in. A password with too few letters or digits is refused, and
 * nothing is registered.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginOnboardingActivityTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    /**
     * nanoTime gives each test instance an address the stub server has not registered, since the
     * server stays up across the class's tests.
     */
    private val email = "new-${System.nanoTime()}@example.com"
    private lateinit var activity: LoginOnboardingActivity

    @Before
    fun start() {
        // The getApps guard stops a second @Before run from initializing the default FirebaseApp
        // again, which would throw.
        if (FirebaseApp.getApps(app()).isEmpty()) FirebaseApp.initializeApp(app(), FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("stand-in").setProjectId("stand-in").build())
        loadVenue()
        val intent = Intent(app(), LoginOnboardingActivity::class.java).putExtra("user", User(email))
        activity = Robolectric.buildActivity(LoginOnboardingActivity::class.java, intent).setup().get()
    }

    private fun fill(password: String) {
        activity.findViewById<EditText>(R.id.firstnameTextField).setText("Nora")
        activity.findViewById<EditText>(R.id.lastnameTextField).setText("Quinn")
        activity.findViewById<EditText>(R.id.passwordTextField).setText(password)
        activity.findViewById<android.view.View>(R.id.done_button).tapPrimary()
    }

    @Test
    fun newAccountIsRegisteredAndSignedIn() {
        fill("correct horse 1")
        await { APIAuthService.getAuthenticatedUser(app()) != null }
        assertEquals(email, APIAuthService.getAuthenticatedUser(app())!!.email)
        // Reads the account back from the server to check that both names reached it, joined as
        // the full name.
        assertEquals("Nora Quinn", serverGet("users/getByEmail/?email=$email").getJSONObject("user").getString("fullname"))
    }

    @Test
    fun passwordOfFewerThanEightLettersOrDigitsIsRefused() {
        // This has eleven characters but only three letters or digits (a, b, 1), so a check on
        // length alone would let it pass.
        fill("ab!@#$%^&*1")
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.passwordTextFieldLayout).error)
        // A user_id of -1 for this test's fresh address shows that no registration reached the
        // server.
        assertEquals(-1, serverGet("users/statusByEmail/?email=$email").getInt("user_id"))
    }
}
