/*
 * Runs the main screen's start sequence through an attached view. getStarted resolves the venue
 * id, first fetching the venue network when the venue belongs to one. getPublicDetail stores that
 * id, loads the full venue info and moves the view to its second step. healthCheck is a separate
 * entry point that leads to the update screen, the onboarding assets or the user detail. Every
 * request is kept in one CompositeDisposable that lives from attach to detach, and results arrive
 * on the main thread. Any failure ends in showError, which stops the refresh indicator.
 */
package prilatia.net.optixapp.activities

import android.content.Intent
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Start flow of MainActivity: venue check (network or single venue), the venue's public details,
 * then the health check of a signed-in member (forced upgrade, onboarding, user detail).
 */
class MainActivityViewModel(
        private val app: PrilatiaApplication,
        private val venueRepository: VenueRepository,
        private val userRepository: UserRepository,
        paymentRepository: PaymentRepository,
        plansRepository: PlansRepository,
        private val authManager: AuthManager,
        private val intent: Intent
) : MainActivityLifecycle.ViewModel {

    /**
     * Built from the same repositories the view model receives; used here just to fetch the
     * onboarding assets.
     */
    private val requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository)
    /**
     * Null before the first attach; every request goes through disposable?.add, so with a null
     * container the subscribe is not evaluated and no request starts.
     */
    private var disposable: CompositeDisposable? = null
    private var view: MainActivityLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as MainActivityLifecycle.View
        // Each attach gets its own container; the previous one was cleared on detach.
        disposable = CompositeDisposable()
        getStarted()
    }

    override fun onViewDetached() {
        // Clearing disposes every pending request, so no callback outlives the view; any stray
        // callback is also dropped by the view?. calls.
        disposable?.clear()
        view = null
    }

    override fun getStarted() {
        view?.showRefreshing(true, false)
        // venueId is read only after getVenueNetwork emits, so in the network case it is read
        // after that call. firstOrError keeps the first value, and an empty stream becomes an
        // error that reaches showError.
        disposable?.add(venueRepository.getIsNetwork()
                .flatMapSingle { isNetwork ->
                    if (isNetwork) venueRepository.getVenueNetwork().map { venueRepository.venueId }
                    else Single.just(venueRepository.venueId)
                }
                .firstOrError()
                .observeOnMain()
                .subscribe({ getPublicDetail(it) }, { showError(it, "Error while obtaining venue information.") }))
    }

    override fun getPublicDetail(venueId: Int) {
        // The id is stored before the venue-info request is built.
        venueRepository.venueId = venueId
        disposable?.add(venueRepository.getFullVenueInfo(true)
                .firstOrError()
                .observeOnMain()
                .subscribe({ view?.secondStep() }, { showError(it, "Error while obtaining venue information.") }))
    }

    override fun healthCheck() {
        disposable?.add(userRepository.userNotification()
                .firstOrError()
                .observeOnMain()
                .subscribe({ notification ->
                    when {
                        // The update check comes first: an outdated app, or a present alertWebview
                        // even on an up-to-date app, shows the update screen before onboarding or
                        // user detail is considered.
                        !notification.isUpToDate() || notification.alertWebview != null ->
                            view?.showUpdateRequired(notification.alertWebview)
                        !PersistenceUtil.isOnBoardingDone(app) -> getOnBoardingExtraAssets()
                        else -> loadUserDetail()
                    }
                }, { showError(it, "Error while checking the app status.") }))
    }

    private fun loadUserDetail() {
        // Reads the signed-in user without a null check, so this path expects a member to be
        // signed in.
        val user = authManager.authUser()
        disposable?.add(userRepository.getUserDetail(user.userId)
                .firstOrError()
                .observeOnMain()
                .subscribe({ view?.continueToApp(it) }, {
                    // Only an API 401 stops the flow, with an empty detail; any other failure,
                    // such as a timeout, still continues to the app with a null user detail.
                    if (it is ApiRequestException && it.code == 401) showError(it, "") else view?.continueToApp(null)
                }))
    }

    override fun loadUserVenueList(userEmail: String) {
        // No firstOrError here, so whatever getUserVenueList emits is shown, with the email passed
        // back to the view.
        disposable?.add(venueRepository.getUserVenueList(userEmail)
                .observeOnMain()
                .subscribe({ view?.showUserVenueList(it, userEmail) }, { showError(it, "Error while obtaining location information.") }))
    }

    override fun getOnBoardingExtraAssets() {
        disposable?.add(requestManager.getOnBoardingAssets()
                .firstOrError()
                .observeOnMain()
                .subscribe({ view?.nextActivity(it) }, { showError(it, "Error while obtaining onboarding information.") }))
    }

    /**
     * The refresh indicator is turned off before the error is shown.
     */
    private fun showError(e: Throwable, detail: String) {
        view?.showRefreshing(false, false)
        if (e is ApiRequestException) {
            view?.showError(e.code, e.errorMessage, e.detail)
        } else {
            // Errors that are not API errors get code 999, the exception message or "Network
            // error", and the caller's detail text.
            view?.showError(999, e.message ?: "Network error", detail)
        }
    }
}
