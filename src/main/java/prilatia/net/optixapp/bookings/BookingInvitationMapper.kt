/*
 * Turns the invitee-status mutation response into a BookingInfo for the stored user, throwing on a
 * GraphQL error or missing payload.
 */
package prilatia.net.optixapp.bookings

import com.apollographql.apollo.api.Response

import io.reactivex.functions.Function

import prilatia.net.optixapp.BookingSetInviteeStatusMutation
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.GraphqlException

class BookingInvitationMapper(private val userId: Int) :
        Function<Response<BookingSetInviteeStatusMutation.Data>, BookingInfo> {
    /**
     * Only the first error is reported; null data or a null bookingSetInviteeStatus reaches
     * error(), which throws IllegalStateException.
     */
    override fun apply(response: Response<BookingSetInviteeStatusMutation.Data>): BookingInfo {
        @Suppress("SENSELESS_COMPARISON")
        response.errors?.takeIf { it.isNotEmpty() }
                ?.let { throw GraphqlException.parseError(it[0]) }
        response.data
                ?.bookingSetInviteeStatus()
                ?.let { return BookingInfo(it, userId) }
        error("Booking invitation error")
    }
}
