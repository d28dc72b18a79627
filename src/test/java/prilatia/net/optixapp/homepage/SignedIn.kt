package prilatia.net.optixapp.homepage

import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User

/**
 * Signs a member in on the stub server and loads the venue and its location, as the app's start
 * does before the home screen.
 */
object SignedIn {

    fun start(email: String = "member@example.com", locationId: Int = 301): PrilatiaApplication {
        val app = RuntimeEnvironment.getApplication() as PrilatiaApplication
        var user: User? = null
        var error: String? = null
        APIAuthService(app).login(email, "password123", "", object : APIAuthService.APIAuthService_Login {
            override fun apiAuthService_LoginSuccess(u: User) { user = u }
            override fun apiAuthService_LoginFailed(code: Int, message: String?, detail: String?) { error = "$code $message" }
        })
        await { user ?: error?.let { throw AssertionError(it) } }
        val venueRepository = PrilatiaApplication.appComponent(app).venueRepository()
        var loaded = false
        venueRepository.getFullVenueInfo(true).subscribe({ loaded = true }, { throw AssertionError(it) })
        await { loaded.takeIf { it } }
        venueRepository.selectVenueLocation(locationId)
        return app
    }

    /** Runs the main looper (and its clock, a little) until value gives non-null. */
    fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
