/*
 * Runs the confirmation screen for booking a single desk. It loads a booking spec from the planner
 * by its ID and shows the workspace and times. It then asks the bookings repository to price the
 * booking under the best member plan, lets the user pick another payment method and price it
 * again, and finally creates the booking. State lives in bookingSpecId, which is replaced by the
 * ID each planner edit returns, and in a BookingAssets holder. onViewAttached must run before the
 * other calls, because it fills assets. All subscriptions share one CompositeDisposable that is
 * cleared on detach.
 */
package prilatia.net.optixapp.bookings.desk

import android.content.Intent

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import java.text.DateFormat

import kotlin.properties.Delegates

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.getResourceAvailability
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.getStartToEndTimeString
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.getOrEmpty
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class SingleDeskBookingConfirmationViewModel(
        intent: Intent?,
        private val app: PrilatiaApplication,
        private val plansRepo: PlansRepository,
        private val bookingsRepo: BookingsRepository,
        private val teamsRepo: TeamRepository,
        private val venueRepo: VenueRepository
) : SingleDeskBookingConfirmationLifecycle.ViewModel {

    private var view: SingleDeskBookingConfirmationLifecycle.View? = null

    private val disposable = CompositeDisposable()

    /**
     * Becomes -1 when the intent lacks the extra, and is overwritten by the value each planner
     * edit returns.
     */
    private var bookingSpecId: Int

    /**
     * Reading this before init or saveNewTime assigns it throws IllegalStateException, for example
     * if onMemberPlanSelected runs before any view is attached.
     */
    private var assets: BookingAssets by Delegates.notNull()

    init {
        // invalidArg returns Nothing, which is why intent is smart-cast to non-null on the next
        // line.
        if (intent == null) invalidArg("No booking spec ID specified.")
        bookingSpecId = intent.getIntExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, -1)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the attached view does not implement the desk-specific
        // View.
        view = callback as SingleDeskBookingConfirmationLifecycle.View
        // Runs on every attach, so re-attaching rebuilds assets with the default payment method
        // and discards any plan the user picked.
        init()
    }

    private fun init() {
        try {
            val spec = bookingsRepo.planner.getSpec(bookingSpecId)
            val start = spec.startTimeInSeconds
            val duration = spec.durationInSeconds ?: invalidArg("Booking must have duration at this stage.")
            // Only the first workspace is used, and first() throws on an empty list, which the
            // catch below reports.
            val workspace = spec.selectedResource?.workspaces?.first() ?: invalidArg("Workspace must be assigned at this stage!")
            // Checked here so that a missing ID fails before any repository call is made.
            val workspaceId: Int = workspace.workspaceId ?: invalidArg("Workspace must have ID.")
            assets = BookingAssets(
                    workspace = workspace,
                    startInSeconds = start,
                    durationInSeconds = duration,
                    bookingPaymentMethod = BookingPaymentMethod.default()
            )

            // The order matters: assets must be set before validateBestPlan and
            // preloadWorkspacesInArea read it.
            view?.showWorkspace(assets.workspace)
            showBookingTimes(assets.startInSeconds, assets.durationInSeconds)
            validateBestPlan()
            preloadWorkspacesInArea()
        } catch (exception: Exception) {
            // Catches every failure from reading the spec, including the checks above, and reports
            // it through the view.
            handleErrors(exception)
        }
    }



    override fun onViewDetached() {
        // clear() disposes in-flight calls but keeps the composite usable for the next attach.
        disposable.clear()
        view = null
    }

    override fun getBookingSpecId(): Int = bookingSpecId

    override fun onMemberPlanSelected(method: BookingPaymentMethod) {
        assets.bookingPaymentMethod = method
        validateDeskBooking()
    }

    override fun validateDeskBooking() {
        // The method is captured at call time for allowanceId, while accountId reads assets again
        // when flatMap runs.
        val validateCall = Flowable.just(assets.bookingPaymentMethod)
                .flatMap {
                    val id = assets.workspace.workspaceId ?: invalidArg("Workspace has no ID!")
                    bookingsRepo.validateBooking(
                            workspacesIds = listOf(id),
                            accountId = assets.bookingPaymentMethod.plan?.accountId,
                            startInSeconds = assets.startInSeconds,
                            durationInSecond = assets.durationInSeconds,
                            allowanceId = it.plan?.allowanceId,
                            useBestPlan = false
                    )
                }

        disposable.add(
                validateCall.withDefaultThreading()
                        .doOnNext { assets.costs = it.first() }
                        .subscribe({ costs ->
                            view?.showBookingCosts(costs.first(), assets.bookingPaymentMethod)
                            view?.showRefreshing(false, false)
                        }, ::handleErrors))
        // Both the success path and handleErrors hide this spinner again.
        view?.showRefreshing(true, true)
    }

    private fun validateBestPlan() {

        val validateCall =
                bookingsRepo.validateBooking(
                        listOf(assets.workspace.workspaceId ?: invalidArg("Workspace has no ID!")),
                        startInSeconds = assets.startInSeconds,
                        durationInSecond = assets.durationInSeconds,
                        useBestPlan = true
                )
                        .flatMap {costs ->
                            assets.costs = costs.first()
                            // Replaces the default method set in init with the best plan the
                            // server reported.
                            assets.bookingPaymentMethod = BookingPaymentMethod.of(costs.bestMemberPlan)
                            Flowable.just(costs)
                        }
                        .map {bookingCosts ->
                            bookingSpecId = bookingsRepo.planner.editor(bookingSpecId).edit {
                                costs = bookingCosts.first()
                                paymentMethod = assets.bookingPaymentMethod
                                availableAllowance = bookingCosts.availablePlanList
                            }
                            bookingCosts
                        }

        disposable.add(validateCall.withDefaultThreading().subscribe({ costs ->
            view?.showBookingCosts(costs.first(), assets.bookingPaymentMethod)
            view?.showRefreshing(false, false)
        }, ::handleErrors))
        view?.showRefreshing(true, true)
    }


    override fun onSelectMemberPlanClicked() {
        // costs stays null until a validation has succeeded.
        view?.showMemberPlans(assets.costs, assets.bookingPaymentMethod)
    }

    private fun showBookingTimes(startInSeconds: Int, durationInSeconds: Int?) {
        val df: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        df.timeZone = AppUtil.getVenueTimezone(app)
        val dateStr = AppUtil.dateStringMMMD_YYYY(app, startInSeconds)
        val timeSpan = app.getStartToEndTimeString(
                startInSeconds, startInSeconds + (durationInSeconds ?: 0))
        view?.showBookingTimes(dateStr, timeSpan)
    }

    private fun handleErrors(t: Throwable) {
        // Every error path goes through here, so the spinner is always hidden after a failure.
        view?.showError(t)
        view?.showRefreshing(false, false)
    }

    private fun preloadWorkspacesInArea() {
        try {
            // Only bother preloading if the exact resource is a group booking.
            if (assets.workspace.isGroup) {
                // The result and errors are ignored; the call is made only for whatever
                // getResourceAvailability does when it runs.
                disposable.add(
                        getResourceAvailability(
                                bookingRepo = bookingsRepo,
                                venueRepo = venueRepo,
                                bookingSpecId = bookingSpecId,
                                invalidCache = false
                        ).withDefaultThreading()
                        .subscribe({ }, { }))
            }
        } catch (e: BookingSpecExpiredException) {
            // Catches an expired spec that is thrown while the call is being built, before
            // subscription.
            handleErrors(e)
        }
    }


    override fun makeDeskBooking() {
        view?.showRefreshing(true, true)
        try {
            disposable.add(
                    Flowable.fromCallable {
                        // fromCallable defers the edit until subscription, so an exception thrown
                        // inside edit reaches handleErrors through onError, not through the catch
                        // below.
                        bookingsRepo.planner.editor(bookingSpecId).edit {
                            paymentMethod = assets.bookingPaymentMethod
                        }
                    }
                            .flatMap {
                                // The value returned by edit is passed straight to createBooking.
                                bookingsRepo.createBooking(it)
                            }
                            .withDefaultThreading()
            .subscribe({
                view?.showOnBookingCreated(it)
                // Unlike the other paths, the second flag stays true after a successful booking.
                view?.showRefreshing(false, true)
            }, ::handleErrors))
        } catch (exception: BookingSpecExpiredException) {
            handleErrors(exception)
        }

    }


    override fun onWorkspaceDetailClicked() {
        val workspaceId = assets.workspace.workspaceId
        // A missing ID is looked up as -1, and errors are dropped, so nothing is shown if the
        // lookup fails.
        disposable.add(venueRepo.getWorkspaceById(workspaceId ?: -1).getOrEmpty().observeOnMain()
                .subscribe({ workspace ->
                    view?.showWorkspaceDetail(workspace)
                }, { }))
    }

    override fun saveNewTime(selectedStartTime: Int, selectedEndTime: Int) {
        // Times are in seconds; for example, 36000 to 39600 stores a duration of 3600.
        bookingSpecId = bookingsRepo.planner.editor(bookingSpecId).edit {
            startTimeInSeconds = selectedStartTime
            endTimeInSeconds = selectedEndTime
            durationInSeconds = selectedEndTime - selectedStartTime
        }
        // Reads the spec by the ID the edit just returned.
        val spec = bookingsRepo.planner.getSpec(bookingSpecId)
        val start = spec.startTimeInSeconds
        val duration = spec.durationInSeconds ?: invalidArg("Booking must have duration at this stage.")
        // Resets the payment method to the default and drops the costs until validateBestPlan
        // answers. Unlike init, nothing here is caught, so failures propagate to the caller.
        assets = BookingAssets(
                workspace = spec.selectedResource?.workspaces?.first() ?: invalidArg("Workspace must be assigned at this stage!"),
                startInSeconds = start,
                durationInSeconds = duration,
                bookingPaymentMethod = BookingPaymentMethod.default()
        )

        view?.showWorkspace(assets.workspace)
        showBookingTimes(assets.startInSeconds, assets.durationInSeconds)
        validateBestPlan()
        preloadWorkspacesInArea()
    }

    /**
     * Holds the per-screen state; bookingPaymentMethod and costs are updated in place by the
     * validation calls.
     */
    private data class BookingAssets(
            val workspace: ResourceAvailability,
            val startInSeconds: Int,
            val durationInSeconds: Int?,
            var bookingPaymentMethod: BookingPaymentMethod,
            var costs: BookingCost? = null
    )
}
