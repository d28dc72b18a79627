/*
 * Declares the menu contract: the view model fetches extension links from the server, exposes them
 * along with the canvas list, and starts desk or room booking. The view rebuilds the menu, badges
 * and avatar, and opens space listings.
 */
package prilatia.net.optixapp.menu

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.dataModels.ExtensionLink
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the menu page and its view model.
 */
interface MenuLifecycle {

    interface ViewModel : Lifecycle.ViewModel {
        fun getExtensionsFromServer()
        fun getExtensions(): List<ExtensionLink>
        fun getMoreCanvasList(): List<CanvasInfoQuery.AppCanvase>
        fun bookDesk()
        fun bookRoom()
    }

    interface View : Lifecycle.View {
        fun buildNavigationMenu()
        fun updateWarningBadgesCount(unreadMessages: Int, overdueInvoices: Int, pendingPlans: Int, unverifiedPayment: Boolean)
        fun showProfileAvatar()
        fun openSpacesListing(bookingSpecId: Int, bookingType: String)
    }
}
