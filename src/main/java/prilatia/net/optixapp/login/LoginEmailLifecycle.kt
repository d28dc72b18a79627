/*
 * Contract between the e-mail screen and its view model. The screen implements View and owns a
 * ViewModel, which it attaches in onResume and detaches in onPause. The screen first stores the
 * address and any social profile, then calls checkMembership. The ViewModel reports its outcome
 * only through View calls, such as opening the password page, creating a new user, opening the
 * venue list or showing an error.
 */
package prilatia.net.optixapp.login

import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the e-mail sign-in screen and LoginEmailViewModel.
 */
interface LoginEmailLifecycle {
    interface ViewModel : Lifecycle.ViewModel {
        fun getEmail(): String
        fun setEmail(email: String)
        /**
         * Null when the address was typed rather than taken from a social sign-in.
         */
        fun getSocialUserInfo(): SocialLoginUserInfo?
        fun setSocialUserInfo(socialUserInfo: SocialLoginUserInfo?)
        /**
         * The screen blocks Back while this is true.
         */
        fun isLoadingFullVenue(): Boolean
        fun checkMembership()
        fun loadUserVenueList(email: String)
        fun openNextActivity(venueId: Int)
        fun getNewUserInfoContainer()
        fun getOnBoardingExtraAssets()
        fun loginWithSocial()
    }

    interface View : Lifecycle.View {
        fun showFullRefreshing(refreshing: Boolean, animation: Boolean)
        fun showPasswordInputPage(email: String)
        fun openNewUserCreate(user: User)
        fun openNewMemberBottomFragment()
        fun loadVenueList(venues: List<VenueListItem>, email: String)
        fun showNextActivity(loginUserStatus: LoginUserStatus)
        fun showOnBoardingResult(onBoardingAssets: OnBoardingAssets)
        /**
         * The code, message and detail come from the failed API call and feed the error dialog.
         */
        fun showError(code: Int, message: String?, detail: String?)
    }
}
