package prilatia.net.optixapp.payments.ui

import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.payments.model.PayoutGateway
import prilatia.net.optixapp.utilities.Lifecycle

interface ConfirmPaymentLifecycle {
    interface View : Lifecycle.View {
        /**
         * paid is true only once the invoice has been paid; invoiceId is then the paid invoice's id
         * (a paid draft's new id), 0 when not known.
         */
        fun showRefreshing(refreshing: Boolean, paid: Boolean, invoiceId: Int = 0)
        fun getCardsSuccess(cards: List<PaymentMethod>, autoPayEnabled: Boolean)
        fun addCardPressed(payoutGateway: PayoutGateway?)
        fun showError(code: Int, message: String?, detail: String?)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getMemberId(): Int
        fun getOrgId(): Int
        fun getBalance(): String
        fun getPaymentMethods()
        fun getPayoutMethods()
        fun payInvoice(paymentId: Int)
    }
}
