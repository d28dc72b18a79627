/*
 * Runs the login step after an email is entered: it looks up the user's member status by email,
 * then either loads that user's venue list or loads locations and continues into the app. Before
 * entering the app it loads onboarding assets if onboarding is not yet done. Every request is
 * added to a CompositeDisposable created on attach and cleared on detach. Because
 * `disposable?.add(...)` skips its argument while `disposable` is null, no request starts before
 * the first attach. Results reach the view only while it is attached. ApiRequestException details
 * are forwarded to the view, and any other failure becomes a generic error.
 */
package prilatia.net.optixapp.login

import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subscribers.ResourceSubscriber

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.LoginPasswordLifecycle.View
import prilatia.net.optixapp.login.LoginPasswordLifecycle.ViewModel
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.services.MemberStatusService
import prilatia.net.optixapp.services.SyncManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueRepository

class LoginPasswordViewModel(
        private val app: PrilatiaApplication,
        private val venueRepository: VenueRepository,
        private val userRepository: UserRepository,
        paymentRepository: PaymentRepository,
        plansRepository: PlansRepository
) : ViewModel {

    /**
     * Built once in init from the same repositories passed to this class, and used only to fetch
     * onboarding assets.
     */
    private val requestManager: OnBoardingRequestManager
    private var disposable: CompositeDisposable? = null
    private var view: View? = null

    init {
        this.requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository)
    }

    /**
     * The cast throws ClassCastException if the callback is a Lifecycle.View of another type. A
     * new container is created on every attach.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as View
        disposable = CompositeDisposable()
    }

    /**
     * clear() disposes pending requests but leaves the container usable. Nulling the view makes
     * any late callback skip its view calls.
     */
    override fun onViewDetached() {
        if (disposable != null) {
            disposable!!.clear()
        }
        view = null
    }

    /**
     * The repository fills the empty LoginUserStatus. Example: if userStatus is null, status
     * becomes 5, which is not 1, so the flow goes to prepareAppAssets.
     */
    override fun getUserMemberId(email: String) {
        val userStatus = LoginUserStatus()
        disposable?.add(userRepository.getUserStatusByEmail(userStatus, email)
                .subscribe(Consumer<LoginUserStatus> { loginUserStatus ->
                    val status = if (loginUserStatus.userStatus != null) loginUserStatus.userStatus!!.memberStatus else 5

                    // Both conditions must hold. A member with status 1 on a venue where isNetwork
                    // is false still goes to prepareAppAssets.
                    if (venueRepository.isNetwork && status == 1) {
                        // Valid member!
                        loadUserVenueList(email)
                    } else {
                        prepareAppAssets()
                    }
                }, Consumer { e ->
                    if (e is ApiRequestException) {
                        if (view != null) {
                            (view as View).showError(e.code, e.errorMessage, e.detail)
                        }
                    } else {
                        if (view != null) {
                            (view as View).showError(999, "Network error", "Error while obtaining user information.")
                        }
                    }
                }))
    }

    override fun getOnBoardingExtraAssets() {
        // subscribeWith returns the ResourceSubscriber itself, which is a Disposable, so it can be
        // added to the container.
        disposable?.add(requestManager.getOnBoardingAssets().subscribeWith(OnBoardingExtraSubscriber()))
    }

    /**
     * Turns refreshing on but does not turn it off on success. The list and the email go to the
     * view together.
     */
    override fun loadUserVenueList(email: String) {
        view?.showRefreshing(true, false)

        disposable?.add(venueRepository.getUserVenueList(email)
                .subscribe({
                    view?.showUserVenueList(it, email)
                }
                , { e ->
                    if (e is ApiRequestException) {
                        if (view != null) {
                            (view as View).showError(e.code, e.errorMessage, e.detail)
                        }
                    } else {
                        if (view != null) {
                            (view as View).showError(999, "Network error", "Error while obtaining location information.")
                        }
                    }
                }))
    }

    override fun prepareAppAssets() {
        if (view != null && view != null) {
            (view as View).showRefreshing(true, true)
        }

        // The locations passed to onNext are ignored. Only a successful emission matters, because
        // it triggers continueToApp.
        disposable?.add(venueRepository.getLocations(false)
                .subscribe({ venueLocations -> continueToApp() }
                , { e ->
                    if (e is ApiRequestException) {
                        if (view != null) {
                            (view as View).showError(e.code, e.errorMessage, e.detail)
                        }
                    } else {
                        if (view != null) {
                            (view as View).showError(999, "Network error", "Error while obtaining location information.")
                        }
                    }
                }))
    }

    /**
     * In the onboarding branch, refreshing stays on until OnBoardingExtraSubscriber receives
     * onNext or onComplete. Otherwise the view is navigated home first, and only then are the sync
     * and member status services started.
     */
    private fun continueToApp() {
        if (!PersistenceUtil.isOnBoardingDone(app)) {
            // Onboarding not done yet: load its assets and show it first
            getOnBoardingExtraAssets()
        } else {
            if (view != null) {
                (view as View).showRefreshing(false, false)
            }

            // Normal users go directly to the home page
            OptixNavUtils.navigateToHomeAndClearStack(app)

            //initialize sync service
            SyncManager.syncAllNow(app!!)

            MemberStatusService.start(app)
        }
    }

    override fun saveState(outState: Bundle) {

    }

    /**
     * onNext and onComplete both turn refreshing off. onError reports ApiRequestException details
     * to the view, and any other failure as a generic error.
     */
    private inner class OnBoardingExtraSubscriber : ResourceSubscriber<OnBoardingAssets>() {

        /**
         * Refreshing is hidden before nextActivity receives the assets.
         */
        override fun onNext(onBoardingAssets: OnBoardingAssets) {
            if (view != null) {
                (view!!).showRefreshing(false, false)
                (view!!).nextActivity(onBoardingAssets)
            }
        }

        override fun onError(t: Throwable) {
            if (t is ApiRequestException && view != null) {
                (view!!).showError(t.code, t.errorMessage, t.detail)
            } else if (view != null) {
                (view!!).showError(999, "Network error", "Error while obtaining onboarding information.")
            }
        }

        override fun onComplete() {
            if (view != null) {
                (view!!).showRefreshing(false, false)
            }
        }
    }

}
