/*
 * Keeps the draft post between view attachments and sends it through FeedRepository.createPost.
 * Attaching shows the profile picture and, on the first attach, seeds the location selection from
 * the venue's selected location. Every later change to selectedLocationIds redraws the location
 * row. Subscriptions live in one CompositeDisposable that is cleared on detach, and every view
 * call goes through the nullable view, so results that arrive after detach are dropped.
 */
package prilatia.net.optixapp.feed.ui

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.feed.FeedRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Holds the new post (message, photo, locations) and sends it. The post goes to the selected
 * location until the member picks others.
 */
class CreatePostPresenter(
        private val userRepository: UserRepository,
        private val venueRepository: VenueRepository,
        private val feedRepository: FeedRepository) : CreatePostLifecycle.Presenter {

    private var view: CreatePostLifecycle.View? = null
    private val disposable = CompositeDisposable()
    private var message = ""
    private var photo: String? = null

    /**
     * Assigning any list, even the same one, fetches the locations again and redraws them.
     */
    override var selectedLocationIds: List<Int> = emptyList()
        set(value) {
            field = value
            showLocations()
        }

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as CreatePostLifecycle.View
        // blockingFirst waits on the calling thread for the user stream's first value.
        userRepository.user.blockingFirst().get()?.let { view?.showProfilePicture(it.imageLgPath) }
        if (selectedLocationIds.isEmpty()) {
            // Runs only when nothing is chosen yet; the setter then triggers showLocations.
            disposable.add(venueRepository.selectedLocationId.firstElement().subscribe({ selectedLocationIds = listOf(it) }, { view?.showError(it) }))
        } else {
            showLocations()
        }
    }

    override fun onViewDetached() {
        // clear disposes the current subscriptions but keeps the composite usable for the next
        // attach.
        disposable.clear()
        view = null
    }

    private fun showLocations() {
        disposable.add(venueRepository.getLocations(false).firstElement().observeOn(AndroidSchedulers.mainThread())
                .subscribe({ locations ->
                    val chosen = locations.filter { it.locationId in selectedLocationIds }
                    // With one location the list is null. Example: locations 1, 2 and 3 with ids
                    // [2] give a one-item list and false; ids [1, 2, 3] give true.
                    view?.showVenueLocations(CreatePostLifecycle.LocationSelection(if (locations.size > 1) chosen else null,
                            chosen.size == locations.size))
                }, { view?.showError(it) }))
    }

    override fun setPhoto(photo: String?) {
        this.photo = photo
    }

    override fun setMessage(message: String) {
        this.message = message
    }

    override fun submit() {
        // A photo alone or text alone is enough; whitespace-only text without a photo is rejected.
        if (message.isBlank() && photo == null) {
            view?.postContentEmpty()
            return
        }
        view?.showLoading(true, false)
        disposable.add(feedRepository.createPost(message.trim(), photo, selectedLocationIds).subscribe({
            view?.showLoading(false, true)
            view?.onPostCreated()
        }, {
            view?.showLoading(false, false)
            view?.showError(it)
        }))
    }
}
