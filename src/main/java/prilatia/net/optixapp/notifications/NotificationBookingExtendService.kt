/*
 * Extends a booking from a notification action and reports the outcome as a new notification.
 * getIntent packs the notification id, booking id and minutes into extras; onStartCommand reads
 * them back and calls extendBooking. That method fetches the booking, asks the repository for the
 * longer duration, and on success or error cancels the original notification, stops the service
 * and posts a confirmation or failure notification. Repositories are injected in onCreate, which
 * runs before onStartCommand uses them.
 */
package prilatia.net.optixapp.notifications

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.TaskStackBuilder

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingExtendedEvent
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.venue.VenueRepository

import timber.log.Timber

class NotificationBookingExtendService : Service() {
    @Inject
    lateinit var bookingRepository : BookingsRepository

    @Inject
    lateinit var venueRepository : VenueRepository

    override fun onCreate() {
        super.onCreate()
        // Must run before any use of the lateinit repositories, or reading them throws
        // UninitializedPropertyAccessException.
        PrilatiaApplication.appComponent(this).inject(this)
    }

    /**
     * The service can only be started, never bound.
     */
    override fun onBind(intent : Intent) : IBinder {
        throw IllegalArgumentException("Not possible to bind.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY is returned below, so the service is not restarted with a null
        // intent; any missing id falls back to -1.
        val notificationId = intent?.getIntExtra("notification_id", -1) ?: -1
        val extendingMin = intent?.getIntExtra("extending_min", -1) ?: -1
        val bookingId = intent?.getIntExtra("booking_id", -1) ?: -1

        // The work is asynchronous; onStartCommand returns at once and the service stays alive
        // until finishService calls stopSelf.
        extendBooking(notificationId, bookingId, extendingMin)

        return Service.START_NOT_STICKY
    }

    private fun extendBooking(notificationId: Int, bookingId: Int, extendingMin: Int) {
        // The booking is read first so its check-in time and current duration can be sent back
        // unchanged apart from the length; e.g. a 3600-second booking extended by 30 minutes is
        // sent as 3600 + 30 * 60 = 5400 seconds.
        bookingRepository.getBooking(bookingId).toFlowable().flatMap {
            // New duration in seconds: the current duration plus the extension
            bookingRepository.extendBooking(bookingId, it.checkinTime,
                    it.durationAs(TimeUnit.SECONDS).toInt() + extendingMin * 60)
        }.subscribe(
                {
                    Timber.i("Extended booking $bookingId")
                    // Listeners on the bus learn of the extension, and the repository's memory is
                    // cleared so the next read returns the new end time.
                    RxBus.instance().send(BookingExtendedEvent())
                    bookingRepository.invalidateMemory()
                    finishService(notificationId)
                    // The emitted value is passed as a BookingInfo?; when it is null no
                    // confirmation is shown.
                    showConfirmationNotification(it)
                },
                {
                    Timber.i("Error while extending booking")
                    finishService(notificationId)
                    // The failure notification uses the booking id as its id, not the id of the
                    // notification that was just cancelled.
                    showFailureNotification(bookingId)
                })
    }

    private fun finishService(notificationId: Int) {
        NotificationUtils.cancelNotification(this, notificationId)
        stopSelf()
    }

    private fun showConfirmationNotification(bookingInfo: BookingInfo?) {
        bookingInfo?.also {
            // checkoutTime is first reduced to minutes of the day, then formatted as a time for
            // the message.
            val endTimeString = AppUtil.timeString(this, AppUtil.getDayMinutes(this, it.checkoutTime))
            val stackBuilder = TaskStackBuilder.create(this)
            val intent = Intent(this, MainActivity::class.java)

            stackBuilder.addNextIntentWithParentStack(intent)
            // Request code 0 with FLAG_UPDATE_CURRENT makes this and the failure PendingIntent
            // match the same slot, so a newer one updates the extras of an older one; both target
            // MainActivity.
            val pendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT)

            NotificationUtils.notifyWithDefault(this,
                    "Booking successfully extended",
                    "Booking extended to $endTimeString",
                    pendingIntent, it.bookingId)
        }
    }

    private fun showFailureNotification(bookingId: Int) {

        val intent = Intent(this, MainActivity::class.java)
                val pendingIntent = TaskStackBuilder.create(this).addNextIntentWithParentStack(intent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        NotificationUtils.notifyWithDefault(this,"Something went wrong",
                "Sorry, we're unable to extend your booking",
                pendingIntent, bookingId)
    }

    companion object {
        @JvmStatic
        fun getIntent(context: Context, notificationId: Int, bookingId: Int, extendingMin: Int) : Intent {
            val intent = Intent(context, NotificationBookingExtendService::class.java)
            intent.putExtra("notification_id", notificationId)
            intent.putExtra("extending_min", extendingMin)
            intent.putExtra("booking_id", bookingId)
            return intent
        }
    }
}
