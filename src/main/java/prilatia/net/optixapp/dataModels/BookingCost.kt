/*
 * Holds the cost of one booking and how much of a plan it uses. It is filled from a GraphQL draft
 * or commit booking, or rewritten from an alternative payment option. The converters create the
 * cost from booking id, resource id and timestamps, then call setAllowanceUsage before setAmounts.
 * That order matters because setAmounts reads planTimeUnit and planOverusage to pick what usage
 * holds. switchPaymentInfo reuses the same two setters to overwrite an existing cost in place.
 */
package prilatia.net.optixapp.dataModels

import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.BookingsCommitQueryMutation
import prilatia.net.optixapp.BookingsDraftQuery
import prilatia.net.optixapp.utilities.AppUtil

/**
 * What one booking costs and how much of the plan (allowance) it uses. Plan amounts are in the
 * plan's unit: hours, days or money.
 */
class BookingCost(
    var bookingId: Int?,
    var workspaceId: Int,
    var checkinTimestamp: Int,
    var durationInSeconds: Int
) {
    enum class BookingCostTimeUnit { HOUR, DAY, MONEY }

    var subTotal: Float = 0f
    var taxTotal: Float = 0f
    /** Tax rate in percent. */
    var taxPercent: Float = 0f
    var total: Float = 0f
    /** Hours booked for an hourly plan, otherwise the amount charged before tax. */
    var usage: Float = 0f
    var allowanceId: String? = null
    var planTimeUnit: BookingCostTimeUnit = BookingCostTimeUnit.MONEY
    var planUsed: Float = 0f
    var planRemainingBefore: Float = 0f
    var planRemaining: Float = 0f
    var planOverusage: Float = 0f
    var planDiscount: Float = 0f

    /** The workspaces this cost is for; a booking is for one. */
    val workspaceIds: List<Int>
        get() = listOf(workspaceId)

    /**
     * Hands the duration in seconds, as a Double, to BookingInfo.durationAs.
     */
    fun durationAs(timeUnit: TimeUnit): Float = BookingInfo.durationAs(durationInSeconds.toDouble(), timeUnit)

    internal fun setAmounts(subTotal: Double?, tax: Double?, taxRate: Double?, total: Double?, discount: Double?) {
        this.subTotal = subTotal?.toFloat() ?: 0f
        this.taxTotal = tax?.toFloat() ?: 0f
        this.taxPercent = taxRate?.toFloat() ?: 0f
        // A missing total is derived, e.g. subtotal 20 and tax 2.6 give 22.6.
        this.total = total?.toFloat() ?: (this.subTotal + this.taxTotal)
        this.planDiscount = discount?.toFloat() ?: 0f
        // For an hourly plan without overusage, usage is the booked duration in hours. With
        // overusage above 0, or a day or money plan, usage is the subtotal.
        usage = if (planTimeUnit == BookingCostTimeUnit.HOUR && planOverusage <= 0f) durationAs(TimeUnit.HOURS) else this.subTotal
    }

    /**
     * Null amounts become 0 and a null unit becomes MONEY, so stale plan figures never survive a
     * call.
     */
    internal fun setAllowanceUsage(allowanceId: String?, unit: String?, used: Double?, before: Double?, after: Double?, overage: Double?) {
        this.allowanceId = allowanceId
        planTimeUnit = timeUnitOf(unit)
        planUsed = used?.toFloat() ?: 0f
        planRemainingBefore = before?.toFloat() ?: 0f
        planRemaining = after?.toFloat() ?: 0f
        planOverusage = overage?.toFloat() ?: 0f
    }

    companion object {
        /** "hour"/"hours" and "day"/"days" name time plans; anything else is money. */
        fun timeUnitOf(unit: String?): BookingCostTimeUnit = when {
            unit == null -> BookingCostTimeUnit.MONEY
            unit.startsWith("hour", true) -> BookingCostTimeUnit.HOUR
            unit.startsWith("day", true) -> BookingCostTimeUnit.DAY
            else -> BookingCostTimeUnit.MONEY
        }
    }
}

fun convertToBookingCost(booking: BookingsDraftQuery.Booking): BookingCost {
    // A missing booking id stays null. The duration is the end timestamp minus the start
    // timestamp.
    val cost = BookingCost(booking.booking_id()?.let { AppUtil.parseStringToInt(it) },
        AppUtil.parseStringToInt(booking.resource()?.fragments()?.resourceFragment()?.resource_id() ?: ""),
        booking.start_timestamp(), booking.end_timestamp() - booking.start_timestamp())
    // Only the first allowance usage counts. Without one, the plan fields keep their defaults of
    // MONEY and zeros.
    booking.payment()?.allowance_usage()?.firstOrNull()?.let {
        cost.setAllowanceUsage(it.allowance().allowance_id(), it.allowance().unit(), it.usage(), it.remaining_before(),
            it.remaining_after(), it.overusage())
    }
    // The discount comes from that same first allowance usage. Without a cost block, the amounts
    // stay at 0.
    booking.cost()?.let { cost.setAmounts(it.subtotal_amount(), it.tax_amount(), it.tax_rate(), it.total_amount(), booking.payment()?.allowance_usage()?.firstOrNull()?.discount()) }
    return cost
}

/**
 * Follows the same steps as the draft converter, but for a committed booking.
 */
fun BookingsCommitQueryMutation.Booking.convertToBookingCost(): BookingCost {
    val cost = BookingCost(booking_id()?.let { AppUtil.parseStringToInt(it) },
        AppUtil.parseStringToInt(resource()?.fragments()?.resourceFragment()?.resource_id() ?: ""),
        start_timestamp(), end_timestamp() - start_timestamp())
    payment()?.allowance_usage()?.firstOrNull()?.let {
        cost.setAllowanceUsage(it.allowance().allowance_id(), it.allowance().unit(), it.usage(), it.remaining_before(),
            it.remaining_after(), it.overusage())
    }
    cost()?.let { cost.setAmounts(it.subtotal_amount(), it.tax_amount(), it.tax_rate(), it.total_amount(), payment()?.allowance_usage()?.firstOrNull()?.discount()) }
    return cost
}

/**
 * Makes the cost show what the booking would cost when paid with the given payment option.
 */
fun switchPaymentInfo(cost: BookingCost, payment: BookingsDraftQuery.Available_payment) {
    val usage = payment.allowance_usage()?.firstOrNull()
    // An option with no allowance usage passes all nulls, which resets the plan fields to no id,
    // MONEY and zeros.
    cost.setAllowanceUsage(usage?.allowance()?.allowance_id(), usage?.allowance()?.unit(), usage?.usage(),
        usage?.remaining_before(), usage?.remaining_after(), usage?.overusage())
    // An option without a cost keeps the previous amounts, while its plan fields were already
    // replaced above.
    payment.cost()?.let { cost.setAmounts(it.subtotal_amount(), it.tax_amount(), it.tax_rate(), it.total_amount(), usage?.discount()) }
}
