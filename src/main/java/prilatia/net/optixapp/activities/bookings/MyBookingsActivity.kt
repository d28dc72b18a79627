/*
 * Shows the signed-in user's room or desk bookings for one month, with a horizontal month picker
 * above a vertical list. onCreate reads the booking type from the launching intent, builds the
 * picker and a MyBookingsViewModel for that type, attaches itself as the view and asks for the
 * selected month's bookings. onResume and pull-to-refresh make the same request again. The view
 * model answers through showRefreshing, showError and dataLoaded; dataLoaded swaps in a new list
 * adapter, then either shows an empty-month message or scrolls the list. Tapping a month loads
 * that month, and tapping a booking opens its detail screen.
 */
package prilatia.net.optixapp.activities.bookings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.Date
import java.util.TimeZone
import javax.inject.Inject
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.DateMonthYearAdapter
import prilatia.net.optixapp.adapters.MyBookingsAdapter
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.type.BookingAsType
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.DateYMD

class MyBookingsActivity : GenericActivity(),
    MyBookingsLifecycle.View,
    DateMonthYearAdapter.DateMonthYearAdapterActionListener,
    MyBookingsAdapter.MyBookingsAdapterActionListener {

    companion object {
        /**
         * Intent extra key for the booking type string; onCreate reads it back and onItemClicked
         * passes the type on to the detail screen.
         */
        val EXTRA_BOOKING_TYPE = "booking_type"

        /**
         * Builds the intent that opens this screen; the type string is later matched
         * case-insensitively against the room and desk constants.
         */
        @JvmStatic fun getStartingIntent(context: Context, bookingType: String): Intent {
            val intent = Intent(context, MyBookingsActivity::class.java)
            intent.putExtra(EXTRA_BOOKING_TYPE, bookingType)
            return intent
        }
    }

    @Inject lateinit var app: PrilatiaApplication

    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var bookingsRepository: BookingsRepository

    /**
     * Starts as the room type so the field has a value before onCreate reads the extra.
     */
    private var bookingType = Workspace.BOOKING_TYPE_ROOM
    /**
     * Assigned in onCreate only when bookingType matches room or desk.
     */
    private lateinit var viewModel: MyBookingsViewModel

    private lateinit var bookingsSwipeRefreshLayout: SwipeRefreshLayout

    private lateinit var monthPickerRecyclerView: RecyclerView
    private lateinit var monthPickerAdapter: DateMonthYearAdapter

    private lateinit var bookingsRecyclerView: RecyclerView
    private lateinit var bookingsAdapter: MyBookingsAdapter

    private lateinit var noBookingsMsgContainerLayout: LinearLayout
    private lateinit var noBookingsImageView: ImageView
    private lateinit var noBookingsTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection has to run before the repositories are handed to the view model below.
        PrilatiaApplication.appComponent(this).inject(this)

        // A missing extra falls back to room bookings.
        bookingType = intent.getStringExtra(EXTRA_BOOKING_TYPE) ?: Workspace.BOOKING_TYPE_ROOM

        setContentView(R.layout.activity_my_bookings)

        setupToolbar()

        monthPickerRecyclerView = findViewById(R.id.monthPickerRecyclerView)
        // The picker is built around the current date in the device time zone; the two 120
        // arguments are passed as given.
        monthPickerAdapter = DateMonthYearAdapter(this, AppUtil.getDeviceTimezone(), 120, 120,
                Date(), this)
        monthPickerRecyclerView.adapter = monthPickerAdapter
        val monthPickerLayoutManager = LinearLayoutManager(this)
        monthPickerLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        monthPickerRecyclerView.layoutManager = monthPickerLayoutManager
        // Index of the selected month in the picker; a negative value skips the scroll.
        val today_is = monthPickerAdapter.positionForSelectedDate()
        // The offset is half of the screen width in dp after removing 16 and 64 dp, so on a 360 dp
        // wide screen it is (360 - 16 - 64) / 2 = 140 dp from the left edge.
        if (today_is >= 0) {
            // Centre the selected month in the picker
            monthPickerLayoutManager.scrollToPositionWithOffset(today_is, AppUtil.dpToPixel((AppUtil.pixelToDp(AppUtil.getScreenWidth(this))-16-64)/2))
        }

        // The case-insensitive match chooses the BookingAsType given to the view model; only the
        // room and desk values create one.
        if (bookingType.equals(Workspace.BOOKING_TYPE_ROOM, ignoreCase = true)) {
            viewModel = MyBookingsViewModel(
                    applicationContext,
                    BookingAsType.ROOM,
                    bookingsRepository,
                    userRepository)
        } else if (bookingType.equals(Workspace.BOOKING_TYPE_DESK, ignoreCase = true)) {
            viewModel = MyBookingsViewModel(
                    applicationContext,
                    BookingAsType.DESK,
                    bookingsRepository,
                    userRepository)
        }

        bookingsSwipeRefreshLayout = findViewById(R.id.swipeContainer)
        // Pull-to-refresh reloads whatever date the picker currently holds as selectedYMD.
        bookingsSwipeRefreshLayout.setOnRefreshListener {
            viewModel!!.loadData(monthPickerAdapter!!.selectedYMD)
        }

        bookingsRecyclerView = findViewById(R.id.bookingsRecyclerView)
        // The first adapter shows the view model's displayList; dataLoaded later replaces it with
        // a new adapter.
        bookingsAdapter = MyBookingsAdapter(this,
                AppUtil.getDeviceTimezone(),
                viewModel!!.displayList,
                this)
        bookingsRecyclerView.adapter = bookingsAdapter

        val bookingsRecyclerViewLayoutManager = LinearLayoutManager(this)
        bookingsRecyclerViewLayoutManager.orientation = LinearLayoutManager.VERTICAL
        bookingsRecyclerView.layoutManager = bookingsRecyclerViewLayoutManager

        noBookingsMsgContainerLayout = findViewById(R.id.noBookingsMsgContainerLayout)
        noBookingsImageView = findViewById(R.id.noBookingsImageView)
        noBookingsTextView = findViewById(R.id.noBookingsTextView)
        // The empty-month message stays hidden until dataLoaded reports an empty result.
        noBookingsMsgContainerLayout.visibility = View.GONE

        // The view is attached before the first load so the view model's results have somewhere to
        // go.
        viewModel!!.onViewAttached(this)
        viewModel!!.loadData(monthPickerAdapter!!.selectedYMD)
    }

    /**
     * Any type other than room is reported as desk bookings.
     */
    override fun analyticsScreenTitle(): String {
        return if (bookingType.equals(Workspace.BOOKING_TYPE_ROOM, ignoreCase = true)) {
            "My room bookings"
        } else {
            "My desk bookings"
        }
    }

    /**
     * Turns on Up navigation and hides the default title, then sets the toolbar title from the
     * booking type.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        if (bookingType.equals(Workspace.BOOKING_TYPE_ROOM, ignoreCase = true)) {
            toolbar.title = this.getString(R.string.drawer_item_my_room_bookings)
        } else if (bookingType.equals(Workspace.BOOKING_TYPE_DESK, ignoreCase = true)) {
            toolbar.title = getString(R.string.drawer_item_my_desk_bookings)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one straight after onCreate, so a fresh launch
        // requests the selected month twice.
        viewModel!!.loadData(monthPickerAdapter!!.selectedYMD)
    }

    /**
     * Only the spinner state is set; the animation flag is not used.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        bookingsSwipeRefreshLayout.isRefreshing = refreshing
    }

    /**
     * Hides the loading screen before showing the error; a null fallback message is passed on as
     * an empty string.
     */
    override fun showError(t: Throwable, fallbackMessage: String?) {
        hideLoadingScreen(false)
        showErrorMessage(t, fallbackMessage?:"")
    }

    /**
     * Each result gets a newly built adapter instead of an update to the old one.
     */
    override fun dataLoaded(items: ArrayList<MyBookingsAdapter.Item>, todayPosition: Int) {
        bookingsAdapter = MyBookingsAdapter(applicationContext, AppUtil.getDeviceTimezone(), items, this)
        bookingsRecyclerView.adapter = bookingsAdapter
        if (items.size == 0) {
            // The empty-month text uses the view model's selected date, and its month is shifted
            // down by one before getTimestamp, so a month value of 3 is passed as 2.
            val firstDay = viewModel!!.selectedYMD
            val monthName = AppUtil.dateStringMMMMYYYY(this,
                    AppUtil.getTimestamp(this, AppUtil.getDeviceTimezone(),
                    firstDay.year,
                    firstDay.month - 1,
                    firstDay.day,0,0,0),
                    AppUtil.getDeviceTimezone())
            noBookingsImageView.setImageResource(R.drawable.image_no_bookings)
            noBookingsTextView.text = String.format(getString(R.string.activityMyBookings_NoBookingsMonth), monthName)
            noBookingsMsgContainerLayout.visibility = View.VISIBLE
        } else {
            noBookingsMsgContainerLayout.visibility = View.GONE
            // Scrolls to today's row when the view model reports one; a negative position scrolls
            // to the top.
            if (todayPosition >= 0) {
                bookingsRecyclerView.layoutManager?.scrollToPosition(todayPosition)
            } else {
                bookingsRecyclerView.layoutManager?.scrollToPosition(0)
            }
        }
    }

    /**
     * A month picker tap loads bookings for the tapped date.
     */
    override fun onItemClicked(date: DateYMD) {
        viewModel.loadData(date)
    }

    /**
     * A booking tap blocks until the user stream emits, wraps the booking with that user's id, and
     * opens the room detail screen with the booking type. It throws if the user or the user id is
     * null.
     */
    override fun onItemClicked(booking: BookingsQuery.Data1) {
        val intent = Intent(this, RoomBookingDetailActivity::class.java)
        intent.putExtra("booking", BookingInfo(booking, userRepository.user.blockingFirst().get()?.userId!!) as Parcelable)
        intent.putExtra(RoomListingActivity.EXTRA_BOOKING_TYPE, bookingType)
        startActivity(intent)
    }
}
