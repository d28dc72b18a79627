package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost

/**
 * The costs of a planned booking (one per workspace), the plan chosen to pay it, the plans that
 * could pay it and, for a repeating booking, its rule and the start times that could not be booked.
 */
class BookingCosts @JvmOverloads constructor(
    val costs: List<BookingCost>,
    val bestMemberPlan: Allowance?,
    val availablePlanList: List<Allowance>,
    val recurrence: BookingRecurrence? = null,
    val recurrenceError: List<Int>? = null
) {
    fun first(): BookingCost? = costs.firstOrNull()

    val workspaceIds: List<Int>
        get() = costs.map { it.workspaceId }
}
