/*
 * Couples the desk confirmation screen with its view model. The view model drives the View's show*
 * calls for the desk, times, costs, loading state, errors and results. The View forwards taps and
 * sub-screen replies to the ViewModel methods and reads the current spec id from it.
 */
package prilatia.net.optixapp.bookings.desk

import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.Lifecycle

interface SingleDeskBookingConfirmationLifecycle {
    interface View : Lifecycle.View {
        fun showWorkspace(workspace: ResourceAvailability)
        fun showBookingTimes(date: String, timeSpan: String)
        fun showBookingCosts(cost: BookingCost?, method: BookingPaymentMethod)
        /**
         * instant is handed on unchanged to the screen's show or hide loading call.
         */
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun showError(t: Throwable)
        /**
         * Asks the view to let the user choose a plan. The activity only uses the method's plan.
         */
        fun showMemberPlans(cost: BookingCost?, method: BookingPaymentMethod)
        fun showOnBookingCreated(booking: BookingInfo)
        fun showWorkspaceDetail(workspace: Workspace)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /**
         * The activity calls this each time it opens a sub-screen, so that sub-screen works on the
         * current spec.
         */
        fun getBookingSpecId(): Int
        fun onMemberPlanSelected(method: BookingPaymentMethod)
        fun validateDeskBooking()
        fun onSelectMemberPlanClicked()
        fun makeDeskBooking()
        fun onWorkspaceDetailClicked()
        fun saveNewTime(selectedStartTime: Int, selectedEndTime: Int)
    }
}
