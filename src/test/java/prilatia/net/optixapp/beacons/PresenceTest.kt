/*
 * Tests beacon-based presence against the stub server: region monitoring tied to sign-in, ranging
 * reports, the monitoring alarm, the testing and status screens, and the report error strategy.
 * allowPresence grants location and Bluetooth permissions, enables the shadow Bluetooth adapter
 * and the LE feature, and binds the library's BeaconService to a plain Messenger binder so binding
 * succeeds without a scanner. Ranging tests start BeaconsRangingService, wait until the
 * BeaconManager holds ranging notifiers, and feed them a hand-built beacon. Results are read from
 * the shadow's started and stopped service queues, the log, the RxBus and the server's member
 * record.
 */
package prilatia.net.optixapp.beacons

import android.Manifest
import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import io.reactivex.Single
import java.io.IOException
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.service.BeaconService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.beacons.events.PresenceReportEvent
import prilatia.net.optixapp.beacons.monitoring.BeaconsMonitoringAlarm
import prilatia.net.optixapp.beacons.monitoring.ReportErrorHandlingStrategy
import prilatia.net.optixapp.beacons.service.BeaconsMonitoringService
import prilatia.net.optixapp.beacons.service.BeaconsRangingService
import prilatia.net.optixapp.beacons.ui.BeaconsListActivity
import prilatia.net.optixapp.beacons.ui.BeaconsTestingActivity
import prilatia.net.optixapp.beacons.ui.PresenceStatusActivity
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.homepage.SignedIn
import prilatia.net.optixapp.venue.VenueTestSupport.app
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.venue.VenueTestSupport.serverMember
import prilatia.net.optixapp.venue.VenueTestSupport.signIn

@RunWith(RobolectricTestRunner::class)
class PresenceTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
        /**
         * The proximity UUID the tests expect the signed-in venue's region to use, and the first
         * id of every hand-built beacon.
         */
        const val REGION = "b9407f30-f5f8-466e-aff9-25556b57fe6d"
    }

    private fun allowPresence() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The scanning service of the library is the device's part: a binder that takes its messages.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BeaconService::class.java),
            Messenger(Handler(Looper.getMainLooper())).binder)
    }

    @Test
    fun onlySigningInToAVenueWithBeaconsStartsMonitoringItsRegion() {
        allowPresence()
        // Loading the venue alone, before sign-in, must start no service; only the sign-in below
        // may start monitoring.
        SignedIn.loadVenue()
        assertNull(shadowOf(app).nextStartedService)
        signIn()
        // After sign-in the stored region UUID must equal REGION, and the monitoring service must
        // be the next started service.
        assertEquals(REGION, BeaconsMachine.getRegionUUID(app).toString())
        assertEquals(BeaconsMonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // An empty list clears the region. generateSequence drains the stopped-service queue until
        // it returns null, and the monitoring service must be among the stopped ones.
        BeaconsMachine.setRegionForVenue(app, emptyList())
        assertNull(BeaconsMachine.getRegionUUID(app))
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()
        assertTrue(stopped.contains(BeaconsMonitoringService::class.java.name))
    }

    @Test
    fun aRangedBeaconReachesTheServerAsThePresenceOfTheMember() {
        allowPresence()
        signIn()
        // The shadow only records started services, so the ranging service is built and started by
        // hand with flags 0 and start id 1.
        Robolectric.buildService(BeaconsRangingService::class.java).create().startCommand(0, 1)
        val manager = BeaconManager.getInstanceForApplication(app)
        // Ranging notifiers are registered after the service starts; feeding beacons before this
        // would reach no one.
        await { manager.rangingNotifiers.isNotEmpty() }
        // The beacon carries REGION as its first id; the server is expected to resolve the report
        // to location 302.
        val beacon = Beacon.Builder().setId1(REGION).setId2("200").setId3("1").setRssi(-60).setTxPower(-59).build()
        // The ranging callback is delivered four times with a region that has null ids; toList
        // copies the notifiers, so changes to the live collection during callbacks do not disturb
        // the loop.
        repeat(4) { manager.rangingNotifiers.toList().forEach { it.didRangeBeaconsInRegion(listOf(beacon), Region("r", null, null, null)) } }

        // Polls the server's member record until presence reads in_location, then checks which
        // location was recorded.
        await { serverMember().optString("presence_status") == "in_location" }
        assertEquals(302, serverMember().getInt("presence_location_id"))
    }

    @Test
    fun theHourlyMonitoringAlarmSetAtSignInFiresAndOnlyLogs() {
        signIn()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single requires exactly one scheduled alarm whose PendingIntent targets
        // BeaconsMonitoringAlarm; that alarm is fired directly.
        alarms.fireAlarm(alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component!!.className == BeaconsMonitoringAlarm::class.java.name })
        // Idles the main looper so the alarm's broadcast is handled before the log is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The log line shows the receiver ran; the null check below shows it started no service.
        assertTrue(ShadowLog.getLogsForTag("Beacons").any { it.msg == "Starting beacon monitoring from beacon monitoring alarm." })
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun theTestingScreenRangesOnDemandAndListsTheResult() {
        allowPresence()
        signIn()
        // Drains the services started at sign-in, so the next started service is the one the range
        // button starts.
        generateSequence { shadowOf(app).nextStartedService }.toList()
        val activity = Robolectric.buildActivity(BeaconsTestingActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.rangeButton).performClick()
        // Builds the ranging service from the intent the button started, so it gets that intent's
        // extras.
        Robolectric.buildService(BeaconsRangingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val manager = BeaconManager.getInstanceForApplication(app)
        await { manager.rangingNotifiers.isNotEmpty() }
        val beacon = Beacon.Builder().setId1(REGION).setId2("200").setId3("1").setRssi(-60).setTxPower(-59).build()
        manager.rangingNotifiers.toList().forEach { it.didRangeBeaconsInRegion(listOf(beacon), Region("r", null, null, null)) }
        val rows = activity.findViewById<ListView>(R.id.listView)
        // One ranging callback should give one row, whose text must contain the formatted ranged
        // string for a count of 1.
        await { rows.adapter.count == 1 }
        assertTrue((rows.adapter.getItem(0) as String).contains(activity.getString(R.string.beacons_testing_ranged, 1)))
    }

    @Test
    fun aFailedReportIsAnnouncedAndOnlyNetworkErrorsAreRetried() {
        val events = mutableListOf<Any>()
        // Subscribes to the bus before the strategy is applied, so events it posts are captured.
        val subscription = RxBus.instance().observe().subscribe { events.add(it) }
        // A non-network error ends the Single with that same error.
        val error = Single.error<Boolean>(IllegalStateException("refused")).compose(ReportErrorHandlingStrategy()).test()
        error.assertError(IllegalStateException::class.java)
        // An IOException is retried, so the observer stays unterminated; disposing it stops the
        // retries.
        val retried = Single.error<Boolean>(IOException("offline")).compose(ReportErrorHandlingStrategy()).test()
        retried.assertNotTerminated()
        retried.dispose()
        subscription.dispose()
        // Exactly two report events are expected, one for each failed Single.
        assertEquals(2, events.count { it is PresenceReportEvent })
    }

    @Test
    fun presenceStatusListsWhatKeepsPresenceFromBeingDetected() {
        signIn()
        // Location permission is denied after sign-in, so the status screen's first row reports
        // it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val controller = Robolectric.buildActivity(PresenceStatusActivity::class.java).setup()
        val rows = controller.get().findViewById<ListView>(R.id.listView)
        // Five status rows; the first is the location permission row, formatted as its label, a
        // newline, then the fix text.
        assertEquals(5, rows.adapter.count)
        assertEquals(controller.get().getString(R.string.presence_status_location_permission) + "\n" +
            controller.get().getString(R.string.presence_status_fix), rows.adapter.getItem(0))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Pause and resume make the screen build its rows again; after the grant, the first row
        // must end with the ok text.
        controller.pause().resume()
        assertTrue((rows.adapter.getItem(0) as String).endsWith(controller.get().getString(R.string.presence_status_ok)))
    }

    @Test
    fun beaconsListShowsTheWorkspacesThatCarryABeacon() {
        signIn()
        // Opens the list with the force-refresh extra set to true.
        val activity = Robolectric.buildActivity(BeaconsListActivity::class.java,
            Intent(app, BeaconsListActivity::class.java).putExtra(OptixNavUtils.Misc.INTENT_FORCE_REFRESH, true)).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        await { list.adapter != null }
        // Three rows are expected for this venue, and the region text must not be empty.
        assertEquals(3, list.adapter.count)
        assertTrue(activity.findViewById<TextView>(R.id.regionTextView).text.isNotEmpty())
    }
}
