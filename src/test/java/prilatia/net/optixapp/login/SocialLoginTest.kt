/*
 * Walks the social sign-in path. The e-mail step opens the provider page, the page's script bridge
 * receives a profile, and the page's result signs the member in. Robolectric does not hand an
 * activity's result back to the activity that started it, so the test passes it on itself.
 */
package prilatia.net.optixapp.login

import android.app.Activity
import android.widget.Button
import org.junit.Assert.assertEquals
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
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.OptixServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialLoginTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    /** The provider's page hands the profile to the app, which signs the member in without a password. */
    @Test
    fun linkedInProfileSignsTheMemberIn() {
        loadVenue()
        val login = Robolectric.buildActivity(LoginEmailActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.socialLoginButton).performClick()
        val started = awaitStarted()
        assertEquals(OAuthLoginWebviewActivity::class.java.name, started.component!!.className)

        val page = Robolectric.buildActivity(OAuthLoginWebviewActivity::class.java, started).setup().get()
        // postSocialProfile calls the page's "Android" JavaScript interface directly, as the
        // provider page's script would.
        val web = postSocialProfile(page, """{"info":{"user":{"user_id":"li-1","email":"member@example.com","name":"Alice","surname":"Martin"}}}""")
        // After receiving the profile, the page is expected to have loaded the stub API's social
        // auth address.
        assertEquals(OptixServer.api + "auth/web/social?state=18597:linkedin", shadowOf(web).lastLoadedUrl)
        await { page.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)

        // Delivers the page's result intent to the login activity as the answer to the request it
        // started.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(page).resultIntent)
        await { APIAuthService.getAuthenticatedUser(app()) != null }
        assertEquals("member@example.com", APIAuthService.getAuthenticatedUser(app())!!.email)
    }
}
