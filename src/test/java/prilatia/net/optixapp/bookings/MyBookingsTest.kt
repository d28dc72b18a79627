/*
 * Covers the member's own bookings. The tests check the month list against the server, cancelling,
 * answering an invitation, the read-only invitee list, editing a title, the tray for a booking in
 * progress, and what a log-out leaves behind. Bookings are made with booked and read back with
 * fetched, while listed, inviteeStatus and BookingSession.server query the server directly to
 * check outcomes. The detail and edit view models are built by hand with small views. DetailView
 * records the cancellation message and is kept in the view field, and EditView turns any reported
 * error into an AssertionError.
 */
package prilatia.net.optixapp.bookings

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.bookings.active.ActiveBookingBottomSheetFragment
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIBookingService
import prilatia.net.optixapp.activities.bookings.BookingEditLifecycle
import prilatia.net.optixapp.activities.bookings.BookingEditViewModel
import prilatia.net.optixapp.activities.bookings.BookingInviteesActivity
import prilatia.net.optixapp.activities.bookings.MyBookingsActivity
import prilatia.net.optixapp.activities.bookings.RoomBookingDetailLifecycle
import prilatia.net.optixapp.activities.bookings.RoomBookingDetailViewModel
import prilatia.net.optixapp.adapters.MyBookingsAdapter
import prilatia.net.optixapp.homepage.SignedIn
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.TimeSource

@RunWith(RobolectricTestRunner::class)
class MyBookingsTest : BookingTest() {

    /**
     * Creates a real booking of roomId lasting seconds from start and returns what the repository
     * delivered. The await guarantees the booking exists before the caller goes on.
     */
    private fun booked(roomId: Int, start: Int, seconds: Int): BookingInfo {
        var info: BookingInfo? = null
        repo.createBooking(BookingSession.validatedRoom(repo, roomId, start, seconds)).subscribe({ info = it }, { throw it })
        await { info != null }
        return info!!
    }

    /**
     * Reads a booking by id from the repository, waiting for the callback.
     */
    private fun fetched(id: Int): BookingInfo {
        var info: BookingInfo? = null
        repo.getBooking(id).subscribe({ info = it }, { throw it })
        await { info != null }
        return info!!
    }

    /**
     * The room bookings shown must be exactly those the server holds for the current month.
     */
    @Test
    fun myBookingsShowTheMonthsRoomBookingsOfTheServer() {
        val activity = Robolectric.buildActivity(MyBookingsActivity::class.java,
                MyBookingsActivity.getStartingIntent(app, Workspace.BOOKING_TYPE_ROOM)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.bookingsRecyclerView)
        // Waits until at least one booking row exists; other item types in the adapter are ignored
        // throughout.
        await { (list.adapter as MyBookingsAdapter).items.any { it is MyBookingsAdapter.BookingItem } }
        // The month window uses the default time zone. from is midnight on the 1st, and to is one
        // second before midnight on the 1st of the next month: for a 30-day month with no clock
        // change, that is 30 * 86400 - 1 seconds after from.
        val zone = ZoneId.of(TimeZone.getDefault().id)
        val first = LocalDate.now(zone).withDayOfMonth(1)
        val from = first.atStartOfDay(zone).toEpochSecond()
        val to = first.plusMonths(1).atStartOfDay(zone).toEpochSecond() - 1
        // Asks for up to 50 ROOM bookings starting within that window.
        val server = BookingSession.server(app, "{ bookings(organization_id: \"18597\", booked_as: ROOM, start_timestamp_from: $from, " +
                "start_timestamp_to: $to, limit: 50) { data { booking_id } } }").getJSONObject("bookings").getJSONArray("data")
        val shown = (list.adapter as MyBookingsAdapter).items.filterIsInstance<MyBookingsAdapter.BookingItem>().map { it.booking.booking_id() }
        // Both lists are sorted, so only membership counts and not display order; ids are compared
        // as strings.
        assertEquals((0 until server.length()).map { server.getJSONObject(it).getString("booking_id") }.sorted(), shown.sorted())
    }

    /**
     * A future booking cancelled by its owner must report the cancel toast. It must then appear
     * only when cancelled bookings are included.
     */
    @Test
    fun theOwnerCancelsAFutureBooking() {
        val booking = booked(4003, BookingSession.weekday(0, 16), 1800)
        var message: String? = null
        // The view model reads the booking from the booking extra of a plain Intent, with no
        // activity around it.
        val viewModel = RoomBookingDetailViewModel(Intent().putExtra("booking", booking), app, TimeSource(),
                PrilatiaApplication.appComponent(app).venueRepository(), repo)
        // The view is stored in the view field so that the wait below can read its cancelled
        // value.
        viewModel.onViewAttached(DetailView().also { view = it })
        viewModel.cancelBooking(false)
        await { view.cancelled != null }
        assertEquals(app.getString(R.string.activityBookingDetailActivity_cancel_toast), view.cancelled)
        // Maps [false, true] to listed(id, false) and listed(id, true): the booking must be absent
        // without cancelled bookings and present with them.
        assertEquals(listOf(false, true), listOf(false, true).map { listed(booking.bookingId, it) })
    }

    /**
     * Accepting invitation 6001 must set the status of invitee 501 to ATTENDING on the server.
     */
    @Test
    fun anInviteeAnswersGoing() {
        val invitation = fetched(6001)
        val viewModel = RoomBookingDetailViewModel(Intent().putExtra("booking", invitation), app, TimeSource(),
                PrilatiaApplication.appComponent(app).venueRepository(), repo)
        viewModel.onViewAttached(DetailView().also { view = it })
        viewModel.acceptBookingInvitation()
        // Polls the server until the status changes; inviteeStatus throws if user 501 is not among
        // the invitees.
        await { inviteeStatus(6001) == "ATTENDING" }
    }

    /**
     * The invitee list shows names and answers but offers no way to remove anyone.
     */
    @Test
    fun theInviteesListIsReadOnly() {
        // A known user 502 who is going, and an e-mail-only guest with id 0 and status NEW.
        val bob = Participant(502).apply { firstname = "Bob"; lastname = "Chen"; invitationStatus = Participant.InvitationStatus.ATTENDING }
        val guest = Participant(0).apply { email = "guest@other.example"; invitationStatus = Participant.InvitationStatus.NEW }
        val activity = Robolectric.buildActivity(BookingInviteesActivity::class.java, Intent(app, BookingInviteesActivity::class.java)
                .putParcelableArrayListExtra(BookingInviteesActivity.PARTICIPANTS, arrayListOf(bob, guest))
                .putExtra(BookingInviteesActivity.ORGANIZER_USER_ID, 501)).setup().visible().get()
        // The organizer id 501 matches neither participant, and both rows are expected.
        val list = activity.findViewById<android.widget.ListView>(R.id.booking_invitees_list_view)
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Bob Chen", row.findViewById<android.widget.TextView>(R.id.titleTextView).text.toString())
        // ATTENDING must read as the going label.
        assertEquals(app.getString(R.string.invitee_status_going), row.findViewById<android.widget.TextView>(R.id.subtitleTextView).text.toString())
        // The remove icon is hidden, which is what makes the row read-only.
        assertEquals(View.GONE, row.findViewById<View>(R.id.removeImageView).visibility)
    }

    /**
     * A new title saved through the edit view model must be stored on the server.
     */
    @Test
    fun anEditedTitleIsSaved() {
        val booking = booked(4003, BookingSession.weekday(1, 16), 1800)
        // This view model takes the booking under bookingInfo, a different key from the booking
        // key the detail view model uses.
        val viewModel = BookingEditViewModel(Intent().putExtra("bookingInfo", booking).putExtra("changeMultipleBooking", false),
                app, TimeSource(), repo, PrilatiaApplication.appComponent(app).venueRepository())
        viewModel.onViewAttached(EditView())
        viewModel.setBookingTitle("Renamed")
        viewModel.updateRoomBooking()
        // Waits until the view model records save as the cause of dismissal; the stored title is
        // fetched only after that.
        await { viewModel.activityDismissionTriggeredBy == "save" }
        assertEquals("Renamed", fetched(booking.bookingId).bookingTitle)
    }

    /**
     * A booking in progress must show in the tray with its time, must not be extendable into the
     * booking right after it, and must be endable.
     */
    @Test
    fun theTrayEndsTheBookingInProgressAndRefusesAnExtensionIntoTheNextBooking() {
        val now = (System.currentTimeMillis() / 1000).toInt()
        // Rounds now down to a quarter hour: for now = 1000, 1000 - 1000 % 900 = 900. The
        // hour-long booking is therefore already running.
        val start = now - now % 900
        val running = booked(4201, start, 3600)
        // A second booking of the same room starts the moment the first ends, leaving no free time
        // to extend into.
        booked(4201, start + 3600, 3600)
        val activity = Robolectric.buildActivity(RoomListingActivity::class.java, Intent(app, RoomListingActivity::class.java)
                .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, repo.planRoomBooking())).setup().visible().get()
        // Looks the tray fragment up by its tag on each call, since it is added after the listing
        // loads.
        val tray = { activity.supportFragmentManager.findFragmentByTag(ActiveBookingBottomSheetFragment.TAG)?.view }
        await { tray()?.findViewById<LinearLayout>(R.id.activeBookingsLayout)?.childCount == 1 }
        val row = tray()!!.findViewById<LinearLayout>(R.id.activeBookingsLayout).getChildAt(0)
        // The row's subtitle must equal the time text the booking formats for itself.
        assertEquals(running.getBookingTimeString(app), row.findViewById<TextView>(R.id.subtitleTextView).text.toString())

        row.findViewById<View>(R.id.extendButton).performClick()
        // Extend opens a dialog with a list of options; the first option is chosen next.
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        // After the choice, the test waits for a showing AlertDialog without a list, meaning a
        // plain message.
        await { ShadowDialog.getLatestDialog().let { it is AlertDialog && it.isShowing && it.listView == null } }
        // The refused extension must leave the checkout time as it was booked.
        assertEquals(running.checkoutTime, fetched(running.bookingId).checkoutTime)

        // Closes the message before pressing end, then confirms with the positive button.
        ShadowDialog.getLatestDialog().dismiss()
        row.findViewById<View>(R.id.endButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls the server until the booking has an ended timestamp.
        await { BookingSession.server(app, "{ booking(booking_id: \"${running.bookingId}\") { ended_timestamp } }")
                .getJSONObject("booking").opt("ended_timestamp") != JSONObject.NULL }
    }

    /**
     * A booking running for one user must not appear as active after that user logs out and
     * another signs in.
     */
    @Test
    fun theBookingInProgressIsNotShownToTheNextUserAfterLogOut() {
        val booking = booked(4201, (System.currentTimeMillis() / 1000).toInt(), 1800)
        // Local helper that waits for the active room bookings of whoever is signed in.
        fun active() = await(repo.getActiveBookings(app, false, APIBookingService.MyBookingsCategory.ROOM))
        assertEquals(1, active().size)
        // Logs out through a listing activity; a staff user without a venue then signs in.
        Robolectric.buildActivity(RoomListingActivity::class.java, Intent(app, RoomListingActivity::class.java)
                .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, repo.planRoomBooking())).setup().get().logout()
        SignedIn.start("sam@staff.example", null, venue = false)
        // The new user sees no active booking.
        assertEquals(0, active().size)
        BookingSession.server(BookingSession.signIn(), "mutation { bookingsCommit(input: { bookings: [{ booking_id: " +
                "\"${booking.bookingId}\", is_cancelled: true }] }) { bookings { booking_id } } }") // the room is free again for the other tests
    }

    /**
     * Set by the tests that build a DetailView, so later waits can read it.
     */
    private lateinit var view: DetailView

    /**
     * Tells whether booking id is among the organization's bookings on the server, with or without
     * cancelled ones; ids are compared as strings.
     */
    private fun listed(id: Int, includeCancelled: Boolean) = BookingSession.server(app,
            "{ bookings(organization_id: \"18597\", include_cancelled: $includeCancelled) { data { booking_id } } }")
            .getJSONObject("bookings").getJSONArray("data").let { a ->
                (0 until a.length()).any { a.getJSONObject(it).getString("booking_id") == id.toString() }
            }

    /**
     * Returns the status of user 501 among the booking's invitees; first throws
     * NoSuchElementException when that user is absent.
     */
    private fun inviteeStatus(id: Int) = BookingSession.server(app, "{ booking(booking_id: \"$id\") { invitees { user { user_id } status } } }")
            .getJSONObject("booking").getJSONArray("invitees").let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.first { it.getJSONObject("user").getString("user_id") == "501" }.getString("status")
            }

    /**
     * A view that keeps only the cancellation message; every other callback does nothing. The
     * class is open so tests can extend it.
     */
    open class DetailView : RoomBookingDetailLifecycle.View {
        var cancelled: String? = null
        override fun showError(t: Throwable, fallbackMessage: String?) {}
        override fun showRefreshing(refreshing: Boolean, animation: Boolean) {}
        override fun showWorkspaceImage(imageUrl: String) {}
        override fun showSkypeMeetingLayout(bookingInfo: BookingInfo) {}
        override fun showParticipants(bookingInfo: BookingInfo) {}
        override fun onBookingCancelled(message: String) { cancelled = message }
    }

    /**
     * An edit view whose showError throws an AssertionError carrying the reason; the other
     * callbacks do nothing.
     */
    class EditView : BookingEditLifecycle.View {
        override fun enableTitleEditing(enabled: Boolean) {}
        override fun enableParticipantsEditing(enabled: Boolean) {}
        override fun enableNotesEditing(enabled: Boolean) {}
        override fun showRefreshing(refreshing: Boolean, noDelay: Boolean) {}
        override fun enableButtons(enabled: Boolean) {}
        override fun showError(code: Int, type: String?, reason: String?) = throw AssertionError(reason)
        override fun showBookingAlreadyEndedDialog() {}
        override fun setupRecurringBookingRow(enabled: Boolean, recurrence: BookingRecurrence?, conflicts: List<Int>?) {}
        override fun openBookingScheduler(bookingInfo: BookingInfo, workspace: Workspace, startTime: Int, endTime: Int) {}
    }
}
