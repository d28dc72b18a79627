/*
 * Routes an incoming FCM data message through JobScheduler and shows it as a system notification.
 * handleMessage flattens the message into a PersistableBundle, adds keys for its subtype, and
 * schedules a job that runs almost at once. onStartJob rebuilds a typed message from those keys
 * and refreshes the venue info; its callback then calls processPushMessage, which decides whether
 * to notify and with which actions. The key names written in handleMessage and read in onStartJob
 * must stay in step.
 */
package prilatia.net.optixapp.notifications

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle

import com.google.firebase.messaging.RemoteMessage

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.venue.VenueRepository

class NotificationHandlerService : JobService() {

    /**
     * Kept in a field because it is set before the asynchronous venue call and read inside its
     * callback.
     */
    private var pushMessage : PushMessage? = null

    @Inject
    internal lateinit var venueRepository: VenueRepository

    override fun onStartJob(jobParameters: JobParameters) : Boolean {
        // Must precede the use of venueRepository below.
        PrilatiaApplication.appComponent(this).inject(this)

        jobParameters.extras?.also {

            // The subtype is picked by the first key that matches: post_id, then booking_id, then
            // deep_link, else the base type; e.g. extras with post_id 42 and booking_id 7 become a
            // FeedPushMessage.
            val postId = it.getInt("post_id", -1)
            if (postId > -1) {
                pushMessage = FeedPushMessage(it.getInt("msg_venue_id"),
                        it.getString("msg_title"),
                        it.getString("msg_body"),
                        it.getString("msg_type"),
                        postId.toString() + "")
            } else if (it.getInt("booking_id", -1) > -1) {
                pushMessage = BookingPushMessage(it.getInt("msg_venue_id"), it.getString("msg_title"),
                        it.getString("msg_body"), it.getString("msg_type"), it.getInt("msg_location_id"),
                        it.getInt("booking_id"), it.getInt("availability_in_min"))
            } else if (it.getString("deep_link") != null) {
                // Missing strings become "" here, whereas the other branches pass them on as read.
                pushMessage = GenericPushMessage(it.getInt("msg_venue_id"), it.getString("msg_title") ?: "",
                        it.getString("msg_body") ?: "", it.getString("msg_type") ?: "",
                        it.getString("on_click_type"), it.getString("deep_link"))
            } else {
                pushMessage = PushMessage(it.getInt("msg_venue_id"),
                        it.getString("msg_title"),
                        it.getString("msg_body"),
                        it.getString("msg_type"),
                        it.getInt("msg_location_id"))
            }

            // Only the value callback shows the notification; jobFinished is called from the error
            // and completion callbacks, not from this one.
            venueRepository.getFullVenueInfo(true)
                .subscribe({
                    pushMessage?.also { msg ->
                        processPushMessage(msg)
                    }
                }, {
                     jobFinished(jobParameters, false)
                }, {
                     jobFinished(jobParameters, false)
                })


            // True tells the scheduler the work continues until jobFinished is called.
            return true
        }
        // Without extras there is no work; false tells the scheduler the job is already done.
        return false
    }

    private fun processPushMessage(msg: PushMessage?) {
        if (msg == null) return

        // maybeScheduleJob runs even when the next check suppresses display.
        NotificationUtils.maybeScheduleJob(this, msg)
        if (!NotificationUtils.shouldDisplaySystemNotification(this, msg)) return

        val intent = NotificationUtils.notificationPendingIntent(this, msg)
        // The notification id is the type's hash, so two messages of type "x" share one id and the
        // later replaces the earlier; a null type gives 0.
        val i = msg.type?.hashCode() ?: 0

        // Checked in order: check-in action, booking-ending action, then the default; a
        // booking-ending type that is not a BookingPushMessage shows nothing.
        if (PushTypes.hasCheckInAction(msg.type)) {
            NotificationUtils.notifyWithAction(this, msg.title, msg.body,
                    NotificationUtils.getCheckInActions(this, i, msg.locationId), i)
        } else if (PushTypes.hasBookingEndingAction(msg.type)) {
            if (msg is BookingPushMessage) {
                NotificationUtils.notifyWithAction(this, msg.title, msg.body,
                        NotificationUtils.getBookingExtendActions(this, i, msg.bookingId,
                                msg.availabilityInMin), i)

            }
        } else {
            NotificationUtils.notifyWithDefault(this, msg.title, msg.body, intent, i)
        }
    }

    override fun onStopJob(jobParameters: JobParameters) : Boolean {
        // Returning false means a stopped job is not rescheduled.
        return false
    }

    companion object {
        /**
         * A fixed id means scheduling a new message replaces any job with this id that is still
         * pending.
         */
        internal val JOB_ID = 1007;

        fun handleMessage(context: Context, remoteMessage: RemoteMessage) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Latency and deadline of 1 ms make the job run almost immediately.
            val builder = JobInfo.Builder(JOB_ID, ComponentName(context, NotificationHandlerService::class.java))
                    .setMinimumLatency(1)
                    .setOverrideDeadline(1)

            // With an empty data payload the job is scheduled without extras.
            if (remoteMessage.data.size > 0) {
                val message = PushMessage.fromFCMDataPayload(remoteMessage.data)

                val bundle = PersistableBundle()
                bundle.putInt("msg_venue_id", message.venueId)
                bundle.putString("msg_title", message.title)
                bundle.putString("msg_body", message.body)
                bundle.putString("msg_type", message.type)
                bundle.putInt("msg_location_id", message.locationId)

                if (message is FeedPushMessage) {
                    // A non-numeric post id is stored as 0, which still passes the postId > -1
                    // test in onStartJob and yields a FeedPushMessage.
                    bundle.putInt("post_id", message.postId.toIntOrNull() ?: 0)
                }
                if (message is BookingPushMessage) {
                    bundle.putInt("booking_id", message.bookingId)
                    bundle.putInt("availability_in_min", message.availabilityInMin)
                }
                if (message is GenericPushMessage) {
                    bundle.putString("on_click_type", message.onClickType)
                    bundle.putString("deep_link", message.deepLink)
                }

                builder.setExtras(bundle)
            }
            jobScheduler.schedule(builder.build())
        }
    }
}
