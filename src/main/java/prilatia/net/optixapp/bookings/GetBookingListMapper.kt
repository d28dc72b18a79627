/*
 * Extracts Bookings from a bookings query response, first throwing an exception built from the
 * first GraphQL error if any exist.
 */
package prilatia.net.optixapp.bookings

import com.apollographql.apollo.api.Response

import io.reactivex.functions.Function

import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.utilities.GraphqlException

internal object GetBookingListMapper : Function<Response<BookingsQuery.Data>, BookingsQuery.Bookings> {
    override fun apply(response: Response<BookingsQuery.Data>): BookingsQuery.Bookings {
        @Suppress("SENSELESS_COMPARISON")
        response.errors?.takeIf { it.isNotEmpty() }
                ?.let { throw GraphqlException.parseError(it[0]) }
        // A null data with no errors throws NullPointerException.
        return response.data!!.bookings()
    }
}
