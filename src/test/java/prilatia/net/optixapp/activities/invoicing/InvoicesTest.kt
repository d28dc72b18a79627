/*
 * Exercises the invoice list, invoice detail and payment confirmation screens with a member signed
 * in before each test. detail builds InvoiceDetailActivity from its own starting intent for an
 * invoice id and type. pay builds ConfirmPaymentActivity, waits for its card list, selects the
 * card whose item id matches, and taps pay. Payment tests chain these: the detail screen's pay
 * button yields a for-result intent, pay runs it, and the confirm screen's result code is fed back
 * into the detail screen with receiveResult before its status is checked. Server state is then
 * read back with gql queries.
 */
package prilatia.net.optixapp.activities.invoicing

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.payments.MoneySession
import prilatia.net.optixapp.payments.MoneySession.gql
import prilatia.net.optixapp.payments.ui.ConfirmPaymentActivity
import prilatia.net.optixapp.user.model.ReportedIssueTimelineItem

@RunWith(RobolectricTestRunner::class)
class InvoicesTest {

    /**
     * Runs before each test, so every test starts signed in as this member; a test may sign in
     * again as someone else.
     */
    @Before
    fun signIn() = MoneySession.signIn("member@example.com")

    private fun detail(id: Int, type: Int) = Robolectric.buildActivity(InvoiceDetailActivity::class.java,
            InvoiceDetailActivity.getStartingIntent(RuntimeEnvironment.getApplication(), id, type)).setup().get()

    /**
     * Precondition: the card list must contain an item whose id is pmId, or first throws
     * NoSuchElementException. The confirm activity is returned without waiting, so callers wait on
     * isFinishing or on a dialog themselves.
     */
    private fun pay(intent: Intent, pmId: Int): ConfirmPaymentActivity {
        val confirm = Robolectric.buildActivity(ConfirmPaymentActivity::class.java, intent).setup().get()
        val pay = confirm.findViewById<Button>(R.id.payButton)
        val cards = confirm.findViewById<android.widget.ListView>(R.id.cardsListView)
        // The card list fills asynchronously; looking up positions before it has items would find
        // nothing.
        await { cards.adapter.count > 0 }
        // performItemClick takes a position, so the payment method id is mapped to its row; for
        // example, if card 1601 is the second row, position is 1.
        val position = (0 until cards.adapter.count).first { cards.adapter.getItemId(it) == pmId.toLong() }
        cards.performItemClick(null, position, pmId.toLong())
        pay.performClick()
        return confirm
    }

    @Test
    fun unpaidTabListsTheMemberDraftAndUnpaidInvoices() {
        val activity = Robolectric.buildActivity(InvoiceListActivity::class.java).setup().get()
        // Picks the tab fragment by the filter mode stored in its arguments rather than by index,
        // so tab order does not matter.
        val unpaid = activity.supportFragmentManager.fragments.first {
            it.arguments?.getSerializable(InvoiceListFragment.INVOICE_TYPE) == InvoiceListFragment.InvoiceFilterMode.Unpaid }
        val list = unpaid.requireView().findViewById<RecyclerView>(R.id.invoiceListView)
        // The as? cast and the == true comparison keep the condition false while the adapter is
        // missing or of another type, so await keeps polling instead of throwing.
        await { (list.adapter as? InvoicesAdapter)?.invoicesList?.isNotEmpty() == true }
        val invoices = (list.adapter as InvoicesAdapter).invoicesList
        // The draft shows up with invoice id "0" and is recognised by its item name; the numbered
        // unpaid invoice must also be flagged overdue.
        assertTrue(invoices.any { it.invoice_id() == "0" && it.items().any { i -> i.name() == "Meeting room credits" } })
        assertTrue(invoices.any { it.number() == "INV-1502" && it.is_overdue() })
    }

    @Test
    fun detailShowsNumberStatusAndItems() {
        val activity = detail(1502, InvoiceDetailActivity.INVOICE_TYPE_NORMAL_INVOICE)
        await { activity.findViewById<TextView>(R.id.invoiceNumberTextView).text == "#INV-1502" }
        assertEquals("OVERDUE", activity.findViewById<TextView>(R.id.statusTextView).text.toString())
        assertTrue(MoneySession.shows(activity, "Lighthouse booking"))
    }

    @Test
    fun payingAnUpcomingInvoiceWithAStoredCardMarksItPaid() {
        val activity = detail(1503, InvoiceDetailActivity.INVOICE_TYPE_NORMAL_INVOICE)
        val fab = activity.findViewById<FloatingActionButton>(R.id.payFloatingButton)
        await { activity.findViewById<TextView>(R.id.invoiceNumberTextView).text == "#INV-1503" }
        assertFalse(activity.findViewById<TextView>(R.id.invoiceDateTextView).text.endsWith("1969")) // issued by the seed, not at 0
        fab.performClick()
        // The pay button starts the confirm screen for a result; the shadow hands back that intent
        // so the test can build the confirm screen directly.
        val started = shadowOf(activity).nextStartedActivityForResult
        val confirm = pay(started.intent, 1601)
        await { confirm.isFinishing }
        // The confirm screen's result code is handed to the detail screen by the test itself, with
        // an empty Intent as the data, before the status is polled.
        shadowOf(activity).receiveResult(started.intent, shadowOf(confirm).resultCode, Intent())
        await { activity.findViewById<TextView>(R.id.statusTextView).text.startsWith("PAID") }
        // Requiring a count of exactly one catches a tax line that appears twice after the detail
        // reloads.
        assertEquals(1, MoneySession.texts(activity).count { it.startsWith("Tax 13.0%") })
        assertTrue(gql("{invoice(invoice_id:\"1503\"){is_paid}}").getJSONObject("invoice").getBoolean("is_paid"))
    }

    @Test
    fun aPaidTeamDraftShowsAsTheNumberedPaidInvoice() {
        // Signs in again as a different member, replacing the @Before sign-in; invoice 801 is then
        // opened as a team draft.
        MoneySession.signIn("bob@example.com")
        val screen = Robolectric.buildActivity(InvoiceDetailActivity::class.java, InvoiceDetailActivity.getStartingIntent(
                RuntimeEnvironment.getApplication(), 801, InvoiceDetailActivity.INVOICE_TYPE_TEAM_DRAFT)).setup()
        val activity = screen.get()
        await { MoneySession.shows(activity, "Colour printing") }
        activity.findViewById<FloatingActionButton>(R.id.payFloatingButton).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val confirm = pay(started.intent, 1603)
        await { confirm.isFinishing }
        // Unlike the previous test, the confirm screen's own result intent is passed back, so any
        // extras it set reach the detail screen.
        shadowOf(activity).receiveResult(started.intent, shadowOf(confirm).resultCode, shadowOf(confirm).resultIntent)
        await { activity.findViewById<TextView>(R.id.statusTextView).text.startsWith("PAID") }
        val number = activity.findViewById<TextView>(R.id.invoiceNumberTextView).text.toString()
        assertTrue(number.startsWith("#INV-"))

        // recreate rebuilds the activity as on a configuration change; the number captured after
        // payment must come back on the new instance.
        val rotated = screen.recreate().get() // still the paid invoice, not the team's new draft
        await { rotated.findViewById<TextView>(R.id.invoiceNumberTextView).text.toString() == number }
    }

    @Test
    fun anIssueReportedAboutAnInvoiceIsStored() {
        val activity = detail(1502, InvoiceDetailActivity.INVOICE_TYPE_NORMAL_INVOICE)
        await { activity.findViewById<TextView>(R.id.invoiceNumberTextView).text == "#INV-1502" }
        // Calls the dialog callback directly with a new fragment, request code 2 and the text,
        // instead of showing the dialog.
        activity.onReturnText(TextInputDialogFragment(), 2, "Charged twice")
        val users = PrilatiaApplication.appComponent(activity).userRepository()
        // The outer await polls; each poll fetches the timeline again and looks for a
        // ReportedIssueTimelineItem whose title ends with the reported text.
        await { await(users.getTimelineItems()).any { it is ReportedIssueTimelineItem && it.title.endsWith("Charged twice") } }
    }

    @Test
    fun aDeclinedCardShowsTheErrorAndLeavesTheInvoiceUnpaid() {
        // Builds the confirm intent by hand from the invoice id, member id and amount extras,
        // skipping the detail screen.
        val intent = Intent().putExtra("extra:invoice:id", 1502).putExtra("extra:invoice:memberId", 7001).putExtra("extra:invoice:amount", 372.9)
        val confirm = pay(intent, 1604)
        // The decline is expected to surface as a dialog; the test waits for it to show, then
        // checks its message view for the word.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("declined"))
        // RESULT_CANCELED is the result the confirm screen leaves for its caller, and the server
        // query confirms invoice 1502 is still unpaid.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).resultCode)
        assertTrue(!gql("{invoice(invoice_id:\"1502\"){is_paid}}").getJSONObject("invoice").getBoolean("is_paid"))
    }
}
