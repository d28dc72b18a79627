/*
 * Follows a non-member from the e-mail step to the access request page. A first request is stored,
 * and a second one is refused without changing the stored time.
 */
package prilatia.net.optixapp.login

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer

@RunWith(RobolectricTestRunner::class)
class RequestAccessActivityTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    /**
     * Erin is no member and not signed in: the e-mail step sends her here, her request is stored,
     * a second one the same day is not sent, and the city link opens the city search.
     */
    @Test
    fun requestIsSentOnceADay() {
        loadVenue()
        val login = Robolectric.buildActivity(LoginEmailActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.emailTextField).setText("erin@example.com")
        login.findViewById<View>(R.id.doneButton).tapPrimary()
        await { login.supportFragmentManager.findFragmentByTag("new_member") != null }
        // Called directly instead of tapping the sheet's button; the activity it starts is
        // captured by awaitStarted next.
        login.loginFromNewMemberBottomFragment()
        val page = awaitStarted()
        val first = Robolectric.buildActivity(RequestAccessActivity::class.java, page).setup().get()
        val button = first.findViewById<View>(R.id.requestAccess)
        button.tapPrimary()
        // The button's label changing to this text marks that the request was handled.
        await { button.texts().contains("View venue profile") }
        // The stub server's status for the address carries the request time, and a positive value
        // shows the request was stored.
        val requested = serverGet("users/statusByEmail/?email=erin@example.com").getLong("requested_timestamp")
        assertTrue(requested > 0)

        // A fresh activity is built from the same intent, so any refusal must come from the stored
        // request and not from the first activity's state.
        val second = Robolectric.buildActivity(RequestAccessActivity::class.java, page).setup().get()
        second.findViewById<View>(R.id.requestAccess).tapPrimary()
        await { ShadowToast.getTextOfLatestToast() == "Your request is pending approval." }
        // The unchanged time shows that the second tap stored no new request.
        assertEquals(requested, serverGet("users/statusByEmail/?email=erin@example.com").getLong("requested_timestamp"))
        second.findViewById<View>(R.id.cityTextView).performClick()
        assertEquals(SearchCityActivity::class.java.name, awaitStarted().component!!.className)
    }
}
