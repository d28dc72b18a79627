/*
 * Shows the confirmation step for paying one invoice, with its details read once from the
 * launching Intent when the model is built. The view attaches, may ask for the member's saved
 * cards or the venue's payout gateway, and then calls payInvoice with the chosen payment id.
 * Pending invoices are paid through the draft endpoint by team and member, and other invoices by
 * invoice id. Every request is held in one CompositeDisposable and reports back through the
 * nullable view, so results arriving after detach are dropped.
 */
package prilatia.net.optixapp.payments.ui

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class ConfirmPaymentViewModel(private val app: PrilatiaApplication,
                              private val intent: Intent?,
                              private val paymentRepository: PaymentRepository,
                              private val venueRepository: VenueRepository) : ConfirmPaymentLifecycle.ViewModel {

    /**
     * Holds every request subscription so that onViewDetached can clear them all at once.
     */
    private val disposable = CompositeDisposable()
    private var view: ConfirmPaymentLifecycle.View? = null

    private val invoiceId: Int
    private val memberId: Int
    private val teamId: Int
    private val balance: String
    private val isPending: Boolean

    /**
     * Fails fast when the Intent or its invoice id is missing. The other extras fall back
     * silently: member and team ids to -1, the amount to -1.0 and the pending flag to false.
     */
    init {
        if (intent == null) {
            throw IllegalArgumentException("Intent is not present")
        }

        if (!intent.extras.containsKey("extra:invoice:id")) {
            throw IllegalArgumentException("Invoice is not present")
        }

        invoiceId = intent.getIntExtra("extra:invoice:id", -1)
        memberId = intent.getIntExtra("extra:invoice:memberId", -1)
        teamId = intent.getIntExtra("extra:invoice:teamId", -1)

        // Get balance
        balance = AppUtil.formatCurrencyTwoDecimal(
                intent.getStringExtra("extra:invoice:currencySymbol"),
                intent.getDoubleExtra("extra:invoice:amount", -1.0).toFloat())
        isPending = intent.getBooleanExtra("extra:invoice:isPending", false)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view is not a
        // ConfirmPaymentLifecycle.View.
        view = callback as ConfirmPaymentLifecycle.View
    }

    override fun onViewDetached() {
        // Subscriptions are cleared through RxUtils before the view is dropped. Any callback that
        // still runs finds view null and does nothing, because every call uses view?.
        RxUtils.clear(disposable)
        view = null
    }

    override fun getMemberId(): Int {
        return memberId
    }

    /**
     * Returns the team id read from the Intent under the organisation name the lifecycle interface
     * uses.
     */
    override fun getOrgId(): Int {
        return teamId
    }

    override fun getBalance(): String {
        return balance
    }

    override fun getPaymentMethods() {
        view?.showRefreshing(true, false)
        disposable.add(paymentRepository.getCard(teamId, memberId)
                .subscribe(Consumer {
                    view?.showRefreshing(false, false)
                    view?.getCardsSuccess(it.cards, it.autoPayEnabled)
                }, Consumer {
                    handleErrors(it)
                }))
    }

    override fun getPayoutMethods() {
        view?.showRefreshing(true, false)
        // Loads the venue and hands its payout gateway to the view's addCardPressed, which leads
        // on to adding a card.
        disposable.add(venueRepository.getVenue(false).subscribe(Consumer() {
            view?.showRefreshing(false, false)
            view?.addCardPressed(it.payoutGateway)
        }, Consumer() {
            handleErrors(it)
        }))
    }

    override fun payInvoice(paymentId: Int) {
        view?.showRefreshing(true, false)
        // Pending invoices have no invoice id on this path. They are paid by team and member, and
        // the success result goes to the view as the third argument of showRefreshing.
        if (isPending) {
            disposable.add(
                    paymentRepository.payDraftInvoice(teamId, memberId, paymentId)
                            .withDefaultThreading()
                            .subscribe(Consumer {
                                view?.showRefreshing(false, true, it)
                            }, Consumer {
                                handleErrors(it)
                            })
            )
        } else {
            // Non-pending invoices are paid by invoice id, and success only ends refreshing with
            // the completed flag set.
            disposable.add(
                    paymentRepository.payInvoice(invoiceId, paymentId)
                            .withDefaultThreading()
                            .subscribe(Consumer {
                                view?.showRefreshing(false, true)
                            }, Consumer {
                                handleErrors(it)
                            })
            )
        }
    }

    /**
     * API failures pass on their code, message and detail. Any other throwable is shown with code
     * -999 and its own message, or a fixed text when it has none. Refreshing is always turned off
     * afterwards.
     */
    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            view?.showError(-999, t.message
                    ?: "Payment method error", "Error occurred while processing payment method")
        }
        view?.showRefreshing(false, false)
    }
}
