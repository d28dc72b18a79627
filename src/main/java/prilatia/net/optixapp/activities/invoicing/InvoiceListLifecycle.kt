/*
 * Contract for the invoice list screen. The view model loads unpaid or paid invoices, or a further
 * page of them by limit and page number. The view shows a list, or appends one to what is already
 * shown.
 */
package prilatia.net.optixapp.activities.invoicing

import prilatia.net.optixapp.InvoiceQuery
import prilatia.net.optixapp.utilities.Lifecycle

interface InvoiceListLifecycle {
    interface View : Lifecycle.View {
        fun showInvoice(invoices: List<InvoiceQuery.Data1>)

        /**
         * A further page, appended to the invoices already shown.
         */
        fun showExtraInvoice(invoices: List<InvoiceQuery.Data1>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun loadUnpaidInvoice()
        fun loadPaidInvoice()
        fun loadUnpaidExtraInvoice(limit: Int, page: Int)
        fun loadPaidExtraInvoice(limit: Int, page: Int)
    }
}
