/*
 * Lists the device settings that block presence detection and lets the member fix each one with a
 * tap. PresenceSettingsActivityDelegate supplies the current states and calls back when Bluetooth
 * or location services change. Every callback, resume and permission result rebuilds the check
 * list and the summary line. With the beacons feature there are five checks; with location
 * reporting alone there are two; with neither, the screen says presence is not used.
 */
package prilatia.net.optixapp.beacons.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.beacons.monitoring.PresenceSettingsActivityDelegate
import prilatia.net.optixapp.utilities.OptixNavUtils

/**
 * What keeps the member's presence from being detected, each with its fix: the device settings
 * that PresenceSettingsActivityDelegate checks.
 */
class PresenceStatusActivity : GenericActivity(), PresenceSettingsActivityDelegate.Callback {

    companion object {
        private const val REQUEST_PERMISSIONS = 4101

        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, PresenceStatusActivity::class.java)
    }

    /**
     * A row: its title string, whether the setting is fine, and the action that opens its fix.
     */
    private class Check(val title: Int, val ok: Boolean, val fix: () -> Unit)

    private val delegate = PresenceSettingsActivityDelegate()
    private lateinit var summaryTextView: TextView
    private lateinit var listView: ListView
    /**
     * Replaced together with the adapter, so a click position indexes the same row that was shown.
     */
    private var checks: List<Check> = emptyList()
    /**
     * Last state reported through onLocationStateChanged; false until the delegate's first report.
     */
    private var locationServicesOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_presence_status)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.presence_status_title)
        summaryTextView = findViewById(R.id.summaryTextView)
        listView = findViewById(R.id.listView)
        // Tapping a row that is already fine does nothing.
        listView.setOnItemClickListener { _, _, position, _ -> checks[position].let { if (!it.ok) it.fix() } }
        // Paired with onDetach in onDestroy.
        delegate.onAttach(this, this)
    }

    override fun onResume() {
        super.onResume()
        // Requests the location services state, delivered through onLocationStateChanged. It then
        // redraws at once for permission, push and Bluetooth states that may have changed while
        // the member was away.
        delegate.getLocationServicesStatus()
        showChecks()
    }

    override fun onDestroy() {
        delegate.onDetach(this)
        super.onDestroy()
    }

    override fun onBluetoothStateChanged(enabled: Boolean) = showChecks()

    override fun onLocationStateChanged(enabled: Boolean) {
        locationServicesOn = enabled
        showChecks()
    }

    /**
     * Whatever the member answered, the rows are rebuilt from the current permission state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        showChecks()
    }

    private fun showChecks() {
        val beacons = Features.with(this).hasFeature("feature.beacons")
        val locationReporting = Features.with(this).hasFeature("feature.location_reporting")
        checks = when {
            beacons -> listOf(locationPermission(), bluetoothPermission(),
                Check(R.string.presence_status_push, delegate.isPushNotificationEnabled) { OptixNavUtils.Misc.openPushNotificationDeviceSettings(this) },
                Check(R.string.presence_status_bluetooth, delegate.isBluetoothEnabled) { OptixNavUtils.Misc.openBluetoothDeviceSettings(this) },
                locationServices())
            locationReporting -> listOf(locationPermission(), locationServices())
            else -> emptyList()
        }
        // The count comes from the delegate, not from the rows, and is zero when neither feature
        // is on.
        val problems = if (beacons || locationReporting) delegate.deviceSettingsProblemsCount else 0
        // No rows means presence is not used, and a count of 0 means all set. Otherwise the plural
        // string takes the count twice: once to pick the form and once as the number shown.
        summaryTextView.text = when {
            checks.isEmpty() -> getString(R.string.presence_status_not_used)
            problems == 0 -> getString(R.string.presence_status_all_set)
            else -> resources.getQuantityString(R.plurals.presence_status_problems, problems, problems)
        }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, checks.map {
            getString(it.title) + "\n" + getString(if (it.ok) R.string.presence_status_ok else R.string.presence_status_fix)
        })
    }

    /**
     * Asks for fine and coarse location together under one request code; the result only triggers
     * a redraw.
     */
    private fun locationPermission() = Check(R.string.presence_status_location_permission, delegate.hasLocationPermissions()) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_PERMISSIONS)
    }

    private fun bluetoothPermission() = Check(R.string.presence_status_bluetooth_permission, delegate.hasBluetoothPermissions()) {
        // From Android 12, Bluetooth scan and connect are runtime permissions that can be
        // requested. Before that they are granted at install, so the member is sent to the app's
        // details page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT), REQUEST_PERMISSIONS)
        } else {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }

    /**
     * Uses the cached locationServicesOn, so this row is only as current as the delegate's last
     * report.
     */
    private fun locationServices() = Check(R.string.presence_status_location_services, locationServicesOn) {
        OptixNavUtils.Misc.openLocationDeviceSettings(this)
    }
}
