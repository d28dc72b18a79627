/*
 * Serves booking data and booking actions by combining an in-memory cache, a REST helper and an
 * Apollo GraphQL client. Read methods build a cache Flowable and a network Flowable. Unless told
 * to skip the cache, they concatenate the two and keep only the first emission, so the network
 * branch runs only when the cache emits nothing; network results are written back to the cache.
 * Every write (validate, create, cancel, end, update) goes through createBookingInput, which turns
 * ids, times, payment, invitees and recurrence into one BookingSetInput sent as a draft query or
 * commit mutation. Booking plans live in the BookingPlanner under a spec id, so a caller plans a
 * booking first and then passes that id to availability search and creation. After a successful
 * create, extend or cancel, the memory cache is invalidated before fresh data is fetched.
 */
package prilatia.net.optixapp.bookings

import android.content.Context

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo

import io.reactivex.Flowable
import io.reactivex.Single

import java.util.Date
import java.util.TimeZone

import retrofit2.Retrofit

import prilatia.net.optixapp.BookingQuery
import prilatia.net.optixapp.BookingSetInviteeStatusMutation
import prilatia.net.optixapp.BookingsCommitQueryMutation
import prilatia.net.optixapp.BookingsDraftQuery
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.ResourceAvailabilityGroupQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIBookingService
import prilatia.net.optixapp.bookings.model.BookingCancelledEvent
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.SchedulerItemInfo
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.type.AccountInput
import prilatia.net.optixapp.type.AllowanceUsageInput
import prilatia.net.optixapp.type.BookingAsType
import prilatia.net.optixapp.type.BookingInviteeInput
import prilatia.net.optixapp.type.BookingOrder
import prilatia.net.optixapp.type.BookingPaymentInput
import prilatia.net.optixapp.type.BookingPreferencesInput
import prilatia.net.optixapp.type.BookingRecurrenceInput
import prilatia.net.optixapp.type.BookingSetElementInput
import prilatia.net.optixapp.type.BookingSetInput
import prilatia.net.optixapp.type.InviteeStatus
import prilatia.net.optixapp.type.PaymentCalculateMode
import prilatia.net.optixapp.type.RecurrencePartsInput
import prilatia.net.optixapp.type.RecurrenceScope
import prilatia.net.optixapp.type.ResourceAvailabilityInput
import prilatia.net.optixapp.type.ResourceSearchInput
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.DateYMD
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * The retrofit, memoryCache and authManager arguments are only handed to the helper objects built
 * below, while apollo is kept and used directly by every GraphQL query and mutation in this class.
 */
class BookingsRepository(
    private val app: PrilatiaApplication,
    retrofit: Retrofit,
    memoryCache: MemoryCache,
    authManager: AuthManager,
    private val venueManager: VenueManager,
    @get:JvmName("getApollo")
    val apollo: ApolloClient
) {
    /**
     * This one TimeSource instance is shared by the memory cache and the planner, and is also read
     * by cancelBooking to decide between cancelling and ending.
     */
    private val timeSource : TimeSource = TimeSource()
    /**
     * Memory cache behind the cache-first reads; its invalidateMemory is called after each
     * successful create, extend and cancel.
     */
    private val bookingsLocalStorage = BookingInMemoryCache(memoryCache, timeSource)
    /**
     * REST helper used only by getBookings and getBookingsForWorkspace; every other remote call
     * here goes through Apollo.
     */
    private val bookingAPI = BookingAPI(retrofit,app, authManager, venueManager)
    /**
     * Public; the specs stored here under their ids are what getPlannedBooking,
     * getResourceAvailability and createBooking read.
     */
    val planner = BookingPlanner(timeSource)


    /**
     * A default argument is evaluated on every call that omits it, so the start time reflects the
     * moment of the call; true selects the room variant of the scheduler calculation and false,
     * below, the desk variant.
     */
    fun planRoomBooking(startTime: Int = BookingScheduler.calculateFirstPossibleStartTimestampForToday(app, true)) = planner.newRoomSpec(startTime)

    fun planDeskBooking(startTime: Int = BookingScheduler.calculateFirstPossibleStartTimestampForToday(app, false)) = planner.newDeskSpec(startTime)

    /**
     * The lookup by id happens when this method is called, not on subscription, so the Flowable
     * holds whatever object the planner had under specId at that moment.
     */
    fun getPlannedBooking(specId: Int) = Flowable.just(planner.getSpec(specId))

    fun invalidateActiveBooking() {
        bookingsLocalStorage.invalidateActiveBooking()
    }

    fun invalidateMemory() {
        bookingsLocalStorage.invalidateMemory()
    }

    /**
     * Gets the timeslots and available bookings for given time slot search. By default, it queries the local cache first and then the backend.
     * @param omitCache If you want to skip the cache and make requests only to the backend, set this to true
     */
    fun getResourceAvailability(locationId: Int, specId: Int, omitCache: Boolean = false): Flowable<List<ResourceAvailability>> {

        // Cache branch: resolves the spec and asks the memory cache for availability saved earlier
        // for it.
        val cache = getPlannedBooking(specId)
                .flatMap {
                    bookingsLocalStorage.getResourceAvailability(it)
                }

        // Network branch: runs the GraphQL availability search, which also saves its result into
        // the memory cache.
        val api = getPlannedBooking(specId)
                .flatMap {
                    remoteGetWorkspacesAvailability(locationId, it)
                }

        var flowable = api
        if (!omitCache) {
            // concat subscribes to the network branch only after the cache branch completes, and
            // take(1) cancels after the first list. A cached list therefore means no network call,
            // while a cache branch that completes empty falls through to the network.
            flowable = Flowable.concat(cache, api).take(1)
        }

        return flowable.withDefaultThreading()
    }

    /**
     * Gets the list of all bookings. By default, it queries the local cache first and then the backend.
     * @param invalidateCache If you want to skip the cache and make requests only to the backend, set this to true
     */
    fun getBookings(invalidateCache: Boolean, category: APIBookingService.MyBookingsCategory, timeFilter: APIBookingService.MyBookingsTimeFilter): Flowable<List<BookingInfo>> {
        // The memory cache is keyed by category, so room and desk lists are stored and read
        // separately.
        val cache = bookingsLocalStorage.getBookings(category)

        // Each list that comes back from the REST call is stored per category as it passes, so the
        // next non-invalidating call can be answered from memory.
        val api = bookingAPI.getBookings(category, timeFilter)
                .toFlowable()
                .doOnNext {bookingsLocalStorage.saveBookings(it, category)}


        var flowable = api
        if (!invalidateCache) {
            // Same cache-first pattern as getResourceAvailability: a list from memory wins and the
            // REST call is never made.
            flowable = Flowable.concat(cache, api).take(1)
        }

        return flowable.withDefaultThreading()
    }

    /**
     * Gets the active bookings. By default, it queries the local cache first and then the backend.
     * @param invalidateCache If you want to skip the cache and make requests only to the backend, set this to true
     */
    fun getActiveBookings(context: Context, invalidateCache: Boolean, category: APIBookingService.MyBookingsCategory): Flowable<List<BookingInfo>> {

        var flowable: Flowable<List<BookingInfo>>
        val timezone = AppUtil.getDeviceTimezone()
        val firstDay = DateYMD(timezone, Date())

        val start = AppUtil.getTimestamp(context, timezone,
                firstDay.year, firstDay.month - 1, 1,
                0, 0, 0)

        val end = AppUtil.getTimestamp(context, timezone,
                firstDay.year, firstDay.month, 1,
                0, 0, -1)




        // Any category other than ROOM is queried as DESK.
        val bookingType : BookingAsType = if (category == APIBookingService.MyBookingsCategory.ROOM) BookingAsType.ROOM else BookingAsType.DESK

        val cache = bookingsLocalStorage.getActiveBookings(category)

        // The -1 start bounds are dropped because the overload applies a bound only when it is
        // above 0. Limit 50, page 1 and active true add in_progress, so this asks for up to 50
        // in-progress bookings of this type, newest start first.
        val api = this.getBookingList(-1, -1, 50, 1, bookingType, true).toFlowable()
                .map {
                    val list = ArrayList<BookingInfo>()

                    // The current user id is read once per response and given to each BookingInfo
                    // built from it.
                    val user_id = APIAuthService.getUserId(app)
                    for (value in it.data())
                        list.add(BookingInfo(value, user_id))
                    list.toList()
                }
                // Save to memory
                .doOnNext {bookingsLocalStorage.saveActiveBookings(it, category)}

        flowable = api
        if (!invalidateCache) {
            // Cache-first again: when active bookings for the category are already in memory, the
            // GraphQL list query is skipped.
            flowable = Flowable.concat(cache, api).take(1)
        }

        return flowable.withDefaultThreading()
    }

    /**
     * Cancels a booking and handles invalidation of cache
     */
    fun cancelBooking(booking: BookingInfo, changeMultipleBooking: Boolean): Flowable<Boolean> {
        val cancel : Single<Boolean> =

        if (booking.checkinTime > this.timeSource.currentTimeSeconds()) {//future, trying to cancel
            this.cancelBooking(booking.bookingId, booking.recurrence, changeMultipleBooking)

        }
        else //currently in progress, and trying to end
        {
            this.endBooking(booking.bookingId, booking.recurrence)
        }

        return cancel
                .doOnSuccess {invalidateMemory(); RxBus.instance().send(BookingCancelledEvent())}
                .toFlowable()
    }

    /**
     * Builds the booking set input
     * @param resourceIds The workspace ids you want to book
     * @param startTimeInSeconds the start time of the booking in seconds since UNIX start
     * @param durationSeconds length of the booking
     * @param allowanceId an ID of the allowance to use to pay for the desks
     */
    private fun createBookingInput(bookingType: BookingsRepository.BookingType, resourceIds: List<Int>?,
                                   user_id: Int, member_id: Int, account_id: Int?, startTimeInSeconds: Int?, booking_id: Int?,
                                   durationSeconds: Int?, allowanceId: String?, title: String?, notes: String?,
                                   skypeMeeting: Boolean?, participants: List<String>?,
                                   bookingRecurrence: BookingRecurrence?,
                                   additionalConflicts: List<Int>?,
                                   changeMultipleBooking: Boolean,
                                   useBestPlan: Boolean): BookingSetInput {

        // Precondition: a new booking needs a start time and an existing booking needs its id;
        // when both are null the call goes to invalidArg.
        if (startTimeInSeconds == null && booking_id == null) invalidArg("You must pass either start time or booking ID")


        val bookings = ArrayList<BookingSetElementInput>()


        val builder = BookingSetInput.builder()
        // Owner and account are set only when no booking id is given. Changes to an existing
        // booking (cancel, end, update, or validating a change) send neither.
        if (booking_id == null) {
            val account_builder = AccountInput.builder()


            // A validation using the best plan identifies the account by member id; every other
            // case sends the given account id, which may be null.
            if (bookingType == BookingsRepository.BookingType.VALIDATE && useBestPlan) {
                account_builder.member_id(member_id.toString())
            }
            else
            {
                account_builder.account_id(account_id?.toString())
            }

            builder.owner_user_id(user_id.toString())
            builder.account(account_builder.build())
        }




        // Set-level time preferences: the end is start plus duration, e.g. start 36000 with
        // duration 5400 gives end 41400. Without a start, only duration_sec is sent.
        var preferences_builder = BookingPreferencesInput.builder()
        if (startTimeInSeconds != null) {
            preferences_builder.start_timestamp(startTimeInSeconds)
            if (durationSeconds != null) preferences_builder.end_timestamp(startTimeInSeconds + durationSeconds)
        }
        if (durationSeconds != null) preferences_builder.duration_sec(durationSeconds)

        // More than one resource marks a multi-resource booking. For example, 3 ids set
        // required_count 3 with a shared required start and ask for the same allowance across
        // them; a single id, an empty list or null skips this block.
        if ((resourceIds?.size ?: 0) > 1)
        {
            //multiple booking
            preferences_builder.required_count(resourceIds?.size)
            preferences_builder.required_start_timestamp(startTimeInSeconds)
            preferences_builder.use_same_allowance(true)

        }


        // One element is built per resource id, each carrying the booking id (null for new
        // bookings) and the same start and end as the preferences.
        if (resourceIds != null)
            for (resourceId in resourceIds!!) {
                val booking_builder = BookingSetElementInput.builder()
                booking_builder.resource_id(arrayListOf( resourceId.toString()))
                booking_builder.booking_id(booking_id?.toString())

                if (startTimeInSeconds != null) {
                    booking_builder.start_timestamp(startTimeInSeconds)
                    if (durationSeconds != null) booking_builder.end_timestamp(startTimeInSeconds + durationSeconds)
                }

                // Payment and invitees are left out only for a validation using the best plan;
                // every other type attaches them to each element.
                if (bookingType != BookingsRepository.BookingType.VALIDATE || !useBestPlan)
                {
                    val payment_builder = BookingPaymentInput.builder()
                    // An allowance id counts only when it is non-null and AppUtil.isNull returns
                    // false for it. In that case payment is fixed to that allowance; otherwise
                    // NO_ALLOWANCE is sent.
                    if (allowanceId != null && !AppUtil.isNull(allowanceId)) {

                        payment_builder.calculate(PaymentCalculateMode.FIXED_ALLOWANCE)

                        payment_builder.allowance_usage(listOf(AllowanceUsageInput.builder().allowance_id(allowanceId).build()))

                    } else {
                        payment_builder.calculate(PaymentCalculateMode.NO_ALLOWANCE)
                    }

                    booking_builder.payment(payment_builder.build())
                    // create_online_meeting is sent only when the flag is true; null and false
                    // both leave it out.
                    if (skypeMeeting == true) {
                        booking_builder.create_online_meeting(true)
                    }
                    // Each participant string becomes an invitee by email. A null or empty list
                    // leaves invitees unset rather than sending an empty list.
                    val invitees = ArrayList<BookingInviteeInput>()
                    if (participants != null)
                        for (participant in participants) {
                            val invitee = BookingInviteeInput.builder()
                            invitee.email(participant)
                            invitees.add(invitee.build())
                        }
                    if (invitees.size > 0) booking_builder.invitees(invitees)
                }

                bookings.add(booking_builder.build())
            }


        // With no resource ids but a booking id, a single element addresses the existing booking.
        // This is the only path cancel, end and update take, so the CANCEL and ENDED flags are set
        // only here.
        if ((resourceIds == null || resourceIds.isEmpty()) && booking_id != null) {
            val booking_builder = prilatia.net.optixapp.type.BookingSetElementInput.builder()
            booking_builder.booking_id(booking_id.toString())
            if (startTimeInSeconds != null) {
                booking_builder.start_timestamp(startTimeInSeconds)
                if (durationSeconds != null) booking_builder.end_timestamp(startTimeInSeconds + durationSeconds)
            }
            if (bookingType == BookingsRepository.BookingType.CANCEL) booking_builder.is_cancelled(true)
            if (bookingType == BookingsRepository.BookingType.ENDED) booking_builder.is_ended_manually(true)


            // Invitees are attached on this path as well, which is how updateBooking sends
            // participants for an existing booking.
            val invitees = ArrayList<BookingInviteeInput>()
            if (participants != null)
                for (participant in participants) {
                    val invitee = BookingInviteeInput.builder()
                    invitee.email(participant)
                    invitees.add(invitee.build())
                }
            if (invitees.size > 0) booking_builder.invitees(invitees)


            bookings.add(booking_builder.build())
        }

        //recurrence
        if (bookingRecurrence != null && bookingRecurrence?.freq != RecurrenceFrequency.NEVER)
        {
            val recurrencePartsInput = RecurrencePartsInput.builder()
            recurrencePartsInput.bymonthday(bookingRecurrence?.byMonthDay)
            recurrencePartsInput.byday(bookingRecurrence?.byDay)
            recurrencePartsInput.interval(bookingRecurrence?.interval)
            // The week start is fixed to Monday ("MO") regardless of device settings.
            recurrencePartsInput.wkst("MO")

            // Maps the app's frequency enum to the GraphQL enum; any frequency other than these
            // four leaves freq unset.
            if (bookingRecurrence?.freq == RecurrenceFrequency.DAILY)
            {
                recurrencePartsInput.freq(prilatia.net.optixapp.type.RecurrenceFrequency.DAILY)
            }
            else if (bookingRecurrence?.freq == RecurrenceFrequency.WEEKLY)
            {
                recurrencePartsInput.freq(prilatia.net.optixapp.type.RecurrenceFrequency.WEEKLY)
            }
            else if (bookingRecurrence?.freq == RecurrenceFrequency.MONTHLY)
            {
                recurrencePartsInput.freq(prilatia.net.optixapp.type.RecurrenceFrequency.MONTHLY)
            }
            else if (bookingRecurrence?.freq == RecurrenceFrequency.YEARLY)
            {
                recurrencePartsInput.freq(prilatia.net.optixapp.type.RecurrenceFrequency.YEARLY)
            }

            // count and until are sent only when they are 0 or more. A null value falls back to -1
            // and is skipped, so -1 means not set.
            if ((bookingRecurrence?.count ?: -1) > -1)
            {
                recurrencePartsInput.count(bookingRecurrence?.count)
            }

            if ((bookingRecurrence?.until ?:-1) > -1)
            {
                recurrencePartsInput.until(bookingRecurrence?.until)
            }

            val recurrenceInput = BookingRecurrenceInput.builder()
            recurrenceInput.parts(recurrencePartsInput.build())
            //set the skipped timestamps
            recurrenceInput.skipped_timestamps(additionalConflicts)


            // Scope is sent only when an existing booking id above 0 is given. It is SINGLE unless
            // changeMultipleBooking is set, ENDED always uses SINGLE, and everything else uses
            // FOLLOWING. New bookings send no scope.
            if (booking_id != null && booking_id > 0) {
                if (!changeMultipleBooking) {
                    recurrenceInput.scope(RecurrenceScope.SINGLE)
                } else if (bookingType == BookingsRepository.BookingType.ENDED) {
                    recurrenceInput.scope(RecurrenceScope.SINGLE)
                } else recurrenceInput.scope(RecurrenceScope.FOLLOWING)
            }

            builder.recurrence(recurrenceInput.build())
        }


        // A null title or null notes leaves that field unset.
        if (title != null) builder.title(title)
        if (notes != null) builder.notes(notes)

        // Every request built here is tagged with the source "Android app".
        return builder
                .source("Android app")
                .preferences(preferences_builder.build())
                .bookings(bookings)
                .build()
    }

    /**
     * Chooses the branches taken in createBookingInput. VALIDATE with useBestPlan switches to
     * member id and drops payment and invitees. CANCEL sets is_cancelled and ENDED sets
     * is_ended_manually, with ENDED also forcing SINGLE scope. CREATE and UPDATE add no flag of
     * their own.
     */
    enum class BookingType {
        VALIDATE,
        CREATE,
        CANCEL,
        ENDED,
        UPDATE

    }

    /**
     * Sends the input through the draft query, which is a query rather than a commit mutation.
     * Title, notes, online meeting, participants and conflicts are always null here.
     * ValidateBookingMapper receives the recurrence, start and both flags to build BookingCosts,
     * and ValidateBookingErrorHandler supplies the replacement stream when an error occurs.
     */
    fun validateBooking(workspacesIds: List<Int>? = ArrayList(), accountId: Int? = null, startInSeconds: Int? = null,
                        bookingId: Int? = null, durationInSecond: Int? = null, allowanceId: String? = null, bookingRecurrence: BookingRecurrence? = null, changeMultipleBooking : Boolean = false, useBestPlan: Boolean, validateRecurrence: Boolean = false): Flowable<BookingCosts> {

        val user_id = APIAuthService.getUserId(app)
        val member_id = APIAuthService.getMemberId(app)
        //#1 build input

        val request = this.createBookingInput(BookingsRepository.BookingType.VALIDATE, workspacesIds, user_id, member_id, accountId, startInSeconds,
                bookingId, durationInSecond, allowanceId, null, null, null, null, bookingRecurrence, null, changeMultipleBooking, useBestPlan)
        val query = BookingsDraftQuery.builder()
                .input(request)
                .build()
        // The Apollo observable is wrapped as a Single so that one response is mapped; the error
        // handler is applied before converting back to Flowable.
        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
                .map(ValidateBookingMapper(bookingRecurrence, startInSeconds, validateRecurrence, useBestPlan)))
                //error handling

                .onErrorResumeNext(ValidateBookingErrorHandler).toFlowable()


    }


    /**
     * Commits a new booking through the commit mutation, always as CREATE with
     * changeMultipleBooking and useBestPlan false, so payment uses the given account and
     * allowance.
     */
    private fun createBooking(resourceIds: List<Int>? = ArrayList(), account_id: Int? = null, startTimeInSeconds: Int? = null,
                              bookingId: Int? = null, durationInSecond: Int? = null, allowanceId: String? = null, title: String? = null, notes: String? = null,
                              skypeMeeting: Boolean? = null, participants: List<String>? = null, bookingRecurrence: BookingRecurrence? = null,
                              additionalConflicts: List<Int>? = null): Flowable<BookingCosts> {

        val user_id = APIAuthService.getUserId(app)
        val member_id = APIAuthService.getMemberId(app)
        //#1 build input

        val request = this.createBookingInput(BookingsRepository.BookingType.CREATE, resourceIds, user_id, member_id, account_id, startTimeInSeconds,
                bookingId, durationInSecond, allowanceId, title, notes, skypeMeeting, participants, bookingRecurrence, additionalConflicts, false, false)
        val query = BookingsCommitQueryMutation.builder()
                .input(request)
                .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(query))
                .map(CreateBookingMapper))
                //error handling

                .onErrorResumeNext(CreateBookingErrorMapper).toFlowable()


    }

    /**
     * Sends only the booking id and recurrence. changeMultipleBooking decides between SINGLE and
     * FOLLOWING scope for a recurring booking.
     */
    private fun cancelBooking(bookingId: Int? = null, bookingRecurrence: BookingRecurrence? = null, changeMultipleBooking: Boolean = false): Single<Boolean> {

        val user_id = APIAuthService.getUserId(app)
        val member_id = APIAuthService.getMemberId(app)
        //#1 build input

        val request = this.createBookingInput(BookingsRepository.BookingType.CANCEL, null, user_id, member_id, null, null, bookingId,
                null, null, null, null, null, null, bookingRecurrence, null, changeMultipleBooking, false)
        val query = BookingsCommitQueryMutation.builder()
                .input(request)
                .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(query))
                .map(CancelBookingResponseMapper))
                //error handling

                .onErrorResumeNext(CancelBookingErrorMapper)


    }

    /**
     * changeMultipleBooking is fixed to false here, and ENDED forces SINGLE in any case, so only
     * this occurrence is ended.
     */
    private fun endBooking(bookingId: Int? = null, bookingRecurrence : BookingRecurrence? = null): Single<Boolean> {

        val user_id = APIAuthService.getUserId(app)
        val member_id = APIAuthService.getMemberId(app)
        //#1 build input

        val request = this.createBookingInput(BookingsRepository.BookingType.ENDED, null, user_id, member_id, null, null, bookingId,
                null, null, null, null, null, null, bookingRecurrence, null, false, false)
        val query = BookingsCommitQueryMutation.builder()
                .input(request)
                .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(query))
                .map(EndBookingMapper))
                //error handling

                .onErrorResumeNext(EndBookingErrorMapper)


    }

    /**
     * Reads the stored spec and commits it. A list of selected multiple resources takes precedence
     * over the single selected resource, and null resource ids are dropped before the input is
     * built.
     */
    fun createBooking(bookingSpecId: Int): Flowable<BookingInfo> {
        return getPlannedBooking(bookingSpecId)
                .flatMap {
                    val resourceIds = ArrayList<Int?>()
                    if (it.selectedMultipleResources != null) {
                        for (multipleResource in it.selectedMultipleResources!!) {
                            resourceIds.add(multipleResource.resourceId)
                        }
                    } else {
                        resourceIds.add(it.selectedResource?.resourceId)
                    }

                    createBooking(resourceIds.filterNotNull(),
                            it.paymentMethod?.plan?.accountId,
                            it.startTimeInSeconds,
                            null,
                            it.durationInSeconds,
                            it.paymentMethod?.plan?.allowanceId,
                            it.title,
                            it.notes,
                            it.skypeMeeting,
                            it.participants,
                            it.recurrence,
                            it.conflicts
                    )
                }
                .flatMap {
                    // Memory is invalidated before the refetch so later cached reads do not return
                    // pre-booking lists. The booking id comes from the first result element,
                    // defaulting to 0 when that id is null.
                    invalidateMemory()
                    getBooking(it.first()?.bookingId ?: 0).toFlowable()
                }
    }

    /**
     * Implemented as an update of start and duration, so the new end is their sum; e.g. start
     * 36000 with duration 7200 gives end 43200. The memory cache is invalidated and the booking
     * refetched after success.
     */
    fun extendBooking(bookingId: Int, startInSeconds: Int, durationInSeconds: Int): Flowable<BookingInfo> {
        return updateBooking(startInSeconds, bookingId, durationInSeconds)
                .flatMap {
                    invalidateMemory()
                    getBooking(bookingId).toFlowable()
                }
    }

    /**
     * No resource ids are passed, so a given booking id goes through the existing-booking element
     * of createBookingInput. This method does not invalidate the memory cache itself;
     * extendBooking does so after it.
     */
    fun updateBooking(startInSeconds: Int? = null,
                            bookingId: Int? = null,
                            durationInSecond: Int? = null,
                            title: String? = null,
                            notes: String? = null,
                            participants: List<String>? = null,
                            bookingRecurrence : BookingRecurrence? = null,
                            changeMultipleBooking: Boolean = false
                        ): Flowable<Boolean> {
        val user_id = APIAuthService.getUserId(app)
        val member_id = APIAuthService.getMemberId(app)
        //#1 build input

        val request = this.createBookingInput(BookingsRepository.BookingType.UPDATE, null, user_id, member_id, null, startInSeconds,
                bookingId, durationInSecond, null, title, notes, null, participants, bookingRecurrence, null, changeMultipleBooking, false)
        val query = BookingsCommitQueryMutation.builder()
                .input(request)
                .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(query))
                .map(UpdateBookingMapper))
                .toFlowable()
    }

    /**
     * Not cached. The timeZone argument is used only for the REST request, while the scheduler
     * items are built in the venue time zone found from the workspace's location.
     */
    fun getBookingsForWorkspace( workspace: Int, timestampInSecond: Int, timeZone: TimeZone): Flowable<List<SchedulerItemInfo>> {
        return bookingAPI.getBookingsForWorkspace(workspace, timestampInSecond, timeZone)
                // convert to scheduler items
                .map {
                    BookingScheduler.createSchedulerItemsFromBookings(app, AppUtil.getVenueTimezone(app, VenueLocation.getLocationFromWorkspaceId(workspace)), it)
                }
                .toFlowable()
                .withDefaultThreading()
    }

    /**
     * Runs the grouped availability search for a spec, turns the groups into ResourceAvailability
     * entries and saves them in the memory cache under that spec.
     */
    private fun remoteGetWorkspacesAvailability(locationId: Int, spec: BookingPlanner.BookingSpec ): Flowable<List<ResourceAvailability>> {

        val venue_id = venueManager.venueId

        // An explicit end other than -1 and null is used as is; otherwise the planner computes one
        // from the type, start, duration and default start and end times.
        val end_timestamp = if (spec.endTimeInSeconds != -1 && spec.endTimeInSeconds != null) spec.endTimeInSeconds!! else {
            BookingPlanner.calculateEndTime(app, spec.bookingType, spec.startTimeInSeconds, spec.durationInSeconds, spec.defaultStartTime, spec.defaultEndTime)
        }

        var booking_as_type: BookingAsType
        // Any booking type other than desk or room is searched as $UNKNOWN.
        when {
            spec.bookingType == Workspace.BOOKING_TYPE_DESK -> booking_as_type = BookingAsType.DESK
            spec.bookingType == Workspace.BOOKING_TYPE_ROOM -> booking_as_type = BookingAsType.ROOM
            else -> booking_as_type = BookingAsType.`$UNKNOWN`
        }


        val resource_ids = ArrayList<String>()
        // The search is limited to the workspaces of the selected resource; without one, the list
        // is sent empty.
        if (spec.selectedResource?.workspaces != null)
            for (availability in spec.selectedResource?.workspaces!!) resource_ids.add(availability.resourceId.toString())


        val amenities = ArrayList<String>()
        if (spec.amenities != null) for (amenity in spec.amenities!!) amenities.add(amenity.toString())

        val resource = ResourceSearchInput.builder()
                .location_id(arrayListOf(locationId.toString()))
                .booked_as(booking_as_type)
                .amenity_id(amenities)
                .price_hour_from(spec.lowHourlyPrice?.toDouble())
                .price_hour_to(spec.highHourlyPrice?.toDouble())
                .resource_id(resource_ids)
                .only_favorite(spec.onlyFavorite)

        // The name filter is sent only for a non-blank search title.
        if (!spec.searchTitle.isNullOrBlank()) resource.name(spec.searchTitle)

        // Capacity filters per resource for rooms. For desks it is applied per group on the query
        // further below.
        if (spec.bookingType == Workspace.BOOKING_TYPE_ROOM)
        {
            //rooms
            resource.capacity_from(spec.capacity)
        }


        val available = ResourceAvailabilityInput.builder()
                .resource(resource.build())
                .start_timestamp(spec.startTimeInSeconds)
                .end_timestamp(end_timestamp)
                .min_duration_sec(spec.durationInSeconds)
                .build()




        val query = ResourceAvailabilityGroupQuery.builder()
                .organization_id(venue_id.toString())
                .input(available)

        if (spec.bookingType == Workspace.BOOKING_TYPE_DESK) {
            query.group_capacity_from(spec.capacity)
        }
        val booked_as = booking_as_type
        return Single.fromObservable(Rx2Apollo.from(apollo.query(query.build()))
                .map { t: Response<ResourceAvailabilityGroupQuery.Data> ->
                    //error handling
                    if (t.errors != null && t.errors!!.size > 0) throw GraphqlException.parseError(t.errors!![0])


                    val data = t.data?.resourceAvailabilityGroups()
                            ?: throw GraphqlException.genericErrorMessage()


                    val list = ArrayList<ResourceAvailability>()
                    for (group in data) {
                        //get parent resource
                        if (booked_as == BookingAsType.DESK && group.resources().size > 0) {
                            val parent = ResourceAvailability.convertResourceAvailabilityQueryList(app, arrayListOf(group.resources()[0]))
                            if (parent != null && !parent.isEmpty()) {
                                val parentResource = parent[0]

                                val resources = ResourceAvailability.convertResourceAvailabilityQueryList(app, group.resources())
                                for (resource in resources) {
                                    resource.isParentGroup = true
                                }

                                parentResource._workspaces = resources
                                parentResource._name = group.name()
                                parentResource.availableWorkspacesCount = resources.size
                                parentResource.isGroup = true
                                // The parent's time window comes from the group's first available
                                // slot. The second timestamps are multiplied by 1000L so the
                                // product is a Long, e.g. 2,000,000,000 s becomes
                                // 2,000,000,000,000 ms without overflowing an Int.
                                val times = group.available()[0]
                                val calendar = AppUtil.getCalendarInstance(app)
                                calendar.timeInMillis = times.start_timestamp() * 1000L
                                val start = calendar.time
                                calendar.timeInMillis = times.end_timestamp() * 1000L
                                val end = calendar.time
                                parentResource._times = ResourceAvailability.Times(start, end)


                                list.add(parentResource)
                            }
                        } else {

                            // Room groups, other types and empty desk groups are flattened into
                            // individual entries.
                            list.addAll(ResourceAvailability.convertResourceAvailabilityQueryList(app, group.resources()))
                        }
                    }

                    // Saved under this spec, so a later cache-first call with the same spec can be
                    // answered without this query.
                    bookingsLocalStorage.saveAvailableResources(spec, list)

                    list.toList()
                }).toFlowable()



    }


    /**
     * Sets the current user's invitee status on a booking; BookingInvitationMapper receives that
     * user id to build the returned BookingInfo.
     */
    fun bookingInvitation(bookingId: Int, status: InviteeStatus): Single<BookingInfo> {
        val userId = APIAuthService.getUserId(app)
        val query = BookingSetInviteeStatusMutation.builder()
                .booking_id(bookingId.toString())
                .user_id(userId.toString())
                .status(status)
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(query))
                .map(BookingInvitationMapper(userId)))
    }

    /**
     * bookingTimeType picks the filter and order. Active sorts by ascending start with
     * end_timestamp_from set to now in epoch seconds. Past sorts by descending start with
     * start_timestamp_to set to now. Any other value sorts ascending with in_progress.
     */
    fun getBookingList( limit: Int,
                        page: Int,
                        userId: Int,
                        bookingType: BookingAsType,
                        bookingTimeType: BookingTimeType
                        ): Single<BookingsQuery.Bookings> {
        val venue_id = venueManager.venueId


        val builder = BookingsQuery.builder()
                .organization_id(venue_id.toString())
                .limit(limit)
                .page(page)
                .include_new(true)
                .include_approved(true)
                .include_completed(true)
                .include_cancelled(false)
                .include_rejected(false)
                .resource_id(listOf())
                .location_id(listOf())
                .invited(listOf())
                .booked_as(bookingType)
                .order(BookingOrder.START_TIMESTAMP_DESC)

                // Every branch sets its own order, so the descending order set above is always
                // replaced.
                if (bookingTimeType == BookingTimeType.Active) {
                    builder.order(BookingOrder.START_TIMESTAMP_ASC).end_timestamp_from((System.currentTimeMillis() / 1000).toInt())

                } else if (bookingTimeType == BookingTimeType.Past) {
                    builder.order(BookingOrder.START_TIMESTAMP_DESC).start_timestamp_to((System.currentTimeMillis() / 1000).toInt())
                }
                else
                {
                    builder.order(BookingOrder.START_TIMESTAMP_ASC).in_progress(true)

                }


        return Single.fromObservable(Rx2Apollo.from(apollo.query(builder.build()))
                .map(GetBookingListMapper))
    }

    /**
     * Start bounds are applied only when above 0, so 0 or -1 leaves that side open. The order is
     * always newest start first, and active adds in_progress.
     */
    fun getBookingList( startTimestampFrom: Int,
                        startTimestampTo: Int,
                        limit: Int,
                        page: Int,
                        bookingType: BookingAsType,
                        active: Boolean = false): Single<BookingsQuery.Bookings> {
        val venue_id = venueManager.venueId


        val builder = BookingsQuery.builder()
                .organization_id(venue_id.toString())
                .limit(limit)
                .page(page)
                .include_new(true)
                .include_approved(true)
                .include_completed(true)
                .include_cancelled(false)
                .include_rejected(false)
                .resource_id(listOf())
                .location_id(listOf())
                .invited(listOf())
                .booked_as(bookingType)
                .order(BookingOrder.START_TIMESTAMP_DESC)

        if (active)
        {
            builder.in_progress(true)
        }

        if (startTimestampFrom > 0) builder.start_timestamp_from(startTimestampFrom)
        if (startTimestampTo > 0) builder.start_timestamp_to(startTimestampTo)


        return Single.fromObservable(Rx2Apollo.from(apollo.query(builder.build()))
                .map(GetBookingListResponseMapper))
    }

    /**
     * Fetches one booking by id and builds a BookingInfo for the current user.
     */
    fun getBooking( booking_id: Int ): Single<BookingInfo> {

        val builder = BookingQuery.builder()
                .booking_id(booking_id.toString())

        return Single.fromObservable(Rx2Apollo.from(apollo.query(builder.build()))
                .map( {
                    //error handling
                    if (it.errors != null && it.errors!!.size > 0) throw GraphqlException.parseError(it.errors!![0])


                    val booking = it.data?.booking()
                    if (booking != null) {
                        val userId = APIAuthService.getUserId(app)
                        return@map BookingInfo(booking, userId)
                    }

                    // Throw an error if the booking can't be found.
                    throw IllegalStateException("Booking invitation error")

                }))
    }


}
