package prilatia.net.optixapp.homepage

import android.os.Looper
import io.reactivex.Flowable
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User

/**
 * The tests' sign-in and waiting: signs a member in on the stub server and (unless venue is false)
 * loads the venue and selects the location (unless null), as the app's start does before the home screen.
 */
object SignedIn {

    fun start(email: String = "member@example.com", locationId: Int? = 301, venue: Boolean = true): PrilatiaApplication {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication() as PrilatiaApplication
        var user: User? = null
        var error: String? = null
        APIAuthService(app).login(email, "password123", "", object : APIAuthService.APIAuthService_Login {
            override fun apiAuthService_LoginSuccess(u: User) { user = u }
            override fun apiAuthService_LoginFailed(code: Int, message: String?, detail: String?) { error = "$code $message" }
        })
        await { user ?: error?.let { throw AssertionError(it) } }
        if (venue) loadVenue()
        locationId?.let { PrilatiaApplication.appComponent(app).venueRepository().selectVenueLocation(it) }
        return app
    }

    /** Loads the venue as the start does (APIVenueService.venue, features, specialities). */
    fun loadVenue() {
        await(PrilatiaApplication.appComponent(RuntimeEnvironment.getApplication()).venueRepository().getFullVenueInfo(true))
    }

    /** Runs the main looper (and its clock, a little) until value gives non-null and not false. */
    fun <T : Any> await(timeoutMillis: Long = 20_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The first value of the flowable, running the main looper until it comes. */
    fun <T : Any> await(flowable: Flowable<T>): T {
        var result: Result<T>? = null
        flowable.firstOrError().subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        return await { result }.getOrThrow()
    }
}
