/*
 * Maps a cancellation commit response to true, throwing an exception built from the first GraphQL
 * error instead.
 */
package prilatia.net.optixapp.bookings

import com.apollographql.apollo.api.Response

import io.reactivex.functions.Function

import prilatia.net.optixapp.BookingsCommitQueryMutation
import prilatia.net.optixapp.utilities.GraphqlException

object CancelBookingResponseMapper : Function<Response<BookingsCommitQueryMutation.Data>, Boolean> {
  override fun apply(response: Response<BookingsCommitQueryMutation.Data>): Boolean {
    @Suppress("SENSELESS_COMPARISON")
    response.errors?.takeIf { it.isNotEmpty() }
        ?.let { throw GraphqlException.parseError(it[0]) }
    // Data is never read, so any error-free response yields true, even with null data.
    return true
  }
}
