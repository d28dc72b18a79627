/*
 * Wraps the AltBeacon BeaconManager for one region built from a caller-supplied UUID and turns its
 * callback notifiers into RxJava Flowables. connect() comes first: it sets up scanning and binds
 * the consumer. range() and monitor() then register a notifier and start the matching scan each
 * time they are subscribed. Both stop methods end scanning for the region, remove every notifier
 * of their kind and unbind the consumer, so live Flowables stop receiving events.
 */
package prilatia.net.optixapp.beacons.monitoring

import android.content.Context
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.util.UUID
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import prilatia.net.optixapp.beacons.events.RangingEvent
import prilatia.net.optixapp.beacons.events.RegionEvent
import prilatia.net.optixapp.beacons.utils.BeaconsLog
import prilatia.net.optixapp.notifications.NotificationUtils
import prilatia.net.optixapp.utilities.AppUtil

/**
 * The regionUUID parameter is used only to build the region and is not stored.
 */
class AltBeaconDelegate private constructor(
        val context: Context,
        private val beaconConsumer: BeaconConsumer,
        regionUUID: String
) : BeaconDelegate {

    /**
     * Only the first identifier is set, so the null second and third identifiers leave major and
     * minor open: any beacon with this UUID matches. UUID.fromString throws
     * IllegalArgumentException for a malformed string, which makes construction fail.
     */
    private val region: Region = Region(
            "prilatia.net.optixapp.western",
            Identifier.fromUuid(UUID.fromString(regionUUID)),
            null,
            null
    )

    /**
     * This is the application-wide singleton, so every delegate shares one manager and its
     * notifiers.
     */
    private val beaconManager: BeaconManager = BeaconManager.getInstanceForApplication(context)

    private fun connectObservable() {
        BeaconsLog.i("AltBeacon binding")

        // Replace scheduled scan jobs with service based scanning, run in the foreground on Oreo and above
        if (beaconManager.scheduledScanJobsEnabled) {
            BeaconsLog.i("AltBeacon making notification")
            // This foreground-service setting is applied before bind(), because the library
            // accepts it only while no consumer is bound. Before Oreo, only scheduled scan jobs
            // are switched off.
            if (AppUtil.isOreoAndAbove()) {
                beaconManager.enableForegroundServiceScanning(
                        NotificationUtils.buildBeaconForegroundNotification(context), 10000)
            }
            beaconManager.setEnableScheduledScanJobs(false)
        }

        beaconManager.bind(beaconConsumer)
        // The layout has a two-byte match at offsets 2-3, three identifiers of 16, 2 and 2 bytes
        // at offsets 4-23, and a power byte at 24. These three identifiers line up with the
        // region's UUID, major and minor.
        beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))

        BeaconsLog.i("AltBeacon bound")
    }

    /**
     * Each subscription runs the create block again, which adds another range notifier and
     * restarts ranging. LATEST keeps only the newest event when the subscriber falls behind.
     */
    private fun rangeObservable(): Flowable<RangingEvent> {
        return Flowable.create<RangingEvent>({ e ->
            val rangeNotifier = RangeNotifier { beacons, region ->
                val timestamp = (System.currentTimeMillis() / 1000).toInt()
                // A null collection becomes an empty list, so an event is still emitted. The
                // timestamp is in whole seconds; for example, 12,345,999 ms gives 12,345.
                val collectedBeacons = beacons?.toList() ?: listOf<Beacon>()
                BeaconsLog.i("Ranging finished")
                // Events are emitted only while the consumer is bound. The first callback after
                // unbinding completes the stream instead. Each event carries this delegate's
                // region, not the callback's region parameter.
                if (beaconManager.isBound(beaconConsumer)) {
                    e.onNext(RangingEvent.fromAltBeaconRangingEvent(
                            this@AltBeaconDelegate.region, collectedBeacons, timestamp
                    ))
                } else {
                    BeaconsLog.i("Ranging consumer not bound, ranged beacons: " + beacons?.size.toString())
                    e.onComplete()
                }
            }

            BeaconsLog.i("Started ranging")
            beaconManager.addRangeNotifier(rangeNotifier)
            beaconManager.startRangingBeaconsInRegion(region)
        }, BackpressureStrategy.LATEST)
    }

    /**
     * Entering the region emits true and exiting emits false, each with a timestamp in seconds.
     * State determinations are only logged.
     */
    private fun monitorFlowable(): Flowable<RegionEvent> {
        return Flowable.create<RegionEvent>({e ->

            val monitorNotifier = object : MonitorNotifier {
                override fun didDetermineStateForRegion(state: Int, region: Region?) {
                    BeaconsLog.i("Altbeacon monitoring state chage: " + region.toString())
                }

                override fun didEnterRegion(region: Region?) {
                    BeaconsLog.i("Altbeacon monitoring enter region: " + region.toString())
                    val timestamp = (System.currentTimeMillis() / 1000).toInt()
                    e.onNext(RegionEvent(true, timestamp))
                }

                override fun didExitRegion(region: Region?) {
                    BeaconsLog.i("Altbeacon monitoring exit region: " + region.toString())
                    val timestamp = (System.currentTimeMillis() / 1000).toInt()
                    e.onNext(RegionEvent(false, timestamp))
                }
            }

            beaconManager.addMonitorNotifier(monitorNotifier)
            beaconManager.startMonitoringBeaconsInRegion(region)
        }, BackpressureStrategy.LATEST)
    }

    override fun connect() {
        BeaconsLog.i("AltBeacon about to connect")
        connectObservable()
    }

    override fun range(): Flowable<RangingEvent> {
        BeaconsLog.i("AltBeacon about to range")
        return rangeObservable()
    }

    override fun monitor(): Flowable<RegionEvent> {
        BeaconsLog.i("AltBeacon about to monitor")
        return monitorFlowable()
    }

    /**
     * Monitoring and monitor notifiers stay in place here, but the consumer is still unbound. Any
     * exception is logged and swallowed.
     */
    override fun stopAllRanging() {
        try {
            // Stop all range notifications
            beaconManager.stopRangingBeaconsInRegion(region)
            beaconManager.removeAllRangeNotifiers()
            BeaconsLog.d("Beacons delegate ranging stopped.")

            if (beaconManager.isBound(beaconConsumer)) {
                BeaconsLog.d("Beacons delegate removed.")
                beaconManager.unbind(beaconConsumer)
            } else {
                BeaconsLog.d("Beacons delegate can't be sopped, it's not bound to consumer.")
            }
        } catch (e: java.lang.Exception) {
            BeaconsLog.d("Beacons delegate stopping error beacon manger not bound")
        }

    }

    override fun stopAllMonitoring() {
        try {
            // Stop all monitoring and ranging notifications
            beaconManager.stopRangingBeaconsInRegion(region)
            beaconManager.stopMonitoringBeaconsInRegion(region)
            beaconManager.removeAllRangeNotifiers()
            beaconManager.removeAllMonitorNotifiers()
            BeaconsLog.d("Beacons delegate monitoring and ranging stopped.")

            if (beaconManager.isBound(beaconConsumer)) {
                BeaconsLog.d("Beacons delegate removed.")
                beaconManager.unbind(beaconConsumer)
            } else {
                BeaconsLog.d("Beacons delegate can't be stopped, it's not bound to consumer.")
            }
        } catch (e: java.lang.Exception) {
            BeaconsLog.d("Beacons delegate stopping error beacon manger not bound")
        }
    }

    companion object {
        @JvmStatic fun create(context: Context,
                              beaconConsumer: BeaconConsumer,
                              regionUUID: String): AltBeaconDelegate{
            return AltBeaconDelegate(context, beaconConsumer, regionUUID)
        }
    }


}
