/*
 * Creates and posts the notifications made here through one private builder, which first creates
 * the channel on Android 8 and later. Foreground service and beacon notifications are ongoing and
 * low importance. Pushes go through general, which is auto-cancelling, default importance and
 * shows the full body when expanded. The other helpers decide whether a push is shown, which
 * background sync it starts, and which PendingIntent or actions it carries.
 */
package prilatia.net.optixapp.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.connect.ConnectService
import prilatia.net.optixapp.services.GenericNotificationDeepLinkService
import prilatia.net.optixapp.services.InvoiceService
import prilatia.net.optixapp.services.PlansService
import prilatia.net.optixapp.services.UnverifiedPaymentService
import prilatia.net.optixapp.venue.VenueManagerFactory

object NotificationUtils {
    private const val BEACON_CHANNEL = "optixapp.BEACON_MONITORING"
    private const val GENERAL_CHANNEL = "optixapp.GENERAL"
    /**
     * FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent with the same request
     * code. Android 12 and later require a mutability flag on every PendingIntent.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Builds the ongoing notification of a foreground service, creating its channel, and puts
     * the service in the foreground with it.
     */
    @JvmStatic
    fun buildForegroundNotification(service: Service, channelId: String, channelName: String,
                                    title: String, text: String, notificationId: Int): Notification {
        // A low-importance channel shows the notification without sound.
        val notification = builder(service, channelId, channelName, title, text, NotificationManager.IMPORTANCE_LOW, R.drawable.ic_bluetooth_menu).setOngoing(true).build()
        // Moves the service into the foreground with this notification, and the same object is
        // also returned to the caller.
        service.startForeground(notificationId, notification)
        return notification
    }

    /**
     * The notification shown while beacons are scanned in the foreground.
     */
    @JvmStatic
    fun buildBeaconForegroundNotification(context: Context): Notification = builder(context, BEACON_CHANNEL, "Bluetooth beacon notification",
            "Using beacons for location", "Bluetooth beacons improve location accuracy", NotificationManager.IMPORTANCE_LOW, R.drawable.ic_bluetooth_menu)
            .setOngoing(true).build()

    @JvmStatic
    fun cancelNotification(context: Context, notificationId: Int) = manager(context).cancel(notificationId)

    @JvmStatic
    fun notifyWithDefault(context: Context, title: String?, body: String?, intent: PendingIntent?, notificationId: Int) =
            manager(context).notify(notificationId, general(context, title, body).setContentIntent(intent).build())

    @JvmStatic
    fun notifyWithAction(context: Context, title: String?, body: String?, actions: List<NotificationCompat.Action>, notificationId: Int) {
        val builder = general(context, title, body)
        // Actions appear in list order.
        actions.forEach { builder.addAction(it) }
        manager(context).notify(notificationId, builder.build())
    }

    /**
     * "Check in" at the location the push is about.
     */
    @JvmStatic
    fun getCheckInActions(context: Context, notificationId: Int, locationId: Int): List<NotificationCompat.Action> =
            listOf(NotificationCompat.Action(0, "Check in", PendingIntent.getService(context, notificationId,
                    NotificationCheckInService.getIntent(context, notificationId, locationId), FLAGS)))

    /**
     * One action per extension (15, 30, 60 min) that fits in the free time after the booking.
     */
    @JvmStatic
    fun getBookingExtendActions(context: Context, notificationId: Int, bookingId: Int, availabilityInMin: Int): List<NotificationCompat.Action> =
            listOf(15, 30, 60).filter { it <= availabilityInMin }.map { minutes ->
                NotificationCompat.Action(0, "Extend $minutes min", PendingIntent.getService(context, notificationId * 100 + minutes,
                        NotificationBookingExtendService.getIntent(context, notificationId, bookingId, minutes), FLAGS))
            }

    /**
     * Refreshes in the background the data a push says has changed (chat, invoices, plans,
     * payment methods), so badges follow.
     */
    @JvmStatic
    fun maybeScheduleJob(context: Context, msg: PushMessage) {
        // Matching is by substring of the lower-cased type, and the first match wins. A type such
        // as "invoice_payment" syncs only invoices. A null type returns without syncing anything.
        val type = msg.type?.lowercase() ?: return
        when {
            "message" in type -> ConnectService.sync(context)
            "invoice" in type -> InvoiceService.sync(context)
            "plan" in type -> PlansService.sync(context)
            "payment" in type -> UnverifiedPaymentService.sync(context)
        }
    }

    /**
     * Only pushes for the selected venue are shown, and only while someone is signed in.
     */
    @JvmStatic
    fun shouldDisplaySystemNotification(context: Context, msg: PushMessage): Boolean {
        val manager = VenueManagerFactory.getInstance(context).manager
        // Requires a signed-in user. The push then shows if it has no venue (id 0 or less), if no
        // venue is selected, or if its venue is the selected one. For example, a push for venue 12
        // while venue 7 is selected is hidden.
        return APIAuthService.getAuthenticatedUser(context) != null &&
                (msg.venueId <= 0 || !manager.isVenueSelected || msg.venueId == manager.venueId)
    }

    /**
     * Opens the push's deep link when it has one, else the app.
     */
    @JvmStatic
    fun notificationPendingIntent(context: Context, msg: PushMessage): PendingIntent? {
        // Only a GenericPushMessage can carry a deep link. Every other message opens MainActivity.
        val link = (msg as? GenericPushMessage)?.deepLink
        // The link's hashCode is the request code, so different links normally get separate
        // PendingIntents, while a repeated link updates the existing one.
        if (!link.isNullOrEmpty()) return PendingIntent.getService(context, link.hashCode(),
                GenericNotificationDeepLinkService.getIntent(context, link), FLAGS)
        // Any parent stack declared for MainActivity is rebuilt beneath it. Request code 0 makes
        // every such push share one PendingIntent.
        return TaskStackBuilder.create(context).addNextIntentWithParentStack(Intent(context, MainActivity::class.java))
                .getPendingIntent(0, FLAGS)
    }

    private fun manager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun general(context: Context, title: String?, body: String?) =
            builder(context, GENERAL_CHANNEL, "Notifications", title, body, NotificationManager.IMPORTANCE_DEFAULT, R.drawable.ic_email_notification)
                    .setAutoCancel(true)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))

    private fun builder(context: Context, channelId: String, channelName: String, title: String?, text: String?,
                        importance: Int, icon: Int): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8. Creating one again with the same id does not
            // reset the user's settings for it.
            manager(context).createNotificationChannel(NotificationChannel(channelId, channelName, importance))
        }
        // On older versions the channel id is ignored, and the importance argument has no effect
        // here.
        return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
    }
}
