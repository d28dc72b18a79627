/*
 * Drives the payment methods screen by turning each action into a repository stream that run
 * subscribes to. run brackets each stream with the refresh indicator and sends failures to the
 * view's error dialog. Changes go through change, which reloads the card list once the server
 * accepts the change, so the screen redraws from fresh data. The view is held only between
 * onViewAttached and onViewDetached, and every callback reaches it null-safely. Clearing the
 * disposables on detach drops any result still pending.
 */
package prilatia.net.optixapp.payments.ui

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.adapters.MainOptionItem
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The cards of one member (Personal) or one team (AdminTeam): set default, remove, auto-payment.
 * Every change reloads the cards.
 */
class PaymentMethodsViewModel(private val app: PrilatiaApplication,
                              private val paymentRepository: PaymentRepository,
                              private val venueRepository: VenueRepository,
                              id: Int,
                              type: MainOptionItem.MainOptionItemType) : PaymentMethodsLifecycle.ViewModel {

    private val disposable = CompositeDisposable()
    private var view: PaymentMethodsLifecycle.View? = null
    /**
     * For an AdminTeam item with id 42, orgId is 42 and memberId is -1. For any other type,
     * memberId takes the id and orgId stays -1.
     */
    private val orgId = if (type == MainOptionItem.MainOptionItemType.AdminTeam) id else -1
    private val memberId = if (orgId == -1) id else -1

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as PaymentMethodsLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun getMemberId() = memberId

    override fun getOrgId() = orgId

    override fun loadCards() = run(paymentRepository.getCard(orgId, memberId)) { view?.showCards(it) }

    override fun setDefaultCard(card: PaymentMethod) = change(paymentRepository.setDefaultCard(card.pmId, card.processorId))

    override fun removeCard(card: PaymentMethod) = change(paymentRepository.removeCard(card.pmId, card.processorId))

    override fun setAutoPayment(enabled: Boolean) = change(paymentRepository.setAutoPayment(orgId, memberId, enabled))

    /**
     * take(1) keeps only the first venue the repository emits, so a later emission can't open card
     * entry a second time.
     */
    override fun getPayoutMethods() = run(venueRepository.getVenue(false).take(1)) { view?.addCardPressed(it.payoutGateway) }

    private fun change(call: Flowable<Boolean>) = run(call) { loadCards() }

    private fun <T> run(call: Flowable<T>, done: (T) -> Unit) {
        view?.showRefreshing(true, false)
        disposable.add(call.subscribe({
            view?.showRefreshing(false, false)
            done(it)
        }, {
            view?.showRefreshing(false, false)
            if (it is ApiRequestException) view?.showError(it.code, it.errorMessage, it.detail)
            else view?.showError(-999, app.getString(R.string.ConfirmPayment_fail_retrieve_payment_methods), it.message)
        }))
    }
}
