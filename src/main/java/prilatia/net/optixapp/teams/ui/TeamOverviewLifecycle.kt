/*
 * Declares the contract of the my-teams screen: the view model is asked for the user's
 * organizations, and the view shows them, a refresh indicator, or an error with a code, message
 * and detail.
 */
package prilatia.net.optixapp.teams.ui

import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the my-teams screen and its view model.
 */
interface TeamOverviewLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(showRefreshing: Boolean, instant: Boolean)
        fun showOrganizations(organizations: ArrayList<Organization>)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getUserOrganizations()
    }
}
