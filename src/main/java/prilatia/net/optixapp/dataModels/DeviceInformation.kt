/*
 * Collects device, permission and app build facts once, at construction. Values such as the
 * Bluetooth state, location permission and push token are therefore a snapshot, and a new instance
 * is needed to reflect later changes.
 */
package prilatia.net.optixapp.dataModels

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import prilatia.net.optixapp.beacons.monitoring.DeviceMetrics
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * This device as registered with the server for push notifications and presence.
 */
class DeviceInformation(context: Context) {
    val deviceId: String = DeviceMetrics.getDeviceID(context)
    val deviceTypeId: Int = DEVICE_TYPE_ANDROID
    val pushToken: String = PersistenceUtil.getFireBaseToken(context)
    /**
     * The server gets flags as ints, 1 for on and 0 for off.
     */
    val bluetoothStatus: Int = if (DeviceMetrics.isBluetoothEnabled()) 1 else 0
    /** 1 with location permission, 0 without. */
    val locationStatus: Int = if (DeviceMetrics.hasFineLocationPermissionGranted(context)) 1 else 0
    val model: String = "${Build.MANUFACTURER} ${Build.MODEL}"
    val osVersion: String = Build.VERSION.RELEASE ?: ""
    val packageName: String = context.packageName
    /**
     * Looks up this app's own package. A null versionName becomes "" below.
     */
    private val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
    val appVersion: String = packageInfo.versionName ?: ""
    /**
     * Uses the long version code as text, so codes beyond the Int range still fit.
     */
    val appBuild: String = PackageInfoCompat.getLongVersionCode(packageInfo).toString()

    companion object {
        const val DEVICE_TYPE_ANDROID = 2
    }
}
