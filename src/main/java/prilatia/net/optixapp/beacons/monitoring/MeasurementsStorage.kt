/*
 * Builds the Measurements snapshot from two sources. One is the last ranging event, which other
 * code pushes in through the setter. The other is the device's last known location, which is kept
 * only if it has non-zero coordinates and accuracy and is under an hour old. A missing, rejected
 * or failed location becomes an empty Optional, so createMeasurements can zip both into one value.
 */
package prilatia.net.optixapp.beacons.monitoring

import android.content.Context
import android.location.Location
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import prilatia.net.optixapp.beacons.events.RangingEvent
import prilatia.net.optixapp.beacons.model.Measurements
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.RxLocationProvider

/**
 * Storage for measurements
 */

class MeasurementsStorage @Inject constructor(private val context: Context,
                                              private val timeSrc: TimeSource,
                                              private val locationProvider: RxLocationProvider) {

    /**
     * Volatile so that a value written on one thread, such as the monitoring service's event
     * handler clearing it to null on region exit, is seen by threads that later build
     * measurements.
     */
    @Volatile
    private var lastRanging: RangingEvent? = null

    fun setLastKnownRangingEvent(lastKnownRangingEvent: RangingEvent?) {
        lastRanging = lastKnownRangingEvent
    }

    fun getLastRanging() : RangingEvent? {
        return lastRanging
    }

    private val LAST_LOCATION_TIMEOUT = TimeUnit.HOURS.toNanos(1)

    private fun isValidForMeasuring(location: Location): Boolean {
        val currTime = timeSrc.elapsedNanos()

        // The age must be positive and below one hour. A fix from 30 minutes ago passes; one from
        // 61 minutes ago, or one stamped later than the current clock, fails.
        val isLocationNoLonger1Hour =
                currTime > location.elapsedRealtimeNanos &&
                        currTime - location.elapsedRealtimeNanos < LAST_LOCATION_TIMEOUT

        return  location.latitude != 0.0 && location.longitude != 0.0
                && location.accuracy != 0.0f && isLocationNoLonger1Hour
    }

    /**
     * Returns last known location that has latitude, longitude and accuracy set
     * and that is no longer than 1 hour
     */
    fun getLastKnownLocation(): Single<Optional<Location>> {
       // The first location that passes the check wins. If none arrives, first() yields an empty
       // Optional, and onErrorReturn turns provider errors into empty too.
       return locationProvider.getLastKnownLocation()
               .map { Optional.of(it) }
               .filter { optional -> optional.get() != null && isValidForMeasuring(optional.get()!!) }
               .first(Optional.empty())
               .onErrorReturn { Optional.empty() }
    }

    private fun getLastRangingEvent(): Single<Optional<RangingEvent?>> {
        // Single.just reads lastRanging when this method runs, which is when createMeasurements is
        // called, not when the result is subscribed.
        return Single.just(Optional.of(lastRanging))
    }

    /**
     * Defines what [Measurements] will be sent.
     * Gathers last known location and last known [RangingEvent].
     */
    fun createMeasurements(): Single<Measurements> {
        return Single.zip (getLastKnownLocation(),
                getLastRangingEvent(),
                BiFunction<Optional<Location>, Optional<RangingEvent?>,
                    Measurements> { location, ranging ->
                        return@BiFunction Measurements.create(context, location, ranging)
                })
    }
}
