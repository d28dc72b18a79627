/*
 * Base activity that reports a screen view every time a subclass resumes. onResume pairs a
 * hand-picked title from analyticsScreenTitle with a name derived from the class, and hands both
 * to the shared Analytics object, which uses the title unless it is empty. Subclasses may override
 * analyticsScreenTitle to name themselves without touching the lookup table.
 */
package prilatia.net.optixapp.utilities.analytics

import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity
import prilatia.net.optixapp.activities.bookings.RoomDetailsActivity
import prilatia.net.optixapp.activities.bookings.comfirmation.RoomBookingConfirmationActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceListActivity
import prilatia.net.optixapp.activities.more.SettingsActivity
import prilatia.net.optixapp.activities.plans.PlanActivity
import prilatia.net.optixapp.activities.plans.PlanDetailActivity
import prilatia.net.optixapp.bookings.desk.SingleDeskBookingConfirmationActivity
import prilatia.net.optixapp.connect.chat.ChatActivity
import prilatia.net.optixapp.connect.directory.DirectoryActivity
import prilatia.net.optixapp.connect.directory.DirectoryPickerActivity
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity
import prilatia.net.optixapp.payments.ui.PaymentMethodsActivity
import prilatia.net.optixapp.teams.ui.TeamAddUserActivity
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity
import prilatia.net.optixapp.user.ui.MyProfileActivity
import prilatia.net.optixapp.venue.feedback.ReportFeedbackGridActivity
import prilatia.net.optixapp.venue.feedback.ReportFeedbackSummaryActivity

abstract class AnalyticsActivity : AppCompatActivity() {

    /**
     * Matches the runtime class's simple name against known activities, and the first match wins;
     * for example HomeActivity yields "Home". Any other class gets "", which makes the screen fall
     * back to humanReadableClassName.
     */
    open fun analyticsScreenTitle(): String {
        var title = ""
        val className = this::class.java.simpleName

        if (className == MainActivity::class.java.simpleName) {
            title = "Splash screen"
        } else if (className == HomeActivity::class.java.simpleName) {
            title = "Home"
        } else if (className == MyProfileActivity::class.java.simpleName) {
            title = "Edit profile"
        } else if (className == SettingsActivity::class.java.simpleName) {
            title = "Settings"
        } else if (className == BookingSchedulerActivity::class.java.simpleName) {
            title = "Room scheduler"
        } else if (className == RoomBookingConfirmationActivity::class.java.simpleName) {
            title = "Room booking confirmation"
        } else if (className == SingleDeskBookingConfirmationActivity::class.java.simpleName) {
            title = "Desk booking confirmation"
        } else if (className == RoomDetailsActivity::class.java.simpleName) {
            title = "Room detail"
        } else if (className == DirectoryActivity::class.java.simpleName) {
            title = "Connect directory landing page"
        } else if (className == DirectoryPickerActivity::class.java.simpleName) {
            title = "Search a member"
        } else if (className == ChatActivity::class.java.simpleName) {
            title = "Chat conversation"
        } else if (className == ReportFeedbackGridActivity::class.java.simpleName) {
            title = "Report an issue selection screen"
        } else if (className == ReportFeedbackSummaryActivity::class.java.simpleName) {
            title = "Report an issue confirmation screen"
        } else if (className == TeamOverviewActivity::class.java.simpleName) {
            title = "List of teams"
        } else if (className == TeamOverviewActivity::class.java.simpleName) {
            title = "Team detail"
        } else if (className == TeamAddUserActivity::class.java.simpleName) {
            title = "Add members to a team"
        } else if (className == PlanActivity::class.java.simpleName) {
            title = "List of plans"
        } else if (className == PlanDetailActivity::class.java.simpleName) {
            title = "Plan detail"
        } else if (className == MainPaymentMethodsActivity::class.java.simpleName) {
            title = "List of payment methods"
        } else if (className == PaymentMethodsActivity::class.java.simpleName) {
            title = "Payment method - list of cards"
        } else if (className == InvoiceListActivity::class.java.simpleName) {
            title = "Invoices"
        } else if (className == InvoiceDetailActivity::class.java.simpleName) {
            title = "Invoice detail"
        }

        return title
    }

    /**
     * Derives a readable name from the class name by removing every "Activity" and "Fragment",
     * then putting in spaces where the case or letter kind changes. Anonymous classes have an
     * empty simple name and yield "".
     */
    private val humanReadableClassName: String
        get() {
            val name = this::class.java.simpleName
            if (TextUtils.isEmpty(name)) return ""

            var title = name
            // replace removes all occurrences, so a name like ActivityFeedActivity loses both and
            // becomes "Feed".
            if (title.contains("Activity")) {
                title = title.replace("Activity", "")
            }
            if (title.contains("Fragment")) {
                title = title.replace("Fragment", "")
            }

            // Insert spaces at camel-case and letter/non-letter boundaries
            val regex = String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])", "(?<=[^A-Z])(?=[A-Z])", "(?<=[A-Za-z])(?=[^A-Za-z])")
            // The three lookarounds split an acronym before a capitalised word, a capital after
            // any non-capital, and a letter before a non-letter: "RoomDetails" becomes "Room
            // Details", "HTMLViewer" becomes "HTML Viewer", and "Step2" becomes "Step 2".
            title = title.replace(Regex(regex), " ")

            return title
        }

    /**
     * Passes this activity as the Context for Analytics.getInstance, so subclasses share whatever
     * instance that holder returns.
     */
    protected fun analytics(): Analytics {
        return Analytics.getInstance(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, not just on creation, so returning to an activity logs
        // another screen view. An unlisted FooBarActivity gives Screen("", "Foo Bar") and is
        // tracked as "Foo Bar".
        val screen = Screen(analyticsScreenTitle(), humanReadableClassName)
        analytics().trackScreen(this, screen)
    }
}
