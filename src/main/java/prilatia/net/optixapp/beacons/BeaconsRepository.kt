/*
 * Builds a form-encoded presence report from Measurements and the selected venue, and posts it
 * with the user's token. Optional measurement values are left out rather than sent empty, and the
 * beacon list is flattened into indexed fields. The reply is the envelope with a Boolean payload,
 * passed to unwrap.
 */
package prilatia.net.optixapp.beacons

import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.beacons.model.Measurements
import prilatia.net.optixapp.dataModels.exceptions.UnauthorizedException
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager

/**
 * Sends the member's presence (ranged beacons, location, venue Wi-Fi) to the server.
 */
class BeaconsRepository(
    private val app: PrilatiaApplication,
    retrofit: Retrofit,
    private val authManager: AuthManager,
    private val venueManager: VenueManager
) {
    private val api = retrofit.create(Api::class.java)

    /** Emits true once the server stored the report. */
    fun sendPresenceReport(measurements: Measurements, onVenueWifi: Boolean): Single<Boolean> {
        // Fails at once, without a network call, when nobody is signed in.
        if (!authManager.isLoggedIn()) return Single.error(UnauthorizedException())
        val fields = hashMapOf(
            "venue_id" to venueManager.venueId.toString(),
            "location_id" to PersistenceUtil.getSelectedVenueLocationId(app).toString(),
            "device_id" to measurements.deviceId,
            "wifi" to (if (onVenueWifi) "1" else "0")
        )
        // Each null measurement is left out of the form.
        measurements.latitude?.let { fields["latitude"] = it.toString() }
        measurements.longitude?.let { fields["longitude"] = it.toString() }
        measurements.accuracy?.let { fields["accuracy"] = it.toString() }
        measurements.rangingTimestamp?.let { fields["ranging_timestamp"] = it.toString() }
        // Each beacon adds five bracket-indexed keys; two beacons give beacons[0][uuid] through
        // beacons[1][distance], ten fields in all.
        measurements.beacons.forEachIndexed { i, beacon ->
            fields["beacons[$i][uuid]"] = beacon.uuid
            fields["beacons[$i][major]"] = beacon.major
            fields["beacons[$i][minor]"] = beacon.minor
            fields["beacons[$i][rssi]"] = beacon.rssi.toString()
            fields["beacons[$i][distance]"] = beacon.distance.toString()
        }
        // The token comes from AuthManager, not from the caller.
        return api.reportPresence(authManager.accessToken(), fields).unwrap()
    }

    private interface Api {
        @FormUrlEncoded
        @POST("members/presence/report/")
        fun reportPresence(@Header("access_token") token: String,
                           @FieldMap fields: Map<String, String>): Single<RetrofitResponse<Boolean>>
    }
}
