/*
 * Lets the user pick several desks for a planned booking, identified by a booking spec id read
 * from the starting intent. Attaching a view loads desk availability, and the chosen desks are
 * written back through the booking planner. Both subscriptions share one CompositeDisposable that
 * is cleared on detach. The view is nulled on detach, so later results reach no screen.
 */
package prilatia.net.optixapp.bookings.desk

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.asListItems
import prilatia.net.optixapp.bookings.getResourceAvailability
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class MultiDeskSelectionPresenter(
    intent: Intent?,
    private val venueRepo: VenueRepository,
    private val bookingRepo: BookingsRepository,
    private val userRepo: UserRepository
) : MultiDeskSelectionContract.Presenter {

    private val bookingSpecId: Int
    private var view: MultiDeskSelectionContract.View? = null
    private val disposable = CompositeDisposable()

    init {
        intent ?: invalidArg("Use activity starter method.")
        // A missing extra yields -1, which is passed on as the spec id unchanged.
        bookingSpecId = intent.getIntExtra("bookingSpecId", -1)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as MultiDeskSelectionContract.View
        loadDesks()
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun loadDesks() {
        try {
            disposable.add(getResourceAvailability(bookingRepo, venueRepo, bookingSpecId, false)
                .map {
                    // An empty list passes through. Otherwise the first entry's workspaces replace
                    // the list, falling back to the whole list when workspaces is null.
                    if (it.isEmpty()) it
                    else it.first().workspaces ?: it
                }
                .asListItems(userRepo)
                .doOnNext { list ->
                    val bookingDetails =
                        bookingRepo.getPlannedBooking(bookingSpecId).blockingSingle()
                    // -1 stands for no selection, so no item matches unless its resource id is -1.
                    val selectedId = bookingDetails.selectedResource?.resourceId ?: -1
                    for (item in list) {
                        // Sets every item's flag; for example, selectedId 7 marks only items whose
                        // resourceId is 7 and clears all others.
                        item.selected = selectedId == item.availability.resourceId
                    }
                }
                .logErrors()
                .withDefaultThreading()
                .subscribe(
                    { availability -> view?.showDesks(availability) },
                    { error -> view?.showError(error) }
                )
            )
        } catch (error: BookingSpecExpiredException) {
            view?.showError(error)
        }
    }

    override fun selectDesksForBooking(desks: List<AvailableResourceListItem>) {
        try {
            disposable.add(
                bookingRepo.getPlannedBooking(bookingSpecId)
                    .map {
                        // Collects each desk's availability in the given order; an empty list
                        // saves an empty selection.
                        val details = ArrayList<ResourceAvailability>()
                        desks.forEach {
                            details.add(it.availability)
                        }
                        // The result of this edit is emitted as the id passed to confirmSelection.
                        bookingRepo.planner
                            .editor(bookingSpecId)
                            .edit { selectedMultipleResources = details }
                    }
                    .subscribe(
                        { id -> view?.confirmSelection(id) },
                        { error -> view?.showError(error) }
                    )
            )
        } catch (error: BookingSpecExpiredException) {
            view?.showError(error)
        }
    }
}
