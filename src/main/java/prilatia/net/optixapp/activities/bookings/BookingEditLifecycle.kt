/*
 * The contract between the booking edit screen and its view model, both extending the shared
 * Lifecycle types. The view takes commands: which fields may be edited, the refresh and button
 * state, errors, a notice that the booking has ended, the recurring-booking row with its
 * conflicts, and opening the scheduler for a booking and workspace between two times. The view
 * model holds the booking, an optional validated cost, the newly picked times and the time zone.
 * It offers the editable values and the update, cancel, validate and time-edit actions.
 */
package prilatia.net.optixapp.activities.bookings

import java.util.TimeZone
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.Lifecycle

interface BookingEditLifecycle {
    interface View : Lifecycle.View {
        fun enableTitleEditing(enabled: Boolean)
        fun enableParticipantsEditing(enabled: Boolean)
        fun enableNotesEditing(enabled: Boolean)
        fun showRefreshing(refreshing: Boolean, noDelay: Boolean)
        fun enableButtons(enabled: Boolean)
        fun showError(code: Int, type: String?, reason: String?)
        fun showBookingAlreadyEndedDialog()
        fun setupRecurringBookingRow(enabled: Boolean, recurrence: BookingRecurrence?, conflicts: List<Int>?)
        fun openBookingScheduler(bookingInfo: BookingInfo, workspace: Workspace, startTime: Int, endTime: Int)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val bookingInfo: BookingInfo
        val newValidatedCost: BookingCost?
        val newSelectedStartTime: Int?
        val newSelectedEndTime: Int?
        val activityDismissionTriggeredBy: String?
        val timeZone: TimeZone
        fun getChangeMultipleBooking(): Boolean
        fun getBookingTitle(): String
        fun setBookingTitle(bookingTitle: String)
        fun getBookingNotes(): String
        fun setBookingNotes(bookingNotes: String)
        fun getCurrentParticipants(): ArrayList<Participant>
        fun setCurrentParticipants(participants: ArrayList<Participant>)
        /**
         * Both participant helpers work on a list passed in rather than on the held participants;
         * the lookup returns null when there is no match.
         */
        fun getParticipantInParticipantArray(participantArrayList: ArrayList<Participant>, m_participant: Participant): Participant?
        fun removeParticipantIfExistsInArrayList(participantArrayList: ArrayList<Participant>, m_participant: Participant)
        fun getBookingSpecId(): Int
        fun setNewSelectedStartTime(newSelectedStartTime: Int)
        fun setNewSelectedEndTime(newSelectedEndTime: Int)
        fun setBookingRecurrence(bookingRecurrence: BookingRecurrence?)
        fun getBookingRecurrence(): BookingRecurrence?
        fun updateRoomBooking()
        fun cancelRoomBooking()
        fun validateBooking()
        fun onEditBookingTimeClicked()
    }
}
