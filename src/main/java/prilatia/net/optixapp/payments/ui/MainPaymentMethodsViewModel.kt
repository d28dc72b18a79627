/*
 * Loads the data for the payment methods screen: the user's organisations, the user's own cards
 * and the cards of each team. Every load shows refreshing, stores its subscription in one
 * CompositeDisposable, and on success turns refreshing off before passing the result to the
 * attached view. Errors from all three loads go to one shared handler.
 */
package prilatia.net.optixapp.payments.ui

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils

class MainPaymentMethodsViewModel(private val app: PrilatiaApplication,
                                  private val paymentRepository: PaymentRepository,
                                  private val teamRepository: TeamRepository) : MainPaymentMethodsLifecycle.ViewModel {

    private val disposable = CompositeDisposable()
    private var view: MainPaymentMethodsLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as MainPaymentMethodsLifecycle.View
    }

    override fun onViewDetached() {
        // Clearing the subscriptions and nulling the view means a late result touches no detached
        // view.
        RxUtils.clear(disposable)
        view = null
    }

    override fun getTeam() {
        view?.showRefreshing(true, false)
        // The true argument is handed to the repository unchanged; its meaning is not shown here.
        disposable.add(teamRepository.getUserOrganizations(true)
                .subscribe(Consumer {
                    view?.showRefreshing(false, false)
                    view?.showTeam(it)
                }, Consumer {
                    handleErrors(it)
                }))
    }

    override fun getUserPaymentMethods(memberId: Int) {
        view?.showRefreshing(true, false)
        // The user's own cards are requested with team id -1 together with the member id.
        disposable.add(paymentRepository.getCard(-1, memberId)
                .subscribe(Consumer {
                    view?.showRefreshing(false, false)
                    view?.showUserPaymentMethods(it)
                }, Consumer {
                    handleErrors(it)
                }))
    }

    override fun getTeamPaymentMethods(teams: List<@JvmWildcard Organization>) {
        view?.showRefreshing(true, false)
        // Each organisation becomes its own getCardsWithTeamInfo request. flatMap merges their
        // results as they arrive, so the list may not match the order of teams. toList emits once,
        // after every request completes. An empty list of teams yields an empty result, and any
        // single failure discards all the results and goes to handleErrors.
        disposable.add(Flowable.just(teams)
                .flatMapIterable { it }
                .flatMap { paymentRepository.getCardsWithTeamInfo(it) }
                .toList()
                .subscribe(Consumer {
                    view?.showRefreshing(false, false)
                    view?.showTeamPaymentMethods(it)
                }, Consumer {
                    handleErrors(it)
                }))
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            // Unlike API errors, other throwables show a string resource rather than their own
            // message.
            view?.showError(-999, app.getString(R.string.ConfirmPayment_fail_retrieve_payment_methods), "Error occurred while retrieving payment method")
        }
        view?.showRefreshing(false, false)
    }
}
