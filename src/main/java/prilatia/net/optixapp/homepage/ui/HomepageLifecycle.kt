/*
 * Declares the contract between the homepage view model and its view, each extending its shared
 * Lifecycle counterpart. The view model side takes the user's requests: loading groups, check-in,
 * opening venues, products or canvas links, and booking. The view side declares what can be
 * displayed or navigated to in response.
 */
package prilatia.net.optixapp.homepage.ui

import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

interface HomepageLifecycle {

    interface ViewModel : Lifecycle.ViewModel {

        fun getHomepageGroups(forceLoading: Boolean)

        fun showSelectedVenueLocation()

        fun toggleCheckIn()

        fun openProductsHome()

        fun openCanvasLink(linkUrl: String)

        fun bookDesk()

        fun bookRoom()

        fun prepareBookingScheduler(
            workspaceItem: WorkspaceItem
        )
    }

    interface View : Lifecycle.View {

        fun showFullScreenRefresh(refreshing: Boolean)

        fun showError(e: Throwable)

        /**
         * Unlike showError, this takes a nullable throwable.
         */
        fun showCheckInError(e: Throwable?)

        /**
         * Receives the same Group models that HomepageItemsDelegateFactory turns into adapter
         * delegates.
         */
        fun showHomepageGroups(groups: List<Group>)

        fun openSpacesListing(bookingSpecId: Int, bookingType: String)

        fun showCanvas(canvas: Canvas)

        fun openProductsHome()

        fun openVenueProfile(venueLocation: VenueLocation)

        fun openBookingScheduler(bookingSpecId: Int)

        fun showCheckInStatus(status: CheckIn?, animate: Boolean)
    }
}
