/*
 * Backs the screen for editing an existing booking. It holds editable copies of the title, notes,
 * recurrence and participants, taken from the BookingInfo in the starting intent, along with any
 * newly chosen start and end times. Validate, update and cancel requests go through
 * BookingsRepository using those copies, and each reports its outcome to the attached view. Every
 * subscription is added to one CompositeDisposable that is cleared on detach, and view calls use
 * ?. because the view may already be gone.
 */
package prilatia.net.optixapp.activities.bookings

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.min

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.emptyAsNull
import prilatia.net.optixapp.utilities.getParcelableOrThrow
import prilatia.net.optixapp.utilities.rx.getOrEmpty
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

internal class BookingEditViewModel(intent: Intent?,
                                    private val app: PrilatiaApplication,
                                    private val timeSource: TimeSource,
                                    private val bookingsRepository: BookingsRepository,
                                    private val venueRepository: VenueRepository) : BookingEditLifecycle.ViewModel {

    override fun getChangeMultipleBooking(): Boolean {
        return changeMultipleBookingValue
    }

    internal var view: BookingEditLifecycle.View? = null

    private val disposable = CompositeDisposable()

    /**
     * Kotlin initializes properties in declaration order, so this must stay above the title,
     * notes, recurrence, participants and timeZone initializers that read it.
     */
    override val bookingInfo: BookingInfo = intent.getParcelableOrThrow("bookingInfo") // Mandatory

    /**
     * False both when the intent is null and when the extra is absent; the flag is passed on to
     * the update, cancel and validate calls.
     */
    private val changeMultipleBookingValue: Boolean = intent?.getBooleanExtra("changeMultipleBooking", false)
            ?: false

    private var bookingTitle: String? = bookingInfo.bookingTitle?.emptyAsNull()
    private var bookingNotes: String? = bookingInfo.notes?.emptyAsNull()
    private var bookingRecurrence: BookingRecurrence? = bookingInfo.recurrence

    /**
     * A copy, so that adding or removing participants never changes the list held by bookingInfo.
     */
    private var currentParticipants: ArrayList<Participant>? = ArrayList<Participant>().apply {
        this.addAll(bookingInfo.participants)
    }

    /**
     * The stored title may be null, but the view always gets a non-null string.
     */
    override fun getBookingTitle(): String {
        return bookingTitle ?: ""
    }

    override fun setBookingTitle(bookingTitle: String) {
        this.bookingTitle = bookingTitle
    }

    override fun getBookingNotes(): String {
        return bookingNotes ?: ""
    }

    override fun setBookingNotes(bookingNotes: String) {
        this.bookingNotes = bookingNotes
    }

    override fun getCurrentParticipants(): ArrayList<Participant> {
        return currentParticipants ?: ArrayList()
    }

    // Keeps its own copy of the given list
    override fun setCurrentParticipants(participants: ArrayList<Participant>) {
        currentParticipants = ArrayList<Participant>().apply {
            this.addAll(participants)
        }
    }

    override var newValidatedCost: BookingCost? = null
        private set

    /**
     * Matches on userId alone and returns the first match, or null when none matches.
     */
    override fun getParticipantInParticipantArray(participantArrayList: ArrayList<Participant>, m_participant: Participant): Participant? {
        return participantArrayList.firstOrNull { it.userId == m_participant.userId }
    }

    /**
     * Removes every entry with the same userId, so duplicates go too.
     */
    override fun removeParticipantIfExistsInArrayList(participantArrayList: ArrayList<Participant>, m_participant: Participant) {
        participantArrayList.removeAll { it.userId == m_participant.userId }
    }

    /**
     * Null until both a new start and a new end have been chosen; for example, start 36000 and end
     * 39600 give 3600.
     */
    private val durationInSeconds: Int?
        get() = newSelectedStartTime?.let { startTime -> newSelectedEndTime?.let { endTime -> endTime - startTime } }

    /**
     * Keeps list order and any duplicates.
     */
    private fun getEmailsFromParticipants(list: ArrayList<Participant>): ArrayList<String> {
        val participantEmails = ArrayList<String>()
        for(participant in list) {
            participantEmails.add(participant.email)
        }
        return participantEmails
    }

    /**
     * The spec is built from the booking's original check-in, duration and recurrence, not from
     * the edited values held here, and the result of edit is returned as the id.
     */
    override fun getBookingSpecId() : Int {

        // Create a new booking spec
        return bookingsRepository.planner.newRoomSpec(bookingInfo.checkinTime).let { spec ->

            // Edit the spec with changes
            bookingsRepository.planner.editor(spec).edit {
                bookingId = bookingInfo.bookingId
                startTimeInSeconds = bookingInfo.checkinTime
                // Duration is converted to seconds and narrowed to Int for the spec.
                durationInSeconds = bookingInfo.durationAs(TimeUnit.SECONDS).toInt()
                recurrence = bookingInfo.recurrence
            }
        }
        // Return the bookingSpecId for future reference.
    }

    /**
     * Null means the time has not been changed. onEditBookingTimeClicked then falls back to the
     * booking's own times, while update and validate pass the null through.
     */
    override var newSelectedStartTime: Int? = null
        private set
    override var newSelectedEndTime: Int? = null
        private set

    override fun setNewSelectedStartTime(newSelectedStartTime: Int) {
        this.newSelectedStartTime = newSelectedStartTime
    }

    override fun setNewSelectedEndTime(newSelectedEndTime: Int) {
        this.newSelectedEndTime = newSelectedEndTime
    }

    /**
     * Stays null until a save or cancel succeeds, then holds "save" or "cancel".
     */
    override var activityDismissionTriggeredBy: String? = null
        private set

    /**
     * Computed once at construction from the location tied to the booking's workspace id.
     */
    override val timeZone: TimeZone = AppUtil.getVenueTimezone(app, VenueLocation.getLocationFromWorkspaceId(bookingInfo.wsId))

    override fun onViewAttached(callback: Lifecycle.View) {

        // The cast throws ClassCastException if the attached view does not implement
        // BookingEditLifecycle.View.
        view = callback as BookingEditLifecycle.View

        view?.enableTitleEditing(true)
        // Participants can be edited only for room bookings; every other booking type locks them.
        if (bookingInfo.bookingType == Workspace.BOOKING_TYPE_ROOM) {
            view?.enableParticipantsEditing(true)
        } else {
            view?.enableParticipantsEditing(false)
        }
        view?.enableNotesEditing(true)

    }

    override fun onViewDetached() {
        // clear disposes pending requests so their callbacks no longer reach a detached view, and
        // it leaves the container usable for the next attach.
        disposable.clear()
        view = null
    }

    override fun setBookingRecurrence(bookingRecurrence: BookingRecurrence?) {
        this.bookingRecurrence = bookingRecurrence
    }

    override fun getBookingRecurrence(): BookingRecurrence? {
        return bookingRecurrence
    }

    override fun updateRoomBooking() {

        // Sends the current edited values. Success and failure both re-enable the buttons, and
        // only ApiRequestException produces an error message.
        disposable.add(bookingsRepository.updateBooking(
                newSelectedStartTime, bookingInfo.bookingId,
                durationInSeconds, bookingTitle, bookingNotes,
                getEmailsFromParticipants(getCurrentParticipants()), bookingRecurrence, changeMultipleBookingValue)
                .observeOnMain()
                .subscribe(Consumer {
                    activityDismissionTriggeredBy = "save"
                    view?.showRefreshing(false, true)
                    view?.enableButtons(true)
                }, Consumer { error ->
                    view?.showRefreshing(false, false)
                    view?.enableButtons(true)

                    when (error) {
                        is ApiRequestException -> view?.showError(error.code, error.errorMessage, error.detail)
                    }
                }))
    }

    override fun cancelRoomBooking() {

        // A booking whose checkout equals the current time counts as ended; for example, checkout
        // 1000 and now 1000 show the dialog and skip the request.
        if (bookingInfo.checkoutTime <= timeSource.currentTimeSeconds()) {
            view?.showBookingAlreadyEndedDialog()
        } else {

            view?.showRefreshing(true, true)
            view?.enableButtons(false)

            disposable.add(bookingsRepository.cancelBooking(bookingInfo, changeMultipleBookingValue)
                    .observeOnMain()
                    .subscribe(Consumer {
                        activityDismissionTriggeredBy = "cancel"
                        view?.showRefreshing(false, true)
                        view?.enableButtons(true)
                    }, Consumer { error ->
                        view?.showRefreshing(false, false)
                        view?.enableButtons(true)

                        when (error) {
                            is ApiRequestException -> view?.showError(error.code, error.errorMessage, error.detail)
                        }
                    }))

        }
    }


    override fun validateBooking() {
        view?.showRefreshing(true, false)
        // Title, notes and participants are passed as null, so validation only covers time,
        // duration and recurrence.
        disposable.add(bookingsRepository.validateBooking(null, null, newSelectedStartTime, bookingInfo.bookingId,
                durationInSeconds, null, bookingRecurrence, changeMultipleBookingValue, false)
            .observeOnMain()
            .logErrors()
            .subscribe(Consumer {
                view?.showRefreshing(false, false)
                // Keeps the first element of the result as the validated cost and hands its
                // recurrence details to the view.
                newValidatedCost = it.first()
                view?.setupRecurringBookingRow(true, it.recurrence, it.recurrenceError)
            }, Consumer { error ->
                view?.showRefreshing(false, false)
                // Other error types only stop the refresh indicator.
                when (error) {
                    is ApiRequestException -> view?.showError(error.code, error.errorMessage, error.detail)
                }
            }))
    }

    override fun onEditBookingTimeClicked() {
        val start = newSelectedStartTime ?: bookingInfo.checkinTime
        // Without a new end, this takes the smaller of the booking's checkout and the time
        // AppUtil.getCalendarInstance gives for check-in with 24 * 60 in the venue time zone,
        // converted from millis to seconds. For example, checkout 50000 against 46000 gives 46000.
        val end = newSelectedEndTime
                ?: min(bookingInfo.checkoutTime, TimeUnit.MILLISECONDS.toSeconds(AppUtil.getCalendarInstance(app,
                        bookingInfo.checkinTime, 24 * 60, timeZone)
                        .timeInMillis).toInt())
        // The scheduler opens only if a workspace is emitted; errors go to an empty consumer, so a
        // failed lookup does nothing.
        disposable.add(venueRepository.getWorkspaceById(bookingInfo.wsId).getOrEmpty().subscribe(
            Consumer { workspace ->
                view?.openBookingScheduler(bookingInfo, workspace, start, end)
            },
            Consumer<Throwable> { }
        ))
    }
}
