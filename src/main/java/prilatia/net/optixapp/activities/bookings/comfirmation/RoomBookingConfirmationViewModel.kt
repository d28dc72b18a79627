/*
 * Drives the booking confirmation screen: it reads a planned booking spec by the ID in the
 * launching Intent, holds the user's edits (payment method, title, notes, recurrence, invitees)
 * and writes them back to the planner when a booking is created. onViewAttached must run first,
 * because initState fills the notNull delegates that the getters, validateBooking and
 * createRoomBooking read. Validation re-prices the spec and CostsMapper copies the result into
 * confirmationInfo, recurrence, conflicts and the spec ID. Loading the workspace sets the screen
 * title and then starts a venue location lookup. All subscriptions share one CompositeDisposable,
 * which is cleared when the view detaches.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation

import android.content.Intent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import kotlin.properties.Delegates
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.emptyAsNull
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.getOrEmpty
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository
import timber.log.Timber

class RoomBookingConfirmationViewModel(intent: Intent?,
                                       private val bookingsRepository: BookingsRepository,
                                       private val venueRepository: VenueRepository)
    : RoomBookingConfirmationLifeCycle.ViewModel {

    private var view: RoomBookingConfirmationLifeCycle.View? = null

    private val disposable = CompositeDisposable()
    private var resource: ResourceAvailability? = null

    private var bookingSpecId: Int
    /**
     * Delegates.notNull throws IllegalStateException if this is read before initState assigns it,
     * so calls made before a successful attach fail.
     */
    private var confirmationInfo: BookingCost by Delegates.notNull()
    private var bookingPaymentMethod: BookingPaymentMethod by Delegates.notNull()
    private var bookingRecurrence: BookingRecurrence? = null
    /**
     * Set only by CostsMapper after validation; createRoomBooking sends it to the spec as
     * conflicts.
     */
    private var bookingConflicts: List<Int>? = null
    /**
     * Email addresses rebuilt from currentInvitees on each createRoomBooking.
     */
    private var bookingInvitees = ArrayList<String>()
    /**
     * Contacts picked on screen, newest first because addToCurrentInvitees inserts at index 0.
     */
    private val currentInvitees = ArrayList<ContactItem>()
    private var bookingTitle: String? = null
    private var bookingNotes: String? = null


    init {
        // Missing extras are reported through invalidArg before the ID is read.
        if (intent?.extras == null) {
            invalidArg("You must pass booking spec ID")
        }
        // Bundle.getInt returns 0 when the key is absent.
        bookingSpecId = intent!!.extras.getInt(RoomListingActivity.EXTRA_BOOKING_SPEC_ID)
    }

    override fun createRoomBooking(createSkypeMeeting: Boolean) {
        view?.showRefreshing(refreshing = true, progressDialog = true)

        // Copies the on-screen contacts into bookingInvitees as email addresses, so the spec gets
        // the latest list.
        clearAndSetInvitees(getCurrentInvitees())
        val locations = ArrayList<Int>()
        locations.add(confirmationInfo.workspaceId)

        // edit writes the screen's values into the planned spec and yields the value passed to
        // createBooking; CostsMapper stores the same kind of result as bookingSpecId.
        val spec = this.bookingsRepository.planner.editor(this.bookingSpecId)
            .edit {
                paymentMethod = bookingPaymentMethod
                title = bookingTitle
                notes = bookingNotes
                participants = bookingInvitees
                skypeMeeting = createSkypeMeeting
                recurrence = bookingRecurrence
                conflicts = bookingConflicts
            }
        disposable.add(this.bookingsRepository.createBooking(spec)
            .observeOnMain()
            .subscribe(
                { response ->
                    view?.onBookingCreated(response)
                    view?.showRefreshing(refreshing = false, progressDialog = true)
                },
                {
                    error ->
                    view?.showRefreshing(refreshing = false, progressDialog = false)
                    view?.showError(error)
                }))
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException for any other view type. initState runs on every
        // attach, so re-attaching reloads the payment method and recurrence from the spec and
        // replaces any unsaved choices held here.
        this.view = callback as RoomBookingConfirmationLifeCycle.View
        initState()
    }

    override fun onViewDetached() {
        // clear disposes the running subscriptions but keeps the container usable for the next
        // attach.
        disposable.clear()
        this.view = null
    }

    private fun initState() {
        try {
            // If getSpec throws BookingSpecExpiredException, the error is shown and buildLayout is
            // skipped; on a first attach the notNull fields then stay unset.
            val spec = bookingsRepository.planner.getSpec(bookingSpecId)
            // Costs and payment method must already be on the spec; if either is null, invalidArg
            // is called.
            confirmationInfo = spec.costs ?: invalidArg("Booking must be validated at this stage!")
            bookingPaymentMethod = spec.paymentMethod
                    ?: invalidArg("Booking must be validated at this stage!")
            bookingRecurrence = spec.recurrence
            this.resource = spec.selectedResource
            // loadScreenTitle reads confirmationInfo, so it must come after the assignment above.
            loadScreenTitle()
            view?.buildLayout()
        } catch(ex: BookingSpecExpiredException) {
            Timber.e(ex)
            view?.showError(ex)
        }
    }

    override fun getBookingConfirmationInfo(): BookingCost = confirmationInfo

    override fun setSelectedPaymentMethod(method: BookingPaymentMethod) {
        bookingPaymentMethod = method
    }

    override fun getSelectedBookingPaymentMethod(): BookingPaymentMethod = bookingPaymentMethod

    override fun setBookingTitle(bookingTitle: String) {
        // getBookingTitle turns a null back into an empty string.
        this.bookingTitle = bookingTitle.emptyAsNull()
    }

    override fun setBookingNotes(bookingNotes: String) {
        this.bookingNotes = bookingNotes.emptyAsNull()
    }

    override fun getBookingSpecId() = bookingSpecId

    override fun getResource(): ResourceAvailability? = resource

    override fun setBookingRecurrence(recurrence: BookingRecurrence?) {
        this.bookingRecurrence = recurrence
    }

    override fun getBookingRecurrence(): BookingRecurrence? = bookingRecurrence

    override fun getBookingRecurrenceConflicts(): List<Int>? = bookingConflicts

    override fun addToCurrentInvitees(invitee: ContactItem) {
        // Duplicates are not filtered.
        currentInvitees.add(0, invitee)
    }

    override fun clearCurrentInvitees() {
        currentInvitees.clear()
    }

    private fun clearAndSetInvitees(invitees: ArrayList<ContactItem>?) {
        // A null list leaves the previous bookingInvitees untouched; otherwise the whole list is
        // replaced.
        if (invitees == null) return
        bookingInvitees.clear()
        invitees.forEach { invitee ->
            bookingInvitees.add(invitee.emailAddress)
        }
    }

    override fun getCurrentInvitees(): ArrayList<ContactItem> = currentInvitees

    /**
     * Both paths report validation done; a failure leaves the previous confirmationInfo in place
     * and shows the error.
     */
    override fun validateBooking() {
        // Fetches the spec, validates it with the chosen plan's account and allowance and the
        // current recurrence, maps the costs on the main thread through CostsMapper, then stores
        // them.
        disposable.add(
            this.bookingsRepository.getPlannedBooking(bookingSpecId)
                .flatMap { spec: BookingPlanner.BookingSpec ->
                    this.bookingsRepository.validateBooking(
                        this.confirmationInfo.workspaceIds,
                        bookingPaymentMethod.plan?.accountId,
                        spec.startTimeInSeconds,
                        durationInSecond = spec.durationInSeconds,
                        allowanceId = bookingPaymentMethod.plan?.allowanceId,
                        bookingRecurrence = bookingRecurrence,
                        useBestPlan = false
                    )
                }
                .observeOnMain()
                .map(CostsMapper(this))
                .doOnNext { cost ->
                    confirmationInfo = cost
                }
                .subscribe(
                    {
                        this.view?.onBookingValidated()
                        this.view?.showRefreshing(refreshing = false, progressDialog = false)
                    },
                    { error ->
                        this.view?.onBookingValidated()
                        this.view?.showRefreshing(refreshing = false, progressDialog = false)
                        this.view?.showError(error)
                    }
                )
        )
        // Shown without the progress dialog; both subscribe branches hide it again.
        view?.showRefreshing(refreshing = true, progressDialog = false)
    }

    private fun loadScreenTitle() {
        // ScreenTitleLambda handles each workspace emitted: it sets the title and starts
        // loadLocation, which adds its request to the same disposable.
        disposable.add(
            venueRepository.getWorkspaceById(
                    getBookingConfirmationInfo().workspaceId)
                .getOrEmpty()
                .compose(RxUtils.flowableWithDefaultThreading())
                .subscribe(
                    ScreenTitleLambda(this),
                    { error ->
                        view?.showError(error)
                    }
                )
        )
    }

    private fun loadLocation(workspace: Workspace) {
        // No threading transformer is applied, so the location is delivered on whatever scheduler
        // getVenueLocation uses; errors are only logged, not shown.
        disposable.add(
            venueRepository.getVenueLocation(workspace.locationId)
                .subscribe(
                    { location ->
                        view?.showLocationInfo(location)
                    },
                    { error ->
                        Timber.e(error)
                    }
                )
        )
    }

    override fun getBookingTitle(): String = bookingTitle ?: ""

    override fun getBookingNotes(): String = bookingNotes ?: ""

    /**
     * A named Function1 that holds the view model, so it can reach the private view and
     * loadLocation.
     */
    private class ScreenTitleLambda(private val viewModel: RoomBookingConfirmationViewModel) :
        Function1<Workspace, Unit> {

        override operator fun invoke(workspace: Workspace) {
            viewModel.view?.showScreenTitle(workspace.title)
            viewModel.loadLocation(workspace)
        }
    }

    private class CostsMapper(private val viewModel: RoomBookingConfirmationViewModel) : Function<BookingCosts, BookingCost> {
        override fun apply(costs: BookingCosts): BookingCost {
            // The validation result replaces the screen's recurrence and conflict list; the
            // recurrence is then written back into the planner.
            viewModel.bookingRecurrence = costs.recurrence
            viewModel.bookingConflicts = costs.recurrenceError
            // The ID returned by edit replaces bookingSpecId, so later calls use it.
            viewModel.bookingSpecId = viewModel.bookingsRepository.planner.editor(viewModel.bookingSpecId)
                .edit {
                    recurrence = viewModel.bookingRecurrence
                }
            // Only the first cost entry is kept. If there is none, invalidArg is called, and if it
            // throws, RxJava routes the error to the error branch in validateBooking.
            val response = costs.first() ?: invalidArg("Must have booking costs")
            return response
        }
    }
}
