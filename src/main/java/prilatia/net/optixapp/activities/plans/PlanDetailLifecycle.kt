/*
 * Defines the contract between the plan detail screen and its view model. The view model reports
 * loading state, the outcome of an accept, host details and errors to View. View asks the
 * ViewModel for the plan and its flags, and to load venue locations, subscribe, accept or decline.
 * Personal variants take a member id; team variants take an organization id.
 */
package prilatia.net.optixapp.activities.plans

import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

interface PlanDetailLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun planAccepted(accepted: Boolean)
        fun buildHostDetailLayout(venueLocation: VenueLocation?, hostDetail: UserDetail?)
        /**
         * Unlike the plan list screen's showError, message and detail may be null here, so
         * implementers must handle null.
         */
        fun showError(code: Int, message: String?, detail: String?)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getBuyPlan(): Boolean
        fun getOnBoarding(): Boolean
        fun getMemberPlan(): MemberPlan
        fun getVenueLocations()
        fun subscribeToPlan(memberPlan: MemberPlan)
        fun acceptPlan(memberId: Int, planId: Int)
        fun acceptTeamPlan(orgId: Int, planId: Int)
        fun declinePlan(memberId: Int, planId: Int)
        fun declineTeamPlan(orgId: Int, planId: Int)
    }

}
