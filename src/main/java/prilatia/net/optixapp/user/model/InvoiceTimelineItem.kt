/*
 * Timeline entry for an invoice, on top of the title and timestamp given to TimelineItem: its ID,
 * paid timestamp, total, and currency code and symbol, all marked @Expose.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose

class InvoiceTimelineItem(
        title: String,
        timestamp: Int,
        /**
         * ID of the invoice.
         */
        @Expose
        val invoiceId: Int,
        @Expose
        val paidTimestamp: Int,
        /**
         * Total amount of the invoice.
         */
        @Expose
        val total: Float,
        @Expose
        val currency: String,
        @Expose
        val currencySymbol: String) : TimelineItem(title, timestamp) {

}
