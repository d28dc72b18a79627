/*
 * Runs a multi-page onboarding flow inside one fragment container, driven by a list of page data
 * and an assets object that the view model takes from the starting intent. The current page index
 * picks a fragment by page type and moves forward or back one page at a time, while a top progress
 * bar advances by each page's progress value. Plan detail and card web view screens are side
 * screens swapped into the same container without changing the index, and back presses route back
 * from them to the plan or payment page. Finishing always returns RESULT_OK with the page number
 * reached and any selected plan.
 */
package prilatia.net.optixapp.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.login.LoginBaseActivity
import prilatia.net.optixapp.onboarding.fragments.MultiSelectionOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.MultilineOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.OnboardingNavigationFragment
import prilatia.net.optixapp.onboarding.fragments.PaymentMethodOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.PlanDetailOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.PlanOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.ProfileImageOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.SingleSelectionOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.SkillsOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.SpreedlyWebViewOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.UserDetailsOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.WelcomePrivateDetailOnboardingFragment
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.TopProgressBarLayout

class OnboardingContainerActivity : LoginBaseActivity(), OnboardingContainerLifecycle.View {
    /**
     * Scales page progress values for the bar, so max and steps are ten times the summed values;
     * pages with values 1, 2, 1 give a max of 40.
     */
    private val pageValueMultiplier = 10

    companion object {
        val ON_BOARDING_ASSETS = "on_boarding_assets"
        val ON_BOARDING_STARTING_PAGE_NUMBER = "on_boarding_starting_page_number"
        val ON_BOARDING_CURRENT_PAGE_DATA = "on_boarding_current_page_data"
        val ON_BOARDING_PAGE_DATA = "on_boarding_page_data"
        val ACTIVE_ON_BOARDING = "active_on_boarding"
        /**
         * Private key for this activity's own page index in saved state, separate from whatever
         * the view model writes in saveState.
         */
        private const val CURRENT_PAGE_NUMBER = "current_page_number"

        /**
         * Assets are put on the intent only when non-null, while the page list and starting index
         * are always added; the activity hands the whole intent to the view model's initState.
         */
        fun getStartingIntent(
            context: Context,
            onBoardingAssets: OnBoardingAssets?,
            onBoardingPageData: ArrayList<OnBoardingPageData>,
            startingPageNumber: Int
        ): Intent {
            val intent = Intent(context, OnboardingContainerActivity::class.java)

            if (onBoardingAssets != null) {
                intent.putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
            }

            intent.putExtra(ON_BOARDING_PAGE_DATA, onBoardingPageData)

            intent.putExtra(ON_BOARDING_STARTING_PAGE_NUMBER, startingPageNumber)

            return intent
        }
    }

    @Inject
    lateinit var paymentRepository: PaymentRepository
    @Inject
    lateinit var plansRepository: PlansRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository

    /**
     * Built in onCreate after injection; the fields below hold view state the view model does not
     * keep.
     */
    lateinit var viewModel: OnboardingContainerLifecycle.ViewModel
    lateinit var fragmentContainerLayout: FrameLayout
    /**
     * Tracks the fragment last put in the container; it is set on every replace and restored from
     * the fragment manager on recreation, and the save button and back routing read it.
     */
    var currentFragment: OnboardingNavigationFragment? = null
    /**
     * Index into the view model's page data list; nextFragment may leave it equal to the list size
     * just before finishing.
     */
    var currentPageNumber: Int = 0
        private set
    lateinit var topProgressBarLayout: TopProgressBarLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_container)

        // Injection must run before the view model is built, because the lateinit repositories are
        // passed into its constructor.
        PrilatiaApplication.appComponent(this).inject(this)

        setAllowTermsAndConditionsCheck(false)

        viewModel = OnboardingContainerViewModel(
                PrilatiaApplication.instance(this),
                venueRepository,
                paymentRepository,
                userRepository,
                plansRepository
        )
        // Attached here and again in each onResume, and detached in onPause, so the view model
        // only calls back while the activity is in the foreground.
        viewModel.onViewAttached(this)

        // Must run before getStartingPageNumber, getOnBoardingPageData and getOnBoardingAssets are
        // used below.
        viewModel.initState(intent)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            assert(supportActionBar != null)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }

        fragmentContainerLayout = findViewById<View>(R.id.fragment_container) as FrameLayout

        topProgressBarLayout = findViewById(R.id.topProgressBar)

        // The save button delegates to the shown fragment with true; with no fragment the tap does
        // nothing.
        findViewById<TextView>(R.id.saveButton).setOnClickListener { _: View ->
            val fragment = currentFragment
            fragment?.saveInfo(true)
        }

        // On recreation the fragment manager restores the displayed fragment. Page selection and
        // progress setup run only on first creation.
        if (savedInstanceState != null) {
            currentPageNumber = savedInstanceState.getInt(CURRENT_PAGE_NUMBER, 0)
            currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? OnboardingNavigationFragment
            return
        }

        currentPageNumber = viewModel.getStartingPageNumber()

        selectFragment()

        // Sums all progress values for the bar's max and only those of pages before the start page
        // as already done; values 1, 2, 1 with start page 2 give max 40 and progress 30.
        var index = 0
        var totalProgressPages = 0
        var completedProgressPages = 0
        for (pageData in viewModel.getOnBoardingPageData()) {
            totalProgressPages += pageData.pageProgressValue
            if (index < currentPageNumber) completedProgressPages += pageData.pageProgressValue
            index++
        }

        topProgressBarLayout.setProgressBarMax(totalProgressPages * pageValueMultiplier)
        topProgressBarLayout.showProgressAnimation(completedProgressPages * pageValueMultiplier, true)
    }

    /**
     * Reads the progress value of the page being left before incrementing, so the bar grows by
     * that page's share; leaving page 0 with value 2 animates by 20. Past the last page the
     * activity finishes instead. The index must be in range when this is called.
     */
    fun nextFragment() {
        val pageValue = viewModel.getOnBoardingPageData()[currentPageNumber].pageProgressValue
        currentPageNumber++
        if (currentPageNumber >= viewModel.getOnBoardingPageData().size) {
            finish()
        } else {
            selectFragment()
            topProgressBarLayout.showProgressAnimation(pageValue * pageValueMultiplier, true)
        }
    }

    /**
     * From the card web view the index stays put and the payment page is rebuilt from the current
     * page data. Otherwise the index drops by one, finishing at zero when it would go negative,
     * and the bar animates by the value of the page returned to, passing false where nextFragment
     * passes true.
     */
    fun previousFragment() {
        val fragment = currentFragment
        if (fragment is SpreedlyWebViewOnboardingFragment) {
            // Leaving the card web view returns to the payment method page
            val paymentMethodOnboarding = PaymentMethodOnboardingFragment.instance(viewModel.getOnBoardingAssets(), viewModel.getOnBoardingPageData()[currentPageNumber])
            replaceFragmentInContainer(paymentMethodOnboarding, true)
        } else {
            currentPageNumber--
            if (currentPageNumber < 0) {
                currentPageNumber = 0
                finish()
            } else {
                val pageValue = viewModel.getOnBoardingPageData()[currentPageNumber].pageProgressValue
                selectFragment()
                topProgressBarLayout.showProgressAnimation(pageValue * pageValueMultiplier, false)
            }
        }
    }

    /**
     * Shows the card web view as a side screen; the page index and progress bar are left
     * unchanged.
     */
    fun nextPaymentMethodFragment(memberId: Int, orgId: Int, venueId: Int, type: String) {
        val fragment = SpreedlyWebViewOnboardingFragment.instance(memberId, orgId, venueId, type)
        replaceFragmentInContainer(fragment, true)
    }

    /**
     * The payment page is rebuilt from page data because replacements are never added to the
     * fragment back stack, so there is nothing to pop back to.
     */
    fun previousPaymentMethodFragment() {
        var paymentPage: OnBoardingPageData? = null
        // No break, so the last PAGE_PAYMENT page wins. With none, back from the web view does
        // nothing.
        for (pageData in viewModel.getOnBoardingPageData()) {
            if (pageData.pageType == OnBoardingPageData.PAGE_PAYMENT) {
                paymentPage = pageData
            }
        }
        if (paymentPage != null) {
            val fragment = PaymentMethodOnboardingFragment.instance(viewModel.getOnBoardingAssets(), paymentPage)
            replaceFragmentInContainer(fragment, true)
        }
    }

    /**
     * Plan detail is another side screen that leaves the page index and progress untouched.
     */
    fun nextPlanDetailFragment(memberPlan: MemberPlan, onBoarding: Boolean, buyPlan: Boolean) {
        val fragment = PlanDetailOnboardingFragment.instance(memberPlan, onBoarding, buyPlan)
        replaceFragmentInContainer(fragment, true)
    }

    fun previousPlanDetailFragment() {
        var planPage: OnBoardingPageData? = null
        for (pageData in viewModel.getOnBoardingPageData()) {
            // As with payment, the last PAGE_PLAN page wins. With none, back from plan detail is
            // ignored.
            if (pageData.pageType == OnBoardingPageData.PAGE_PLAN) {
                planPage = pageData
            }
        }
        if (planPage != null) {
            val fragment = PlanOnboardingFragment.instance(viewModel.getOnBoardingAssets(), planPage)
            replaceFragmentInContainer(fragment, true)
        }
    }

    /**
     * An index outside the page list, or a page type with no mapping, leaves the current fragment
     * in place.
     */
    private fun selectFragment() {
        if (currentPageNumber > -1 && currentPageNumber < viewModel.getOnBoardingPageData().size) {
            val pageData = viewModel.getOnBoardingPageData()[currentPageNumber]

            // Each page type maps to its onboarding fragment; unknown types show nothing
            var fragment: OnboardingNavigationFragment? = null
            when (pageData.pageType) {
                // Public details, private details and text property pages all share the same user
                // details fragment.
                OnBoardingPageData.PAGE_PUBLIC_DETAILS, OnBoardingPageData.PAGE_PRIVATE_DETAILS, OnBoardingPageData.PAGE_TEXT_PROPERTY -> fragment = UserDetailsOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
                OnBoardingPageData.PAGE_SKILLS -> fragment = SkillsOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
                OnBoardingPageData.PAGE_IMAGE -> fragment = ProfileImageOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
                OnBoardingPageData.PAGE_MULTILINE_PROPERTY -> fragment = MultilineOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
                OnBoardingPageData.PAGE_SINGLE_SELECTION -> fragment = SingleSelectionOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
                OnBoardingPageData.PAGE_MULTI_SELECTION -> fragment = MultiSelectionOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
                OnBoardingPageData.PAGE_PRIVATE_WELCOME -> fragment = WelcomePrivateDetailOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
                OnBoardingPageData.PAGE_PLAN -> fragment = PlanOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
                OnBoardingPageData.PAGE_PAYMENT -> fragment = PaymentMethodOnboardingFragment.instance(viewModel.getOnBoardingAssets(), pageData)
            }

            if (fragment != null) {
                replaceFragmentInContainer(fragment, true)
            }
        }
    }

    /**
     * The keyboard is hidden before each swap, and currentFragment is updated before the commit
     * runs.
     */
    private fun replaceFragmentInContainer(fragment: OnboardingNavigationFragment, animated: Boolean) {
        AppUtil.hideKeyboard(this)
        currentFragment = fragment

        val fragmentTransaction = supportFragmentManager.beginTransaction()

        if (animated) {
            fragmentTransaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out)
        }

        // Replace is committed without addToBackStack, so all back navigation goes through
        // onBackPressed and the index logic here.
        fragmentTransaction.replace(R.id.fragment_container, fragment)
        try {
            // commit throws IllegalStateException once the activity has saved its state; that case
            // shows a toast instead of crashing.
            fragmentTransaction.commit()
        } catch (e: IllegalStateException) {
            Toast.makeText(this, "Unexpected error occurred. Please restart the app", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sets a result carrying the plan now and stores it in the view model; finish later calls
     * setResult again, so the result returned is the one built there.
     */
    fun setMemberPlan(memberPlan: MemberPlan) {
        val intent = Intent()
        intent.putExtra("plan", memberPlan)
        setResult(Activity.RESULT_OK, intent)
        viewModel.setSelectedPlan(memberPlan)
    }

    override fun onResume() {
        super.onResume()

        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()

        viewModel.onViewDetached()
    }

    /**
     * The result is always RESULT_OK with savedPageNumber; finishing after the last of 5 pages
     * gives 5, and backing out of the first page gives 0. The plan is added only when the assets
     * hold a selected plan.
     */
    override fun finish() {
        val intent = Intent()
        if (viewModel.getOnBoardingAssets().selectedPlan != null) {
            intent.putExtra("plan", viewModel.getOnBoardingAssets().selectedPlan)
        }
        intent.putExtra("savedPageNumber", currentPageNumber)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    /**
     * The toolbar's up arrow uses the same back routing as the system back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Side screens return to their parent page without changing the index; any other fragment
     * steps back one page.
     */
    override fun onBackPressed() {
        val fragment = currentFragment
        if (fragment is PlanDetailOnboardingFragment) {
            previousPlanDetailFragment()
        } else if (fragment is SpreedlyWebViewOnboardingFragment) {
            previousPaymentMethodFragment()
        } else {
            previousFragment()
        }
    }

    /**
     * The view model saves its state first, then the page index is stored under this activity's
     * own key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        viewModel.saveState(outState)
        outState.putInt(CURRENT_PAGE_NUMBER, currentPageNumber)
        super.onSaveInstanceState(outState)
    }

    /**
     * Maps the view model's refresh flag onto the loading screen, passing the animation flag
     * through.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    /**
     * Every attached fragment receives each activity result, so each one must filter by
     * requestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The dialog has a single OK button whose action is empty, so pressing it only closes the
     * dialog.
     */
    override fun showError(code: Int, message: String, detail: String) {
        val okAction = Runnable { }
        val button = ApiErrorDialogButton(getString(R.string.apiError_OK), okAction)

        ApiErrorDialogUtil(this as GenericActivity, code, message, detail, getString(R.string.OnBoardingOverview_failed), button, null, null)
    }

    /**
     * Permission results are forwarded to every attached fragment in the same way as activity
     * results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        for (i in supportFragmentManager.fragments.indices) {
            supportFragmentManager.fragments[i].onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
