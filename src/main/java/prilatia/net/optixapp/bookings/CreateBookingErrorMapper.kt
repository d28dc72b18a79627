/*
 * Error mapper for booking creation: every branch returns an error Single of BookingCosts, so
 * failures are only rewritten, never recovered.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.GraphqlException

object CreateBookingErrorMapper : Function<Throwable, SingleSource<out BookingCosts>> {

    override fun apply(throwable: Throwable): SingleSource<out BookingCosts> {
        // ApiRequestException is forwarded as-is; any other throwable is replaced by
        // GraphqlException's generic error.
        return when (throwable) {
            is ApiRequestException -> Single.error(throwable)
            else -> Single.error(GraphqlException.genericErrorMessage())
        }
    }
}
