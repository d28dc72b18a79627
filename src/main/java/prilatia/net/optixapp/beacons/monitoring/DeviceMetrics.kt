/*
 * Answers the checks that presence detection depends on: location and Bluetooth permissions,
 * whether the Bluetooth adapter is on, whether notifications are allowed, and a stable device id.
 * Each check is a static call on the given Context. Only getDeviceID writes anything, to shared
 * preferences, and only when it has to make an id.
 */
package prilatia.net.optixapp.beacons.monitoring

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * What the device allows for presence: permissions, Bluetooth, push, and its id.
 */
object DeviceMetrics {
    /**
     * Preference key of the generated fallback id, in the shared preferences file named in
     * getDeviceID.
     */
    private const val DEVICE_ID = "device_id"

    @JvmStatic
    fun hasFineLocationPermissionGranted(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    @JvmStatic
    fun hasAnyLocationPermissionGranted(context: Context): Boolean =
        hasFineLocationPermissionGranted(context) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Fine location covers coarse: it is the one permission the app asks for. */
    @JvmStatic
    fun checkAllLocationPermission(context: Context): Boolean = hasFineLocationPermissionGranted(context)

    /** Scanning needs BLUETOOTH_SCAN from Android 12, BLUETOOTH and BLUETOOTH_ADMIN before. */
    @JvmStatic
    fun isBluetoothPermissionGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) granted(context, Manifest.permission.BLUETOOTH_SCAN)
        else granted(context, Manifest.permission.BLUETOOTH) && granted(context, Manifest.permission.BLUETOOTH_ADMIN)

    @SuppressLint("MissingPermission")
    @JvmStatic
    fun isBluetoothEnabled(): Boolean = try {
        // A device with no Bluetooth adapter gives null here, which is not equal to true, so it
        // reads as disabled.
        BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
    } catch (e: SecurityException) {
        false
    }

    @JvmStatic
    fun isPushNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** ANDROID_ID, or an id made once and kept when the system gives none. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceID(context: Context): String {
        // An empty ANDROID_ID is treated like a missing one and falls through to the stored id.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotEmpty() }?.let { return it }
        val prefs = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE)
        // The first call without a system id makes a random UUID and saves it with apply, which
        // writes asynchronously. Later calls read and return that same value.
        return prefs.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(DEVICE_ID, it).apply()
        }
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
