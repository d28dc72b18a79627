/*
 * Drives the booking screens that sit between room choice and confirmation under Robolectric. Each
 * test builds one activity from an intent carrying a booking spec id or contact arrays, acts on
 * its views, and then reads the started intent or the result intent. Specs are created through
 * BookingSession helpers and the shared repo, and the planner turns a spec id back into its data
 * when a test checks what a screen saved. Loading is asynchronous, so every read of adapter
 * contents sits behind an await on a condition.
 */
package prilatia.net.optixapp.bookings

import prilatia.net.optixapp.bookings.adapter.BookingCostAdapterWithIcon
import prilatia.net.optixapp.dataModels.Invoice
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity
import prilatia.net.optixapp.activities.bookings.PlanSelectionActivity
import prilatia.net.optixapp.activities.bookings.RecurrenceSelectionActivity
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.activities.bookings.comfirmation.RoomBookingConfirmationActivity
import prilatia.net.optixapp.activities.bookings.comfirmation.SearchInviteesActivity
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.adapters.PlansAdapter
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.dataModels.Allowance

/** The steps between choosing a room and confirming it: time, recurrence, invitees and the paying plan. */
@RunWith(RobolectricTestRunner::class)
class BookingStepsTest : BookingTest() {

    /**
     * Collects every Button under layout, including layout itself if it is one, in depth-first
     * pre-order. The list order therefore follows the child order of the view tree, and callers
     * pick a button by its position in it.
     */
    private fun buttons(layout: ViewGroup): List<Button> {
        val out = ArrayList<Button>()
        // Recurses through each ViewGroup's children by index; a view that is not a ViewGroup ends
        // the branch.
        fun walk(v: View) { if (v is Button) out.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(layout)
        return out
    }

    /**
     * Saving from the scheduler must start the confirmation screen. It must also hand that screen
     * a spec whose start time of day is 11 * 60 = 660 minutes in BookingSession.zone, matching the
     * hour passed to weekday.
     */
    @Test
    fun moreOptionsOnTheSchedulerValidatesAndOpensTheConfirmation() {
        // Spec id for room 4002 lasting 3600 seconds; the scheduler's starting intent is built
        // from it.
        val spec = BookingSession.validatedRoom(repo, 4002, BookingSession.weekday(4, 11), 3600)
        val activity = Robolectric.buildActivity(BookingSchedulerActivity::class.java, BookingSchedulerActivity.getStartingIntent(app, spec))
                .setup().visible().get()
        // Lets pending work settle after setup, before the button is pressed.
        BookingSession.settle()
        // Takes the first Button found inside the next_button layout. If there are several buttons
        // there, the order from buttons() decides which one is pressed.
        buttons(activity.findViewById(R.id.next_button)).first().performClick()
        // The next activity is started asynchronously, so the test waits until one is queued
        // before popping it with nextStartedActivity.
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RoomBookingConfirmationActivity::class.java.name, next.component!!.className)
        // Resolves the spec id the confirmation intent carries, with -1 when the extra is missing.
        // It turns the spec's start seconds into a time in BookingSession.zone and compares
        // minutes of day: 11:00 gives 11 * 60 + 0 = 660.
        assertEquals(11 * 60, repo.planner.getSpec(next.getIntExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, -1)).startTimeInSeconds
                .let { java.time.Instant.ofEpochSecond(it.toLong()).atZone(BookingSession.zone).let { t -> t.hour * 60 + t.minute } })
    }

    /**
     * Choosing every week must mark the one later week that is already booked and return a weekly
     * recurrence.
     */
    @Test
    fun weeklyRecurrenceIsValidatedAndItsTakenWeeksShown() {
        val start = BookingSession.weekday(4, 16)
        // Pre-books the same room two weeks later, 14 * 86400 = 1,209,600 seconds after start; the
        // error callback throws whatever the create call reports.
        repo.createBooking(BookingSession.validatedRoom(repo, 4001, start + 14 * 86400, 3600)).subscribe({ }, { throw it })
        // The recurrence screen reads the spec id from EXTRA_BOOKING_SPEC_ID, the same key the
        // scheduler's confirmation intent uses.
        val activity = Robolectric.buildActivity(RecurrenceSelectionActivity::class.java, Intent(app, RecurrenceSelectionActivity::class.java)
                .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, BookingSession.validatedRoom(repo, 4001, start, 3600))).setup().get()
        activity.findViewById<View>(R.id.recurrence_selection_every_week).performClick()
        // The conflict layout is filled asynchronously, so the count is read only after the layout
        // becomes visible.
        await { activity.findViewById<View>(R.id.recurrence_conflict_layout).visibility == View.VISIBLE }
        // The badge text counts conflicting occurrences; one is expected, the booking made two
        // weeks after start.
        assertEquals("1", activity.findViewById<View>(R.id.recurrence_selection_conflict).findViewById<TextView>(R.id.unreadCountTextView).text.toString())
        // The result is read straight after the click, with no further step, and the recurrence is
        // carried under the bookingRecurrence key.
        val recurrence = shadowOf(activity).resultIntent.getParcelableExtra<BookingRecurrence>("bookingRecurrence")!!
        assertEquals(RecurrenceFrequency.WEEKLY, recurrence.freq)
    }

    /**
     * A contact typed by name and picked from the suggestions must come back as the only selected
     * invitee.
     */
    @Test
    fun aMemberFoundByNameBecomesTheInvitee() {
        // Both contact arrays start empty, so nothing is preselected or excluded.
        val activity = Robolectric.buildActivity(SearchInviteesActivity::class.java, Intent(app, SearchInviteesActivity::class.java)
                .putExtra("SELECTED_CONTACTS", arrayOf<ContactItem>()).putExtra("EXCLUDE_CONTACTS", arrayOf<ContactItem>())).setup().visible().get()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The dialog shown at start has just been dismissed with its negative button; typing goes
        // into the name field that feeds the suggestion list.
        val input = activity.findViewById<EditText>(R.id.input_invitee_name)
        input.setText("bob")
        val list = activity.findViewById<ListView>(R.id.activity_add_invitees_suggestions_list)
        await { (0 until list.adapter.count).any { (list.adapter.getItem(it) as ContactItem).emailAddress == "bob@example.com" } }
        val bob = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ContactItem).emailAddress == "bob@example.com" }
        // Clicks the row through the ListView, using a view built by the adapter, so the
        // activity's item listener runs as it would on a tap.
        list.performItemClick(list.adapter.getView(bob, null, list), bob, bob.toLong())
        // The DONE editor action finishes the search and sets the result that is checked below.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val chosen = shadowOf(activity).resultIntent.getParcelableArrayExtra("SELECTED_CONTACTS")!!.map { (it as ContactItem).emailAddress }
        assertEquals(listOf("bob@example.com"), chosen)
    }

    /**
     * Picking another paying plan from the spec's allowances must return that account. The cost
     * row built with it must then be titled No plan.
     */
    @Test
    fun anotherPayingPlanIsChosenFromTheSpecsAllowances() {
        // Desk spec for weekday(5, 14); the same start is passed to the validation below.
        val spec = BookingSession.deskSpec(repo, BookingSession.weekday(5, 14), 2)
        var costs: prilatia.net.optixapp.bookings.model.BookingCosts? = null
        // Validates the spec's selected workspace for 7200 seconds with useBestPlan. The result
        // supplies both the best member plan and the available plan list used next.
        repo.validateBooking(listOf(repo.planner.getSpec(spec).selectedResource!!.workspaceId!!), null, BookingSession.weekday(5, 14), null, 7200,
                useBestPlan = true).subscribe({ costs = it }, { throw it })
        await { costs != null }
        // Stores the validated plan list on the spec; edit returns the spec id that the plan
        // screen reads.
        val withPlans = repo.planner.editor(spec).edit { availableAllowance = costs!!.availablePlanList }
        // The best member plan goes in as the current selection under selectedPlan.
        val activity = Robolectric.buildActivity(PlanSelectionActivity::class.java, Intent(app, PlanSelectionActivity::class.java)
                .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, withPlans).putExtra("selectedPlan", costs!!.bestMemberPlan)).setup().get()
        val list = activity.findViewById<ListView>(R.id.selectionListView)
        // The adapter loads asynchronously. Rows whose content is not an Allowance fail the safe
        // cast and are skipped, and the wait ends on the row whose allowanceId equals the compared
        // value.
        await { (0 until list.adapter.count).any { ((list.adapter as PlansAdapter).getItem(it).content as? Allowance)?.allowanceId == "" } }
        val account = (0 until list.adapter.count).first { ((list.adapter as PlansAdapter).getItem(it).content as? Allowance)?.allowanceId == "" }
        list.performItemClick(list.adapter.getView(account, null, list), account, account.toLong())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // getSelectedPlan reads the choice back from the result intent; the picked row belongs to
        // account 7001.
        val chosen = PlanSelectionActivity.getSelectedPlan(shadowOf(activity).resultIntent)!!
        assertEquals(7001, chosen.accountId)
        // Renders the first cost row with the chosen plan for a member invoice, to check the title
        // that this plan produces on the cost list.
        val planRow = BookingCostAdapterWithIcon(activity, costs!!.costs[0], chosen, Invoice.Type.INVOICE_TYPE_MEMBER).getView(0, null, list)
        assertEquals("No plan", planRow.findViewById<TextView>(R.id.titleTextView).text.toString())

        // A second launch without the selectedPlan extra must still load rows; the wait below is
        // its only check.
        val unchosen = Robolectric.buildActivity(PlanSelectionActivity::class.java, Intent(app, PlanSelectionActivity::class.java)
                .putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, withPlans)).setup().get().findViewById<ListView>(R.id.selectionListView)
        await { unchosen.adapter.count > 0 }
    }
}
