/*
 * Turns an email deep link Uri into the activity it points at. sync sends the user straight home
 * for a null Uri and otherwise enqueues the Uri as background work. onHandleWork injects the venue
 * repository and, for network venues, refreshes full venue info before navigating.
 * navigateToDeepLink picks a target activity by matching substrings of the path. The resolve and
 * parse helpers pull an invoice id or access token out of the path and fall back to MainActivity
 * when that fails.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.JobIntentService
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.activities.bookings.MyBookingsActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity
import prilatia.net.optixapp.activities.more.SettingsActivity
import prilatia.net.optixapp.activities.plans.PlanActivity
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.connect.chat.ConversationsActivity
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import timber.log.Timber

class EmailDeepLinkService : JobIntentService() {
    companion object {
        internal var JOB_ID = 1101

        /**
         * Matching is by substring in the order navigateToDeepLink tests these, so pending-invoice
         * must be checked before invoice, which it also contains.
         */
        private var PENDING_INVOICE_PATH = "pending-invoice"
        private var INVOICE_PATH = "invoice"
        private var BOOKINGS_PATH = "bookings"
        private const val MEETINGS_PATH = "meetingConfirmation"
        private var TEAMS_PATH = "organizations"
        private var CHAT = "messages"
        private var PLANS = "reviewPlan"
        private var GENERAL_SETTINGS = "settings"
        private var PAYMENTS_SETTINGS = "payments"

        @JvmStatic
        fun sync(context: Context, data: Uri?) {
            // A missing Uri never reaches the job queue; the user is sent home at once.
            if (data == null) {
                OptixNavUtils.navigateBackToHomeAndClearTop(context)
                return
            }

            val intent = Intent(context, EmailDeepLinkService::class.java)
            // The Uri travels as a parcelable extra under the key that onHandleWork reads back.
            intent.putExtra("data", data)

            enqueueWork(context, EmailDeepLinkService::class.java, JOB_ID, intent)
        }
    }

    @Inject lateinit var venueRepository: VenueRepository
    val compositeDisposable = CompositeDisposable()

    override fun onHandleWork(intent: Intent) {
        // Injection has to happen before venueRepository is read below.
        PrilatiaApplication.appComponent(this).inject(this)

        val data: Uri = intent.getParcelableExtra("data")

        // Network venues need fresh full venue info first, and navigation waits for that request
        // to succeed.
        if(venueRepository.isNetwork){
            compositeDisposable.add(
                    venueRepository.getFullVenueInfo(true).withDefaultThreading().subscribe(
                            {
                                navigateToDeepLink(data)
                            }, {
                        //Without the full venue info the deep link can't be opened, so go back to Main.
                        OptixNavUtils.navigateBackToHomeAndClearTop(applicationContext)
                    })
            )
        }
        else{
            navigateToDeepLink(data)
        }
    }

    private fun navigateToDeepLink(data: Uri) {
        val host: String = data.host
        val path: String = data.path

        // MainActivity is the target when no path rule matches.
        var intent = Intent(applicationContext, MainActivity::class.java)

        // A different host only logs a warning; navigation still proceeds on the path alone.
        if ("deeplinks.example" != host) {
            Timber.w("Associated deep link %s is not pointing to the correct host.", host)
        }

        // Only the first matching rule applies, so /organizations/5/invoice/12 matches invoice
        // before organizations and opens the invoice, not the team overview.
        if (path.contains(PENDING_INVOICE_PATH)){
            intent = resolvePendingInvoiceDeepLink(applicationContext, data)
        }
        else if (path.contains(INVOICE_PATH)){
            intent = resolveInvoiceDeepLink(applicationContext, data)
        }
        else if (path.contains(BOOKINGS_PATH)){
            intent = MyBookingsActivity.getStartingIntent(applicationContext, Workspace.BOOKING_TYPE_ROOM)
        }
        else if (path.contains(TEAMS_PATH)){
            intent = TeamOverviewActivity.getStartingIntent(applicationContext)
        }
        else if (path.contains(CHAT)){
            intent = Intent(applicationContext, ConversationsActivity::class.java)
        }
        else if (path.contains(GENERAL_SETTINGS)){
            intent = SettingsActivity.getStartingIntent(applicationContext)
        }
        else if (path.contains(PAYMENTS_SETTINGS)){
            intent = MainPaymentMethodsActivity.getStartingIntent(applicationContext)
        }
        else if (path.contains(PLANS)){
            intent = PlanActivity.getStartingIntent(applicationContext)
        }

        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK drops
        // whatever task was already showing.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
    }

    private fun resolveInvoiceDeepLink(context: Context, data: Uri) : Intent{
        val invoiceId = parseInvoiceId(data)
        val invoiceType = parseInvoiceType(data)

        // -1 is parseInvoiceId's failure value, and in that case the user lands on MainActivity.
        if (invoiceId != -1){
            return InvoiceDetailActivity.getStartingIntent(context, invoiceId, 0)
        }
        else{
            Timber.w("Cannot display invoice detail from %s deep link.", data.toString())
            return Intent(applicationContext, MainActivity::class.java)
        }
    }

    private fun resolvePendingInvoiceDeepLink(context: Context, data: Uri) : Intent{
        val accessToken = parseAccessToken(data)

        // An empty token means no last path segment could be read.
        if (accessToken == ""){
            Timber.w("Cannot display invoice detail from %s deep link.", data.toString())
            return Intent(applicationContext, MainActivity::class.java)
        }
        else{
            return InvoiceDetailActivity.getStartingIntent(context, accessToken)
        }
    }

    private fun parseInvoiceId(data: Uri?) : Int{
        try {
            if(data == null) {
                throw NullPointerException()
            } else {
                var invoiceIdValue = ""
                // The last segment that parses as an Int wins, so /invoice/12/items/34 yields 34.
                val segments = data.pathSegments
                for (pathValue in segments) {
                    if(AppUtil.isNumberParsableInt(pathValue)){
                        invoiceIdValue = pathValue
                    }
                }
                // If no segment parsed, converting the unchanged initial value throws and the
                // catch returns -1.
                return invoiceIdValue.toInt()
            }
        }
        catch (e: Exception) {
            return -1
        }
    }

    private fun parseInvoiceType(data: Uri?) : APIUserService.InvoiceType? {
        try {
            if(data == null) {
                throw NullPointerException()
            } else {
                val path = data.path

                if(path == null) {
                    throw NullPointerException()
                } else {
                    // members is tested before organizations, so a path holding both yields
                    // Member; a path holding neither yields null.
                    if (path.contains("members"))
                        return APIUserService.InvoiceType.Member
                    else if (path.contains("organizations")) {
                        return APIUserService.InvoiceType.Organization
                    }
                    else
                        return null
                }
            }
        }
        catch (e: Exception) {
            return null
        }
    }

    private fun parseAccessToken(data: Uri?) : String {
        try {
            if(data == null) {
                throw NullPointerException()
            } else {
                // For /pending-invoice/abc this is abc, which is used as the access token.
                val path = data.lastPathSegment

                if(path == null) {
                    throw NullPointerException()
                } else {
                    return path
                }
            }
        }
        catch (e: Exception) {
            // Any failure, including a null Uri or a path with no segments, collapses to an empty
            // string.
            return ""
        }
    }

}
