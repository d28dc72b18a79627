/*
 * Shows the rooms or desks that can be booked for one booking spec, keeps the user's filter
 * choices, and draws a row of filter chips that reflect them. The setFilter overloads store the
 * values, work out an end time through BookingPlanner, and then call reloadAvailableWorkspaces,
 * which hands every field to the view model. The view model answers through the View callbacks:
 * setRefreshing, showAvailableWorkspaces, showAvailabilityError, openBookingConfirmation and
 * restartSession. The view model exists only after onActivityCreated, so reloads before that do
 * nothing. buildFlexLayout reads the lateinit flexboxLayout, so setFilter needs onCreateView to
 * have run first.
 */
package prilatia.net.optixapp.bookings.resource

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.flexbox.FlexboxLayout
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity
import prilatia.net.optixapp.bookings.desk.DeskListingListAdapter
import prilatia.net.optixapp.bookings.desk.SingleDeskBookingConfirmationActivity
import prilatia.net.optixapp.bookings.filter.BookingCapacityFilterFragment
import prilatia.net.optixapp.bookings.filter.BookingMoreFilterFragment
import prilatia.net.optixapp.bookings.filter.BookingTimeFilterFragment
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.dpToPx
import prilatia.net.optixapp.utilities.rx.DelayedSwipeRefresh
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.ChipView
import prilatia.net.optixapp.widgets.DividerItemDecoration
import prilatia.net.optixapp.widgets.SpaceItemDecoration
import prilatia.net.optixapp.widgets.WarningMessageLayout
import timber.log.Timber

class ResourceListingFragment : Fragment(), ResourceListingLifecycle.View, SwipeRefreshLayout.OnRefreshListener, RoomListingListAdapter.AdapterCallback, ChipView.ChipActionListener {

    /**
     * Written into the arguments bundle by newInstance under FILTER_TYPE; nothing in this class
     * reads it back.
     */
    enum class FilterType {
        TODAY,
        TOMORROW,
        DATE
    }

    @Inject
    lateinit var app: PrilatiaApplication

    @Inject
    lateinit var bookingsRepository: BookingsRepository

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    /**
     * Stays null until onActivityCreated. It also stays null if building it throws, and then every
     * viewModel?. call does nothing.
     */
    private var viewModel: ResourceListingLifecycle.ViewModel? = null
    private lateinit var warningMessageLayout: WarningMessageLayout
    private lateinit var flexboxLayout: FlexboxLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var delayedSwipeRefresh: DelayedSwipeRefresh
    /**
     * Set while the expiry dialog is open. It blocks repeat dialogs and hides scheduler warnings
     * and availability errors until OK is pressed.
     */
    private var sessionExpired = false

    /**
     * The list currently shown. clickListener indexes into it by adapter position, so it must
     * match the adapter's order.
     */
    internal var workspaces: List<AvailableResourceListItem> = emptyList()

    /**
     * Times are in seconds, since setFilter divides an end-minus-start difference by 60 to get
     * minutes. -1 means no start time has been set yet.
     */
    private var startTime = -1
    private var endTimeInSecond = -1
    /**
     * DEFAULT_DURATION (-1) means no duration was chosen. The desk branch of setFilter recomputes
     * the duration only when it is above -1.
     */
    private var durationMinutes = DEFAULT_DURATION
    private var capacity = DEFAULT_CAPACITY
    /**
     * True while the user hasn't picked a start or end. These flags pick the time chip's text and
     * turn the past-time check on or off.
     */
    private var defaultStartTime = true
    private var defaultEndTime = true
    private var amenities: ArrayList<Int>? = null
    private var lowHourlyPrice: Int? = null
    private var highHourlyPrice: Int? = null
    /**
     * The price range counts as an active filter only when this is explicitly false.
     */
    private var defaultPriceRange: Boolean? = true
    private var searchTitle: String? = null
    private var onlyFavorite: Boolean? = null
    /**
     * Taken from the "fav_wsid" extra of a confirmation result. While it is above -1,
     * maybeFavoriteWorkspace reloads the list.
     */
    private var workspaceIdPendingFavorite = -1
    /**
     * Set by the desk confirmation result and used up once in onResume.
     */
    private var hintCancelBooking = false

    /**
     * This is desk only when the view model's spec says desk. Any other type, a missing spec or a
     * null view model all fall back to room.
     */
    private val workspaceType: String
        get() = viewModel?.getBookingSpec()?.bookingType?.let {
            if (it == Workspace.BOOKING_TYPE_DESK)
                Workspace.BOOKING_TYPE_DESK
            else
                Workspace.BOOKING_TYPE_ROOM
        } ?: Workspace.BOOKING_TYPE_ROOM

    /**
     * A single lazy instance lets refreshAdapter remove and re-add the same decoration, so
     * dividers never stack.
     */
    private val itemDivider by lazy {
        DividerItemDecoration(ContextCompat.getDrawable(recyclerView.context,
                R.drawable.list_divider))
    }

    /**
     * Only the first expiry shows a dialog; later calls return at once. Pressing OK clears the
     * flag and navigates home, clearing the back stack above it.
     */
    override fun restartSession(ex: BookingSpecExpiredException) {
        if (sessionExpired) {
            return
        }
        sessionExpired = true
        Timber.e(ex, "Booking session expired")
        ApiErrorDialogUtil(activity as GenericActivity, 999,
                "Booking session expired",
                "Your booking session has expired. Please start your booking again.",
                "",
                ApiErrorDialogButton(
                        getString(R.string.apiError_OK),
                        Runnable {
                            sessionExpired = false
                            OptixNavUtils.navigateBackToHomeAndClearTop(context)
                        }
                ))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to happen here so app and the repositories are set before
        // onActivityCreated builds the view model.
        PrilatiaApplication.appComponent(activity).inject(this)
    }

    /**
     * Copies the filter state into another instance, but not startTime, the pending favourite or
     * the hint flag. The amenities list is shared by reference, not duplicated.
     */
    fun copyValues(fragment: ResourceListingFragment) {
        fragment.endTimeInSecond = endTimeInSecond
        fragment.durationMinutes = durationMinutes
        fragment.capacity = capacity
        fragment.defaultStartTime = defaultStartTime
        fragment.defaultEndTime = defaultEndTime
        fragment.amenities = amenities
        fragment.lowHourlyPrice = lowHourlyPrice
        fragment.highHourlyPrice = highHourlyPrice
        fragment.searchTitle = searchTitle
        fragment.defaultPriceRange = defaultPriceRange
        fragment.onlyFavorite = onlyFavorite
    }

    /**
     * Puts the defaults back but neither reloads nor rebuilds the chips; a setFilter call is
     * needed for that. onlyFavorite becomes false rather than null, and buildFlexLayout treats
     * both as "not favourites only".
     */
    fun resetValues() {
        startTime = -1
        endTimeInSecond = -1
        durationMinutes = DEFAULT_DURATION
        capacity = DEFAULT_CAPACITY
        defaultStartTime = true
        defaultEndTime = true
        amenities = null
        highHourlyPrice = null
        lowHourlyPrice = null
        searchTitle = null
        defaultPriceRange = true
        onlyFavorite = false
    }

    /**
     * Returns the start's minute of the day only when a start is set and the user chose it.
     * Otherwise it returns null.
     */
    fun getPreviousStartMinute(context: Context): Int? {
        return startTime.takeUnless { it == -1 || defaultStartTime }?.let {
            AppUtil.getDayMinutes(context, it)
        }
    }

    /**
     * Only sets up the views. Data arrives later through the View callbacks once the view model is
     * attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_room_listing_list, container, false)

        flexboxLayout = view.findViewById(R.id.flexboxLayout)

        recyclerView = view.findViewById(R.id.workspaceListView)
        with(recyclerView) {
            layoutManager = LinearLayoutManager(view.context)
            setHasFixedSize(true)
            // Spacing of 4dp between list items, with no second offset.
            addItemDecoration(SpaceItemDecoration(this@ResourceListingFragment.dpToPx(4f), 0))
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        }

        view.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).apply {
            setOnRefreshListener(this@ResourceListingFragment)
            setProgressViewEndTarget(false, AppUtil.dpToPixel(120f))
            // Refresh state goes through this wrapper, which setRefreshing uses, instead of
            // straight to the layout.
            delayedSwipeRefresh = DelayedSwipeRefresh.from(this, 300, 800)
        }

        // A new view starts with an empty list, so clicks can't index data from an earlier view.
        workspaces = ArrayList()
        warningMessageLayout = view.findViewById(R.id.warningMessageLayout)
        // Hidden until showSchedulerWarning shows a message.
        warningMessageLayout.visibility = View.GONE

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model reads the arguments from newInstance. Any failure closes the host
        // activity and leaves viewModel null.
        try {
            viewModel = ResourceListingViewModel(arguments, app, venueRepository, userRepository, bookingsRepository)
        } catch (e: Exception) {
            activity?.finish()
        }

        val activity = activity
        // Only ActiveBookingActivity hosts get the list hooked into their bottom sheet's offset
        // handling.
        if (activity is ActiveBookingActivity)
            activity.bottomSheetDelegate.setSheetOffsetForScrollableElement(recyclerView)

        // Attaching starts the view model's calls back into this View. onActivityResult attaches
        // it again.
        viewModel?.onViewAttached(this)
    }

    override fun onResume() {
        super.onResume()
        // Plays a cancel-booking hint that may have come in from a desk confirmation result.
        maybePostExpandBottomSheet()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detached in onDestroy rather than onDestroyView, so it stays attached across view
        // recreation.
        viewModel?.onViewDetached()
    }

    override fun setRefreshing(refreshing: Boolean) {
        delayedSwipeRefresh.setRefreshing(refreshing)
    }

    /**
     * Swaps the list for a message. It is skipped while the expiry dialog is showing, so the
     * dialog stays the only feedback.
     */
    override fun showSchedulerWarning(messageType: WarningMessageLayout.MessageType) {
        if (sessionExpired)
            return

        with(recyclerView) {
            visibility = View.GONE
        }
        with(warningMessageLayout) {
            visibility = View.VISIBLE
            setMessageType(messageType)
        }
    }

    override fun hideSchedulerWarning() {
        with(recyclerView) {
            visibility = View.VISIBLE
        }
        with(warningMessageLayout) {
            visibility = View.GONE
        }
    }

    override fun showAvailableWorkspaces(data: List<AvailableResourceListItem>?) {
        // Copies the data into a new list, and a null list becomes empty.
        workspaces = ArrayList(data.orEmpty())

        // An empty result shows a "no desks" or "no rooms" warning based on workspaceType and
        // leaves the old adapter hidden behind it.
        if (workspaces.isEmpty()) {
            if (workspaceType == Workspace.BOOKING_TYPE_DESK) {
                showSchedulerWarning(WarningMessageLayout.MessageType.NO_DESKS)
            } else {
                showSchedulerWarning(WarningMessageLayout.MessageType.NO_ROOMS)
            }
        } else {
            refreshAdapter(workspaces)
        }
    }

    /**
     * An ApiRequestException supplies its own code, message and detail. Any other throwable goes
     * through with -1 and nulls. The last list is drawn again so it stays under the dialog.
     */
    override fun showAvailabilityError(t: Throwable?) {
        if (sessionExpired)
            return

        if (t is ApiRequestException) {
            workspaceRetrievalFailed(t.code, t.getErrorMessage(), t.detail)
        } else {
            workspaceRetrievalFailed(-1, null, null)
        }
        refreshAdapter(workspaces)
    }

    /**
     * Rooms open the scheduler and desks open the single-desk confirmation, each with its own
     * request code that onActivityResult checks. Any other booking type does nothing.
     */
    override fun openBookingConfirmation(bookingSpecId: Int, bookingType: String) {
        if (bookingType == Workspace.BOOKING_TYPE_ROOM) {
            startActivityForResult(
                    BookingSchedulerActivity.getStartingIntent(activity,
                            bookingSpecId), BOOKING_SCHEDULER_RESULT_CODE)
        } else if (bookingType == Workspace.BOOKING_TYPE_DESK) {
            with(Intent(activity, SingleDeskBookingConfirmationActivity::class.java)) {
                putExtra("booking_spec_id", bookingSpecId)
                startActivityForResult(this, RESULT_CODE_DESK_BOOKING_ACTIVITY)
            }
        }
    }

    private fun clearListing() {
        refreshAdapter(emptyList())
    }

    /**
     * Changes only the start and keeps every other filter. For a desk that already has an end, the
     * end keeps its minute of the day but moves next to the new start. Otherwise BookingPlanner
     * computes the end from the duration.
     */
    fun setFilter(startTime: Int, forceRefresh: Boolean) {
        val context = context ?: return

        this.startTime = startTime
        if (endTimeInSecond > -1 && workspaceType == Workspace.BOOKING_TYPE_DESK) {
            // Desk booking: Setting the start time should update the end time and duration accordingly.
            var endMinutes = AppUtil.getDayMinutes(context, endTimeInSecond)
            // Midnight (0) becomes 1440, so an end at midnight means the end of the start's day
            // instead of its beginning.
            if (endMinutes == 0)
                endMinutes = 1440

            val endCalendar = AppUtil.getCalendarInstance(context, startTime, endMinutes)
            endTimeInSecond = TimeUnit.MILLISECONDS.toSeconds(endCalendar.timeInMillis).toInt()

            val endTime: Int = endTimeInSecond
            if (durationMinutes > -1)
                // For example, an end 7200 seconds after the start gives a duration of 7200 / 60 =
                // 120 minutes.
                durationMinutes = (endTime - startTime) / 60
        } else {
            endTimeInSecond = BookingPlanner.calculateEndTime(context, workspaceType, startTime, BookingPlanner.durationMinuteToSeconds(durationMinutes), defaultStartTime, defaultEndTime)
        }

        // 900 seconds back from now. A start chosen for today that is more than 15 minutes in the
        // past gets a warning instead of a reload. The chips are rebuilt in both cases.
        val threshold = AppUtil.getCurrentTimeInterval() - 900
        // we should only allow schedule in future, not in past
        if (AppUtil.isToday(app, startTime) && startTime < threshold && !defaultStartTime) {
            if (workspaceType == Workspace.BOOKING_TYPE_DESK) {
                showSchedulerWarning(WarningMessageLayout.MessageType.NO_DESKS)
            } else {
                showSchedulerWarning(WarningMessageLayout.MessageType.NO_ROOMS)
            }
        } else {
            reloadAvailableWorkspaces(forceRefresh)
        }

        buildFlexLayout(
                this.startTime,
                endTimeInSecond,
                durationMinutes,
                capacity,
                defaultStartTime,
                defaultEndTime,
                amenities,
                lowHourlyPrice,
                highHourlyPrice,
                defaultPriceRange,
                searchTitle,
                onlyFavorite
        )
    }

    /**
     * Replaces the time and capacity filters and keeps the amenity, price, title and favourite
     * filters. Unlike the one-argument overload, it always reloads, with no past-time check.
     */
    fun setFilter(startTime: Int, durationMinutes: Int, capacity: Int, forceRefresh: Boolean,
                  defaultStartTime: Boolean, defaultEndTime: Boolean) {
        val context = context ?: return

        this.startTime = startTime
        this.durationMinutes = durationMinutes
        this.capacity = capacity
        this.defaultStartTime = defaultStartTime
        this.defaultEndTime = defaultEndTime

        endTimeInSecond = BookingPlanner.calculateEndTime(context, workspaceType, startTime, BookingPlanner.durationMinuteToSeconds(durationMinutes), defaultStartTime, defaultEndTime)

        reloadAvailableWorkspaces(forceRefresh)

        buildFlexLayout(
                startTime,
                endTimeInSecond,
                durationMinutes,
                capacity,
                defaultStartTime,
                defaultEndTime,
                amenities,
                lowHourlyPrice,
                highHourlyPrice,
                defaultPriceRange,
                searchTitle,
                onlyFavorite
        )
    }

    /**
     * Replaces only the "more" filters. The end time is worked out again from the stored start,
     * duration and default flags.
     */
    fun setFilter(amenities: ArrayList<Int>?, lowHourlyPrice: Int?, highHourlyPrice: Int?,
                  defaultPriceRange: Boolean, searchTitle: String?, onlyFavorite: Boolean?, forceRefresh: Boolean) {
        val context = context ?: return

        this.amenities = amenities
        this.lowHourlyPrice = lowHourlyPrice
        this.highHourlyPrice = highHourlyPrice
        this.searchTitle = searchTitle
        this.defaultPriceRange = defaultPriceRange
        this.onlyFavorite = onlyFavorite

        endTimeInSecond = BookingPlanner.calculateEndTime(context, workspaceType, startTime, BookingPlanner.durationMinuteToSeconds(durationMinutes), defaultStartTime, defaultEndTime)

        reloadAvailableWorkspaces(forceRefresh)

        buildFlexLayout(
                startTime,
                endTimeInSecond,
                durationMinutes,
                capacity,
                defaultStartTime,
                defaultEndTime,
                this.amenities,
                this.lowHourlyPrice,
                this.highHourlyPrice,
                this.defaultPriceRange,
                this.searchTitle,
                this.onlyFavorite
        )
    }

    /**
     * Sends the current fields to the view model, which reports back through the View callbacks.
     * defaultPriceRange isn't among them; it only changes the chip count.
     */
    fun reloadAvailableWorkspaces(forceRefresh: Boolean) {
        viewModel?.loadWorkspacesAvailability(startTime,
                capacity,
                endTimeInSecond,
                durationMinutes,
                defaultStartTime,
                defaultEndTime,
                amenities,
                lowHourlyPrice,
                highHourlyPrice,
                searchTitle,
                onlyFavorite,
                forceRefresh
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The view model is attached again before the result is handled.
        viewModel?.onViewAttached(this)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == BOOKING_SCHEDULER_RESULT_CODE) {
                // A successful result from either booking screen must carry data. A missing Intent
                // throws here.
                data ?: throw NullPointerException()
                if (data.hasExtra("fav_wsid"))
                    workspaceIdPendingFavorite = data.getIntExtra("fav_wsid", -1)
            } else if (requestCode == RESULT_CODE_DESK_BOOKING_ACTIVITY) {
                data ?: throw NullPointerException()

                if (data.hasExtra("fav_wsid"))
                    workspaceIdPendingFavorite = data.getIntExtra("fav_wsid", -1)

                if (data.hasExtra("show_cancel_booking_hint")) {
                    hintCancelBooking = data.getBooleanExtra("show_cancel_booking_hint", false)
                }
            }
        }

        // Runs for every result, whatever its request code, so any pending favourite leads to a
        // reload.
        maybeFavoriteWorkspace()
    }

    /**
     * Builds a new adapter every time, using a copy of the data and the current startTime. The
     * room adapter gets this fragment so favourite taps reach onFavoriteStatusChanged.
     */
    private fun refreshAdapter(availabilityData: List<AvailableResourceListItem>) {

        if (workspaceType == Workspace.BOOKING_TYPE_ROOM) {
            recyclerView.adapter = RoomListingListAdapter(recyclerView.context, ArrayList(availabilityData), clickListener, startTime, this)
        } else {
            recyclerView.adapter = DeskListingListAdapter(recyclerView.context, ArrayList(availabilityData), clickListener, startTime)
            with(recyclerView) {
                // Removing before adding keeps exactly one divider however many times desks are
                // shown.
                removeItemDecoration(itemDivider)
                addItemDecoration(itemDivider)
            }
        }
    }


    /**
     * The hint runs at most once: the flag is cleared even when the host isn't a
     * RoomListingActivity. The sheet collapses at once and expands 100 ms later, and the host is
     * read again then in case the fragment was detached.
     */
    private fun maybePostExpandBottomSheet() {
        if (hintCancelBooking) {
            val activity = activity
            if (activity is RoomListingActivity) {
                activity.collapseBottomSheet()
                Handler().postDelayed({
                    (this@ResourceListingFragment.activity as? RoomListingActivity)?.expandBottomSheet()
                }, 100)
            }

            hintCancelBooking = false
        }
    }

    private fun maybeFavoriteWorkspace() {
        // Only starts a plain reload. The pending id itself isn't passed on here.
        if (workspaceIdPendingFavorite > -1) {
            reloadAvailableWorkspaces(false)
        }
    }

    /**
     * Cancel empties the list and Retry forces a reload. The reload text depends on whether desks
     * or rooms are shown.
     */
    private fun workspaceRetrievalFailed(code: Int, message: String?, detail: String?) {
        val negativeButton = Runnable {
            clearListing()
        }
        ApiErrorDialogUtil(activity as GenericActivity,
                code,
                message,
                detail,
                if (workspaceType == Workspace.BOOKING_TYPE_DESK) getString(R.string.errorDeskListingListReload) else getString((R.string.errorRoomListingListReload)),
                null,
                ApiErrorDialogButton(
                        getString(R.string.apiError_Cancel),
                        negativeButton
                ),
                ApiErrorDialogButton(
                        getString(R.string.apiError_Retry),
                        Runnable {
                            reloadAvailableWorkspaces(true)
                        })
        )
    }

    /**
     * Pull-to-refresh always forces a reload.
     */
    override fun onRefresh() {
        reloadAvailableWorkspaces(true)
    }

    /**
     * Only the room adapter shows favourites, so desk lists ignore this. The item changes in place
     * and is rebound with LikePayload instead of a full rebind, and then the view model is told.
     */
    override fun onFavoriteStatusChanged(position: Int, favorite: Boolean) {
        val adapter = recyclerView.adapter
        if (adapter is RoomListingListAdapter) {
            (adapter.getResources()[position] as AvailableResourceListItem).setFavorite(favorite)
            adapter.notifyItemChanged(position, RoomListingListAdapter.LikePayload())

            viewModel?.favoriteResource((adapter.getResources()[position] as AvailableResourceListItem), favorite)
        }
    }

    /**
     * Clears the chips and rebuilds them from the values passed in. Time chip text: with both
     * defaults it shows the plain label, unselected. With only the end default it shows "From:
     * start". With only the start default, rooms show the duration and desks show "To: end". With
     * neither, a 9:00 start (minute 540) and a 90-minute duration read 540 to 630.
     */
    private fun buildFlexLayout(
            startTime: Int,
            endTimeInSeconds: Int,
            durationMinutes: Int,
            capacity: Int,
            defaultStartTime: Boolean,
            defaultEndTime: Boolean,
            amenities: ArrayList<Int>? = null,
            lowHourlyPrice: Int? = null,
            highHourlyPrice: Int? = null,
            defaultPriceRange: Boolean? = true,
            searchTitle: String? = null,
            onlyFavorite: Boolean? = null
    ) {
        flexboxLayout.removeAllViews()

        var timeFilterSelected = false
        val timeFilterText: String
        if (defaultStartTime && defaultEndTime) {
            timeFilterText = getString(R.string.filter_time_chip)
        } else {
            timeFilterSelected = true
            if (defaultEndTime) {
                timeFilterText = "From: ${AppUtil.timeString(context!!, AppUtil.getDayMinutes(context!!, startTime))}"
            } else if (defaultStartTime) {
                // Rooms show the duration, desks show the end time
                if (workspaceType == Workspace.BOOKING_TYPE_ROOM) {
                    timeFilterText = "Duration: ${AppUtil.durationToMidStringMaxTo2Hr(context!!, durationMinutes)}"
                } else {
                    timeFilterText = "To: ${AppUtil.timeString(context!!, AppUtil.getDayMinutes(context!!, endTimeInSeconds))}"
                }
            } else {
                timeFilterText = "${AppUtil.timeString(context!!, AppUtil.getDayMinutes(context!!, startTime))} - ${AppUtil.timeString(context!!, AppUtil.getDayMinutes(context!!, startTime) + durationMinutes)}"
            }
        }

        val timeChipView = ChipView(context!!, timeFilterText, ChipView.ChipType.CHIP_TYPE_BOOKING_TIME)
        timeChipView.setOnChipListener(this)
        timeChipView.setChipSelected(timeFilterSelected)
        flexboxLayout.addView(timeChipView)

        var capacityChipSelected = false
        val peopleFilterText: String
        // A capacity of 0 or 1 shows the one-person label, unselected. A capacity of 4 shows the
        // many-people text with 4 and is selected.
        if (capacity < 2) {
            peopleFilterText = getString(R.string.filter_capacity_chip_one_person)
        } else {
            capacityChipSelected = true
            peopleFilterText = getString(R.string.filter_capacity_chip_multiple_people, capacity)
        }
        val peopleChipView = ChipView(context!!, peopleFilterText, ChipView.ChipType.CHIP_TYPE_BOOKING_PEOPLE)
        peopleChipView.setOnChipListener(this)
        peopleChipView.setChipSelected(capacityChipSelected)
        flexboxLayout.addView(peopleChipView)

        val moreFilterChipView = ChipView(context!!, getString(R.string.filter_more_chip), ChipView.ChipType.CHIP_TYPE_BOOKING_MORE_FILTER)
        // Counts up to four active "more" filters. Price counts only when a bound is set and
        // defaultPriceRange is false.
        var filterCount = 0
        if (amenities != null && amenities.size > 0) {
            filterCount++
        }
        if (lowHourlyPrice != null || highHourlyPrice != null) {
            if (defaultPriceRange == false) {
                filterCount++
            }
        }
        if (searchTitle != null && searchTitle.isNotEmpty()) {
            filterCount++
        }
        if (onlyFavorite != null && onlyFavorite) {
            filterCount++
        }
        if (filterCount > 0) {
            moreFilterChipView.setMoreFilterNumber(filterCount)
        }

        moreFilterChipView.setOnChipListener(this)
        flexboxLayout.addView(moreFilterChipView)

        val clearView = ChipView(context!!, "Clear", ChipView.ChipType.CHIP_TYPE_BOOKING_CLEAR_FILTER)
        clearView.setOnChipListener(this)
        // Index 0 puts Clear in front of the other chips, so shifting the row left by its width
        // hides it.
        flexboxLayout.addView(clearView, 0)

        // Waits for layout so clearView.width is known, and removes itself on the first call so it
        // runs once. With any active filter, a Clear chip not yet shown slides the row from -width
        // to 0 in 200 ms after a 100 ms delay. With none, it slides back to -width. A chip already
        // in the right state just snaps there.
        clearView.viewTreeObserver.takeIf { it.isAlive }?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                clearView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity?.let {
                    if (it is RoomListingActivity) {
                        if (timeFilterSelected || capacityChipSelected || filterCount > 0) {
                            if (!it.getClearChipVisibility()) {
                                it.setClearChipVisibility(true)
                                flexboxLayout.translationX = -clearView.width.toFloat()
                                flexboxLayout.animate()
                                        .translationX(0f)
                                        .setDuration(200)
                                        .setStartDelay(100)
                                        .setInterpolator(DecelerateInterpolator())
                                        .start()

                            } else {
                                flexboxLayout.translationX = 0f
                            }
                        } else {
                            if (it.getClearChipVisibility()) {
                                it.setClearChipVisibility(false)
                                flexboxLayout.animate()
                                        .translationX(-clearView.width.toFloat())
                                        .setDuration(200)
                                        .setInterpolator(DecelerateInterpolator())
                                        .start()

                            } else {
                                flexboxLayout.translationX = -clearView.width.toFloat()
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onChipAddClicked(title: String) {}
    override fun onChipDeleteClicked(title: String) {}

    /**
     * The time, people and "more" chips open their dialogs with a new booking spec id from the
     * view model; a null view model throws here. Clear works only under RoomListingActivity, which
     * resets the filter for this fragment's type.
     */
    override fun onChipClicked(title: String, type: ChipView.ChipType) {
        when (type) {
            ChipView.ChipType.CHIP_TYPE_BOOKING_TIME -> {
                val dialogFragment = BookingTimeFilterFragment.newInstance(viewModel!!.getNewBookingSpecId())
                dialogFragment.show(activity!!.supportFragmentManager, "time_filter_dialog_fragment")
            }
            ChipView.ChipType.CHIP_TYPE_BOOKING_PEOPLE -> {
                val dialogFragment = BookingCapacityFilterFragment.newInstance(viewModel!!.getNewBookingSpecId())
                dialogFragment.show(activity!!.supportFragmentManager, "capacity_filter_dialog_fragment")
            }
            ChipView.ChipType.CHIP_TYPE_BOOKING_MORE_FILTER -> {
                val dialogFragment = BookingMoreFilterFragment.newInstance(viewModel!!.getNewBookingSpecId())
                dialogFragment.show(activity!!.supportFragmentManager, "more_filter_dialog_fragment")
            }
            ChipView.ChipType.CHIP_TYPE_BOOKING_CLEAR_FILTER -> {
                val activity = activity
                if (activity != null && activity is RoomListingActivity) {
                    activity.resetFilter(viewModel!!.getFragmentType())
                }
            }
            else -> {
            }
        }
    }

    companion object {
        @JvmField
        var FILTER_TYPE = "filter_type"

        /**
         * -1 stands for "no duration", matching the checks in setFilter.
         */
        const val DEFAULT_DURATION = -1

        @JvmField
        var DEFAULT_CAPACITY = 1

        /**
         * The request code for the desk confirmation screen, kept apart from
         * BOOKING_SCHEDULER_RESULT_CODE so onActivityResult can tell the two results apart.
         */
        private var RESULT_CODE_DESK_BOOKING_ACTIVITY = 368

        @JvmField
        var BOOKING_SCHEDULER_RESULT_CODE = 1001

        /**
         * The booking spec id and filter type go into the arguments bundle that onActivityCreated
         * passes to the view model.
         */
        @JvmStatic
        fun newInstance(bookingSpecId: Int, type: FilterType): ResourceListingFragment {
            val bundle = Bundle()
            bundle.putInt(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, bookingSpecId)
            bundle.putSerializable(FILTER_TYPE, type)
            val roomFragment = ResourceListingFragment()
            roomFragment.arguments = bundle
            return roomFragment
        }
    }

    /**
     * Gets the row's position from its view holder, or -1 if the view isn't in one. Only positions
     * inside workspaces reach the view model.
     */
    private val clickListener = View.OnClickListener { v ->
        val position = recyclerView.findContainingViewHolder(v)?.adapterPosition ?: -1
        if (position >= 0 && workspaces.size - 1 >= position) {
            viewModel?.confirmResourceSelection(workspaces[position])
        }
    }
}
