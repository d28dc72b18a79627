package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Contract between the plan detail page of onboarding and its view model.
 */
interface PlanDetailOnboardingLifecycle {

    interface ViewModel : Lifecycle.ViewModel {
        fun getMemberPlan(): MemberPlan
        fun getOnBoarding(): Boolean
        fun getBuyPlan(): Boolean

        /** Looks up the selected location and its host for the contact row. */
        fun getVenueLocations()
    }

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun showError(code: Int, message: String?, detail: String?)
        fun buildHostDetailLayout(location: VenueLocation, host: UserDetail?)
    }
}
