/*
 * Pairs the desk-selection screen with its presenter. The presenter loads the desks and turns a
 * chosen set into a spec id. The view shows the desks and errors, and finally receives that id.
 */
package prilatia.net.optixapp.bookings.desk

import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.utilities.Lifecycle

interface MultiDeskSelectionContract {
    interface View : Lifecycle.View {
        fun showDesks(desks: List<AvailableResourceListItem>)
        fun showError(error: Throwable)
        fun confirmSelection(bookingSpecId: Int)
    }

    interface Presenter : Lifecycle.ViewModel {
        fun loadDesks()
        fun selectDesksForBooking(desks: List<AvailableResourceListItem>)
    }
}
