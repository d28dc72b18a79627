/*
 * Holds the onboarding flow's shared state for the container screen: the assets object, the list
 * of page data and the page to start on. All three are read from the launching intent's extras in
 * initState, which must run before any getter, because the lateinit fields throw until it has. The
 * attached view is kept only between onViewAttached and onViewDetached. Detaching also clears the
 * disposable container. setSelectedPlan writes into the same assets object that
 * getOnBoardingAssets hands out.
 */
package prilatia.net.optixapp.onboarding

import android.content.Intent
import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.onboarding.Adapter.OnBoardingOptionItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

class OnboardingContainerViewModel(
    private val app: PrilatiaApplication,
    private val venueRepository: VenueRepository,
    private val paymentRepository: PaymentRepository,
    private val userRepository: UserRepository,
    private val plansRepository: PlansRepository
) : OnboardingContainerLifecycle.ViewModel {

    /**
     * Assigned only in initState; reading before then throws UninitializedPropertyAccessException.
     */
    private lateinit var onBoardingPageData: ArrayList<OnBoardingPageData>
    /**
     * Stays 0 when the intent carries no starting page.
     */
    private var startingPageNumber: Int = 0
    private lateinit var onBoardingAssets: OnBoardingAssets
    /**
     * Cleared on view detach, so subscriptions added here end when the view goes away.
     */
    private val disposable = CompositeDisposable()
    private var view: OnboardingContainerLifecycle.View? = null
    private var activeOnBoarding = false
    /**
     * Built once in init from the same repositories passed to this view model.
     */
    private val requestManager: OnBoardingRequestManager

    private var optionItemList = ArrayList<OnBoardingOptionItem>()

    init {
        optionItemList = arrayListOf()
        requestManager = OnBoardingRequestManager(
            app = app,
            venueRepository = venueRepository,
            userRepository = userRepository,
            paymentRepository = paymentRepository,
            plansRepository = plansRepository
        )
    }

    /**
     * Checks run in order: missing extras or missing assets both throw with the same message, and
     * missing page data throws its own message. For example, extras holding assets and pages but
     * no page number give startingPageNumber 0.
     */
    override fun initState(intent: Intent) {
        val bundle = intent.extras
        if (bundle != null) {
            val asset = bundle.getParcelable<OnBoardingAssets>(OnboardingContainerActivity.Companion.ON_BOARDING_ASSETS)
            if (asset != null) {
                onBoardingAssets = asset
                onBoardingPageData =
                    bundle.getParcelableArrayList<OnBoardingPageData>(OnboardingContainerActivity.Companion.ON_BOARDING_PAGE_DATA)
                        ?: throw java.lang.IllegalArgumentException("No onboarding page data found")
                startingPageNumber =
                    bundle.getInt(OnboardingContainerActivity.Companion.ON_BOARDING_STARTING_PAGE_NUMBER, 0)
            } else {
                throw java.lang.IllegalArgumentException("No onboarding asset found")
            }
        } else {
            throw java.lang.IllegalArgumentException("No onboarding asset found")
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the callback is not the onboarding container's
        // View.
        this.view = (callback as OnboardingContainerLifecycle.View)
    }

    override fun onViewDetached() {
        this.view = null
        // clear() disposes current subscriptions but leaves the container usable for a later
        // attach, unlike dispose().
        disposable.clear()
    }

    override fun saveState(outState: Bundle) {

    }

    override fun getOnBoardingAssets(): OnBoardingAssets {
        return onBoardingAssets
    }

    override fun getOnBoardingPageData(): ArrayList<OnBoardingPageData> {
        return onBoardingPageData
    }

    override fun getStartingPageNumber(): Int {
        return startingPageNumber
    }

    override fun setSelectedPlan(plan: MemberPlan) {
        // Mutates the held assets object in place, so a later getOnBoardingAssets call returns it
        // with this plan; initState must have run first.
        onBoardingAssets.selectedPlan = plan
    }
}
