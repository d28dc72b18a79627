/*
 * Schedules one-shot, device-waking alarms timed from boot-relative elapsed time, and offers
 * interval constants in milliseconds for callers.
 */
package prilatia.net.optixapp.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.TimeUnit

class AlarmScheduler {

    companion object {
        @JvmField val EVERY_THREE_MINUTES = TimeUnit.MINUTES.toMillis(3)
        @JvmField val EVERY_FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5)
        @JvmField val EVERY_TEN_MINUTES = TimeUnit.MINUTES.toMillis(10)
        const val EVERY_FIFTEEN_MINUTES = 15 * 60 * 1000L
        const val EVERY_HOUR = 60 * 60 * 1000L
        @JvmField var NEVER = Int.MAX_VALUE.toLong()

        @JvmStatic
        fun setAlarm(context: Context, interval: Long, intent: PendingIntent) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancelling first means each call replaces any alarm already set for the same
            // PendingIntent, and passing NEVER just leaves it cancelled.
            alarmManager.cancel(intent)

            if (interval == NEVER) return

            // For example, EVERY_FIVE_MINUTES is 300000 ms, so the alarm fires five minutes after
            // this call.
            val triggerAt = SystemClock.elapsedRealtime() + interval

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23, this variant can fire while the device is in Doze.
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent)
            }
            else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent)
            }
        }
    }
}
