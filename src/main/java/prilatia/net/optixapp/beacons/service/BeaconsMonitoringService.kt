/*
 * Runs as a start-only Android service that watches for entering or leaving the beacon region and
 * hands control to ranging. Each start command re-checks location settings, Bluetooth and
 * permissions, builds an AltBeacon delegate for the region UUID and connects it; the
 * BeaconConsumer callback then subscribes to that delegate's region events. Entering the region
 * restarts ranging and stops this service. Leaving it stops both services and clears the stored
 * ranging event. The delegate and both subscriptions are fields, replaced on restart and torn down
 * in onDestroy.
 */
package prilatia.net.optixapp.beacons.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import org.altbeacon.beacon.BeaconConsumer
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.beacons.BeaconsMachine
import prilatia.net.optixapp.beacons.monitoring.AltBeaconDelegate
import prilatia.net.optixapp.beacons.monitoring.BeaconDelegate
import prilatia.net.optixapp.beacons.monitoring.DeviceMetrics
import prilatia.net.optixapp.beacons.monitoring.EstimoteConfiguration
import prilatia.net.optixapp.beacons.monitoring.MeasurementsStorage
import prilatia.net.optixapp.beacons.utils.BeaconsLog
import prilatia.net.optixapp.notifications.NotificationUtils
import prilatia.net.optixapp.utilities.isLocationReady
import prilatia.net.optixapp.utilities.rx.RxLocationProvider
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.onNewThread

/**
 * Service for beacon monitoring
 */

class BeaconsMonitoringService : Service(), BeaconConsumer {

    companion object {
        /**
         * Id of the foreground notification built in onCreate.
         */
        const val ONGOING_NOTIFICATION_ID = 10000

        @JvmStatic
        fun start(context: Context) {
            try {
                // From Android O a service started this way must post a foreground notification
                // soon after starting, which onCreate does on API 26 and up. Start failures are
                // only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(Intent(context, BeaconsMonitoringService::class.java))
                } else {
                    context.startService(Intent(context, BeaconsMonitoringService::class.java))
                }
            } catch (e: Exception) {
                BeaconsLog.e("Crashed beacon monitoring service")
            }
        }

        @JvmStatic
        fun stop(context: Context) {
            try {
                BeaconsLog.d("Stopped beacon monitoring service")
                // The ranging service is stopped as well, so a region exit ends all beacon work.
                context.stopService(Intent(context, BeaconsRangingService::class.java))
                context.stopService(Intent(context, BeaconsMonitoringService::class.java))
            } catch (e: Exception) {
                BeaconsLog.e("Crashed beacon monitoring service")
            }

        }
    }

    @Inject
    lateinit var storage: MeasurementsStorage

    private lateinit var config: EstimoteConfiguration
    private lateinit var locationProvider: RxLocationProvider
    private var disposable: Disposable? = null
    /**
     * The single delegate in use. It is kept so it can be stopped when replaced or destroyed, and
     * onBeaconServiceConnect reads it to subscribe.
     */
    private var usedDelegate: BeaconDelegate? = null
    private var settingsDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        PrilatiaApplication.appComponent(this).inject(this)
        locationProvider = RxLocationProvider(this)
        config = EstimoteConfiguration.getInstance(this)
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationUtils.buildForegroundNotification(this,
                    "optixapp.BEACON_MONITORING",
                    "Bluetooth beacon notification",
                    "Using beacons for location",
                    "Bluetooth beacons improve location accuracy",
                    ONGOING_NOTIFICATION_ID)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        RxUtils.disposeIfNot(settingsDisposable)
        usedDelegate?.stopAllMonitoring()
        BeaconsLog.d("Beacons monitoring service destroyed.")
        dispose()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is refused; the service is driven only by start and stop intents.
        throw IllegalArgumentException("No binding")
    }

    override fun onBeaconServiceConnect() {
        BeaconsLog.d("Beacon delegate connected to service")
        // If no delegate has been stored yet, no subscription is made.
        usedDelegate?.let {
            disposable = it.monitor().onNewThread()
                    .subscribe({ event ->
                        if (event.inRegion) {
                            BeaconsLog.i("Entered beacons region")
                            // Ranging takes over inside the region, so monitoring stops itself,
                            // and onDestroy then stops the delegate's monitoring.
                            BeaconsMachine.restartBeaconsRanging(this)
                            stopSelf()
                        } else {
                            BeaconsLog.i("Exited beacons region")
                            // This stops both this service and the ranging service. The stored
                            // ranging event is cleared so later measurements carry none.
                            stop(this)
                            storage.setLastKnownRangingEvent(null)
                        }
                    }, { e ->
                        BeaconsLog.e("Error occur while monitoring beacon regions, %s", e.message)
                        // Only the event subscription is released here; the delegate is not
                        // stopped until onDestroy.
                        dispose()
                    })
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        checkSettingsAndStart()
        // START_STICKY asks the system to recreate the service after it is killed, so the checks
        // run again.
        return START_STICKY
    }

    /**
     * Checks for required conditions to start monitoring and run the service
     */
    private fun checkSettingsAndStart() {

        BeaconsLog.d("Beacons monitoring stared.")
        // Cancels a pending check from an earlier start command, so only the latest one can start
        // monitoring.
        RxUtils.disposeIfNot(settingsDisposable)
        settingsDisposable = locationProvider
                .checkLocationSettings()
                .filter { locationReady -> locationReady.isLocationReady() }
                .filter { DeviceMetrics.isBluetoothEnabled() }
                .filter { DeviceMetrics.isBluetoothPermissionGranted(this) }
                .filter { DeviceMetrics.hasAnyLocationPermissionGranted(this) }
                .subscribeOn(Schedulers.computation())
                .flatMap { getDelegate() }
                .subscribe({ delegate ->
                    startMonitoring(delegate)
                }, { e ->
                    BeaconsLog.e(e, "Error while starting monitoring")
                    // A missing region UUID or a failing settings check ends the service.
                    stopSelf()
                })
    }

    private fun startMonitoring(delegate: BeaconDelegate) {
        // The previous delegate and its event subscription are stopped first, so a repeated start
        // command does not leave two delegates monitoring.
        usedDelegate?.stopAllMonitoring()
        dispose()
        usedDelegate = delegate
        // usedDelegate is assigned before connect because onBeaconServiceConnect reads it.
        delegate.connect()
    }

    private fun dispose() {
        RxUtils.disposeIfNot(disposable)
        disposable = null
    }

    private fun getDelegate() : Maybe<AltBeaconDelegate> {
        // Without a region UUID the Maybe errors, and the error handler in checkSettingsAndStart
        // then stops the service.
        val uuid = BeaconsMachine.getRegionUUID(this)?.toString()
                ?: return Maybe.error(IllegalStateException("Fatal error. Trying to monitor regions without UUID."))
        return Maybe.just(AltBeaconDelegate.create(this.applicationContext, this, uuid))
    }
}
