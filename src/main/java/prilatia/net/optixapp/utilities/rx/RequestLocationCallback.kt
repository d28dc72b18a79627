/*
 * Forwards each location in a fused location result to the Flowable emitter and asks the
 * callback's handler thread to quit safely after each emitted location.
 */
package prilatia.net.optixapp.utilities.rx

import android.location.Location
import android.os.HandlerThread
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import io.reactivex.FlowableEmitter

internal class RequestLocationCallback(
        private val emitter: FlowableEmitter<Location>,
        private val handlerThread: HandlerThread
) : LocationCallback() {

    override fun onLocationResult(result: LocationResult?) {
        for (location in result!!.locations) {
            emitter.onNext(location)
            handlerThread.quitSafely()
        }
    }
}
