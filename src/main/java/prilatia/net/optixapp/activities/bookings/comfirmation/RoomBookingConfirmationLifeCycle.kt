/*
 * Declares the contract between the room booking confirmation screen and its view model. The view
 * model holds the draft booking (title, notes, payment method, recurrence and invitees) and is
 * asked to validate and create it. The view is told about progress, errors, validation, the
 * created booking, the screen title and the location.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation

import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

interface RoomBookingConfirmationLifeCycle {
    interface View : Lifecycle.View {
        fun buildLayout()
        fun onBookingValidated()
        fun showRefreshing(refreshing: Boolean, progressDialog: Boolean)
        fun showError(throwable: Throwable)
        fun onBookingCreated(bookingInfo: BookingInfo)
        fun showScreenTitle(screenTitle: String)
        fun showLocationInfo(venueLocation: VenueLocation)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun createRoomBooking(createSkypeMeeting: Boolean)
        fun getBookingConfirmationInfo(): BookingCost
        fun setSelectedPaymentMethod(method: BookingPaymentMethod)
        fun getSelectedBookingPaymentMethod(): BookingPaymentMethod
        fun setBookingTitle(bookingTitle: String)
        fun setBookingNotes(bookingNotes: String)
        fun getBookingTitle(): String
        fun getBookingNotes(): String
        fun getBookingSpecId(): Int
        /**
         * Nullable, so callers must cope with there being no resource.
         */
        fun getResource(): ResourceAvailability?
        fun setBookingRecurrence(recurrence: BookingRecurrence?)
        /**
         * The recurrence may be null, since the matching setter accepts null.
         */
        fun getBookingRecurrence(): BookingRecurrence?
        fun getBookingRecurrenceConflicts(): List<Int>?
        fun addToCurrentInvitees(invitee: ContactItem)
        fun clearCurrentInvitees()
        /**
         * Returns the mutable ArrayList type rather than a read-only List.
         */
        fun getCurrentInvitees(): ArrayList<ContactItem>
        fun validateBooking()
    }
}
