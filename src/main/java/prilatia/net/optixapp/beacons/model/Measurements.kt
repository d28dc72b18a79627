/*
 * Builds the payload of a presence report. create takes the device id from DeviceMetrics, copies
 * position and accuracy from the optional location, and copies the beacon list and timestamp from
 * the optional ranging event. The @SerializedName annotations give Gson its snake_case keys.
 */
package prilatia.net.optixapp.beacons.model

import android.content.Context
import android.location.Location
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import prilatia.net.optixapp.beacons.events.RangingEvent
import prilatia.net.optixapp.beacons.monitoring.DeviceMetrics
import prilatia.net.optixapp.utilities.Optional

/**
 * One presence report: the device, its last usable location and the beacons of the last ranging.
 */
data class Measurements(
        @Expose @SerializedName("device_id") val deviceId: String,
        @Expose val latitude: Double?,
        @Expose val longitude: Double?,
        @Expose val accuracy: Float?,
        @Expose val beacons: List<BeaconInfo>,
        @Expose @SerializedName("ranging_timestamp") val rangingTimestamp: Int?
) {
    companion object {
        @JvmStatic
        fun create(context: Context, location: Optional<Location>, ranging: Optional<RangingEvent?>): Measurements {
            val loc = location.get()
            val event = ranging.get()
            // When location.get() yields null, all three coordinates are null. When the ranging
            // event is null, the beacon list is empty and the timestamp is null, so a report can
            // still be built with neither.
            return Measurements(DeviceMetrics.getDeviceID(context), loc?.latitude, loc?.longitude, loc?.accuracy,
                    event?.beaconInfos ?: emptyList(), event?.timestamp)
        }
    }
}
