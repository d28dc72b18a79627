/*
 * Declares the resource listing screen's contracts as nested interfaces extending the shared
 * Lifecycle view and view model types. The view receives results, refresh state, errors, session
 * expiry, navigation and scheduler warnings. The view model takes availability searches, favorite
 * changes and selections, and exposes ids, the booking spec and filter type.
 */
package prilatia.net.optixapp.bookings.resource

import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.widgets.WarningMessageLayout

interface ResourceListingLifecycle {
    interface View : Lifecycle.View {
        /**
         * The list is nullable, so implementations must handle a null result as well as an empty
         * one.
         */
        fun showAvailableWorkspaces(data: List<AvailableResourceListItem>?)
        fun setRefreshing(refreshing: Boolean)
        fun showAvailabilityError(t: Throwable?)
        /**
         * Takes the specific expiry exception rather than any Throwable, so an expired booking
         * spec can be handled apart from showAvailabilityError.
         */
        fun restartSession(ex: BookingSpecExpiredException)
        fun openBookingConfirmation(bookingSpecId: Int, bookingType: String)
        fun showSchedulerWarning(messageType: WarningMessageLayout.MessageType)
        /**
         * Takes no message type, so it clears whichever warning showSchedulerWarning last showed.
         */
        fun hideSchedulerWarning()
    }

    interface ViewModel : Lifecycle.ViewModel {
        /**
         * Load workspaces availability
         *
         * @param amenities             Optional, list of amenity keys
         * @param lowHourlyPrice        min price
         * @param highHourlyPrice       max price
         * @param searchTitle           Query string by workspace name
         * @param onlyFavorite          Optional, restrict to favorite resources
         * @param forceRefresh          Pull to refresh
         */
        fun loadWorkspacesAvailability(startTimestamp: Int, capacity: Int, endTimeInSeconds: Int, duration: Int, defaultStartTime: Boolean,
                                       defaultEndTime: Boolean, amenities: ArrayList<Int>? = null, lowHourlyPrice: Int? = null,
                                       highHourlyPrice: Int? = null, searchTitle: String? = null, onlyFavorite: Boolean? = null,
                                       forceRefresh: Boolean)
        /**
         * The item is nullable, so implementations must accept a null resource.
         */
        fun favoriteResource(listItem: AvailableResourceListItem?, favorite: Boolean)
        fun confirmResourceSelection(resource: AvailableResourceListItem?)
        fun getNewBookingSpecId(): Int
        fun getLocationId(): Int
        /**
         * Nullable, so callers must check for a missing booking spec before use.
         */
        fun getBookingSpec(): BookingPlanner.BookingSpec?
        fun getFragmentType(): ResourceListingFragment.FilterType?
    }
}
