/*
 * Copies a library Beacon into plain values for Gson, with tx_power as the serialized name of
 * txPower. A missing identifier becomes an empty string; for example, a beacon with only id1 gives
 * "" for major and minor.
 */
package prilatia.net.optixapp.beacons.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.altbeacon.beacon.Beacon

/**
 * One beacon seen during ranging, as reported to the server.
 */
data class BeaconInfo(
        @Expose val uuid: String,
        @Expose val major: String,
        @Expose val minor: String,
        @Expose val rssi: Int,
        @Expose @SerializedName("tx_power") val txPower: Int,
        @Expose val distance: Double
) {
    companion object {
        @JvmStatic
        fun fromAltBeacon(beacon: Beacon): BeaconInfo = BeaconInfo(
                beacon.id1?.toString() ?: "", beacon.id2?.toString() ?: "", beacon.id3?.toString() ?: "",
                beacon.rssi, beacon.txPower, beacon.distance)
    }
}
