package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.Invoice

/**
 * How a booking is paid: with a plan's allowance, or with none (charged to the member's invoice).
 */
data class BookingPaymentMethod(val plan: Allowance?) {

    /** A team's plan is charged to the team's invoice. */
    val invoiceType: Invoice.Type
        get() = if (plan?.type.equals(Allowance.TEAM_ALLOWANCE, true)) Invoice.Type.INVOICE_TYPE_ORGANIZATION
        else Invoice.Type.INVOICE_TYPE_MEMBER

    companion object {
        @JvmStatic
        fun default() = BookingPaymentMethod(null)

        @JvmStatic
        fun of(plan: Allowance?) = BookingPaymentMethod(plan)
    }
}
