/*
 * Unwraps a bookings query response to its Bookings, throwing an exception from the first GraphQL
 * error when the error list is non-empty.
 */
package prilatia.net.optixapp.bookings

import com.apollographql.apollo.api.Response

import io.reactivex.functions.Function

import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.utilities.GraphqlException

internal object GetBookingListResponseMapper : Function<Response<BookingsQuery.Data>, BookingsQuery.Bookings> {
  override fun apply(response: Response<BookingsQuery.Data>): BookingsQuery.Bookings {
    @Suppress("SENSELESS_COMPARISON")
    response.errors?.takeIf { it.isNotEmpty() }
        ?.let { throw GraphqlException.parseError(it[0]) }
    // Null data without errors ends in NullPointerException from the !! assertion.
    return response.data!!.bookings()
  }
}
