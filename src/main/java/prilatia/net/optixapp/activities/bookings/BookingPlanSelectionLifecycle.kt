/*
 * The contract for plan selection: the view model loads member plans, and the view shows them as
 * Allowance items, an error, or refresh state.
 */
package prilatia.net.optixapp.activities.bookings

import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.utilities.Lifecycle

interface BookingPlanSelectionLifecycle {

    interface View : Lifecycle.View {

        fun showMemberPlans(plans: List<Allowance>)

        fun showError(error: Throwable)

        fun showRefreshing(refreshing: Boolean, instant: Boolean)

    }

    interface ViewModel : Lifecycle.ViewModel {

        fun loadMemberPlans()

    }

}
