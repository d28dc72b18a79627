/*
 * Drives push notifications and email deep links end to end against the stub server in
 * Robolectric. A data push goes through PushMessagingService, which schedules job 1007. The push
 * helper takes that job's extras, builds a JobParameters by reflection and starts
 * NotificationHandlerService, which posts a notification keyed by the hash of its msg_type. Tests
 * then take the PendingIntent saved in a notification or in one of its actions and start the
 * service it names, checking the activity or notification that follows. Email links go to
 * EmailDeepLinkService through runWork under the "data" extra, and the next started activity shows
 * where the path led.
 */
package prilatia.net.optixapp.notifications

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceListActivity
import prilatia.net.optixapp.services.EmailDeepLinkService
import prilatia.net.optixapp.services.GenericNotificationDeepLinkService
import prilatia.net.optixapp.venue.VenueTestSupport.app
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.venue.VenueTestSupport.signIn
import prilatia.net.optixapp.venue.WorkspacesSyncTest.Companion.runWork

@RunWith(RobolectricTestRunner::class)
class PushAndLinksTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    /**
     * A getter, so each read takes a fresh shadow of the app's NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Set by each push call to the service that ran the job, so a test can later check that the
     * job was finished.
     */
    private lateinit var handler: NotificationHandlerService

    /** Delivers a data push as Firebase would and runs the job it schedules. */
    private fun push(vararg pairs: Pair<String, String>): PersistableBundle {
        // Every push carries msg_venue_id 18597; the given pairs are added after it, so a pair
        // with the same key replaces it.
        val data = Bundle().apply { putString("msg_venue_id", "18597"); pairs.forEach { putString(it.first, it.second) } }
        Robolectric.buildService(PushMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        // The push service must have scheduled a job with id 1007; the !! fails the test if no
        // such job is pending.
        val extras = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(1007)!!.extras
        // The constructor taking the most parameters is picked by reflection and filled by type:
        // the job's extras for the PersistableBundle, 1007 for the int, false for the boolean and
        // null for every other slot.
        val constructor = JobParameters::class.java.constructors.maxByOrNull { it.parameterCount }!!
        val args = constructor.parameterTypes.map {
            when (it) {
                PersistableBundle::class.java -> extras
                Int::class.javaPrimitiveType -> 1007
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        handler = Robolectric.buildService(NotificationHandlerService::class.java).create().get()
        handler.onStartJob(constructor.newInstance(*args.toTypedArray()) as JobParameters)
        // The extras show how the push service turned the string data into job fields, e.g.
        // booking_id "6002" reads back as the int 6002.
        return extras
    }

    @Test
    fun aPushIsShownAndItsTapOpensTheScreenItsTypeNames() {
        signIn()
        push("msg_title" to "Invoice ready", "msg_body" to "Your invoice is ready", "msg_type" to "invoices")
        // Notifications are keyed by the hash of their msg_type, so this one is found under
        // "invoices".hashCode(); the wait covers the handler posting it after the job starts.
        await { notifications.getNotification("invoices".hashCode()) != null }
        val notification = notifications.getNotification("invoices".hashCode())
        assertEquals("Invoice ready", shadowOf(notification).contentTitle)
        await { shadowOf(handler).isJobFinished } // the job's wakelock is let go

        // The content intent is a PendingIntent; its saved Intent names the service a tap would
        // start.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(GenericNotificationDeepLinkService::class.java.name, tap.component!!.className)
        // Starts the deep link service with the tap's intent, passing flags 0 and start id 1; for
        // the invoices type it should open the invoice list.
        Robolectric.buildService(GenericNotificationDeepLinkService::class.java, tap).create().startCommand(0, 1)
        assertEquals(InvoiceListActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aBookingEndingPushKeepsItsBookingAndOffersTheExtensionsThatFit() {
        signIn()
        // booking_id and availability_in_min go in as strings, like all push data.
        val extras = push("msg_title" to "Booking ends soon", "msg_body" to "Extend?", "msg_type" to PushTypes.BOOKING_ENDING,
            "booking_id" to "6002", "availability_in_min" to "30")
        assertEquals(6002, extras.getInt("booking_id"))
        await { notifications.getNotification(PushTypes.BOOKING_ENDING.hashCode()) != null }
        val actions = notifications.getNotification(PushTypes.BOOKING_ENDING.hashCode()).actions
        // With availability_in_min 30 the actions are exactly the 15 and 30 minute extensions, in
        // that order.
        assertEquals(listOf("Extend 15 min", "Extend 30 min"), actions.map { it.title.toString() })

        // actions[1] is the 30 minute extension.
        val extend = shadowOf(actions[1].actionIntent).savedIntent
        Robolectric.buildService(NotificationBookingExtendService::class.java, extend).create().startCommand(0, 1)
        // The success notification is keyed by the booking id 6002 rather than by a type hash, and
        // the booking ending one is cancelled.
        await { notifications.getNotification(6002) != null }
        assertEquals("Booking successfully extended", shadowOf(notifications.getNotification(6002)).contentTitle)
        assertNull(notifications.getNotification(PushTypes.BOOKING_ENDING.hashCode()))
    }

    @Test
    fun aCheckInPushChecksInAndIsThenCleared() {
        signIn()
        push("msg_title" to "Welcome", "msg_body" to "Check in?", "msg_type" to PushTypes.CHECK_IN, "msg_location_id" to "302")
        await { notifications.getNotification(PushTypes.CHECK_IN.hashCode()) != null }
        val checkIn = shadowOf(notifications.getNotification(PushTypes.CHECK_IN.hashCode()).actions[0].actionIntent).savedIntent
        // The check-in action carries the location as the int 302 under location_id, read from
        // msg_location_id "302".
        assertEquals(302, checkIn.getIntExtra("location_id", -1))

        Robolectric.buildService(NotificationCheckInService::class.java, checkIn).create().startCommand(0, 1)
        // Running the check-in service removes the check-in notification; the wait passes once it
        // is gone.
        await { notifications.getNotification(PushTypes.CHECK_IN.hashCode()) == null }
    }

    @Test
    fun anEmailLinkToAnInvoiceOpensThatInvoice() {
        signIn()
        // The path /invoice/members/1502 should open InvoiceDetailActivity with 1502 as the id.
        runWork(EmailDeepLinkService::class.java, Intent().putExtra("data", Uri.parse("https://deeplinks.example/invoice/members/1502")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(InvoiceDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(1502, opened.getIntExtra(InvoiceDetailActivity.EXTRA_ID, -1))
    }

    @Test
    fun linksArePickedByTheirPathAndUnknownOnesOpenTheStart() {
        signIn()
        // For /pending-invoice/ the last segment, here abc123, is handed on as an access token
        // rather than as an id.
        runWork(EmailDeepLinkService::class.java, Intent().putExtra("data", Uri.parse("https://deeplinks.example/pending-invoice/abc123")))
        assertEquals("abc123", shadowOf(app).nextStartedActivity.getStringExtra(InvoiceDetailActivity.EXTRA_ACCESS_TOKEN))
        // A path that matches no known link falls back to MainActivity.
        runWork(EmailDeepLinkService::class.java, Intent().putExtra("data", Uri.parse("https://deeplinks.example/somewhere/else")))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
