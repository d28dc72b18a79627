/*
 * Declares both sides of the password step: the view model looks up a member id and the venue list
 * for an e-mail and gathers onboarding assets, and it reports back only through the View calls
 * below.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the password step and LoginPasswordViewModel, which runs after the sign-in.
 */
interface LoginPasswordLifecycle {
    interface ViewModel : Lifecycle.ViewModel {
        fun getUserMemberId(email: String)
        fun getOnBoardingExtraAssets()
        fun loadUserVenueList(email: String)
        fun prepareAppAssets()
        fun saveState(outState: Bundle)
    }

    /**
     * Errors arrive as a numeric code plus a nullable message and detail. nextActivity receives
     * the onboarding assets that the view model gathered.
     */
    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun showError(code: Int, message: String?, detail: String?)
        fun showUserVenueList(venues: List<VenueListItem>, email: String)
        fun nextActivity(onBoardingAssets: OnBoardingAssets)
    }
}
