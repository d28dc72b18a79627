package prilatia.net.optixapp.beacons.monitoring

import io.reactivex.Flowable
import prilatia.net.optixapp.beacons.events.RangingEvent
import prilatia.net.optixapp.beacons.events.RegionEvent

/**
 * A beacon library bound to one region: connect first, then range or monitor.
 */
interface BeaconDelegate {
    fun connect()

    fun range(): Flowable<RangingEvent>

    fun monitor(): Flowable<RegionEvent>

    fun stopAllRanging()

    fun stopAllMonitoring()
}
