/*
 * Exercises desk booking end to end against the server that BookingSession queries. It covers the
 * listing of desk areas, booking one desk with the best plan, the scheduler's length limits,
 * picking several desks, refusals, and how the venue location changes the areas and plans offered.
 * Tests start activities from a spec id made by BookingSession.deskSpec or repo.planDeskBooking,
 * act on views or adapter items, and then check the result intent or query the server through
 * deskBookingsAt. Repository calls are subscribed with callbacks that set a local variable, and an
 * await on that variable orders the steps.
 */
package prilatia.net.optixapp.bookings

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.bookings.desk.DeskBookingsSchedulerActivity
import prilatia.net.optixapp.bookings.desk.DeskListingListAdapter
import prilatia.net.optixapp.bookings.desk.MultiDeskSelectionActivity
import prilatia.net.optixapp.bookings.desk.SingleDeskBookingConfirmationActivity
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.GraphqlException

@RunWith(RobolectricTestRunner::class)
class DeskBookingTest : BookingTest() {

    /**
     * Asks the server for DESK bookings whose start equals start exactly, since the from and to
     * bounds are the same timestamp, and returns their resources and plan names. An empty array
     * means nothing is booked at that time.
     */
    private fun deskBookingsAt(start: Int) = BookingSession.server(app, "{ bookings(organization_id: \"18597\", booked_as: DESK, " +
            "start_timestamp_from: $start, start_timestamp_to: $start) { data { resource { resource_id } plan_usage { plan { name } } } } }")
            .getJSONObject("bookings").getJSONArray("data")

    @Test
    fun theDeskListingShowsOneRowPerArea() {
        // The listing shows desks because EXTRA_BOOKING_TYPE is the desk type; the spec comes from
        // planDeskBooking for weekday(4, 9).
        val activity = Robolectric.buildActivity(RoomListingActivity::class.java, Intent(app, RoomListingActivity::class.java)
                .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, repo.planDeskBooking(BookingSession.weekday(4, 9)))
                .putExtra(RoomListingActivity.EXTRA_BOOKING_TYPE, Workspace.BOOKING_TYPE_DESK)).setup().visible().get()
        // Re-evaluated on each call because the current listing and its adapter appear later. The
        // safe cast yields null until a DeskListingListAdapter is attached, and the count check
        // then treats the count as 0.
        val list = { activity.currentListing()!!.view!!.findViewById<RecyclerView>(R.id.workspaceListView).adapter as? DeskListingListAdapter }
        await { (list()?.itemCount ?: 0) > 0 }
        // One row is expected for the single area, which reports 3 free desks.
        assertEquals(1, list()!!.itemCount)
        assertEquals("Open desks", list()!!.getItem(0).availability.title)
        assertEquals(3, list()!!.getItem(0).availability.availableWorkspacesCount)
    }

    /**
     * Booking one desk from the confirmation must store it with the Hot desk monthly plan and
     * close the screen with RESULT_OK.
     */
    @Test
    fun oneDeskIsBookedWithTheBestPlan() {
        val start = BookingSession.weekday(5, 9)
        val activity = Robolectric.buildActivity(SingleDeskBookingConfirmationActivity::class.java,
                Intent(app, SingleDeskBookingConfirmationActivity::class.java)
                        .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, BookingSession.deskSpec(repo, start, 4))).setup().get()
        // The book button is pressed only after the cost list has an adapter, that is, once costs
        // are shown.
        await { activity.findViewById<ListView>(R.id.cost_list_view).adapter != null }
        activity.findViewById<Button>(R.id.book_button).performClick()
        // Polls the server until exactly one desk booking starts at start, then checks the plan of
        // its first plan usage.
        await { deskBookingsAt(start).length() == 1 }
        assertEquals("Hot desk monthly", deskBookingsAt(start).getJSONObject(0).getJSONArray("plan_usage").getJSONObject(0)
                .getJSONObject("plan").getString("name"))
        // The result code is read only after the activity is finishing.
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /**
     * The scheduler's save button must follow the allowed booking length as the selection changes.
     */
    @Test
    fun theDeskTimeCanBeSavedOnlyWithinTheDurationLimits() {
        val spec = BookingSession.deskSpec(repo, BookingSession.weekday(4, 9), 4)
        val activity = Robolectric.buildActivity(DeskBookingsSchedulerActivity::class.java,
                DeskBookingsSchedulerActivity.getDeskStartingIntent(app, spec)).setup().get()
        val save = activity.findViewById<Button>(R.id.action_button_room_save)
        // A span of 550 - 540 = 10 is refused, so save stays disabled.
        activity.selectionDidChange(540, 550, true)
        assertFalse(save.isEnabled)
        // Widening the span to 660 - 540 = 120 is accepted and enables save; the limit therefore
        // lies between these two lengths.
        activity.selectionDidChange(540, 660, true)
        assertTrue(save.isEnabled)
        // Saving returns RESULT_OK with the new end under selectedEndTime.
        save.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.hasExtra("selectedEndTime"))
    }

    /**
     * Desks picked together in the multi-desk screen must become one booking per chosen desk.
     */
    @Test
    fun severalDesksAreBookedTogether() {
        val start = BookingSession.weekday(6, 9)
        // This screen reads the spec id from the literal bookingSpecId key, while its result uses
        // EXTRA_BOOKING_SPEC_ID.
        val activity = Robolectric.buildActivity(MultiDeskSelectionActivity::class.java, Intent(app, MultiDeskSelectionActivity::class.java)
                .putExtra("bookingSpecId", BookingSession.deskSpec(repo, start, 3))).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.desksRecyclerView)
        // Waits until all three desks are listed.
        await { (list.adapter?.itemCount ?: 0) == 3 }
        val desks = (list.adapter as MultiDeskSelectionActivity.DeskSelectionAdapter).items
        // Sets the selection directly on the adapter items rather than through row clicks; the
        // desks at index 1 and 2 are chosen.
        desks[1].selected = true
        desks[2].selected = true
        activity.findViewById<Button>(R.id.doneButton).performClick()
        // The done click returns the spec, now carrying the chosen desks, in the result intent.
        await { shadowOf(activity).resultIntent != null }
        var done = false
        // Books the returned spec id; done flips in the success callback, and the error callback
        // throws any failure.
        repo.createBooking(shadowOf(activity).resultIntent.getIntExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, -1))
                .subscribe({ done = true }, { throw it })
        await { done }
        // Compares with the count of selected items rather than a fixed 2, so a desk already
        // selected when the list loaded would also be expected on the server.
        assertEquals(desks.count { it.selected }, deskBookingsAt(start).length())
    }

    /**
     * Done with no desk chosen must not return a result, and a spec forced to hold no desks must
     * fail with Booking Failed.
     */
    @Test
    fun noDeskChosenIsRefusedAndABookingWithoutDeskIsABookingError() {
        val spec = BookingSession.deskSpec(repo, BookingSession.weekday(6, 14), 2)
        val activity = Robolectric.buildActivity(MultiDeskSelectionActivity::class.java, Intent(app, MultiDeskSelectionActivity::class.java)
                .putExtra("bookingSpecId", spec)).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.desksRecyclerView)
        await { (list.adapter?.itemCount ?: 0) == 3 }
        (list.adapter as MultiDeskSelectionActivity.DeskSelectionAdapter).items.forEach { it.selected = false }
        // Every item was deselected just above, so this click has no desk to return.
        activity.findViewById<Button>(R.id.doneButton).performClick()
        // Settles with 500 before checking; a null result intent shows the click was refused.
        BookingSession.settle(500)
        assertNull(shadowOf(activity).resultIntent)
        var error: Throwable? = null
        // Bypasses the screen: edit sets selectedMultipleResources to an empty list, and
        // createBooking runs on that spec. The error is kept for the checks below.
        repo.createBooking(repo.planner.editor(spec).edit { selectedMultipleResources = emptyList() }).subscribe({ }, { error = it })
        await { error != null }
        // The cast expects a GraphqlException; any other error type fails here with a
        // ClassCastException.
        assertEquals("Booking Failed", (error as GraphqlException).errorMessage)
    }

    /**
     * The areas listed at location 301 must be replaced by those of 302 once the venue location is
     * switched.
     */
    @Test
    fun thePiersDesksAreNotListedAfterSwitchingToTheMarket() {
        val start = BookingSession.weekday(3, 10)
        // The spec ends 3 * 3600 = 10,800 seconds after start.
        val spec = repo.planner.editor(repo.planDeskBooking(start)).edit { endTimeInSeconds = start + 3 * 3600 }
        // Queries availability at one location for the same spec and returns the area titles in
        // the order the server gives them.
        fun areas(location: Int): List<String?> {
            var found: List<ResourceAvailability>? = null
            repo.getResourceAvailability(location, spec).subscribe({ found = it }, { throw it })
            await { found != null }
            return found!!.map { it.title }
        }
        assertEquals(listOf("Open desks"), areas(301))
        // Switches the selected venue location through the app component before 302 is listed.
        PrilatiaApplication.appComponent(app).venueRepository().selectVenueLocation(302)
        assertEquals(listOf("Quiet desks"), areas(302))
    }

    /**
     * Validating desk 4301 at this time must not offer the plan named Hot desk monthly.
     */
    @Test
    fun thePiersDeskPlanIsNotOfferedAtTheMarket() {
        var costs: BookingCosts? = null
        // Only the plan list is checked; the error callback throws any validation error.
        repo.validateBooking(listOf(4301), null, BookingSession.weekday(3, 10), null, 3600, useBestPlan = true).subscribe({ costs = it }, { throw it })
        await { costs != null }
        assertFalse(costs!!.availablePlanList.any { it.name == "Hot desk monthly" })
    }
}
