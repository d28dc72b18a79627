/*
 * Reads the onboarding assets and the current page data from the Bundle when the object is built,
 * and fails at once if either is missing. Attaching a view starts a venue load, and the venue's
 * payout gateway becomes the view's payment list. The refresh indicator is turned on before the
 * load and turned off on success or on error. Subscriptions are kept in one composite that is
 * cleared on detach, when the view reference is also dropped.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

class PaymentMethodOnboardingViewModel(
    private val intent: Bundle?,
    private val app: PrilatiaApplication,
    private val userRepository: UserRepository,
    private val venueRepository: VenueRepository
) : PaymentMethodOnboardingLifeCycle.ViewModel {

    /**
     * Holds every load started here so that onViewDetached can release them together.
     */
    private val disposable = CompositeDisposable()

    /**
     * Nullable because all callbacks go through safe calls, which skip the view after it has
     * detached.
     */
    private var view: PaymentMethodOnboardingLifeCycle.View? = null
    var saving: Boolean = false

    private val onBoardingAssets: OnBoardingAssets
    private val onBoardingPageData: OnBoardingPageData


    /**
     * A null bundle or a missing parcelable throws IllegalArgumentException, so the object is
     * never built half-filled.
     */
    init {
        onBoardingAssets =
            (intent?.getParcelable(OnboardingContainerActivity.ON_BOARDING_ASSETS)) ?: throw IllegalArgumentException(
                "No onboarding asset found"
            )

        onBoardingPageData =
            (intent?.getParcelable(OnboardingContainerActivity.ON_BOARDING_CURRENT_PAGE_DATA))
                ?: throw IllegalArgumentException(
                    "No onboarding page data found"
                )
    }


    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if any other kind of view attaches.
        this.view = callback as PaymentMethodOnboardingLifeCycle.View

        // Each attach starts a new load, so attaching again refreshes the list.
        getPayoutMethods()
    }


    override fun onViewDetached() {
        // Subscriptions are cleared before the view is dropped.
        RxUtils.clear(disposable)
        this.view = null
    }

    override fun getUserDetails(): UserDetail {
        return onBoardingAssets.userDetail
    }

    override fun getOnBoardingPageData(): OnBoardingPageData {
        return onBoardingPageData
    }

    override fun getOnBoardingAssets(): OnBoardingAssets {
        return onBoardingAssets
    }

    fun getPayoutMethods() {
        view?.showRefreshing(true, false)
        disposable.addAll(
            venueRepository.getVenue(false).subscribe({ venue ->
                view?.showRefreshing(false, false)
                view?.updatePaymentList(venue.payoutGateway)
            }, { throwable -> handleErrors(throwable) })
        )
    }

    private fun handleErrors(t: Throwable) {
        // API failures pass on the server's code, message and detail, and any other failure gets
        // the fixed code -999 with fixed texts.
        if (t is ApiRequestException) {
            view?.showError(
                t.code,
                t.errorMessage,
                t.detail
            )
        } else {
            view?.showError(
                -999,
                "Error on setting user details",
                "Error occurred while saving user details"
            )
        }
        // Hides the refresh indicator after the error is shown, as the success path does.
        view?.showRefreshing(false, false)
    }

}
