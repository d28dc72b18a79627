/*
 * Converts an AltBeacon ranging callback into the app's RegionInfo and BeaconInfo types, keeping
 * the beacons in the order the library listed them; the timestamp is passed through unchanged.
 */
package prilatia.net.optixapp.beacons.events

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Region
import prilatia.net.optixapp.beacons.model.BeaconInfo
import prilatia.net.optixapp.beacons.model.RegionInfo

/**
 * Result of one ranging round in a region; timestamp is in seconds.
 */
class RangingEvent(val regionInfo: RegionInfo, val beaconInfos: List<BeaconInfo>, val timestamp: Int) {
    companion object {
        @JvmStatic
        fun fromAltBeaconRangingEvent(region: Region, beacons: List<Beacon>, timestamp: Int): RangingEvent =
                RangingEvent(RegionInfo.fromAltBeaconRegion(region), beacons.map { BeaconInfo.fromAltBeacon(it) }, timestamp)
    }
}
