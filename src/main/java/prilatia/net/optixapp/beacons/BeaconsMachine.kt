/*
 * Chooses which beacon UUID the app watches for the selected venue, and drives the alarms and
 * services that act on it. setRegionForVenue picks the UUID, stores it in the shared preferences
 * file and arms the hourly monitoring alarm; shutdown undoes each of these steps. Ranging starts
 * only while a stored UUID exists, so getRegionUUID is the switch that startBeaconRanging checks.
 */
package prilatia.net.optixapp.beacons

import android.content.Context
import android.content.Intent
import java.util.UUID
import prilatia.net.optixapp.beacons.monitoring.BeaconsMonitoringAlarm
import prilatia.net.optixapp.beacons.monitoring.DeviceMetrics
import prilatia.net.optixapp.beacons.monitoring.RangingAlarm
import prilatia.net.optixapp.beacons.service.BeaconsMonitoringService
import prilatia.net.optixapp.beacons.service.BeaconsRangingService
import prilatia.net.optixapp.beacons.utils.BeaconsLog
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.services.AlarmScheduler
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * Starts and stops presence detection. The venue's region is the beacon UUID its workspaces share
 * (the most used one), kept in preferences.
 */
object BeaconsMachine {

    @JvmStatic
    fun setRegionForVenue(context: Context, workspaces: List<Workspace>) {
        // Presence is only detected for a signed-in user (the monitoring alarm checks the same).
        if (!AuthManager(context).isLoggedIn) return
        // Strings that do not parse as UUIDs are dropped, and the most frequent UUID wins: [A, A,
        // B] gives A. On a tie, maxByOrNull keeps the first UUID met in workspace order.
        val uuid = workspaces.filter { it.hasBeacon() }
            .mapNotNull { runCatching { UUID.fromString(it.beaconUuid) }.getOrNull() }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        // With no usable UUID everything is torn down, so a previous venue's region does not
        // linger.
        if (uuid == null) {
            BeaconsLog.i("The venue has no beacons.")
            shutdown(context)
            return
        }
        prefs(context).edit().putString(PersistenceUtil.MONITORED_BEACONS_ID, uuid.toString()).apply()
        // The alarm is armed even when the service cannot start below.
        BeaconsMonitoringAlarm.set(context, AlarmScheduler.EVERY_HOUR)
        // The service needs the Bluetooth permission, some location permission and Bluetooth
        // switched on.
        if (DeviceMetrics.isBluetoothPermissionGranted(context) && DeviceMetrics.hasAnyLocationPermissionGranted(context)
            && DeviceMetrics.isBluetoothEnabled()) {
            BeaconsMonitoringService.start(context)
        } else {
            BeaconsLog.w("Beacon monitoring not started: permissions or Bluetooth missing.")
        }
    }

    @JvmStatic
    fun shutdown(context: Context) {
        // Removing the UUID first makes startBeaconRanging do nothing from now on.
        prefs(context).edit().remove(PersistenceUtil.MONITORED_BEACONS_ID).apply()
        RangingAlarm.setAlarm(context, RangingAlarm.NEVER)
        BeaconsMonitoringAlarm.set(context, AlarmScheduler.NEVER)
        BeaconsMonitoringService.stop(context)
    }

    @JvmStatic
    fun getRegionUUID(context: Context): UUID? =
        prefs(context).getString(PersistenceUtil.MONITORED_BEACONS_ID, null)?.let { UUID.fromString(it) }

    /** Ranges once and reports presence; nothing happens while the venue has no region. */
    @JvmStatic
    fun startBeaconRanging(context: Context) {
        if (getRegionUUID(context) == null) return
        BeaconsRangingService.start(context)
    }

    @JvmStatic
    fun restartBeaconsRanging(context: Context) {
        // Stops any running ranging service before starting again; with no stored region, ranging
        // stays stopped.
        context.stopService(Intent(context, BeaconsRangingService::class.java))
        startBeaconRanging(context)
    }

    /**
     * Same file name as APIAuthService's preferences.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE)
}
