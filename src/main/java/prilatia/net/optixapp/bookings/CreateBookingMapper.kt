/*
 * Builds BookingCosts from a booking commit response: one BookingCost per non-null booking, plus
 * every payment option across all bookings as an Allowance. GraphQL errors or a missing or empty
 * booking list throw before any mapping. The selected allowance is one whose id matches a booking
 * cost's allowanceId.
 */
package prilatia.net.optixapp.bookings

import com.apollographql.apollo.api.Response

import io.reactivex.functions.Function

import prilatia.net.optixapp.BookingsCommitQueryMutation
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.convertToBookingCost
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.GraphqlException

object CreateBookingMapper : Function<Response<BookingsCommitQueryMutation.Data>, BookingCosts> {

    override fun apply(response: Response<BookingsCommitQueryMutation.Data>): BookingCosts {
        @Suppress("SENSELESS_COMPARISON")
        response.errors?.takeIf { it.isNotEmpty() }
                ?.let { throw GraphqlException.parseError(it[0]) }
        val bookings = response.data?.bookingsCommit()
        // A list holding only nulls passes this check and yields empty costs and allowances.
        if (bookings == null || bookings.bookings().isEmpty()) throw GraphqlException.genericErrorMessage()
        val costs = mutableListOf<BookingCost>()
        val allowances = mutableListOf<Allowance>()
        // Overwritten on each match, so with several bookings it ends as the last matching
        // allowance; null if none matches.
        var selectedAllowance: Allowance? = null
        bookings.bookings()
                .filterNotNull()
                .forEach { booking ->
                    val cost = booking.convertToBookingCost()
                    costs.add(cost)
                    val allowanceId = cost.allowanceId
                    // Example: payment A with an allowance usage of id 5 and payment B without one
                    // give [Allowance 5 with A's account, account-only Allowance for B]; the first
                    // is selected when cost.allowanceId is 5.
                    booking.available_payments()?.forEach { payment ->
                        payment.allowance_usage()?.firstOrNull()
                                ?.let { allowanceUsage ->
                                    val currentAllowance = Allowance(allowanceUsage.allowance(), payment.account())
                                    allowances.add(currentAllowance)
                                    if (currentAllowance.allowanceId == allowanceId) {
                                        selectedAllowance = currentAllowance
                                    }
                                }
                                ?: allowances.add(Allowance(
                                        AppUtil.parseStringToInt(payment.account().account_id()),
                                        payment.account().type(),
                                        payment.account().name()))
                    }
                }
        return BookingCosts(costs, selectedAllowance, allowances)
    }
}
