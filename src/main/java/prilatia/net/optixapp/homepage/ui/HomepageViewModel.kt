/*
 * Presenter for the home page. Attaching a view starts a load that prefers the cached homepage and
 * otherwise fetches canvases and the homepage, then saves the result. Each Rx chain joins one
 * CompositeDisposable and reports through the nullable view, so detaching cancels pending work and
 * drops late results. A shown homepage with a check-in action also triggers a check-in status load
 * for the first selected location id. Tap handlers either open screens from repository plans or
 * resolve data first and report failures through the view.
 */
package prilatia.net.optixapp.homepage.ui

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.canvas.data.androidClientIdAndIdentificationParser
import prilatia.net.optixapp.canvas.data.findAppCanvas
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.homepage.model.FooterGroup
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.model.sections.ActionsSection
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Loads the home page groups of the selected location (cached for a minute unless forced) and
 * carries out the taps on them.
 */
class HomepageViewModel(
    private val venueRepository: VenueRepository,
    private val userRepository: UserRepository,
    private val bookingsRepository: BookingsRepository
) : HomepageLifecycle.ViewModel {

    /**
     * Non-null only between onViewAttached and onViewDetached; every callback uses a safe call, so
     * results that arrive after detach are dropped.
     */
    private var view: HomepageLifecycle.View? = null
    /**
     * Cleared rather than disposed on detach, so the container stays usable and a reattached view
     * can add new subscriptions.
     */
    private val disposable = CompositeDisposable()

    override fun onViewAttached(view: Lifecycle.View) {
        // Throws ClassCastException if the attached view is not a HomepageLifecycle.View.
        this.view = view as HomepageLifecycle.View
        // Each attach reloads without forcing, so a cached homepage is shown when one is present.
        getHomepageGroups(false)
    }

    override fun onViewDetached() {
        // Cancels every pending load before the view reference goes away.
        disposable.clear()
        view = null
    }

    override fun getHomepageGroups(forceLoading: Boolean) {
        // The canvases first: those cached before sign-in carry no personal token.
        val remote = venueRepository.getCanvasList().toFlowable().flatMap { venueRepository.getHomepageForSelectedVenueLocation() }
            .flatMap { venueRepository.saveCachedHomepageForSelectedVenueLocation(it) }
        // When forced, only the network chain runs. Otherwise concat subscribes to the network
        // chain only if the cache completes without an item, and take(1) stops after the first
        // list, so a cache hit skips the fetch entirely.
        val groups = if (forceLoading) remote
        else Flowable.concat(venueRepository.getCachedHomepageForSelectedVenueLocation(), remote).take(1)
        // The spinner turned on here is turned off in both the success and the error callbacks.
        view?.showFullScreenRefresh(true)
        disposable.add(groups.withDefaultThreading().subscribe({
            view?.showFullScreenRefresh(false)
            // The FooterGroup always goes after the loaded groups, at the end of the list.
            view?.showHomepageGroups(it + FooterGroup())
            if (it.any { group -> group is ActionsSection && group.items.any { item -> item is ActionItemUIModel.CheckIn } }) {
                loadCheckInStatus()
            }
        }, {
            view?.showFullScreenRefresh(false)
            view?.showError(it)
        }))
    }

    /**
     * A failure shows a null status instead of an error; the flag is false here and true in
     * toggleCheckIn.
     */
    private fun loadCheckInStatus() {
        disposable.add(selectedLocation().flatMap { userRepository.checkInStatus(it) }
            .withDefaultThreading()
            .subscribe({ view?.showCheckInStatus(it, false) }, { view?.showCheckInStatus(null, false) }))
    }

    override fun toggleCheckIn() {
        disposable.add(selectedLocation().flatMap { userRepository.toggleCheckIn(it) }
            .withDefaultThreading()
            .subscribe({ view?.showCheckInStatus(it, true) }, { view?.showCheckInError(it) }))
    }

    override fun showSelectedVenueLocation() {
        disposable.add(venueRepository.getSelectedVenueLocation().toFlowable()
            .withDefaultThreading()
            .subscribe({ view?.openVenueProfile(it) }, { view?.showError(it) }))
    }

    override fun openProductsHome() {
        view?.openProductsHome()
    }

    override fun openCanvasLink(linkUrl: String) {
        // Uses the in-memory canvases when present and loads the list only if that cache is empty.
        // A link with no matching canvas throws inside map, so it reaches showError with the link
        // in the message.
        disposable.add(venueRepository.canvasMemoryCache.canvases.switchIfEmpty(venueRepository.getCanvasList())
            .map { it.findAppCanvas(linkUrl, String::androidClientIdAndIdentificationParser) ?: throw IllegalArgumentException("No canvas for $linkUrl") }
            .toFlowable()
            .withDefaultThreading()
            .subscribe({
                // A missing native_loading value counts as false.
                view?.showCanvas(Canvas(it.url(), it.title(), it.native_loading() ?: false, it.personal_token()))
            }, { view?.showError(it) }))
    }

    override fun bookDesk() {
        view?.openSpacesListing(bookingsRepository.planDeskBooking(), Workspace.BOOKING_TYPE_DESK)
    }

    override fun bookRoom() {
        view?.openSpacesListing(bookingsRepository.planRoomBooking(), Workspace.BOOKING_TYPE_ROOM)
    }

    /**
     * Plans a room booking from the workspace's start time in seconds, then opens an editor on it
     * with that workspace preselected as the resource.
     */
    override fun prepareBookingScheduler(workspaceItem: WorkspaceItem) {
        val spec = bookingsRepository.planRoomBooking(workspaceItem.workspace.times.startTimeInSeconds.toInt())
        view?.openBookingScheduler(bookingsRepository.planner.editor(spec).edit { selectedResource = workspaceItem.workspace })
    }

    /**
     * Takes the selected location id once. If the source completes with none, firstOrError fails
     * and the caller's error branch runs.
     */
    private fun selectedLocation() = venueRepository.selectedLocationId.firstOrError().toFlowable()
}
