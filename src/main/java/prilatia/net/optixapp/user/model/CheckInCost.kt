/*
 * Holds an optional invoice and an optional plan for a check-in, and turns them into the message
 * for the check-in dialog, or null when no message applies.
 */
package prilatia.net.optixapp.user.model

import android.content.Context

import com.google.gson.annotations.Expose

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil

data class CheckInCost(
        @Expose val invoice: Invoice?,
        @Expose val plan: Plan?
) {

    /**
     * @param currencySymbol Symbol used when formatting the invoice total; may be empty ("").
     */
    fun getCostMessage(context: Context, currencySymbol: String = ""): String? {
        // A plan takes precedence over an invoice; a credit of "unlimited" in any letter case
        // gives null, and so does an invoice total of exactly 0f.
        return if (this.plan != null &&  "unlimited".equals(this.plan.credit, ignoreCase = true)) {
            null
        } else if (this.plan != null) {
            // For example, used 3 with credit "10" passes "3" and "10" into the plan usage string.
            context.getString(
                    R.string.check_in_dialog_message_plan_usage,
                    this.plan.usage.used.toString(),
                    this.plan.credit,
            )
        } else if (this.invoice?.total == 0f) {
            // Cost of the check-in as "free".
            null
        } else if (this.invoice != null) {
            // The total is formatted to two decimals with the given currency symbol.
            context.getString(
                    R.string.check_in_dialog_message_invoice_usage,
                    AppUtil.formatCurrencyTwoDecimal(currencySymbol, this.invoice.total)
            )
        } else {
            context.getString(R.string.check_in_dialog_message_fallback) // Neither plan nor invoice, fallback message.
        }
    }

    data class Plan(
            @Expose val usage: PlanUsage,
            @Expose val credit: String)
    data class PlanUsage(@Expose val used: Int)

    data class Invoice(@Expose val total: Float)
}
