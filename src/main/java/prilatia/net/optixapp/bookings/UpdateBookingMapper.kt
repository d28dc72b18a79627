/*
 * Maps a booking-update commit response to true; a non-empty error list instead throws an
 * exception built from its first entry.
 */
package prilatia.net.optixapp.bookings

import com.apollographql.apollo.api.Response

import io.reactivex.functions.Function

import prilatia.net.optixapp.BookingsCommitQueryMutation
import prilatia.net.optixapp.utilities.GraphqlException

object UpdateBookingMapper : Function<Response<BookingsCommitQueryMutation.Data>, Boolean> {
    override fun apply(response: Response<BookingsCommitQueryMutation.Data>): Boolean {
        @Suppress("SENSELESS_COMPARISON")
        response.errors?.takeIf { it.isNotEmpty() }
                ?.let { throw GraphqlException.parseError(it[0]) }
        // Data is not inspected, so null data still yields true.
        return true
    }
}
