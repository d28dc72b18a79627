package prilatia.net.optixapp.user

import prilatia.net.optixapp.homepage.SignedIn

/**
 * Signs a seed member in against the stub server, as the sign-in screens do, and loads the venue.
 */
object PeopleTestSession {

    fun signIn(email: String) = SignedIn.start(email, null)
}
