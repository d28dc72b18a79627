package prilatia.net.optixapp.login

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer

@RunWith(RobolectricTestRunner::class)
class RequestAccessActivityTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    /** Erin is no member: her request is stored, and a second one the same day is not sent. */
    @Test
    fun requestIsSentOnceADay() {
        signIn("erin@example.com")
        loadVenue()
        val first = Robolectric.buildActivity(RequestAccessActivity::class.java).setup().get()
        val button = first.findViewById<android.view.View>(R.id.requestAccess)
        button.tapPrimary()
        await("the request") { button.texts().contains("View venue profile") }
        val requested = serverGet("users/statusByEmail/?email=erin@example.com").getLong("requested_timestamp")
        assertTrue(requested > 0)

        val second = Robolectric.buildActivity(RequestAccessActivity::class.java).setup().get()
        second.findViewById<android.view.View>(R.id.requestAccess).tapPrimary()
        await("the pending notice") { ShadowToast.getTextOfLatestToast() == "Your request is pending approval." }
        assertEquals(requested, serverGet("users/statusByEmail/?email=erin@example.com").getLong("requested_timestamp"))
    }
}
