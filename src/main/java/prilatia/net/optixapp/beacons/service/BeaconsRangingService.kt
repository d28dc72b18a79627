/*
 * Runs one ranging pass per start. On start it connects an AltBeaconDelegate for the venue
 * region's UUID. Once the beacon service reports the connection, it ranges for ten seconds, passes
 * the results through RangingStrategy, stores the outcome, sends a presence report with a venue
 * Wi-Fi flag, and stops itself. A successful report schedules what comes next: a non-empty beacon
 * list sets RangingAlarm, and an empty one clears the stored event and starts
 * BeaconsMonitoringService. Any failure along the way is only logged before the service stops.
 */
package prilatia.net.optixapp.beacons.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.altbeacon.beacon.BeaconConsumer
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.beacons.BeaconsMachine
import prilatia.net.optixapp.beacons.BeaconsRepository
import prilatia.net.optixapp.beacons.monitoring.AltBeaconDelegate
import prilatia.net.optixapp.beacons.monitoring.BeaconDelegate
import prilatia.net.optixapp.beacons.monitoring.MeasurementsStorage
import prilatia.net.optixapp.beacons.monitoring.RangingAlarm
import prilatia.net.optixapp.beacons.monitoring.RangingStrategy
import prilatia.net.optixapp.beacons.monitoring.ReportErrorHandlingStrategy
import prilatia.net.optixapp.beacons.monitoring.WifiManagementDelegate
import prilatia.net.optixapp.beacons.utils.BeaconsLog
import prilatia.net.optixapp.notifications.NotificationUtils
import prilatia.net.optixapp.utilities.rx.RxBus

/**
 * Ranges the venue's region for a short window, reports the merged result as the member's
 * presence, and comes back through RangingAlarm while the member stays near the beacons.
 */
class BeaconsRangingService : Service(), BeaconConsumer {

    companion object {
        const val ONGOING_NOTIFICATION_ID = 10001
        private const val RANGING_WINDOW_SECONDS = 10L

        @JvmStatic
        fun start(context: Context) {
            // Any exception from starting the service is logged and swallowed, so callers get no
            // failure signal.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 a started service must be launched as a foreground service;
                    // onCreate builds the foreground notification under the same API check.
                    context.startForegroundService(Intent(context, BeaconsRangingService::class.java))
                } else {
                    context.startService(Intent(context, BeaconsRangingService::class.java))
                }
            } catch (e: Exception) {
                BeaconsLog.e("Crashed beacon ranging service")
            }
        }
    }

    @Inject
    lateinit var storage: MeasurementsStorage
    @Inject
    lateinit var beaconsRepository: BeaconsRepository

    private var delegate: BeaconDelegate? = null
    private val disposable = CompositeDisposable()

    override fun onCreate() {
        super.onCreate()
        // Must run before storage or beaconsRepository is read, since both are lateinit and throw
        // if used uninjected.
        PrilatiaApplication.appComponent(this).inject(this)
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationUtils.buildForegroundNotification(this,
                    "optixapp.BEACON_MONITORING",
                    "Bluetooth beacon notification",
                    "Using beacons for location",
                    "Bluetooth beacons improve location accuracy",
                    ONGOING_NOTIFICATION_ID)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Further start commands while a delegate exists do nothing, so a second start opens no
        // second connection or ranging.
        if (delegate == null) {
            val uuid = BeaconsMachine.getRegionUUID(this)
            if (uuid == null) {
                // Without a region UUID there is nothing to range, so the service ends at once and
                // delegate stays null.
                stopSelf()
            } else {
                delegate = AltBeaconDelegate.create(applicationContext, this, uuid.toString()).also { it.connect() }
            }
        }
        // Not sticky: a killed process does not bring the service back; the next pass comes from
        // RangingAlarm or a new start.
        return START_NOT_STICKY
    }

    override fun onBeaconServiceConnect() {
        // Called by the beacon library once the connection from connect() is up; with no delegate
        // there is nothing to range.
        val rangingDelegate = delegate ?: return
        // Each raw event goes to the RxBus before the ten-second window closes the stream, so
        // listening screens see every result. firstOrError then takes the strategy's first output
        // and fails if there is none, which leads to the error branch.
        disposable.add(rangingDelegate.range()
                .doOnNext { RxBus.instance().send(it) }
                .take(RANGING_WINDOW_SECONDS, TimeUnit.SECONDS)
                .compose(RangingStrategy(this).transformWithBackPressure())
                .firstOrError()
                .flatMap { event ->
                    storage.setLastKnownRangingEvent(event)
                    // nearBeacons is true when the chosen event holds at least one beacon.
                    report(event.beaconInfos.isNotEmpty())
                }
                .subscribe({
                    BeaconsLog.i("Presence reported.")
                    // Both outcomes stop the service; onDestroy then stops ranging and disposes
                    // this chain.
                    stopSelf()
                }, { e ->
                    BeaconsLog.e("Ranging or presence report failed: %s", e.message)
                    stopSelf()
                }))
    }

    /** Near beacons the next ranging is due in five minutes; away from them monitoring takes over. */
    private fun report(nearBeacons: Boolean): Single<Boolean> =
        storage.createMeasurements().zipWith(isOnVenueWifi(), { measurements, wifi -> measurements to wifi })
                .flatMap { (measurements, wifi) ->
                    beaconsRepository.sendPresenceReport(measurements, wifi).compose(ReportErrorHandlingStrategy())
                }
                .doOnSuccess {
                    // Example: a pass that saw two beacons schedules the next ranging in five
                    // minutes, while a pass that saw none clears the stored event and starts
                    // monitoring instead.
                    if (nearBeacons) {
                        RangingAlarm.setAlarm(this, RangingAlarm.EVERY_FIVE_MINUTES)
                    } else {
                        storage.setLastKnownRangingEvent(null)
                        BeaconsMonitoringService.start(this)
                    }
                }

    @Suppress("DEPRECATION")
    private fun isOnVenueWifi(): Single<Boolean> {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val ssid = wifiManager?.connectionInfo?.ssid?.trim('"') ?: return Single.just(false)
        // first(false) turns the check into a Single that yields false if the stream completes
        // empty.
        return WifiManagementDelegate(this).isConnectedToVenueWifi(this, ssid).first(false)
    }

    override fun onDestroy() {
        // delegate is null here when the service stopped for lack of a region, so nothing is
        // stopped then.
        delegate?.stopAllRanging()
        disposable.clear()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The service is only ever started; any attempt to bind to it throws.
        throw IllegalArgumentException("No binding")
    }
}
