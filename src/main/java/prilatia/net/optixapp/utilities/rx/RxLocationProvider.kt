/*
 * Wraps the Play Services location-settings and fused-location APIs in RxJava streams. Both public
 * streams first run checkLocationSettings, which turns the asynchronous settings Task into a
 * Single. getLastKnownLocation then reads the cached last location, while getUpdatedGPS opens a
 * stream of updates delivered on a dedicated HandlerThread. Errors in these chains end the
 * Flowable empty instead of failing it, so subscribers see a plain completion when settings or
 * permissions are not met.
 */
package prilatia.net.optixapp.utilities.rx

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.HandlerThread
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single
import prilatia.net.optixapp.beacons.monitoring.DeviceMetrics
import prilatia.net.optixapp.utilities.isLocationReady

@SuppressLint("MissingPermission")
class RxLocationProvider(private val context: Context) {

    /**
     * Errors from the settings check, the permission check or the Task are printed, then swallowed
     * by onErrorResumeNext, so the Flowable completes with no items.
     */
    fun getLastKnownLocation(): Flowable<Location> {
        return checkLocationSettings()
                .flatMap { getLastKnownLocationObservable() }
                .doOnError { error -> error.printStackTrace() }
                .toFlowable()
                .onErrorResumeNext(Flowable.empty())
    }

    /**
     * A settings failure becomes an empty completion, and requestLocationUpdates itself completes
     * without items when permissions or isLocationReady fail.
     */
    fun getUpdatedGPS(): Flowable<Location> {
        return checkLocationSettings()
                .toFlowable()
                .flatMap { requestLocationUpdates(it) }
                .onErrorResumeNext(Flowable.empty())
    }

    fun checkLocationSettings(): Single<LocationSettingsResponse> {
        return Single.create<LocationSettingsResponse> { emitter ->
            val locationRequest = LocationRequest()
            // Uses the same priority constant as LOCATION_REQUEST, so the settings check matches
            // what the update stream later registers.
            locationRequest.priority = LOCATION_UPDATE_PRIORITY
            val requestBuilder = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
            val client = LocationServices.getSettingsClient(context)
            val task = client.checkLocationSettings(requestBuilder.build())
            // Either listener settles the Single; for getUpdatedGPS, the settings response is
            // handed on to requestLocationUpdates.
            task.addOnSuccessListener { response -> emitter.onSuccess(response) }
            task.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    emitter.onError(e)
                }
            })
        }
    }

    companion object {
        private var LOCATION_UPDATE_PRIORITY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        /**
         * Built on first access with the priority current at that moment; later changes to
         * LOCATION_UPDATE_PRIORITY do not reach it.
         */
        private val LOCATION_REQUEST: LocationRequest by lazy {
            LocationRequest().setPriority(LOCATION_UPDATE_PRIORITY)
        }
    }

    private fun getLastKnownLocationObservable(): Single<Location> {
        return Single.create<Location> { emitter ->
            if (DeviceMetrics.checkAllLocationPermission(context)) {
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
                val lastLocation = fusedLocationClient.lastLocation
                lastLocation.addOnSuccessListener { location -> emitter.onSuccess(location) }
                lastLocation.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        emitter.onError(e)
                    }
                })
            } else {
                // Without permissions the Single fails, which getLastKnownLocation turns into an
                // empty Flowable.
                emitter.onError(Exception("Insufficient location permissions."))
            }
        }
    }

    private fun requestLocationUpdates(settings: LocationSettingsResponse): Flowable<Location> {
        return Flowable.create({ emitter: FlowableEmitter<Location> ->
            if (DeviceMetrics.checkAllLocationPermission(context) && settings.isLocationReady()) {
                // This thread supplies the Looper on which the fused client delivers callbacks,
                // keeping them off the caller's thread.
                val handlerThread = HandlerThread("LocationRequestThread")
                handlerThread.start()
                val looper = handlerThread.looper
                val locationClient = LocationServices.getFusedLocationProviderClient(context)
                val locationCallback = RequestLocationCallback(emitter, handlerThread)
                // On dispose or cancel, the callback is unregistered and the thread is stopped, so
                // no update outlives the subscription.
                emitter.setCancellable {
                    locationClient.removeLocationUpdates(locationCallback)
                    handlerThread.quitSafely()
                }
                locationClient.requestLocationUpdates(LOCATION_REQUEST, locationCallback, looper)
            } else {
                emitter.onComplete()
            }
        }, BackpressureStrategy.BUFFER)
    }
}
