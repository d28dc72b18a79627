/*
 * Error mapper for ending a booking; it returns an error Single in both branches and never
 * recovers the stream.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.GraphqlException

object EndBookingErrorMapper : Function<Throwable, SingleSource<out Boolean>> {
    override fun apply(throwable: Throwable): SingleSource<out Boolean> {
        // Only ApiRequestException survives; others become the generic error.
        return when (throwable) {
            is ApiRequestException -> Single.error(throwable)
            else -> Single.error(GraphqlException.genericErrorMessage())
        }
    }
}
