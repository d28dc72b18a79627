/*
 * Defines a push message that carries an optional click type and deep link on top of the base
 * venue, title, body and type, plus a companion helper that turns a deep-link path into an
 * activity launch. openSharedDeepLinks matches the whole path against a fixed table, builds the
 * matching intent, marks it to start in a new task and launches it; a path not in the table
 * launches nothing.
 */
package prilatia.net.optixapp.notifications

import android.content.Context
import android.content.Intent

import prilatia.net.optixapp.activities.bookings.MyBookingsActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceListActivity
import prilatia.net.optixapp.activities.more.SettingsActivity
import prilatia.net.optixapp.activities.plans.PlanActivity
import prilatia.net.optixapp.connect.chat.ConversationsActivity
import prilatia.net.optixapp.connect.directory.DirectoryActivity
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity
import prilatia.net.optixapp.venue.feedback.ReportFeedbackGridActivity

/**
 * Both extra fields are nullable and stored as given; NotificationHandlerService copies them into
 * job extras and reads them back under the keys "on_click_type" and "deep_link".
 */
class GenericPushMessage(
        venueId: Int,
        title: String,
        body: String,
        type: String,
        val onClickType: String?,
        val deepLink: String?

) : PushMessage(venueId, title, body, type) {
    companion object {

        /**
         * Matching is exact and case-sensitive, so "plans/" or "Plans" matches nothing;
         * "bookings/desk/past" and "bookings/desk/future" build the same intent, since both pass
         * only the desk booking type.
         */
        fun openSharedDeepLinks(linkUrl: String, context: Context) {
            var startingIntent: Intent? = null

            // There is no else branch, so an unknown path such as "plans/123" leaves
            // startingIntent null.
            when (linkUrl) {
                "bookings/desk/future" -> startingIntent = MyBookingsActivity.getStartingIntent(context, Workspace.BOOKING_TYPE_DESK)
                "bookings/room/future" -> startingIntent = MyBookingsActivity.getStartingIntent(context, Workspace.BOOKING_TYPE_ROOM)
                "bookings/desk/past" -> startingIntent = MyBookingsActivity.getStartingIntent(context, Workspace.BOOKING_TYPE_DESK)
                "bookings/room/past" -> startingIntent = MyBookingsActivity.getStartingIntent(context, Workspace.BOOKING_TYPE_ROOM)
                "user/edit" -> startingIntent = SettingsActivity.getStartingIntent(context)
                "user/payment-methods" -> startingIntent = MainPaymentMethodsActivity.getStartingIntent(context)
                "issues/create" -> startingIntent = Intent(context, ReportFeedbackGridActivity::class.java)
                "plans" -> startingIntent = PlanActivity.getStartingIntent(context)
                "teams" -> startingIntent = TeamOverviewActivity.getStartingIntent(context)
                "invoices" -> startingIntent = InvoiceListActivity.getStartingIntent(context)
                "community/directory" -> startingIntent = Intent(context, DirectoryActivity::class.java)
                "messages" -> startingIntent = Intent(context, ConversationsActivity::class.java)
                "community/directory/teams" -> startingIntent = Intent(context, TeamDirectoryActivity::class.java)
            }

            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context such as a
            // service or the application, which otherwise throws.
            startingIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The safe call skips the launch when no path matched.
            startingIntent?.also(context::startActivity)
        }

    }

}
