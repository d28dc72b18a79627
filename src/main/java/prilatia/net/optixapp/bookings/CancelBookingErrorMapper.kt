/*
 * Cancellation error mapper: it always returns an error Single, so it swaps one failure for
 * another and never recovers.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.GraphqlException

object CancelBookingErrorMapper : Function<Throwable, SingleSource<out Boolean>> {
  override fun apply(throwable: Throwable): SingleSource<out Boolean> {
    // ApiRequestException passes unchanged; any other throwable becomes the generic GraphQL error.
    return when (throwable) {
      is ApiRequestException -> Single.error(throwable)
      else -> Single.error(GraphqlException.genericErrorMessage())
    }
  }
}
