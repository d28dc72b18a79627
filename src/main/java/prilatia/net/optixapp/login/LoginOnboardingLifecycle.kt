/*
 * Declares the contract between the login and onboarding screen and its view model. The view model
 * takes the user's actions, which are venue lookup, finishing login, signup and registration. The
 * view receives the refresh state, errors, venue lists, a registered user, or the onboarding
 * assets that open the next screen.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

interface LoginOnboardingLifecycle {
    interface ViewModel : Lifecycle.ViewModel {
        fun loadUserVenueList(email: String)
        fun finishNetworkLogin(email: String)
        fun prepareAppAssets(email: String)
        fun signupUser(email: String, name: String, surname: String,
                       password: String)

        fun completeRegistration(email: String, name: String, surname: String, password: String)

        fun saveState(outState: Bundle)
    }

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        /**
         * In the shown view model, code, message and detail come from an ApiRequestException, or
         * are 999 with fixed text for any other failure.
         */
        fun showError(code: Int, message: String, detail: String)
        fun showUserVenueList(venues: List<VenueListItem>, email: String)
        fun completeRegistration(user: User)
        fun nextActivity(onBoardingAssets: OnBoardingAssets)
    }
}
