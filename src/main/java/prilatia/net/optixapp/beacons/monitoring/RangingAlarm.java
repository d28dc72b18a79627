/*
 * Schedules a one-shot broadcast that restarts beacon ranging after a set delay, as a fallback.
 * setAlarm replaces any pending alarm of this kind; onReceive starts ranging when it fires.
 */
package prilatia.net.optixapp.beacons.monitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import prilatia.net.optixapp.beacons.BeaconsMachine;
import prilatia.net.optixapp.beacons.utils.BeaconsLog;

public final class RangingAlarm extends BroadcastReceiver {

    public static final long EVERY_THREE_MINUTES = TimeUnit.MINUTES.toMillis(3);
    public static final long EVERY_FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);
    public static final long EVERY_TEN_MINUTES = TimeUnit.MINUTES.toMillis(10);
    public static final long EVERY_FIFTEEN_MINUTES = TimeUnit.MINUTES.toMillis(15);
    public static final long EVERY_THIRTY_MINUTES = TimeUnit.MINUTES.toMillis(30);
    /**
     * Sentinel for setAlarm meaning cancel without scheduling again.
     */
    public static final long NEVER = Integer.MAX_VALUE;
    private static final String EXTRA_INTERVAL = "extra:interval";

    @Override
    public void onReceive(Context context, Intent intent) {
        BeaconsLog.d("Fallback ranging alarm invoked.");
        BeaconsMachine.startBeaconRanging(context);
    }

    public static void setAlarm(Context context, long millis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, RangingAlarm.class);
        intent.putExtra(EXTRA_INTERVAL, millis);
        // Request code 0 and the same component give the same PendingIntent on every call, so the
        // cancel below clears whichever alarm was set before. FLAG_UPDATE_CURRENT refreshes the
        // interval extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        BeaconsLog.d("Beacon alarm has been cancelled.");

        if (millis == NEVER) {
            return;
        }

        // Uses time since boot, so wall-clock changes do not shift the alarm. Example:
        // EVERY_FIVE_MINUTES fires 300000 ms after now, and the log reports 5 minutes.
        long alarmLength = SystemClock.elapsedRealtime() + millis;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later this variant can also fire while the device is idle in Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmLength,
                    pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmLength, pendingIntent);
        }

        BeaconsLog.d("Beacon alarm for "
                + TimeUnit.MILLISECONDS.toMinutes(millis)
                + " minutes has been set!");
    }

}
