/*
 * The presenter supplies VenueLocationItem rows, each with its id, name and preselected flag, and
 * the view shows them or an error. The presenter adds no members beyond Lifecycle.ViewModel.
 */
package prilatia.net.optixapp.feed.ui

import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the post-location picker and its presenter.
 */
interface LocationSelectionLifecycle {

    class VenueLocationItem(val locationId: Int, val name: String, val selected: Boolean)

    interface View : Lifecycle.View {
        fun showLocationItems(items: List<VenueLocationItem>)
        fun showError(t: Throwable)
    }

    interface Presenter : Lifecycle.ViewModel
}
