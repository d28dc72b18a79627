/*
 * Alarm-triggered broadcast receiver, plus a helper that schedules it. When it fires with a
 * context, it injects its dependencies and logs only if the beacons feature is on and the user is
 * logged in.
 */
package prilatia.net.optixapp.beacons.monitoring

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.beacons.utils.BeaconsLog
import prilatia.net.optixapp.services.AlarmScheduler
import prilatia.net.optixapp.user.AuthManager

class BeaconsMonitoringAlarm : BroadcastReceiver() {

    @Inject
    lateinit var authManager: AuthManager

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        // Injection must happen before authManager is read, since reading the lateinit field first
        // would throw.
        PrilatiaApplication.appComponent(context).inject(this)

        if (Features.with(context).hasFeature("feature.beacons") && authManager.isLoggedIn) {
            BeaconsLog.i("Starting beacon monitoring from beacon monitoring alarm.")
        }
    }

    companion object {

        @JvmStatic fun set(context: Context, interval: Long) {

            // Request code 0 and the same explicit intent give an equal PendingIntent on every
            // call.
            val pendingIntent = PendingIntent.getBroadcast(context, 0,
                    Intent(context, BeaconsMonitoringAlarm::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT)

            AlarmScheduler.setAlarm(context, interval, pendingIntent)
        }
    }

}
