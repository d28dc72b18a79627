/*
 * Implements PaymentRemoteDataStore over an APIInvoicingService passed to its constructor. Six of
 * its seven methods throw IllegalArgumentException with a message pointing callers to PaymentApi.
 * Any caller that reaches a card, invoice-payment or auto-payment operation through this class
 * fails at the call, not when the returned Flowable is subscribed.
 */
package prilatia.net.optixapp.payments;

import io.reactivex.Flowable;

import org.jetbrains.annotations.NotNull;

import prilatia.net.optixapp.InvoiceDetailQuery;
import prilatia.net.optixapp.api.APIInvoicingService;
import prilatia.net.optixapp.payments.model.PaymentMethodInfo;

/**
 * An implementation of the PaymentRemoteDataStore interface using RxJava
 */
final class PaymentRemoteDataStoreRxImpl implements PaymentRemoteDataStore {
    private final APIInvoicingService apiInvoiceService;

    PaymentRemoteDataStoreRxImpl(APIInvoicingService apiInvoiceService) {
        this.apiInvoiceService = apiInvoiceService;
    }

    /**
     * The exception is thrown as soon as the method is called, so no Flowable is created.
     */
    @NotNull
    @Override
    public Flowable<Boolean> setDefaultCard(int memberId, int cardId) {
        throw new IllegalArgumentException("Use PaymentApi.");
    }

    @NotNull
    @Override
    public Flowable<PaymentMethodInfo> getCard(int memberId, int cardId) {
        throw new IllegalArgumentException("Use PaymentApi.");
    }

    @NotNull
    @Override
    public Flowable<Boolean> removeCard(int memberId, int cardId) {
        throw new IllegalArgumentException("Use PaymentApi.");
    }

    @NotNull
    @Override
    public Flowable<Boolean> payInvoice(int memberId, int invoiceId, int cardId, int organizationId) {
        throw new IllegalArgumentException("Use PaymentApi.");
    }

    /**
     * Like the methods above, this throws at once whatever the token value.
     */
    @Override
    public Flowable<Boolean> addCard(int memberId, int organizationId, @NotNull String tokenId) {
        throw new IllegalArgumentException("Use PaymentApi.");
    }

    @Override
    public Flowable<Boolean> setAutoPayment(int memberId, int invoiceId, boolean autoPayment) {
        throw new IllegalArgumentException("Use PaymentApi.");
    }

    @Override
    public Flowable<InvoiceDetailQuery.Invoice> getDraftInvoiceDetail(String draftId) {
        return null;
    }
}
