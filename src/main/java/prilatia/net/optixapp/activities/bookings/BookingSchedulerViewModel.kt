/*
 * Drives a booking scheduler screen by building a WorkspaceSchedule on attach, either from a
 * booking spec held by the repository's planner or from an existing booking passed in the
 * arguments. It then checks the chosen day against venue rules, loads that workspace's bookings,
 * and hands the open window and slots to the view. Validation and creation requests fetch a cost
 * quote through the repository, store the best plan as the schedule's payment method, and write
 * times and costs back into the planner's spec before a booking is created. Every pipeline reads
 * the schedule field through getSchedule, so initSchedule must succeed first. All subscriptions
 * live in one CompositeDisposable that is cleared on detach.
 */
package prilatia.net.optixapp.activities.bookings

import android.os.Bundle

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.TimeZone

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingScheduler
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingOffVenueHoursException
import prilatia.net.optixapp.bookings.model.BookingOffWorkspaceDaysLimitException
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.WorkspaceClosedException
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.SchedulerItemInfo
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.getIntOr
import prilatia.net.optixapp.utilities.getIntOrThrow
import prilatia.net.optixapp.utilities.getParcelableOr
import prilatia.net.optixapp.utilities.getParcelableOrThrow
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.getOrEmpty
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.widgets.WarningMessageLayout

import timber.log.Timber

/**
 * ViewModel for handling scheduler Venue and Workspace data
 */

class BookingSchedulerViewModel(private val arguments: Bundle?,
                                private val app: PrilatiaApplication,
                                val bookingRepo: BookingsRepository,
                                private val venueRepo: VenueRepository,
                                private val teamsRepo: TeamRepository,
                                private val plansRepository: PlansRepository) : BookingSchedulerLifecycle.ViewModel {

  /**
   * Null while detached. Every callback reaches the view through a safe call, so results arriving
   * after onViewDetached show nothing.
   */
  private var view: BookingSchedulerLifecycle.View? = null
  /**
   * Clearing, rather than disposing, cancels running streams but still lets new ones be added
   * after the view attaches again.
   */
  private val disposable = CompositeDisposable()
  /**
   * Replaced as a whole by changeWorkspaceScheduleStartTime. Its mutable fields (method,
   * day-minute window, bookings) are filled in by the pipelines below.
   */
  internal var schedule: WorkspaceSchedule? = null
  /**
   * Starts as the app's venue timezone. It is replaced only on the existing-booking path, and is
   * then passed into each schedule and to the view.
   */
  private var timezone: TimeZone = AppUtil.getVenueTimezone(app)
  /**
   * Set only for existing bookings, and preferred over the selected venue when validating the time
   * window.
   */
  private var bookingLocation: VenueLocation? = null
  /**
   * Set only on the spec path. Validation and creation fail through invalidArg when it is null, so
   * they work only for new bookings.
   */
  internal var bookingSpecId: Int? = null

  // region Lifecycle

  override fun onViewAttached(callback: Lifecycle.View) {
    // Runs initSchedule on every attach, so the schedule is rebuilt from the arguments each time.
    this.view = callback as BookingSchedulerLifecycle.View
    initSchedule()
  }

  private fun initSchedule() {
    try {
      // A spec ID takes precedence, with -1 meaning absent; only then is bookingInfo looked for.
      // Anything thrown by either path goes to handleErrors, whose type check picks the message
      // shown.
      if (arguments.getIntOr(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, -1) != -1) {
        initBookingSpec(arguments)
      } else if (arguments.getParcelableOr<BookingInfo>("bookingInfo") != null) {
        initExistingBooking(arguments)
      } else {
        invalidArg("You must pass booking spec ID or existing booking info to initialize scheduler!")
      }
    } catch (e: Exception) {
      handleErrors(e)
    }
  }

  private fun initBookingSpec(arguments: Bundle?) {
    val specId = arguments.getIntOrThrow(RoomListingActivity.EXTRA_BOOKING_SPEC_ID)
    bookingSpecId = specId

    val spec = bookingRepo.planner.getSpec(specId)
    // The elvis fallback covers only null values along the chain.
    val workspace = spec.selectedResource?.workspaces?.first()
        ?: invalidArg("Workspace must be present at this stage!")

    val workspaceId = workspace.workspaceId
        ?: invalidArg("Workspace has no ID. Cannot create schedule for it.")

    // Converts hours to seconds, defaulting to a quarter hour: null gives 0.25 * 3600 = 900 s, and
    // 1.5 gives 5400 s.
    val minimumBooking = ((workspace.minimumBookingInHours ?: 0.25f) * 3600).toInt()
    val available24_7 = workspace.availableAllDay == true
    // Defaults to 0. It is later multiplied by 60 to give minutes, so 2f becomes 120.
    val maximumBooking = workspace.maximumBooking ?: 0f
    val maxFutureDays = workspace.maxFutureDays ?: 0

    // Converts the venue's end time from milliseconds to seconds, matching startTime.
    val venueOpeningEndTime = (workspace.times.end.time / 1000).toInt()
    val startTime = spec.startTimeInSeconds
    // The default end is at least one hour after start: a 900 s minimum gives start + 3600, while
    // a 5400 s minimum gives start + 5400.
    val maxEndTime = maxOf(minimumBooking, 3600) + startTime

    // A missing duration is treated as -1 and falls back to the default end time
    val duration = spec.durationInSeconds ?: -1
    // Without a duration, the end is the earlier of venue close and maxEndTime; a 10:00 start with
    // a 10:30 close ends at 10:30. With a duration, it is lengthened to the minimum: 600 s against
    // a 900 s minimum gives start + 900.
    val endTime = when (duration) {
      -1 -> minOf(venueOpeningEndTime, maxEndTime)
      else -> maxOf(minimumBooking, duration) + startTime
    }
    val paymentMethod = spec.paymentMethod ?: BookingPaymentMethod.default()

    // The schedule stores minutes: 900 s / 60 = 15 for the minimum, and hours * 60 for the
    // maximum.
    schedule = WorkspaceSchedule(startTime,
        workspaceId,
        minimumBooking / 60,
        (maximumBooking * 60).toInt(),
        available24_7,
        maxFutureDays,
        timezone,
        paymentMethod)

    // The view receives the proposed range and limits before any slots are loaded.
    view?.initiateScheduler(workspace.title, startTime, endTime, minimumBooking / 60, (maximumBooking * 60).toInt(), available24_7)

    // We need schedule for time selected for new bookings
    loadScheduleForWorkspace(startTime)
  }

  private fun initExistingBooking(arguments: Bundle?) {
    val bookingInfo = arguments.getParcelableOrThrow<BookingInfo>("bookingInfo")
    val workspace = arguments.getParcelableOrThrow<Workspace>("workspace")
    // Explicit startTime/endTime arguments override the booking's own check-in and check-out
    // times.
    val startTime = arguments.getIntOr("startTime", bookingInfo.checkinTime)
    val endTime = arguments.getIntOr("endTime", bookingInfo.checkoutTime)
    bookingLocation = VenueLocation.getLocationFromWorkspaceId(bookingInfo.wsId)
    // Uses the booking's own venue zone, so the loaded slots and their display match where the
    // booking is.
    timezone = AppUtil.getVenueTimezone(app, bookingLocation)
    // These values reach the schedule and the view as stored, with none of the unit conversion
    // done on the spec path.
    val minimumBooking = workspace.minimumBooking
    val maximumBooking = workspace.maximumBooking
    val workspaceId = workspace.wsId
    val available24_7 = workspace.available24_7
    val maxFutureDays = workspace.maxFutureDays
    // Always the default method here; it is replaced only once a validation returns a best plan.
    val paymentMethod = BookingPaymentMethod.default()

    schedule = WorkspaceSchedule(startTime,
        workspaceId,
        minimumBooking,
        maximumBooking,
        available24_7,
        maxFutureDays,
        timezone,
        paymentMethod)

    view?.initiateScheduler(workspace.title, startTime, endTime, minimumBooking, maximumBooking, available24_7)

    loadScheduleForWorkspace(startTime)
  }

  override fun onViewDetached() {
    disposable.clear()
    view = null
  }

  // endregion

  // region Data Loading

  override fun changeWorkspaceScheduleStartTime(selectedStartTime: Int) {
    // Does nothing before initialization. Building a new instance instead of using copy resets the
    // day-minute window to -1 and bookings to empty until loadScheduleForWorkspace fills them
    // again.
    schedule?.also {
      schedule = WorkspaceSchedule(selectedStartTime,
          it.workspaceId,
          it.minimumBookingInMinutes,
          it.maximumBookingMinutes,
          it.availableAllDay,
          it.maxFutureDays,
          it.timezone,
          it.method
      )
    }
  }

  /**
   * The window is computed from selectedStartTime, but bookings are fetched for the schedule's own
   * startTimeInSeconds, so the two match only when the schedule already holds that start.
   */
  override fun loadScheduleForWorkspace(selectedStartTime: Int) {
    view?.showRefreshing(true, false)
    disposable.add(validateTimeWindow(selectedStartTime)
        .flatMap { schedule -> getAvailableSlots(schedule) }
        .withDefaultThreading()
        .logErrors()
        .subscribe({
          view?.showRefreshing(false, false)
          // A successful load clears any closed, day-limit or off-hours warning left from an
          // earlier date.
          view?.hideSchedulerWarning()
          view?.showAvailableTimeSlotsForBooking(it.startTimeInDayMinute,
              it.endTimeInDayMinute,
              timezone,
              it.bookings)
        }) {
          // Rule violations thrown by validateTimeWindow become scheduler warnings here; other
          // errors are reported as availability or initialization errors.
          handleErrors(it)
        }
        )
  }

  override fun validateRoomBooking(checkInTimestamp: Int, checkOutTimeStamp: Int) {
    // Both timestamps are in seconds, so 10:00 to 11:00 gives 3600.
    val duration = checkOutTimeStamp - checkInTimestamp
    view?.showRefreshing(true, false)

    disposable.add(
        getSchedule()
            .flatMap {
              // Asks the repository to quote this workspace and duration using the member's best
              // plan. The best plan is then stored on the schedule before the spec is edited.
              bookingRepo.validateBooking(
                  listOf(it.workspaceId),
                  null,
                  checkInTimestamp,
                  null,
                  duration,
                  useBestPlan = true
              )
            }
            .flatMap { schedule?.method = BookingPaymentMethod.of(it.bestMemberPlan);Flowable.just(it) }
            .map { costs ->
              val specId = bookingSpecId ?: invalidArg("Booking spec ID is missing. Validation is supported only for new bookings.")
              // Writes the validated times, first cost, method, allowance and recurrence into the
              // planner's spec. The edited spec is what the view receives.
              bookingRepo.planner.editor(specId).edit {
                startTimeInSeconds = checkInTimestamp
                durationInSeconds = duration
                this.costs = costs.first()
                paymentMethod = schedule?.method
                availableAllowance = costs.availablePlanList
                recurrence = costs.recurrence
              }
            }
            .withDefaultThreading()
            .logErrors()
            .subscribe({ spec ->
              view?.showRefreshing(false, false)
              view?.onRoomBookingValidated(spec)
            }, {
              view?.showRefreshing(false, false)
              // Errors here skip handleErrors, so they never turn into scheduler warnings.
              view?.onBookingValidationError(it)
            })
    )
  }

  /**
   * Get latest booking spec and try to create booking on that
   */
  override fun createRoomBooking(checkInTimestamp: Int, checkOutTimeStamp: Int) {
    view?.showRefreshing(true, true)
    val duration = checkOutTimeStamp - checkInTimestamp

    disposable.add(
        getSchedule()
            .flatMap {
              bookingRepo.validateBooking(
                  listOf(it.workspaceId),
                  null,
                  checkInTimestamp,
                  null,
                  duration,
                  useBestPlan = true
              )
            }
            .flatMap { schedule?.method = BookingPaymentMethod.of(it.bestMemberPlan);Flowable.just(it) }
            .withDefaultThreading()
            .logErrors()
            .subscribe({ costs ->
              if ((costs.first()?.total ?: 0f) > 0) {
                // A total above zero needs confirmation through a dialog; a null or zero total
                // books straight away. This success branch leaves refreshing on, and
                // createBooking's callbacks turn it off.
                view?.showCreateBookingDialog(checkInTimestamp, checkOutTimeStamp, costs, schedule?.method)
              } else {
                createBooking(checkInTimestamp, checkOutTimeStamp, costs)
              }
            }, {
              view?.showRefreshing(false, false)
              view?.onBookingValidationError(it)
            })
    )
  }

  /**
   * Unlike validation, this sets only times, the first cost and the method before posting the
   * spec. A missing spec ID throws inside map and reaches the error callback.
   */
  override fun createBooking(checkInTimestamp: Int, checkOutTimeStamp: Int, cost: BookingCosts) {
    val duration = checkOutTimeStamp - checkInTimestamp
    disposable.add(
        Flowable.just(cost)
            .map {
              val specId = bookingSpecId ?: invalidArg("Booking spec ID is missing. Validation is supported ony for new bookings.")
              bookingRepo.planner.editor(specId).edit {
                startTimeInSeconds = checkInTimestamp
                durationInSeconds = duration
                costs = it.first()
                paymentMethod = schedule?.method
              }
            }
            .flatMap { spec -> bookingRepo.createBooking(spec) }
            .withDefaultThreading()
            .logErrors()
            .subscribe({ bookingInfo ->
              view?.onBookingCreated(bookingInfo)
              // Refreshing is turned off only after the view has been told about the new booking.
              view?.showRefreshing(false, true)
            }, {
              view?.showRefreshing(false, false)
              view?.onBookingValidationError(it)
            })
    )
  }


  override fun getTimeZone(): TimeZone {
    return this.timezone
  }

  /**
   * Fetches the day's bookings for the schedule's start and stores them on that same shared
   * instance, which is re-emitted.
   */
  private fun getAvailableSlots(schedule: WorkspaceSchedule): Flowable<WorkspaceSchedule> =
      bookingRepo.getBookingsForWorkspace(schedule.workspaceId, schedule.startTimeInSeconds, timezone)
          .map { schedule.also { schedule -> schedule.bookings = it } }

  /**
   * Errors are only logged; the view is not told.
   */
  override fun onWorkspaceDetailClicked() {
    disposable.add(
        getSchedule()
            .subscribeOn(Schedulers.io())
            .flatMap {
              venueRepo.getWorkspaceById(it.workspaceId)
            }
            .getOrEmpty()
            .observeOnMain()
            .subscribe({
              view?.showWorkspaceDetail(it)
            }, {
              Timber.e(it)
            }))
  }

  private fun validateTimeWindow(startTime: Int): Flowable<WorkspaceSchedule> =
      getSchedule()
          .map {
            // An existing booking's location wins. Otherwise the selected venue is read by
            // blocking, and any failure falls back to the app's stored selection.
            val location = if(bookingLocation != null) {
              bookingLocation
            } else try {
              venueRepo.selectedVenueLocation().blockingGet()
            } catch (e: Exception) {
              VenueLocation.getSelectedVenueLocation(app)
            }

            // Checks run in a fixed order: closed, then beyond the future-day limit, then the day
            // window. The first that matches is the error shown.
            if (BookingScheduler.isWorkspaceClosed(app, location, it.availableAllDay, startTime)) {
              throw WorkspaceClosedException()
            } else if (BookingScheduler.isBookingOffWorkspaceDayLimit(app, location, it.maxFutureDays, startTime)) {
              throw BookingOffWorkspaceDaysLimitException()
            } else {
              val minimumWithTime = BookingScheduler.calculateAvailableStartMinute(app, location, it.availableAllDay, startTime)
              val endTime = BookingScheduler.calculateAvailableEndMinute(app, location, it.availableAllDay, startTime)
              // Equal start and end minutes mean no bookable time on that day at this venue.
              if (minimumWithTime == endTime) {
                throw BookingOffVenueHoursException()
              }
              // Mutates the shared schedule, so the later slot load and view update read this
              // window.
              it.startTimeInDayMinute = minimumWithTime
              it.endTimeInDayMinute = endTime
            }
            return@map it
          }

  /**
   * Before initialization, this fails with IllegalStateException, which handleErrors reports as an
   * initialization error.
   */
  private fun getSchedule() = this.schedule?.let {
    Flowable.just(it)
  } ?: Flowable.error(IllegalStateException("Scheduler not initialized! Call init() first."))

  // endregion
  private fun handleErrors(t: Throwable) {
    Timber.e(t, "Error in booking scheduler occurred!")
    view?.showRefreshing(false, false)
    // Venue-rule exceptions become warnings. Expired specs and argument or state errors are
    // reported as initialization failures, and everything else as an availability error.
    when (t) {
      is BookingOffWorkspaceDaysLimitException -> view?.showSchedulerWarning(WarningMessageLayout.MessageType.VENUE_OFF_DAY_LIMIT)
      is WorkspaceClosedException -> view?.showSchedulerWarning(WarningMessageLayout.MessageType.VENUE_CLOSED)
      is BookingOffVenueHoursException -> view?.showSchedulerWarning(WarningMessageLayout.MessageType.VENUE_OFF_HOUR)
      is BookingSpecExpiredException,
      is IllegalStateException,
      is IllegalArgumentException -> view?.onInitializationError(t)
      else -> view?.showAvailabilityError(t)
    }
  }

  /**
   * The constructor values stay fixed. The window fields default to -1 and bookings to empty until
   * validateTimeWindow and getAvailableSlots set them, while method changes after each validation.
   */
  internal data class WorkspaceSchedule(val startTimeInSeconds: Int,
                                        val workspaceId: Int,
                                        val minimumBookingInMinutes: Int,
                                        val maximumBookingMinutes: Int,
                                        val availableAllDay: Boolean,
                                        val maxFutureDays: Int,
                                        val timezone: TimeZone,
                                        var method: BookingPaymentMethod,
                                        var startTimeInDayMinute: Int = -1,
                                        var endTimeInDayMinute: Int = -1,
                                        var bookings: List<SchedulerItemInfo> = emptyList()
  )

}
