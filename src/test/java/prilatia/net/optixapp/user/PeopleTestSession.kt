package prilatia.net.optixapp.user

import android.os.Looper

import org.robolectric.RuntimeEnvironment

import org.robolectric.Shadows.shadowOf

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.venue.VenueManagerFactory

/**
 * Signs a seed member in against the stub server, as the sign-in screens do, and loads the venue.
 */
object PeopleTestSession {

    fun signIn(email: String): PrilatiaApplication {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication() as PrilatiaApplication
        VenueManagerFactory.getInstance(app).manager.venueId = 18597
        var error: String? = null
        var user: User? = null
        APIAuthService(app).login(email, "password123", "", object : APIAuthService.APIAuthService_Login {
            override fun apiAuthService_LoginSuccess(signedIn: User) {
                user = signedIn
            }

            override fun apiAuthService_LoginFailed(errorCode: Int, errorMessage: String, errorDetail: String) {
                error = errorMessage
            }
        })
        waitUntil { user != null || error != null }
        var loaded = false
        PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true).firstElement()
                .subscribe({ loaded = true }, { error = it.toString() })
        waitUntil { loaded || error != null }
        check(error == null) { error!! }
        return app
    }

    /** Runs the main looper until the condition holds. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun <T> await(flowable: io.reactivex.Flowable<T>): T {
        var value: T? = null
        var error: Throwable? = null
        val d = flowable.firstElement().subscribe({ value = it }, { error = it })
        waitUntil { value != null || error != null }
        d.dispose()
        error?.let { throw it }
        return value!!
    }
}
