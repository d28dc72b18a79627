package prilatia.net.optixapp.feed.ui

import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Contract between the new-post screen and its presenter.
 */
interface CreatePostLifecycle {

    /**
     * The locations a post goes to; list is null when the venue has one location only.
     */
    class LocationSelection(val list: List<VenueLocation>?, val allLocationSelected: Boolean)

    interface View : Lifecycle.View {
        fun showProfilePicture(url: String)
        fun showVenueLocations(selection: LocationSelection)
        fun showLoading(refreshing: Boolean, animateToEnd: Boolean)
        fun showError(t: Throwable)
        fun showToast(message: String)
        fun postContentEmpty()
        fun onPostCreated()
    }

    interface Presenter : Lifecycle.ViewModel {
        var selectedLocationIds: List<Int>
        fun setPhoto(photo: String?)
        fun setMessage(message: String)
        fun submit()
    }
}
