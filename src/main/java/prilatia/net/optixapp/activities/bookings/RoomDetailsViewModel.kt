/*
 * Drives a room details screen for one workspace id taken from the launching intent. Attaching a
 * view loads the workspace paired with the user's favorites, flags it when its id is among them,
 * and shows it. Detaching clears pending work and drops the view. favoriteResource looks the
 * workspace up again and reports the outcome to the view.
 */
package prilatia.net.optixapp.activities.bookings

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class RoomDetailsViewModel(intent: Intent?,
                           private val app: PrilatiaApplication,
                           private val venueRepository: VenueRepository,
                           val userRepository: UserRepository,
                           private val bookingRepository: BookingsRepository) : RoomDetailsLifecycle.ViewModel {


    /**
     * Only a null intent throws here; an intent without the extra yields -1.
     */
    private val wsId: Int = intent?.getIntExtra("workspaceId", -1)
            ?: throw IllegalStateException("You must provide workspace id.")

    /**
     * Null between detach and the next attach, so every callback reaches the view through a safe
     * call.
     */
    private var view: RoomDetailsLifecycle.View? = null
    private val disposable = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {
        // A view of any other type fails here with ClassCastException.
        view = callback as RoomDetailsLifecycle.View
        loadWorkspace()
    }

    override fun onViewDetached() {
        // clear disposes pending loads but, unlike dispose, leaves the container usable for the
        // next attach.
        disposable.clear()
        view = null
    }

    private fun loadWorkspace() {
        disposable.add(
                venueRepository.getWorkspaceById(wsId)
                        .zipWith(userRepository.favoriteWorkspaces(),
                                BiFunction { optWs: Optional<Workspace>, favourites: List<Workspace> ->

                                    // Flag the workspace as favorite when it is among the user's favorites
                                    favourites
                                            .forEach {
                                                // An empty Optional makes get() null, so no id
                                                // matches and the empty value passes through
                                                // unchanged.
                                                if (optWs.get()?.wsId == it.wsId) {
                                                    optWs.get()?.isFavorite = true
                                                }
                                            }
                                    // The same Optional, with its workspace possibly flagged in
                                    // place, reaches the subscriber.
                                    return@BiFunction optWs
                                })
                        .withDefaultThreading()
                        .subscribe(Consumer { optWs: Optional<Workspace> ->
                            optWs.get()?.let { view?.showWorkspaceInfo(it) }
                        }, Consumer
                        { throwable: Throwable ->
                            view?.showError(throwable, "Unknown error has occurred.")
                        })
        )
    }

    override fun favoriteResource(favorite: Boolean) {
        // Each emitted workspace is favorited before that emission's success callback runs; an
        // error passes the requested state to favoriteFailed.
        venueRepository.getWorkspaceById(wsId)
                .doOnNext { optWs: Optional<Workspace> ->
                    optWs.get()?.let { userRepository.favoriteWorkspace(it, favorite) }
                }
                .subscribe(
                        { view?.favoriteSuccess(wsId) },
                        { view?.favoriteFailed(favorite) }
                )

    }

}
