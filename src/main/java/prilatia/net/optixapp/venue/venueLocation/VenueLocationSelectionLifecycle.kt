/*
 * Contract for location selection: the view model receives the user's pick, and the view shows the
 * locations, the accepted choice, progress or an error.
 */
package prilatia.net.optixapp.venue.venueLocation

import prilatia.net.optixapp.utilities.Lifecycle

interface VenueLocationSelectionLifecycle {
    interface ViewModel : Lifecycle.ViewModel {
        fun selectedVenueLocation(venueId: Int, locationId: Int)
    }

    interface View : Lifecycle.View {
        fun showVenueLocations(list: List<VenueLocationSelectionViewModel.NetworkItem>)
        fun locationSelected(venueId: Int, locationId: Int)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, title: String, message: String?)
    }
}
