/*
 * Defines the contract between the bookings screen and its view-model: the view asks for a month
 * through loadData, and the view-model answers through showRefreshing, showError and dataLoaded.
 */
package prilatia.net.optixapp.activities.bookings

import prilatia.net.optixapp.adapters.MyBookingsAdapter
import prilatia.net.optixapp.utilities.DateYMD
import prilatia.net.optixapp.utilities.Lifecycle

interface MyBookingsLifecycle {
    interface ViewModel: Lifecycle.ViewModel {
        fun loadData(ymd: DateYMD)
    }

    interface View: Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(t: Throwable, fallbackMessage: String? = null)
        fun dataLoaded(items: ArrayList<MyBookingsAdapter.Item>, todayPosition: Int)
    }
}
