/*
 * Contract between the active-booking screen and its view model. The view model loads, cancels and
 * extends bookings, and saves or restores its state across recreation. It reports back through the
 * View methods, which show the current bookings, the empty state, a cancellation, an error or the
 * priced extension.
 */
package prilatia.net.optixapp.bookings.active

import android.os.Bundle
import prilatia.net.optixapp.bookings.model.ExtendedBookingCostInfo
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.Lifecycle

interface ActiveBookingLifecycle {
    interface View : Lifecycle.View {
        fun showActiveBooking(activeBookings: ActiveBookings)
        fun showNoActiveBooking()
        fun showBookingCanceled()
        fun showError(t: Throwable?)
        fun bookingExtended(originalBooking: BookingInfo?, extendedBookingCostInfo: ExtendedBookingCostInfo?)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getActiveBookings(): ActiveBookings?
        fun loadActiveBookings(forceRefresh: Boolean)
        fun cancelActiveBooking(info: BookingInfo)
        fun extendBooking(info: BookingInfo, extendedBookingCostInfo: ExtendedBookingCostInfo)
        fun restoreState(savedState: Bundle?)
        fun saveState(outState: Bundle)
    }
}
