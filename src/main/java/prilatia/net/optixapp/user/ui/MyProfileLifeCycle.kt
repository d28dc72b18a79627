/*
 * Contract between the profile screen and its ViewModel, each extending the matching Lifecycle
 * interface. ViewModel members take requests and hold user state, and View members report loading,
 * errors and updated profile data back to the screen.
 */
package prilatia.net.optixapp.user.ui

import android.app.DialogFragment
import android.graphics.Bitmap

import java.util.ArrayList

import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.Lifecycle

interface MyProfileLifeCycle {

    interface View : Lifecycle.View {
        /**
         * The second flag selects whether the refresh indicator changes instantly.
         */
        fun showRefreshing(showRefreshing: Boolean, instant: Boolean)
        fun showError(code: Int, message: String, detail: String)
        fun updatedUserInfo(profileInfo: MyProfileViewModel.ProfileInfo)
        fun updatedProfilePic()
        /**
         * Takes a nullable dialog, matching the nullable dialogFragment that the ViewModel setters
         * receive.
         */
        fun dismissDialog(dialogFragment: DialogFragment?)
        fun finishWithError(errorMessage: String)
        fun updateUserDetailListView(profileInfo: MyProfileViewModel.ProfileInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getProfileInfo()
        val user: User
        fun setProfilePic(bitmap: Bitmap)

        /**
         * Overload for a single string value; the next one takes a list of property ids.
         */
        fun setCustomProperty(
            dialogFragment: DialogFragment?,
            property: Property,
            value: String
        )
        fun setCustomProperty(dialogFragment: DialogFragment?, property: Property, propertyIds: ArrayList<String>)
        fun updateHomeLocation(dialogFragment: DialogFragment?, userDetail: UserDetail, homeLocationId: Int)
        /**
         * Read-only here, so implementations decide how changes are tracked.
         */
        val hasChanged: Boolean
        fun updateUserInfo(
            firstName: String,
            lastName: String,
            city: String,
            phone: String,
            company: String,
            title: String
        )
        fun updateExtendedUserProfile(userDetail: UserDetail)
    }

}
