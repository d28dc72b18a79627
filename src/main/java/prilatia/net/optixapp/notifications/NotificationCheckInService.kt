/*
 * Checks the user in to a location from a notification action. getIntent stores the notification
 * and location ids as extras; onStartCommand reads them and checkIn subscribes to the repository
 * call, cancelling the notification and stopping the service once that call errors or completes.
 * Injection in onCreate happens before onStartCommand runs.
 */
package prilatia.net.optixapp.notifications

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.venue.VenueRepository

import timber.log.Timber

class NotificationCheckInService : Service() {
    @Inject
    lateinit var userRepository : UserRepository

    @Inject lateinit var venueRepository : VenueRepository

    override fun onCreate() {
        super.onCreate()
        PrilatiaApplication.appComponent(this).inject(this)

    }

    override fun onBind(intent : Intent) : IBinder {
        throw IllegalArgumentException("Not possible to bind.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra yields -1 for either id, and -1 is still passed on to checkIn.
        val notificationId = intent?.getIntExtra("notification_id", -1) ?: -1
        val locationId = intent?.getIntExtra("location_id", -1) ?: -1

        checkIn(notificationId, locationId)

        // Returns Service's default start mode, which for current targets is START_STICKY, so a
        // restart may deliver a null intent and hit the -1 fallbacks above.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun checkIn(notificationId: Int, locationId: Int) {
        // Emitted values are ignored; only the error and completion callbacks end the service, so
        // a call that never terminates keeps it running.
        userRepository.checkIn(locationId)
                .subscribe(
                        { },
                        {
                            Timber.i("Error while checking in to venue")
                            finishService(notificationId)
                        },
                        {
                            Timber.i("Completed check in service")
                            finishService(notificationId)
                        }
                )
    }

    private fun finishService(notificationId: Int) {
        NotificationUtils.cancelNotification(this, notificationId)
        stopSelf()
    }

    companion object {
        @JvmStatic
        fun getIntent(context: Context, notificationId: Int, locationId : Int) : Intent {
            val intent = Intent(context, NotificationCheckInService::class.java)
            intent.putExtra("notification_id", notificationId)
            intent.putExtra("location_id", locationId)
            return intent
        }
    }
}
