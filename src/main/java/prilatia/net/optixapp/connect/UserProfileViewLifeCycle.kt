/*
 * Declares the contract between a member profile screen and its view model: the view model loads
 * profile info and the logged-in user, and pushes progress, results and errors back to the view.
 */
package prilatia.net.optixapp.connect

import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.utilities.Lifecycle

interface UserProfileViewLifeCycle {
    interface View : Lifecycle.View {

        fun showError(code: Int, error: String, errorString: String)

        fun showRefreshing(show: Boolean, fadeOutAfterTimeOut: Boolean)

        fun updateUserDetailListView(profileInfo: UserProfileViewViewModel.ProfileInfo?)

        fun finishWithError(errorMessage: String)
    }

    interface ViewModel : Lifecycle.ViewModel {

        val loggedInUser: User

        fun getProfileInfo()

        fun setLoggedInUser()

        val member: Member
    }
}
