/*
 * Defines what profile onboarding pages ask of their view model and what the view model calls
 * back. The view model supplies the assets, page data, user details and custom property groups,
 * and saves built-in fields, custom property values or the whole extended profile; the view shows
 * progress and errors and advances to the next page.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.ProfileItemType
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the profile pages of onboarding and their view model.
 */
interface UserDetailsOnboardingLifeCycle {

    interface ViewModel : Lifecycle.ViewModel {
        val customPropertyGroups: ArrayList<PropertyGroup>
        /**
         * Null when no user details are loaded; the saving pages then move on without saving
         * anything.
         */
        val userDetails: UserDetail?
        fun getOnBoardingAssets(): OnBoardingAssets
        fun getOnBoardingPageData(): OnBoardingPageData
        fun saveProfileProperty(property: PropertyItem, type: ProfileItemType)
        fun saveCustomProperties(property: Property, value: String, firstItem: Boolean, lastItem: Boolean)
        fun saveCustomProperties(property: Property, valuesList: ArrayList<String>, firstItem: Boolean, lastItem: Boolean)
        fun updateExtendedUserProfile(userDetail: UserDetail)

        /** Moves on once a profile picture upload is announced. */
        fun subscribeOnDataChanges()
    }

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun showError(code: Int, message: String?, detail: String?)
        fun nextFragment()
    }
}
