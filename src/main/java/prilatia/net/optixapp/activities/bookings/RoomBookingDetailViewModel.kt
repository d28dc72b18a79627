/*
 * Backs the booking detail screen. It reads a BookingInfo from the launching Intent, fetches fresh
 * details from BookingsRepository whenever a view attaches, and pushes the results to that view.
 * Cancel and invitation replies go through the same repository and report success or failure back
 * to the view. All subscriptions live in one CompositeDisposable that is cleared on detach, when
 * the view is also nulled, so every callback goes through view?. and does nothing while no view is
 * attached.
 */
package prilatia.net.optixapp.activities.bookings

import android.content.Intent
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.type.InviteeStatus
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class RoomBookingDetailViewModel(
        intent: Intent?,
        private val app: PrilatiaApplication,
        private val timeSource: TimeSource,
        private val venueRepository: VenueRepository,
        private val bookingRepository: BookingsRepository
) : RoomBookingDetailLifecycle.ViewModel {

    /**
     * Non-null only between onViewAttached and onViewDetached.
     */
    private var view: RoomBookingDetailLifecycle.View? = null
    /**
     * Holds every in-flight request so that a detach can drop them all together.
     */
    private val disposable = CompositeDisposable()
    /**
     * This is read once at construction. A null Intent or a missing booking extra throws
     * IllegalStateException, so the view model cannot be created without one.
     */
    private val bookingInfo: BookingInfo = intent?.getParcelableExtra("booking")
            ?: error("You must provide booking info to show its detail.")

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view does not implement
        // RoomBookingDetailLifecycle.View.
        view = callback as RoomBookingDetailLifecycle.View
        // Every attach starts a fresh load, reattaches included.
        loadBookingDetails()
    }

    override fun onViewDetached() {
        // clear disposes the pending requests but keeps the container usable for the next attach,
        // which dispose would not.
        disposable.clear()
        view = null
    }

    /**
     * isLoading defaults to false, so the refresh indicator is only turned off when a caller
     * passes true; onViewAttached uses the default.
     */
    private fun loadBookingDetails(isLoading: Boolean = false) {
        // Load errors are printed and passed to the view.
        disposable.add(bookingRepository.getBooking(bookingInfo.bookingId)
            .withDefaultThreading()
            .subscribe({
                if (isLoading) view?.showRefreshing(refreshing = false, animation = false)
                // The image URL comes from the Intent's BookingInfo, not from the fetched booking,
                // and a null URL is sent as an empty string.
                view?.showWorkspaceImage(bookingInfo.wsImageUrl ?: "")
                // The meeting layout and the participants use the freshly fetched booking.
                view?.showSkypeMeetingLayout(it)
                showParticipants(it)
            }, {
                it.printStackTrace()
                if (isLoading) view?.showRefreshing(refreshing = false, animation = false)
                view?.showError(it)
            }))
    }

    override fun cancelBooking(changeMultipleBooking: Boolean) {
        // Results are observed on the main thread before the success or failure handler runs.
        disposable.add(bookingRepository.cancelBooking(bookingInfo, changeMultipleBooking)
            .observeOnMain()
            .logErrors()
            .subscribe(
                { onBookingCancelled() },
                { onBookingCancelledFailed(it) }
            ))
    }

    private fun onBookingCancelled() {
        // Both values are compared in seconds. With a check-in of 1000 and a current time of 1500,
        // the booking has already begun, so the end toast is shown instead of the cancel toast.
        val message = if(bookingInfo.checkinTime < timeSource.currentTimeSeconds()) {
            app.getString(R.string.activityBookingDetailActivity_end_toast)
        } else {
            app.getString(R.string.activityBookingDetailActivity_cancel_toast)
        }

        view?.onBookingCancelled(message)
    }

    private fun onBookingCancelledFailed(t: Throwable) {
        // A server 500 shows the API's own detail text. Every other failure gets a generic end or
        // cancel message, chosen by the same check-in test as onBookingCancelled.
        if (t is ApiRequestException && t.code == 500) {
            view?.showError(t, t.detail)

        } else {
            val message = if(bookingInfo.checkinTime < timeSource.currentTimeSeconds()) {
                app.getString(R.string.errorBookingDetailEnd)
            } else {
                app.getString(R.string.errorBookingDetailCancel)
            }

            view?.showError(t, message)
        }
    }

    override fun acceptBookingInvitation() {
        // The refresh indicator is turned on before the request, and both the success and the
        // error branch turn it off again.
        view?.showRefreshing(true, false)

        disposable.add(bookingRepository.bookingInvitation(bookingInfo.bookingId, InviteeStatus.ATTENDING)
            .withDefaultThreading()
            .subscribe ({
                // After a successful reply the repository's memory is invalidated, and
                // participants are redrawn from the booking the call returned.
                bookingRepository.invalidateMemory()
                showParticipants(it)
                view?.showRefreshing(false, false)

            },{
                view?.showRefreshing(false, false)
                view?.showError(it)
            }))
    }

    override fun declineBookingInvitation() {
        view?.showRefreshing(true, false)

        // Same flow as acceptBookingInvitation, with NOT_ATTENDING as the only difference.
        disposable.add(bookingRepository.bookingInvitation(bookingInfo.bookingId, InviteeStatus.NOT_ATTENDING)
            .withDefaultThreading()
            .subscribe ({
                bookingRepository.invalidateMemory()
                showParticipants(it)
                view?.showRefreshing(false, false)

            },{
                view?.showRefreshing(false, false)
                view?.showError(it)
            }))
    }

    override fun maybeBookingInvitation() {
        view?.showRefreshing(true, false)

        // Same flow as acceptBookingInvitation, with MAYBE as the status.
        disposable.add(bookingRepository.bookingInvitation(bookingInfo.bookingId, InviteeStatus.MAYBE)
                .withDefaultThreading()
                .subscribe ({
                    bookingRepository.invalidateMemory()
                    showParticipants(it)
                    view?.showRefreshing(false, false)

                },{
                    view?.showRefreshing(false, false)
                    view?.showError(it)
                }))
    }

    private fun showParticipants(bookingInfo: BookingInfo) {
        // Participants are shown only when the lowercased booking type equals
        // Workspace.BOOKING_TYPE_ROOM; for any other type the view is left unchanged.
        when(bookingInfo.bookingType.toLowerCase()) {
            Workspace.BOOKING_TYPE_ROOM -> view?.showParticipants(bookingInfo)
        }
    }

}
