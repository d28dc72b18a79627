/*
 * Declares the contract between the booking detail screen and its view model. The view model
 * drives the screen through View callbacks for errors, refresh state, the image, the meeting
 * layout, participants and cancellation, and the screen sends cancel and invitation replies
 * through ViewModel.
 */
package prilatia.net.optixapp.activities.bookings

import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * All the Lifecycle callbacks and protocol declared for the MVVM usage.
 */
interface RoomBookingDetailLifecycle {

    interface View : Lifecycle.View {
        fun showError(t: Throwable, fallbackMessage: String? = null)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showWorkspaceImage(imageUrl: String)
        fun showSkypeMeetingLayout(bookingInfo: BookingInfo)
        fun showParticipants(bookingInfo: BookingInfo)
        fun onBookingCancelled(message: String)
    }


    interface ViewModel : Lifecycle.ViewModel {
        fun cancelBooking(changeMultipleBooking: Boolean)
        fun acceptBookingInvitation()
        fun declineBookingInvitation()
        fun maybeBookingInvitation()
    }
}
