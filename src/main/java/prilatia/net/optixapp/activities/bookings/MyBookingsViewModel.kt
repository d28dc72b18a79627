/*
 * Loads every booking in one calendar month, page by page, and turns them into a flat list of date
 * section headers and booking rows for the attached view, with a marked section for today. The
 * public loadData records the month in fetchingDateYMD, resets the accumulator and starts the
 * private paged loadData. That method asks for 50 items per page and calls itself until the total
 * is reached or a page comes back empty. fetchingDateYMD, fetchingBookingItems and view are shared
 * between the calls and both callbacks, which use them to drop responses from a fetch that was
 * replaced. onViewDetached cancels pending requests.
 */
package prilatia.net.optixapp.activities.bookings

import android.content.Context
import io.reactivex.disposables.CompositeDisposable
import java.util.Date
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.adapters.MyBookingsAdapter
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.type.BookingAsType
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.DateYMD
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class MyBookingsViewModel(private val context: Context, private val bookAs: BookingAsType, private val bookingsRepository: BookingsRepository, private val userRepository: UserRepository): MyBookingsLifecycle.ViewModel {
    private var view: MyBookingsLifecycle.View? = null
    private val disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Replaced, not mutated, on each completed load, so it always holds the same list last passed
     * to dataLoaded.
     */
    var displayList = arrayListOf<MyBookingsAdapter.Item>()
        private set
    /**
     * Month of the last completed load; DateYMD(0, 0, 0) until one completes.
     */
    var selectedYMD: DateYMD = DateYMD(0, 0, 0)
        private set


    /**
     * Pages of the current fetch are added here; callbacks compare this reference by identity to
     * detect a newer fetch.
     */
    private var fetchingBookingItems = arrayListOf<BookingsQuery.Data1>()
    /**
     * Non-null only while a fetch is in flight; cleared on success, on error and on detach.
     */
    private var fetchingDateYMD: DateYMD? = null

    // Starts loading all bookings of the month of ymd, unless that month is already being fetched
    override fun loadData(ymd: DateYMD) {
        val fetchingDate = fetchingDateYMD
        // A second request for the same year and month is ignored while the first is in flight,
        // whatever the day; a different month goes ahead and replaces the fetch.
        if (fetchingDate != null && fetchingDate.year == ymd.year && fetchingDate.month == ymd.month) return
        fetchingDateYMD = ymd

        view?.showRefreshing(true, animation = false)
        // A new list, so callbacks still pending from the previous fetch fail the identity check
        // and do nothing.
        fetchingBookingItems = arrayListOf<BookingsQuery.Data1>()

        loadData(ymd, 1)
    }

    // Load data with page
    private fun loadData(currentDate: DateYMD, page: Int) {
        val timezone = AppUtil.getDeviceTimezone()
        // start is day 1 of month index month - 1 at midnight, and end is one second before day 1
        // of the next index, so the range covers exactly one month.
        val start = AppUtil.getTimestamp(context, timezone, currentDate.year, currentDate.month - 1, 1,0, 0, 0)
        val end = AppUtil.getTimestamp(context, timezone, currentDate.year, currentDate.month, 1,0, 0, -1)

        // Captured now so each callback can tell whether fetchingBookingItems was swapped by a
        // newer loadData call.
        val accumulator = fetchingBookingItems
        disposable.addAll(bookingsRepository.getBookingList(start, end, 50, page, bookAs)
            .withDefaultThreading()
            .subscribe({ bookingList ->
                val fetchingDate = fetchingDateYMD
                if (fetchingDate == null || currentDate.isEqual(fetchingDate) == false || accumulator !== fetchingBookingItems) return@subscribe

                fetchingBookingItems.addAll(bookingList.data())
                // With total 120, pages 1, 2 and 3 bring 50 + 50 + 20 items. The empty-page check
                // stops the paging if total overstates what the server returns.
                if (bookingList.total() > fetchingBookingItems.size && bookingList.data().isNotEmpty()) {
                    loadData(currentDate, page + 1)
                    return@subscribe
                }

                val items = arrayListOf<MyBookingsAdapter.Item>()
                var todayFlagPosition = -1
                if (fetchingBookingItems.isNotEmpty()) {
                    val today = DateYMD(timezone, Date())
                    // Sorting by start time groups bookings of the same day together, so a header
                    // is emitted only when the day changes.
                    val sortedBookingItems = fetchingBookingItems.sortedBy { it.start_timestamp() }
                    var curYMD = DateYMD(0, 0, 0)
                    var noBookingsToday = false
                    val cal = AppUtil.getCalendarInstance(timezone)
                    for (bookingInfo in sortedBookingItems) {
                        cal.timeInMillis = bookingInfo.start_timestamp().toLong() * 1000
                        val fYmd = DateYMD(cal, cal.time)
                        if (fYmd.isEqual(curYMD) == false) {
                            // A booking on today gets the today header, and todayFlagPosition
                            // points at it.
                            if (fYmd.isEqual(today)) {
                                noBookingsToday = true
                                items.add(MyBookingsAdapter.SectionItem(String.format(context.getString(R.string.activityMyBookings_TodaySectionDate), AppUtil.dateStringMMMDD(context, (Date().time / 1000).toInt(), timezone)), true)) // today section
                                todayFlagPosition = items.size - 1
                            } else {
                                // For the first day in the current month after today, when no
                                // today header exists yet, a "no bookings today" header is placed
                                // before that day's header.
                                if (fYmd.year == today.year && fYmd.month == today.month && fYmd.day > today.day && !noBookingsToday) {
                                    noBookingsToday = true
                                    items.add(MyBookingsAdapter.SectionItem(String.format(context.getString(R.string.activityMyBookings_TodaySectionDateNoBookings), AppUtil.dateStringMMMDD(context, (Date().time / 1000).toInt(), timezone)), true)) // today section
                                    todayFlagPosition = items.size - 1
                                }
                                items.add(MyBookingsAdapter.SectionItem(AppUtil.dateStringDDDMMMDD(context, bookingInfo.start_timestamp(), timezone), false))
                            }
                            curYMD = fYmd
                        }
                        items.add(MyBookingsAdapter.BookingItem(bookingInfo))
                    }

                    // If the loaded month is the current one and every booking is before today,
                    // the "no bookings today" header goes at the end. An empty month gets no
                    // header and keeps position -1.
                    if (fetchingDateYMD!!.year == today.year && fetchingDateYMD!!.month == today.month && !noBookingsToday) {
                        items.add(MyBookingsAdapter.SectionItem(String.format(context.getString(R.string.activityMyBookings_TodaySectionDateNoBookings), AppUtil.dateStringMMMDD(context, (Date().time / 1000).toInt(), timezone)), true)) // today section
                        todayFlagPosition = items.size - 1
                    }
                }

                selectedYMD = fetchingDateYMD ?: DateYMD(0, 0, 0)
                fetchingDateYMD = null
                view?.showRefreshing(false, animation = false)
                displayList = items
                view?.dataLoaded(items, todayFlagPosition)
            }, {
                val fetchingDate = fetchingDateYMD
                // Same stale-response check as on success, so an error from a replaced fetch is
                // not shown.
                if (fetchingDate == null || currentDate.isEqual(fetchingDate) == false || accumulator !== fetchingBookingItems) return@subscribe

                // Clearing this lets the same month be requested again after a failure.
                fetchingDateYMD = null
                view?.showError(it)
                view?.showRefreshing(false, animation = false)
            }))
    }






    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws if the view does not implement MyBookingsLifecycle.View.
        view = callback as MyBookingsLifecycle.View
    }

    override fun onViewDetached() {
        // clear disposes pending requests but keeps the container usable; resetting
        // fetchingDateYMD keeps the next loadData from being ignored.
        disposable.clear()
        fetchingDateYMD = null
        view = null
    }
}
