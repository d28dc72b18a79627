/*
 * Confirms a desk booking for the spec named in the intent. A view model built from the intent
 * pushes the desk, times, costs, loading state and outcome into the show* methods. Taps on the
 * rows and the menu open sub-screens for time, plan, several desks or room details, each with its
 * own request code. onActivityResult feeds each sub-screen's reply back to the view model. A
 * desk-selection reply swaps in a new view model for the new spec. A created booking sets the
 * result, opens the booking and finishes the screen.
 */
package prilatia.net.optixapp.bookings.desk

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.bookings.PlanSelectionActivity
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.bookings.BookingCostUtil
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.adapter.BookingCostAdapterWithIcon
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.handleBookingSpecError
import prilatia.net.optixapp.utilities.handleErrors
import prilatia.net.optixapp.utilities.loadCenterCrop

/** Confirms one desk (or several chosen desks) for the spec's date and time, with the plan that pays. */
class SingleDeskBookingConfirmationActivity : GenericActivity(), SingleDeskBookingConfirmationLifecycle.View {

    /**
     * Injected before attach() runs, because the view model's constructor takes all four
     * repositories.
     */
    @Inject lateinit var app: PrilatiaApplication
    @Inject lateinit var plansRepository: PlansRepository
    @Inject lateinit var bookingsRepository: BookingsRepository
    @Inject lateinit var teamRepository: TeamRepository

    /**
     * Replaced when desk selection returns. Click listeners read this field at tap time, so they
     * always reach the current view model.
     */
    private lateinit var viewModel: SingleDeskBookingConfirmationLifecycle.ViewModel
    private lateinit var deskRow: View
    private lateinit var dateRow: View
    private lateinit var costListView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_desk_booking_confirmation)
        PrilatiaApplication.appComponent(this).inject(this)
        setupDefaultToolbar(R.string.desk_confirmation_title)
        deskRow = findViewById(R.id.desk_row)
        dateRow = findViewById(R.id.datetime_row)
        costListView = findViewById(R.id.cost_list_view)
        deskRow.setOnClickListener { viewModel.onWorkspaceDetailClicked() }
        dateRow.setOnClickListener {
            // The scheduler is opened on the current spec. Its reply arrives under TIME_REQUEST
            // with "selectedStartTime" and "selectedEndTime" extras.
            startActivityForResult(DeskBookingsSchedulerActivity.getDeskStartingIntent(this, viewModel.getBookingSpecId()), TIME_REQUEST)
        }
        // A tap on any row of the cost list opens plan selection, whichever row it is.
        costListView.setOnItemClickListener { _, _, _, _ -> viewModel.onSelectMemberPlanClicked() }
        findViewById<Button>(R.id.book_button).setOnClickListener { viewModel.makeDeskBooking() }
        attach()
    }

    /**
     * Builds the view model from whatever spec id the intent holds at the time of the call, so the
     * desk-selection branch can reuse it after rewriting that id.
     */
    private fun attach() {
        viewModel = SingleDeskBookingConfirmationViewModel(intent, app, plansRepository, bookingsRepository, teamRepository, venueRepository)
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The several-desks item is always added; the menu has no condition for it.
        menu.add(0, R.id.action_select_desks, 0, R.string.desk_confirmation_several)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_select_desks) {
            MultiDeskSelectionActivity.start(this, DESKS_REQUEST, viewModel.getBookingSpecId())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled replies, and replies without data, are ignored for every request code.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            // A missing time extra reads as 0.
            TIME_REQUEST -> viewModel.saveNewTime(data.getIntExtra("selectedStartTime", 0), data.getIntExtra("selectedEndTime", 0))
            PLAN_REQUEST -> viewModel.onMemberPlanSelected(BookingPaymentMethod.of(PlanSelectionActivity.getSelectedPlan(data)))
            DESKS_REQUEST -> {
                // The chosen desks live in a new spec: the screen continues with it.
                viewModel.onViewDetached()
                // Overwrites the spec id in the activity's own intent, so attach() below reads the
                // new spec. If the reply has no id, the value written is -1.
                intent.putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, data.getIntExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, -1))
                attach()
            }
            // The favourite workspace id is passed on as this screen's result only when the
            // details screen sent one. A later setResult, such as the one for a created booking,
            // replaces it.
            ROOM_DETAILS_REQUEST -> if (data.hasExtra("fav_wsid")) setResult(RESULT_OK, Intent().putExtra("fav_wsid", data.getIntExtra("fav_wsid", -1)))
        }
    }

    override fun showWorkspace(workspace: ResourceAvailability) {
        deskRow.findViewById<TextView>(R.id.titleTextView).text = workspace.title
        // The count is the number of desks in the spec's multiple selection, or 1 when there is no
        // such selection. For example, three chosen desks give count 3 for the plural text.
        val count = bookingsRepository.planner.getSpec(viewModel.getBookingSpecId()).selectedMultipleResources?.size ?: 1
        deskRow.findViewById<TextView>(R.id.subtitleTextView).text = resources.getQuantityString(R.plurals.desk_confirmation_count, count, count)
        workspace.image?.thumb?.takeIf { it.startsWith("http") }?.let { deskRow.findViewById<ImageView>(R.id.iconImageView).loadCenterCrop(it) }
    }

    override fun showBookingTimes(date: String, timeSpan: String) {
        dateRow.findViewById<TextView>(R.id.titleTextView).text = date
        dateRow.findViewById<TextView>(R.id.subtitleTextView).text = timeSpan
    }

    override fun showBookingCosts(cost: BookingCost?, method: BookingPaymentMethod) {
        // The list is hidden when there is no cost or when BookingCostUtil says to hide it. Its
        // adapter is still replaced whenever a cost exists, even while the list is hidden.
        costListView.visibility = if (cost == null || BookingCostUtil.hideBookingCostAdapter(this)) View.GONE else View.VISIBLE
        if (cost != null) costListView.adapter = BookingCostAdapterWithIcon(this, cost, method.plan, method.invoiceType)
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) showLoadingScreen(instant) else hideLoadingScreen(instant)
    }

    override fun showError(t: Throwable) {
        if (t is BookingSpecExpiredException) handleBookingSpecError(t) else handleErrors(t, null)
    }

    override fun showMemberPlans(cost: BookingCost?, method: BookingPaymentMethod) {
        val plan = method.plan
        // With no plan on the payment method, only a toast is shown. Otherwise the plan picker
        // opens with the current plan, and its reply arrives under PLAN_REQUEST.
        if (plan == null) Toast.makeText(this, R.string.activityBookingDetailActivity_no_plan, Toast.LENGTH_SHORT).show()
        else PlanSelectionActivity.start(this, PLAN_REQUEST, viewModel.getBookingSpecId(), plan)
    }

    override fun showOnBookingCreated(booking: BookingInfo) {
        // checkinTime is compared with the current time in seconds. For example, a checkinTime of
        // 1000 at 1000500 ms gives 1000 <= 1000, so the cancel hint is requested.
        setResult(RESULT_OK, Intent().putExtra("show_cancel_booking_hint", booking.checkinTime <= System.currentTimeMillis() / 1000))
        OptixNavUtils.Bookings.showBooking(this, booking, Workspace.BOOKING_TYPE_DESK)
        finish()
    }

    override fun showWorkspaceDetail(workspace: Workspace) {
        // Opened for a result so that a favourite change made there comes back under
        // ROOM_DETAILS_REQUEST.
        OptixNavUtils.Bookings.openRoomDetails(this, workspace.wsId, ROOM_DETAILS_REQUEST)
    }

    /**
     * The four request codes tell onActivityResult which sub-screen is replying.
     */
    companion object {
        private const val TIME_REQUEST = 1
        private const val PLAN_REQUEST = 2
        private const val DESKS_REQUEST = 3
        private const val ROOM_DETAILS_REQUEST = 4
    }
}
