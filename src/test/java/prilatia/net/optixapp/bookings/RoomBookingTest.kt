/*
 * Covers room booking: the listing of free rooms, the room detail page and favourites, and the
 * filtering of empty areas. It also covers error dialogs and booking from the confirmation page
 * with an invitee, a weekly repeat or a Skype meeting. Screens are built from a spec id made by
 * validated. Sub-screens are not run; they are answered with receiveResult on the intent the
 * activity started. Outcomes are checked on the server through stored, favourites or
 * BookingSession.server, or through the repository's validation errors.
 */
package prilatia.net.optixapp.bookings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.bookings.RoomBookingDetailActivity
import prilatia.net.optixapp.activities.bookings.RoomDetailsActivity
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.activities.bookings.comfirmation.RoomBookingConfirmationActivity
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.filterOutEmptyBookingGroups
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.bookings.resource.RoomListingListAdapter
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.homepage.SignedIn.await

@RunWith(RobolectricTestRunner::class)
class RoomBookingTest : BookingTest() {

    /**
     * Starts the room listing for a spec id and a booking type and makes it visible.
     */
    private fun listing(specId: Int, type: String): RoomListingActivity = Robolectric.buildActivity(RoomListingActivity::class.java,
            Intent(app, RoomListingActivity::class.java)
                    .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, specId)
                    .putExtra(RoomListingActivity.EXTRA_BOOKING_TYPE, type)).setup().visible().get()

    @Test
    fun roomListingShowsTheRoomsFreeThatDay() {
        val activity = listing(repo.planRoomBooking(BookingSession.weekday(0, 9)), Workspace.BOOKING_TYPE_ROOM)
        // Re-read on each call; yields null until the current listing holds a
        // RoomListingListAdapter.
        val list = { activity.currentListing()!!.view!!.findViewById<RecyclerView>(R.id.workspaceListView).adapter as? RoomListingListAdapter }
        await { (list()?.itemCount ?: 0) > 0 }
        // Null titles are dropped and the rest sorted, so only the set of three room names counts.
        assertEquals(listOf("Anchor", "Buoy", "Lighthouse"), list()!!.getResources().mapNotNull { it.availability.title }.sorted())
    }

    /**
     * The detail page of room 4001 must show its name and amenities and store the room as a
     * favourite.
     */
    @Test
    fun roomDetailsShowTheRoomAndKeepItAsFavourite() {
        val activity = Robolectric.buildActivity(RoomDetailsActivity::class.java,
                Intent(app, RoomDetailsActivity::class.java).putExtra("workspaceId", 4001)).setup().get()
        // The title fills asynchronously, so the test waits for text before reading it.
        await { activity.findViewById<android.widget.TextView>(R.id.titleTextView).text.isNotEmpty() }
        assertEquals("Lighthouse", activity.findViewById<android.widget.TextView>(R.id.titleTextView).text.toString())
        // Amenities are expected one per line.
        assertEquals("Wi-Fi\nScreen\nCoffee & tea", activity.findViewById<android.widget.TextView>(R.id.amenitiesTextView).text.toString())
        activity.findViewById<View>(R.id.favoriteCheckBox).performClick()
        // Waits until the server's favourites include 4001, then checks that the id is also
        // returned to the caller under fav_wsid.
        await { favourites().contains(4001) }
        assertEquals(4001, shadowOf(activity).resultIntent.getIntExtra("fav_wsid", -1))
    }

    /**
     * Detail page of room 4001, whose title the test above expects to be Lighthouse.
     */
    private fun lighthouseDetails(): RoomDetailsActivity = Robolectric.buildActivity(RoomDetailsActivity::class.java,
            Intent(app, RoomDetailsActivity::class.java).putExtra("workspaceId", 4001)).setup().get()

    /**
     * A favourite made by one user must not show up for the next user after a log-out.
     */
    @Test
    fun favouritesAreNotKeptForTheNextUserAfterLogOut() {
        val users = PrilatiaApplication.appComponent(app).userRepository()
        // Marks 4002 as a favourite through the user repository, looking the room up in the
        // workspaces held by APIVenueService.
        users.favoriteWorkspace(Workspace.getWorkspace(prilatia.net.optixapp.api.APIVenueService.workspaces, 4002), true)
        lighthouseDetails().logout()
        // Signs in a different user before the favourites are read again.
        BookingSession.signIn("sam@staff.example")
        var kept: List<Workspace>? = null
        users.favoriteWorkspaces().subscribe({ kept = it }, { throw it })
        await { kept != null }
        assertFalse(kept!!.any { it.wsId == 4002 })
    }

    /**
     * After the session cache is cleared, adding a favourite must keep the one already stored.
     */
    @Test
    fun aFavouriteMadeBeforeTheListLoadsKeepsTheOthers() {
        val users = PrilatiaApplication.appComponent(app).userRepository()
        users.favoriteWorkspace(Workspace.getWorkspace(prilatia.net.optixapp.api.APIVenueService.workspaces, 4003), true)
        // Waits for 4003 to reach the server before the cache is cleared.
        await { favourites().contains(4003) }
        prilatia.net.optixapp.user.UserPersistenceCache.clearSession()
        users.favoriteWorkspace(Workspace.getWorkspace(prilatia.net.optixapp.api.APIVenueService.workspaces, 4002), true)
        var kept: List<Workspace>? = null
        users.favoriteWorkspaces().subscribe({ kept = it }, { throw it })
        await { kept != null }
        // 4003 must still be present after 4002 is added.
        assertTrue(kept!!.any { it.wsId == 4003 })
    }

    /**
     * filterOutEmptyBookingGroups must drop this group, leaving an empty list.
     */
    @Test
    fun anAreaWithNoFreeSpacesIsLeftOut() {
        // Built directly as a group with isGroup true and an empty resource list.
        val area = ResourceAvailability(1, "Upper floor", null, null, null, 0, emptyList(), null, null, null, null, null, null, isGroup = true)
        io.reactivex.Flowable.just(listOf(area)).filterOutEmptyBookingGroups().test().assertValue(emptyList())
    }

    /**
     * A dialog that offers only a Retry button must still close on back.
     */
    @Test
    fun anErrorDialogWithoutDismissButtonClosesOnBack() {
        ApiErrorDialogUtil(lighthouseDetails(), 1, "Booking Failed", "The booking is outside of the opening hours", null, null, null,
                ApiErrorDialogButton("Retry", null))
        // Takes the latest dialog right after constructing ApiErrorDialogUtil, expecting it to be
        // the one that constructor showed.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.onBackPressed()
        assertFalse(dialog.isShowing)
    }

    /**
     * Reads the venue's favourites over REST and returns their ws_id values; the cast fails if the
     * reply is not a JSON array.
     */
    private fun favourites() = (BookingSession.rest(app, "workspaces/favorites/?venue_id=18597") as org.json.JSONArray)
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("ws_id") } }

    /**
     * A room confirmed with an invitee and a weekly repeat of three must be stored with both and
     * produce three bookings.
     */
    @Test
    fun confirmedRoomIsStoredWithAnInviteeAndAWeeklyRecurrence() {
        val start = BookingSession.weekday(1, 12)
        // Spec id for room 4002, one hour from start.
        val anchor = validated(4002, start, 3600)
        val activity = Robolectric.buildActivity(RoomBookingConfirmationActivity::class.java,
                Intent(app, RoomBookingConfirmationActivity::class.java).putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, anchor))
                .setup().get()
        // Adding invitees starts a screen for result; the next line answers it with Bob instead of
        // running that screen.
        activity.onClick_addInvitees(activity.findViewById(R.id.invitees_flexbox))
        val bob = ContactItem().apply { emailAddress = "bob@example.com"; firstname = "Bob"; lastname = "Chen"; userId = 502 }
        // receiveResult needs the intent the activity started, which is taken from the shadow.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("SELECTED_CONTACTS", arrayOf(bob)).putExtra("REMOVED_CONTACTS", arrayOf<ContactItem>()))
        // The recurring row also starts a screen for result, answered below.
        activity.findViewById<View>(R.id.booking_confirmation_recurring_row).performClick()
        // Weekly with count 3, and a day list holding only the start's weekday. dayOfWeek.value is
        // 1 for Monday, so a Wednesday gives index 2 and keeps WE. On a weekend no entry matches
        // and the list is empty.
        val weekly = BookingRecurrence("FREQ=WEEKLY;COUNT=3", RecurrenceFrequency.WEEKLY, 1, 3, -1, null, listOf("MO", "TU", "WE", "TH", "FR")
                .filterIndexed { i, _ -> i == java.time.Instant.ofEpochSecond(start.toLong()).atZone(BookingSession.zone).dayOfWeek.value - 1 }, "Every week")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("bookingRecurrence", weekly))
        BookingSession.settle()
        // The book button is the last Button inside its layout.
        primaryButton(activity.findViewById(R.id.booking_confirmation_book_button)).performClick()
        // Waits up to 30_000 for the booking at start, with its invitees and recurrence, to reach
        // the server.
        await(30_000) { stored(start) != null }
        val booking = stored(start)!!
        assertEquals("bob@example.com", booking.getJSONArray("invitees").getJSONObject(0).getJSONObject("user").getString("email"))
        assertEquals("WEEKLY", booking.getJSONObject("recurrence").getJSONObject("parts").getString("freq"))
        // The total of room 4002 bookings from start onward is expected to be 3, one per weekly
        // occurrence.
        assertEquals(3, BookingSession.server(app, "{ bookings(organization_id: \"18597\", resource_id: [\"4002\"], start_timestamp_from: $start) { total } }")
                .getJSONObject("bookings").getInt("total"))
    }

    /**
     * If the room is booked elsewhere while the confirmation is open, the next validation must
     * show an error dialog.
     */
    @Test
    fun aRoomTakenMeanwhileIsToldWhenTheConfirmationValidatesAgain() {
        val start = BookingSession.weekday(6, 11)
        val activity = Robolectric.buildActivity(RoomBookingConfirmationActivity::class.java,
                Intent(app, RoomBookingConfirmationActivity::class.java).putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, validated(4001, start, 3600)))
                .setup().get()
        // Same room, start and length as the open confirmation.
        repo.createBooking(validated(4001, start, 3600)).subscribe({ }, { throw it }) // booked meanwhile from elsewhere
        await { stored(start) != null }
        // The test answers the recurrence screen with an empty result intent, which triggers the
        // next validation.
        activity.findViewById<View>(R.id.booking_confirmation_recurring_row).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // Passes once any dialog is showing.
        await { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    /** Books the room from the confirmation page with its Skype switch (on by default) set as asked; gives the detail opened next. */
    private fun bookWithSkype(roomId: Int, start: Int, skype: Boolean): RoomBookingDetailActivity {
        // Confirmation page for the room, one hour from start.
        val confirm = Robolectric.buildActivity(RoomBookingConfirmationActivity::class.java, Intent(app, RoomBookingConfirmationActivity::class.java)
                .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, validated(roomId, start, 3600))).setup().get()
        // The switch is found inside the Skype row's view by its switchButton id.
        val switch = confirm.findViewById<View>(R.id.booking_confirmation_skype_meeting_switch).findViewById<SwitchCompat>(R.id.switchButton)
        // Checks the default, shown and checked, before the test sets the wanted value.
        assertTrue(switch.isShown && switch.isChecked)
        switch.isChecked = skype
        BookingSession.settle()
        primaryButton(confirm.findViewById(R.id.booking_confirmation_book_button)).performClick()
        // Drains the started intents in order. generateSequence ends at the first null, and
        // firstOrNull stays null until the detail activity has been started, so the wait repeats.
        val detail = await(30_000) { generateSequence { shadowOf(confirm).nextStartedActivity }
                .firstOrNull { it.component?.className == RoomBookingDetailActivity::class.java.name } }
        // Builds the detail from that intent and makes it visible so that the isShown checks work.
        return Robolectric.buildActivity(RoomBookingDetailActivity::class.java, detail).setup().visible().get()
    }

    /**
     * With Skype on, the detail must show a meeting link and a pass code; with Skype off, it must
     * show no Skype section.
     */
    @Test
    fun aSkypeMeetingAskedForOnConfirmationShowsOnTheBookingDetailAndNoneWithoutIt() {
        val on = bookWithSkype(4001, BookingSession.weekday(2, 9), true)
        // Waits for a link containing /static/meetings/; takeIf returns null until then.
        await { on.findViewById<TextView>(R.id.booking_detail_skype_meeting_link).text.takeIf { it.contains("/static/meetings/") } }
        assertTrue(on.findViewById<View>(R.id.booking_detail_skype_pass_code).isShown)
        val off = bookWithSkype(4001, BookingSession.weekday(2, 11), false)
        // The room name appearing shows the detail has loaded; settle then lets the Skype section
        // reach its final state.
        await { off.findViewById<TextView>(R.id.booking_detail_room_name_textview).text.takeIf { it == "Lighthouse" } }
        BookingSession.settle()
        assertFalse(off.findViewById<View>(R.id.booking_detail_skype_layout_holder).isShown)
    }

    /**
     * Room 4003 at weekday(0, 19) must fail validation with the opening-hours message.
     */
    @Test
    fun aBookingOutsideOpeningHoursIsRefused() {
        var error: Throwable? = null
        repo.validateBooking(listOf(4003), null, BookingSession.weekday(0, 19), null, 3600, useBestPlan = true).subscribe({ }, { error = it })
        await { error != null }
        // The message is read from detail, whereas the desk test reads errorMessage.
        assertEquals("The booking is outside of the opening hours", (error as GraphqlException).detail)
    }

    /**
     * Validating a weekly series must list the start times of the occurrences already taken.
     */
    @Test
    fun aRepeatingDraftListsTheWeeksThatAreTaken() {
        val start = BookingSession.weekday(3, 15)
        // Books the second week, start + 7 * 86400 = start + 604,800 seconds. Errors are ignored
        // here, and the server query below decides.
        repo.createBooking(validated(4003, start + 7 * 86400, 1800)).subscribe({ }, { })
        await { stored(start + 7 * 86400) != null }
        // Weekly, interval 1 and 3 occurrences, in the same positions as the recurrence in the
        // confirmation test.
        val weekly = BookingRecurrence("", RecurrenceFrequency.WEEKLY, 1, 3, -1, null, null, "")
        var costs: BookingCosts? = null
        repo.validateBooking(listOf(4003), null, start, null, 1800, null, weekly, useBestPlan = true).subscribe({ costs = it }, { throw it })
        await { costs != null }
        // Only the week-two start is expected among the conflicts.
        assertEquals(listOf(start + 7 * 86400), costs!!.recurrenceError)
    }

    /**
     * Spec id for a validated room booking, delegated to BookingSession.
     */
    private fun validated(roomId: Int, start: Int, seconds: Int) = BookingSession.validatedRoom(repo, roomId, start, seconds)

    /**
     * Returns the first booking that starts exactly at start, with its invitees and recurrence
     * frequency, or null when there is none.
     */
    private fun stored(start: Int) = BookingSession.server(app,
            "{ bookings(organization_id: \"18597\", start_timestamp_from: $start, start_timestamp_to: $start) { data { " +
                    "booking_id invitees { user { email } } recurrence { parts { freq } } } } }")
            .getJSONObject("bookings").getJSONArray("data").let { if (it.length() > 0) it.getJSONObject(0) else null }

    /**
     * Same depth-first walk as in BookingStepsTest, but returns the last Button; it throws
     * NoSuchElementException when the layout holds no Button.
     */
    private fun primaryButton(layout: ViewGroup): Button {
        val buttons = ArrayList<Button>()
        fun walk(v: View) { if (v is Button) buttons.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(layout)
        return buttons.last()
    }
}
