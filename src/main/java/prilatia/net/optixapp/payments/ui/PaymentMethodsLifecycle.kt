/*
 * Contract between the payment methods screen and its view model. The view model loads, changes or
 * removes cards, or fetches the payout gateway. The view answers with the card list, a refresh
 * state, an error, or by opening card entry with that gateway.
 */
package prilatia.net.optixapp.payments.ui

import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.payments.model.PayoutGateway
import prilatia.net.optixapp.utilities.Lifecycle

interface PaymentMethodsLifecycle {
    interface View : Lifecycle.View {
        fun showCards(paymentMethodInfo: PaymentMethodInfo)
        fun addCardPressed(payoutGateway: PayoutGateway?)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, message: String?, detail: String?)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getMemberId(): Int
        fun getOrgId(): Int
        fun loadCards()
        fun setDefaultCard(card: PaymentMethod)
        fun removeCard(card: PaymentMethod)
        fun setAutoPayment(enabled: Boolean)
        fun getPayoutMethods()
    }
}
