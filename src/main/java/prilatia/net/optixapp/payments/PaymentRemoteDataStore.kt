/*
 * Declares the remote calls for a member's or team's cards, auto-payment, invoice payment and
 * draft invoice details, each returned as an RxJava Flowable.
 */
package prilatia.net.optixapp.payments

import io.reactivex.Flowable

import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.payments.model.PaymentMethodInfo

/**
 * Remote source of cards, card operations and draft invoices. An orgId above -1 selects the team.
 */
interface PaymentRemoteDataStore {
    fun getCard(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo>

    fun setDefaultCard(paymentId: Int, processorId: Int): Flowable<Boolean>

    fun payInvoice(invoiceId: Int, orgId: Int, memberId: Int, paymentId: Int): Flowable<Boolean>

    /**
     * Unlike getCard, addCard takes memberId before orgId.
     */
    fun addCard(memberId: Int, orgId: Int, stripeTokenId: String): Flowable<Boolean>

    fun removeCard(paymentId: Int, processorId: Int): Flowable<Boolean>

    fun setAutoPayment(orgId: Int, memberId: Int, autoPayment: Boolean): Flowable<Boolean>

    /**
     * A draft invoice is looked up by token rather than by id.
     */
    fun getDraftInvoiceDetail(token: String): Flowable<InvoiceDetailQuery.Invoice>
}
