/*
 * Drives the onboarding overview screen. initState takes the onboarding assets from the launching
 * intent, builds the page data and starts a check of the user's notification.
 * downloadOnBoardingAssets refreshes the assets from the server but keeps the local property
 * groups and the originally-set flags. finishOnboarding either navigates straight to the next page
 * or first calls subscribeToPlan. The view is held only between onViewAttached and onViewDetached.
 * Every callback reaches it through safe calls, so results that arrive while it is detached change
 * state but show nothing.
 */
package prilatia.net.optixapp.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.Adapter.OnBoardingOptionItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository

class OnboardingOverviewViewModel(private val app: PrilatiaApplication,
                                  private val venueRepository: VenueRepository,
                                  private val paymentRepository: PaymentRepository,
                                  private val userRepository: UserRepository,
                                  private val plansRepository: PlansRepository)
    : OnboardingOverviewLifecycle.ViewModel {

    private var view: OnboardingOverviewLifecycle.View? = null
    /**
     * Holds every subscription. clear() in onViewDetached cancels pending requests but still lets
     * later calls add new ones.
     */
    private val disposable = CompositeDisposable()
    private val requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository)
    /**
     * Both lateinit fields are set only in initState, so reading them through the getters before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var onBoardingPageData: ArrayList<OnBoardingPageData>
    private lateinit var onBoardingAssets: OnBoardingAssets
    private var activeOnBoarding = false


    private var optionItemList: ArrayList<OnBoardingOptionItem> = ArrayList()
    /**
     * Kept outside onBoardingAssets because downloadOnBoardingAssets replaces that object. The
     * plan is copied onto the new object after the download.
     */
    var tempSelectedPlan: MemberPlan? = null


    /**
     * Fails with IllegalArgumentException when the intent has no extras or lacks the assets key,
     * so the screen cannot start without assets.
     */
    override fun initState(intent: Intent) {
        val bundle = intent.extras
        val onBoardingAssets: OnBoardingAssets? = if (bundle != null && bundle.containsKey(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS)) {
            bundle.get(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS) as OnBoardingAssets
        } else {
            null
        }

        if (onBoardingAssets == null) {
            throw IllegalArgumentException("Error has occurred while obtaining critical information please restart.")
        } else {
            this.onBoardingAssets = onBoardingAssets
            activeOnBoarding = onBoardingAssets.activeOnBoarding
            onBoardingPageData = OnBoardingPageData.buildOnBoardingPageData(app, this.onBoardingAssets)
            healthCheck()
        }
    }

    private fun healthCheck() {
        disposable.add(userRepository.userNotification()
                .observeOnMain()
                .subscribe({
                    // An up-to-date user gets the update prompt only when alertWebview is
                    // non-null. Otherwise the prompt is shown even if alertWebview is null.
                    if (it.isUpToDate()) {
                        it.alertWebview?.let { webview ->
                            view?.showUpdateRequired(webview)
                        }
                    } else {
                        view?.showUpdateRequired(it.alertWebview)
                    }
                }, {
                    // Errors are ignored
                }))

    }


    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the attached view does not implement
        // OnboardingOverviewLifecycle.View.
        view = callback as OnboardingOverviewLifecycle.View?
    }

    override fun saveState(outState: Bundle) {

    }

    override fun onViewDetached() {
        view = null
        disposable.clear()
    }

    override fun getOnBoardingAssets(): OnBoardingAssets = onBoardingAssets


    override fun getActiveOnBoarding(): Boolean = activeOnBoarding


    override fun downloadOnBoardingAssets() {
        view?.showRefreshing(true, false)
        disposable.addAll(
                requestManager.getOnBoardingAssets(false)
                        .withDefaultThreading()
                        .subscribe({ apiOnBoardingAssets ->
                            view?.showRefreshing(false, false)

                            // Carry the locally entered property values over to the downloaded assets
                            for (p in onBoardingAssets.publicCustomPropertyGroups) {
                                // Despite the comment above, each local property takes its values
                                // from the server property with the same propertyId, and the last
                                // match wins. Null property lists count as empty. For example,
                                // local id 5 holding A with server id 5 holding B becomes B. A
                                // local property with no server match keeps its values.
                                for (prop in p.properties ?: arrayListOf()) {
                                    for (ap in apiOnBoardingAssets.publicCustomPropertyGroups) {
                                        for (apiP in ap.properties ?: arrayListOf()) {
                                            if (apiP.propertyId == prop.propertyId) {
                                                prop.values = apiP.values
                                            }
                                        }
                                    }
                                }

                            }

                            // Applies the same id matching to the private groups.
                            for (p in onBoardingAssets.privateCustomPropertyGroups) {
                                for (prop in p.properties ?: arrayListOf()) {
                                    for (ap in apiOnBoardingAssets.privateCustomPropertyGroups) {
                                        for (apiP in ap.properties ?: arrayListOf()) {
                                            if (apiP.propertyId == prop.propertyId) {
                                                prop.values = apiP.values
                                            }
                                        }
                                    }
                                }
                            }

                            // The server object keeps the local group objects rather than its own,
                            // so properties that exist only on the server are dropped. The
                            // originally-set flags also come from the local copy, so they describe
                            // the state at launch, not after the refresh.
                            apiOnBoardingAssets.publicCustomPropertyGroups.clear()
                            apiOnBoardingAssets.publicCustomPropertyGroups.addAll(onBoardingAssets.publicCustomPropertyGroups)
                            apiOnBoardingAssets.privateCustomPropertyGroups.clear()
                            apiOnBoardingAssets.privateCustomPropertyGroups.addAll(onBoardingAssets.privateCustomPropertyGroups)
                            apiOnBoardingAssets.privateUserDetailsOriginallySet = onBoardingAssets.privateUserDetailsOriginallySet
                            apiOnBoardingAssets.publicUserDetailsOriginallySet = onBoardingAssets.publicUserDetailsOriginallySet
                            apiOnBoardingAssets.paymentOriginallySet = onBoardingAssets.paymentOriginallySet

                            // From here getOnBoardingAssets and finishOnboarding work on the
                            // downloaded object.
                            onBoardingAssets = apiOnBoardingAssets
                            // A plan chosen through setSelectedPlan overrides any selectedPlan in
                            // the download.
                            tempSelectedPlan?.let { onBoardingAssets.selectedPlan = it }

                            view?.updateSectionsStatus()
                        }, { throwable ->
                            view?.showRefreshing(false, false)
                            // Only ApiRequestException reaches the view as an error. Any other
                            // failure just stops the refresh indicator, and the old assets stay in
                            // place.
                            if (throwable is ApiRequestException) {
                                view?.showError(throwable.code, throwable.errorMessage, throwable.detail)
                            }
                        })
        )
    }

    override fun getOnBoardingPageData(): ArrayList<OnBoardingPageData> = onBoardingPageData


    override fun setSelectedPlan(plan: MemberPlan) {
        tempSelectedPlan = plan
    }

    override fun finishOnboarding(context: Context) {

        // When a plan is required but was not originally set, or when memberStatus equals 1,
        // navigation happens at once with no request.
        if (OnBoardingAssets.isPlanRequiredAndNotOriginallySet(onBoardingAssets)
                || onBoardingAssets.memberStatus == 1) {
            OptixNavUtils.OnBoarding.nextOnBoardingPage(context, 2, onBoardingAssets)

        } else {
            view?.showRefreshing(true, false)
            // Navigates only after subscribeToPlan succeeds. On failure the user stays on this
            // screen, and the error is shown only for an ApiRequestException.
            disposable.addAll(requestManager.subscribeToPlan(onBoardingAssets.memberId, null, null, null)
                    .withDefaultThreading()
                    .subscribe({
                        view?.showRefreshing(false, false)
                        OptixNavUtils.OnBoarding.nextOnBoardingPage(context, 2, onBoardingAssets)
                    }, { throwable ->
                        view?.showRefreshing(false, false)
                        if (throwable is ApiRequestException) {
                            view?.showError(throwable.code, throwable.errorMessage, throwable.detail)
                        }
                    }))
        }
    }
}
