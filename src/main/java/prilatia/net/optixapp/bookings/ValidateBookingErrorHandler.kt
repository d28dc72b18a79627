/*
 * Maps a failure in a booking-costs Single to a new error Single, in the shape RxJava's
 * onErrorResumeNext takes. API request exceptions pass through as they are, and every other
 * throwable becomes a generic error.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.GraphqlException

internal object ValidateBookingErrorHandler : Function<Throwable, SingleSource<out BookingCosts>> {

    override fun apply(it: Throwable) : SingleSource<out BookingCosts> =
        when (it) {
            is ApiRequestException -> Single.error<BookingCosts>(it)
            else -> Single.error<BookingCosts>(GraphqlException.genericErrorMessage())
        }
}
