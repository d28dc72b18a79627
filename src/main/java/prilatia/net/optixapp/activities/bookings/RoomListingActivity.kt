/*
 * Hosts a tab pager of resource listings for one planned booking, whose spec comes from the
 * booking planner. When a tab comes on screen, showTab copies the previously shown tab's values
 * into it and sets its start time from tabStart. The later tab first asks for a date and keeps it
 * in pickedDate. If the spec cannot be found, the booking spec error handler runs and no tab is
 * shown. currentListing, tabStart, the clear chip flag and resetFilter are public for use from
 * outside this class.
 */
package prilatia.net.optixapp.activities.bookings

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.resource.ResourceListingFragment
import prilatia.net.optixapp.bookings.resource.ResourceListingTabPagerAdapter
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.handleBookingSpecError

/**
 * Rooms or desks free today, tomorrow or on a picked date, for one planned booking. The filters
 * set on one tab go along to the tab shown next.
 */
class RoomListingActivity : ActiveBookingActivity() {

    companion object {
        val EXTRA_BOOKING_SPEC_ID = "booking_spec_id"
        val EXTRA_BOOKING_TYPE = "booking_type"
        val RESET_ROOM_LISTING_FILTER_ON_RESUME_INTENT_NAME = "reset_room_listing_filter"
    }

    @Inject lateinit var bookingsRepo: BookingsRepository

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: ResourceListingTabPagerAdapter
    /**
     * -1 when the intent carries no spec id.
     */
    private var specId = -1
    private var clearChipVisible = false
    /**
     * -1 until showTab first runs.
     */
    private var shownPosition = -1
    /**
     * Seconds since the epoch of the picked day's midnight, or -1 while no date has been picked.
     */
    private var pickedDate = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_listing)
        setCoordinatorLayoutResId(R.id.room_listing_coordinator)
        PrilatiaApplication.appComponent(this).inject(this)
        specId = intent.getIntExtra(EXTRA_BOOKING_SPEC_ID, -1)
        // The intent's type wins over the spec's; any value other than the desk type, null
        // included, gives the room title.
        val desk = (intent.getStringExtra(EXTRA_BOOKING_TYPE) ?: spec()?.bookingType) == Workspace.BOOKING_TYPE_DESK
        setupDefaultToolbar(if (desk) R.string.room_listing_title_desk else R.string.room_listing_title_room)
        viewPager = findViewById(R.id.viewPager)
        pagerAdapter = ResourceListingTabPagerAdapter(supportFragmentManager, specId)
        viewPager.adapter = pagerAdapter
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showTab(position)
        })
        // A missing or expired spec yields null from spec(), which is reported as
        // BookingSpecExpiredException.
        if (spec() == null) handleBookingSpecError(BookingSpecExpiredException(specId))
        else viewPager.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // The tabs' lists exist once the pager has been laid out.
            override fun onGlobalLayout() {
                // Keeps listening until the current tab's fragment exists, then removes itself, so
                // the first tab is shown once.
                if (listing(viewPager.currentItem) == null) return
                viewPager.viewTreeObserver.removeOnGlobalLayoutListener(this)
                showTab(viewPager.currentItem)
            }
        })
    }

    /**
     * Looked up anew on each call; an expired spec yields null.
     */
    private fun spec() = try {
        bookingsRepo.planner.getSpec(specId)
    } catch (e: BookingSpecExpiredException) {
        null
    }

    /**
     * An IllegalArgumentException from the adapter yields null, so callers skip a tab with no
     * fragment.
     */
    private fun listing(position: Int) = try {
        pagerAdapter.getFragmentAtPosition(position)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** The list of the tab on screen, which the filter dialogs apply to. */
    fun currentListing(): ResourceListingFragment? = listing(viewPager.currentItem)

    private fun showTab(position: Int) {
        val fragment = listing(position) ?: return
        // Values pass from the tab shown before; nothing is copied when there is none or it is the
        // same fragment.
        listing(shownPosition)?.takeIf { it !== fragment }?.copyValues(fragment)
        shownPosition = position
        // On the later tab with no date yet, the picker opens instead, and the filter is set in
        // its callback. After a date exists, tabStart returns pickedDate.
        if (position == ResourceListingTabPagerAdapter.TAB_LATER && pickedDate < 0) pickDate(fragment)
        else fragment.setFilter(tabStart(position), false)
    }

    private fun pickDate(fragment: ResourceListingFragment) {
        // The picker opens two days ahead.
        val cal = AppUtil.getCalendarInstance(this).apply { add(Calendar.DAY_OF_YEAR, 2) }
        DatePickerDialog(this, R.style.DatePickerDialogTheme, { _, y, m, d ->
            pickedDate = AppUtil.getCalendarInstance(this).apply { set(y, m, d, 0, 0, 0) }.let { (it.timeInMillis / 1000).toInt() }
            fragment.setFilter(pickedDate, false)
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).apply {
            // Days before today cannot be picked.
            datePicker.minDate = System.currentTimeMillis()
        }.show()
    }

    /** Today starts at the planned start; the other tabs at midnight of their day. */
    fun tabStart(position: Int = viewPager.currentItem): Int {
        // Without a spec, the current time is used.
        val start = spec()?.startTimeInSeconds ?: AppUtil.getCurrentTimeInterval()
        return when (position) {
            ResourceListingTabPagerAdapter.TAB_TODAY -> start
            ResourceListingTabPagerAdapter.TAB_TOMORROW -> (AppUtil.getCalendarInstance(this, start, 1440).timeInMillis / 1000).toInt()
            else -> if (pickedDate > 0) pickedDate else start
        }
    }

    fun getClearChipVisibility(): Boolean = clearChipVisible

    fun setClearChipVisibility(visible: Boolean) {
        clearChipVisible = visible
    }

    /** Clear: every tab drops its filters and lists again from its own start. */
    fun resetFilter(type: ResourceListingFragment.FilterType?) {
        // Every tab's values are reset, but only the tab on screen lists again now; the others get
        // their filter from showTab when shown.
        for (position in 0 until ResourceListingTabPagerAdapter.TABS_COUNT) {
            val fragment = listing(position) ?: continue
            fragment.resetValues()
            if (position == viewPager.currentItem) fragment.setFilter(tabStart(position), true)
        }
    }
}
