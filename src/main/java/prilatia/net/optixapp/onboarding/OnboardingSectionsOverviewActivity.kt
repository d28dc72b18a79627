/*
 * Shows a list of up to four onboarding sections (public profile, private profile, plan, payment
 * method) as collapsible cards, each opening the onboarding container at that section's first page
 * or at a saved page. The view model owns the data: onCreate builds it, and every method here
 * reads its onBoardingAssets and onBoardingPageData. updateSectionsStatus turns those assets into
 * hidden/done flags, enables only the sections up to the first unfinished one, and shows the
 * confirm button once everything is done. expandSections records which card is open, rewires the
 * card buttons and calls expandSection to animate height and alpha. When the container returns,
 * onActivityResult stores the selected plan and the saved page, then asks the view model to
 * download the assets again.
 */
package prilatia.net.optixapp.onboarding

import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import javax.inject.Inject

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.onboarding.Adapter.OnBoardingOptionItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.model.PayoutGateway
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.AlertWebview
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * Implements the view side of OnboardingOverviewLifecycle, so the view model drives it through the
 * overridden methods such as updateSectionsStatus, showRefreshing and showError.
 */
class OnboardingSectionsOverviewActivity : GenericActivity(),
        OnboardingOverviewLifecycle.View {

    /**
     * The four repositories are filled by the inject call in onCreate and then passed to the view
     * model; they must not be read before that call.
     */
    @Inject
    lateinit var plansRepository: PlansRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    @Inject
    lateinit var paymentRepository: PaymentRepository

    @Inject
    lateinit var userRepository: UserRepository

    /**
     * Created in onCreate after injection; holds the onboarding assets, the page list and the
     * onboarding-mode flag that the rest of the activity reads.
     */
    private lateinit var viewModel: OnboardingOverviewLifecycle.ViewModel

    private lateinit var pageTitle: TextView
    private lateinit var confirmButton: DoneButtonLayout

    private lateinit var skipButton: TextView

    private lateinit var publicProfileSectionLayout: LinearLayout
    private lateinit var privateProfileSectionLayout: LinearLayout
    private lateinit var planSectionLayout: LinearLayout
    private lateinit var paymentMethodSectionLayout: LinearLayout

    /**
     * Which card is open. Only expandSections writes these, and updateSectionsStatus reads them to
     * avoid reopening an open card and to collapse a card that has just become done.
     */
    var publicProfileExpanded = false
    var privateProfileExpanded = false
    var planExpanded = false
    var paymentExpanded = false

    /**
     * Stay null until expandSections has run for a visible section, so the button text updates in
     * updateSectionsStatus are skipped on the first pass in onCreate.
     */
    var publicProfileButton: Button? = null
    /**
     * The public profile section always starts at page 0, the lowest bound used when
     * onActivityResult classifies a saved page.
     */
    val publicProfilePageNumber: Int = 0
    var privateProfileButton: Button? = null
    var planButton: Button? = null
    var paymentButton: Button? = null

    /**
     * Index of each section's first page in onBoardingPageData, filled by expandSections. They
     * stay 0 while a section is hidden, and the page checks treat a value of 0 or less as "no such
     * section".
     */
    var privateProfilePageNumber = 0
    var planPageNumber = 0
    var paymentPageNumber = 0

    /**
     * These start as true, except payment. A section is only set back to not-done when
     * updateSectionsStatus finds it required, so a section that is already complete on the first
     * pass does not count as newly done.
     */
    private var publicProfileSectionDone = true
    private var privateProfileSectionDone = true
    private var planSectionDone = true
    private var paymentSectionDone = false

    /**
     * Set to true when a section is already filled in or not required; a hidden section is left
     * out of the rendering, the ordering, the page scans and saved-page matching.
     */
    private var publicProfileSectionHidden = false
    private var privateProfileSectionHidden = false
    private var planSectionHidden = false
    private var paymentSectionHidden = false

    /**
     * -1 means no saved position; onActivityResult resets it to -1 on every container return
     * unless the result carries a saved page.
     */
    var savedPageNumber = -1
    // 1 public profile, 2 private profile, 3 plan, 4 payment method
    var savedPageType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_onboarding_sections_overview)

        // Injection must run before the view model is built, because reading the lateinit
        // repositories before it would throw UninitializedPropertyAccessException.
        PrilatiaApplication.appComponent(this).inject(this)
        val app = PrilatiaApplication.instance(this)

        viewModel = OnboardingOverviewViewModel(
                app,
                venueRepository,
                paymentRepository,
                userRepository,
                plansRepository
                )

        // The view is attached before initState reads the launch intent; the onboarding flag and
        // assets read below depend on initState having run.
        viewModel.onViewAttached(this)

        viewModel.initState(intent)

        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")

        // During active onboarding the up arrow is shown as a close icon.
        if (viewModel.getActiveOnBoarding()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_dark)
        }

        pageTitle = findViewById(R.id.OnboardingSectionsOverview_title)

        publicProfileSectionLayout = findViewById(R.id.OnboardingSectionsOverview_publicProfileSectionLayout)
        privateProfileSectionLayout = findViewById(R.id.OnboardingSectionsOverview_privateProfileSectionLayout)
        planSectionLayout = findViewById(R.id.OnboardingSectionsOverview_planSectionLayout)
        paymentMethodSectionLayout = findViewById(R.id.OnboardingSectionsOverview_paymentMethodSectionLayout)

        confirmButton = findViewById(R.id.doneButton)

        skipButton = findViewById(R.id.skipButton)

        // During active onboarding, skip stores the cancel time and finishes with no dialog;
        // otherwise it finishes onboarding through the nav helper with the current assets.
        skipButton.setOnClickListener {
            if (viewModel.getActiveOnBoarding()) {
                showCloseDialog()
            } else {
                OptixNavUtils.OnBoarding.onBoardingFinished(this, viewModel.onBoardingAssets)
            }
        }

        // Skip is offered only when memberStatus is 1 and the skip feature is enabled.
        if (viewModel.onBoardingAssets.memberStatus == 1 &&
                Features.with(this).hasFeature("feature.enable_skip_required")) {
            skipButton.visibility = View.VISIBLE
        } else {
            skipButton.visibility = View.GONE
        }

        // Tapping a card opens that card alone, with animation, and collapses the others.
        publicProfileSectionLayout.setOnClickListener {
            expandSections(true, false, false, false, true)
        }
        privateProfileSectionLayout.setOnClickListener {
            expandSections(false, true, false, false, true)
        }
        planSectionLayout.setOnClickListener {
            expandSections(false, false, true, false, true)
        }
        paymentMethodSectionLayout.setOnClickListener {
            expandSections(false, false, false, true, true)
        }

        // The first pass sets hidden/done flags and visibility before layout, so the posted block
        // below can pick the first unfinished section.
        updateSectionsStatus()

        // Posted so it runs after the first layout pass, when sectionLayout.width is known for the
        // measuring in expandSection. It opens the first visible, unfinished section in fixed
        // order without animation, or collapses all when none is pending.
        publicProfileSectionLayout.post {
            when {
                !publicProfileSectionHidden && !publicProfileSectionDone -> {
                    expandSections(true, false, false, false, false)
                }
                !privateProfileSectionHidden && !privateProfileSectionDone -> {
                    expandSections(false, true, false, false, false)
                }
                !planSectionHidden && !planSectionDone -> {
                    expandSections(false, false, true, false, false)
                }
                !paymentSectionHidden && !paymentSectionDone -> {
                    expandSections(false, false, false, true, false)
                }
                else -> {
                    expandSections(false, false, false, false, false)
                }
            }
        }

        // Finishing is left to the view model, which receives this activity.
        confirmButton.setPrimaryButtonClickListener(View.OnClickListener {
            viewModel.finishOnboarding(this)
        })
    }

    /**
     * Recomputes each section from the current assets, then renders checkmarks, enabled state,
     * button text and the title. Each done flag is compared with its old value, so a section that
     * turns done while its card is open can be collapsed.
     */
    override fun updateSectionsStatus() {
        val onBoardingAssets = viewModel.onBoardingAssets
        var allComplete = true

        // Snapshot taken before the flags change; a section is "newly done" only when it goes from
        // not done to done in this pass.
        val publicProfileSectionPreviouslyDone = publicProfileSectionDone
        // If neither the custom-group test nor the requirement test passes, both flags keep their
        // old values; on the first pass that means shown and done.
        if (onBoardingAssets.publicUserDetailsOriginallySet) {
            publicProfileSectionHidden = true
        } else {
            if (OnBoardingAssets.shouldDisplayPublicCustomPropertyGroups(onBoardingAssets, false) ||
                    OnBoardingAssets.checkUserDetailRequirements(this,
                            true, false, onBoardingAssets.memberStatus)) {
                publicProfileSectionHidden = false
                publicProfileSectionDone = false

                if (OnBoardingAssets.arePublicCustomPropertyGroupsReady(onBoardingAssets, true) &&
                        OnBoardingAssets.isUserDetailSet(
                                this, onBoardingAssets, true, true, onBoardingAssets.memberStatus)) {
                    publicProfileSectionDone = true
                }
            }
        }
        val publicProfileSectionNewlyDone = publicProfileSectionDone && !publicProfileSectionPreviouslyDone

        val privateProfileSectionPreviouslyDone = privateProfileSectionDone
        if (onBoardingAssets.privateUserDetailsOriginallySet) {
            privateProfileSectionHidden = true
        } else {
            if (OnBoardingAssets.shouldDisplayPrivateCustomPropertyGroups(onBoardingAssets, false) ||
                    OnBoardingAssets.checkUserDetailRequirements(this,
                            false, false, onBoardingAssets.memberStatus)) {
                privateProfileSectionHidden = false
                privateProfileSectionDone = false

                if (OnBoardingAssets.arePrivateCustomPropertyGroupsReady(onBoardingAssets, true) &&
                        OnBoardingAssets.isUserDetailSet(
                                this, onBoardingAssets, false, true, onBoardingAssets.memberStatus)) {
                    privateProfileSectionDone = true
                }
            }
        }
        val privateProfileSectionNewlyDone = privateProfileSectionDone && !privateProfileSectionPreviouslyDone

        // Payment is worked out before plan because the plan block below can override the payment
        // flags.
        val paymentMethodSectionPreviouslyDone = paymentSectionDone
        if (OnBoardingAssets.isPaymentRequiredAndNotOriginallySet(onBoardingAssets)) {
            paymentSectionHidden = false
            paymentSectionDone = false

            if (OnBoardingAssets.isPaymentMethodSet(onBoardingAssets)) {
                paymentSectionDone = true
            }
        } else {
            paymentSectionHidden = true
        }
        val paymentMethodSectionNewlyDone = paymentSectionDone && !paymentMethodSectionPreviouslyDone

        val planSectionPreviouslyDone = planSectionDone
        // A required plan can also reveal the payment section and mark it done when a payment
        // method is both required and set. The payment "newly done" value was already computed
        // above, so this override never triggers a collapse.
        if (OnBoardingAssets.isPlanRequiredAndNotOriginallySet(onBoardingAssets)) {
            planSectionHidden = false
            planSectionDone = false

            if (OnBoardingAssets.isPlanSet(onBoardingAssets)) {
                planSectionDone = true
            }
            if (OnBoardingAssets.checkPaymentMethodRequirements(onBoardingAssets) &&
                OnBoardingAssets.isPaymentMethodSet(onBoardingAssets)
            ) {
                paymentSectionHidden = false
                paymentSectionDone = true
            }
        } else {
            planSectionHidden = true
        }
        val planSectionNewlyDone = planSectionDone && !planSectionPreviouslyDone

        // allComplete gates the cards in order. Public is always enabled; later unfinished cards
        // are enabled only while everything before them is done. Example: public done, private not
        // done, plan not done → private enabled at alpha 1, plan disabled at alpha 0.5.
        if (publicProfileSectionHidden) {
            publicProfileSectionLayout.visibility = View.GONE
        } else {
            val sectionCheckmark = findViewById<View>(R.id.OnboardingSectionsOverview_publicProfileSectionCheckmark)

            if (publicProfileSectionDone) {
                sectionCheckmark.visibility = View.VISIBLE
                publicProfileSectionLayout.isEnabled = true
                publicProfileButton?.text = "Edit"
            } else {
                allComplete = false
                publicProfileSectionLayout.isEnabled = true
                sectionCheckmark.visibility = View.GONE
                publicProfileButton?.text = "Continue"
            }

            publicProfileSectionLayout.alpha = if (publicProfileSectionLayout.isEnabled) 1f else 0.5f
        }

        if (privateProfileSectionHidden) {
            privateProfileSectionLayout.visibility = View.GONE
        } else {
            val sectionCheckmark = findViewById<View>(R.id.OnboardingSectionsOverview_privateProfileSectionCheckmark)

            if (privateProfileSectionDone) {
                sectionCheckmark.visibility = View.VISIBLE
                privateProfileSectionLayout.isEnabled = true
                privateProfileButton?.text = "Edit"
            } else {
                privateProfileSectionLayout.isEnabled = allComplete
                sectionCheckmark.visibility = View.GONE
                privateProfileButton?.text = "Continue"
                allComplete = false
            }

            privateProfileSectionLayout.alpha = if (privateProfileSectionLayout.isEnabled) 1f else 0.5f
        }

        if (planSectionHidden) {
            planSectionLayout.visibility = View.GONE
        } else {
            val sectionCheckmark = findViewById<View>(R.id.OnboardingSectionsOverview_planSectionCheckmark)

            if (planSectionDone) {
                sectionCheckmark.visibility = View.VISIBLE
                planSectionLayout.isEnabled = true
                planButton?.text = "Edit"
            } else {
                planSectionLayout.isEnabled = allComplete
                sectionCheckmark.visibility = View.GONE
                planButton?.text = "Continue"
                allComplete = false
            }

            planSectionLayout.alpha = if (planSectionLayout.isEnabled) 1f else 0.5f
        }

        if (paymentSectionHidden) {
            paymentMethodSectionLayout.visibility = View.GONE
        } else {
            val sectionCheckmark = findViewById<View>(R.id.OnboardingSectionsOverview_paymentMethodSectionCheckmark)

            if (paymentSectionDone) {
                sectionCheckmark.visibility = View.VISIBLE
                paymentMethodSectionLayout.isEnabled = true
                paymentButton?.text = "Edit"
            } else {
                paymentMethodSectionLayout.isEnabled = allComplete
                sectionCheckmark.visibility = View.GONE
                paymentButton?.text = "Continue"
                allComplete = false
            }

            paymentMethodSectionLayout.alpha = if (paymentMethodSectionLayout.isEnabled) 1f else 0.5f
        }

        //global start – if saved back, then always just open that section for editing
        if (!publicProfileExpanded && savedPageType == 1 && savedPageNumber > 0) {
            expandSections(true, false, false, false, true)
        } else if (!privateProfileExpanded && savedPageType == 2 && savedPageNumber > 0) {
            expandSections(false, true, false, false, true)
        } else if (!planExpanded && savedPageType == 3 && savedPageNumber > 0) {
            expandSections(false, false, true, false, true)
        } else if (!paymentExpanded && savedPageType == 4 && savedPageNumber > 0) {
            expandSections(false, false, false, true, true)
        }

        else if (publicProfileExpanded && publicProfileSectionNewlyDone) {
            // Once the open card has just become done, every card is collapsed with animation;
            // this applies only when no saved-page branch above matched.
            expandSections(false, false, false, false, true)
        }
        else if (privateProfileExpanded && privateProfileSectionNewlyDone) {
            expandSections(false, false, false, false, true)
        }
        else if (planExpanded && planSectionNewlyDone) {
            expandSections(false, false, false, false, true)
        }
        else if (paymentExpanded && paymentMethodSectionNewlyDone) {
            expandSections(false, false, false, false, true)
        }

        // With all visible sections done, the confirm button appears. Its label is the paid-plan
        // string only when a shown, done plan has a price above 0; a price of 0 gives "Continue".
        if (allComplete) {
            pageTitle.text = getString(R.string.OnboardingSectionsOverview_title_done)
            confirmButton.visibility = View.VISIBLE
            if (!planSectionHidden && planSectionDone &&
                    viewModel.onBoardingAssets?.selectedPlan != null &&
                    viewModel.onBoardingAssets.selectedPlan.price > 0) {
                confirmButton.setPrimaryActionButtonText(getString(R.string.OnboardingSectionsOverview_bottomButton))
            } else {
                confirmButton.setPrimaryActionButtonText("Continue")
            }
        } else {
            pageTitle.text = getString(R.string.OnboardingSectionsOverview_title)
            confirmButton.visibility = View.GONE
        }
    }

    /**
     * Called from taps, from the posted start in onCreate and from updateSectionsStatus. Click
     * listeners are rebuilt on each call but read savedPageType, savedPageNumber and the section
     * start pages when clicked, so they always use the latest values.
     */
    private fun expandSections(
            publicProfile: Boolean,
            privateProfile: Boolean,
            plan: Boolean,
            payment: Boolean,
            animated: Boolean) {

        publicProfileExpanded = publicProfile
        privateProfileExpanded = privateProfile
        planExpanded = plan
        paymentExpanded = payment

        if (!publicProfileSectionHidden) {
            val title: TextView = findViewById(R.id.OnboardingSectionsOverview_publicProfileSectionTitle)
            val description: TextView = findViewById(R.id.OnboardingSectionsOverview_publicProfileSectionDescription)
            publicProfileButton = findViewById<Button>(R.id.OnboardingSectionsOverview_publicProfileSectionContinueButton)

            publicProfileButton?.let { publicProfileButton ->
                publicProfileButton.setOnClickListener {
                    // A saved page is reused only when it belongs to this section, lies inside the
                    // page list and comes before the start of any later visible section. Example:
                    // private starts at 3; saved 2 opens page 2, saved 4 falls back to page 0.
                    var pageNumber = 0
                    if (savedPageType == 1 && savedPageNumber >= 0 &&
                            (privateProfilePageNumber <= 0 || savedPageNumber < privateProfilePageNumber) &&
                            (paymentPageNumber <= 0 || savedPageNumber < paymentPageNumber) &&
                            (planPageNumber <= 0 || savedPageNumber < planPageNumber) &&
                            savedPageNumber < viewModel.onBoardingPageData.size) {
                        pageNumber = savedPageNumber
                    }
                    OptixNavUtils.OnBoarding.openOnBoardingContainer(this, RESULT_CODE_CONTAINER,
                            viewModel.onBoardingAssets, viewModel.onBoardingPageData, pageNumber)
                }

                expandSection(publicProfileSectionLayout, title, description, publicProfileButton, publicProfile, animated)
            }
        }
        if (!privateProfileSectionHidden) {
            // The scan keeps overwriting the index, so it ends at the last page of this type in
            // the list.
            viewModel.onBoardingPageData.forEachIndexed { index, it ->
                if (it.pageType == OnBoardingPageData.PAGE_PRIVATE_WELCOME) {
                    privateProfilePageNumber = index
                }
            }

            val title: TextView = findViewById(R.id.OnboardingSectionsOverview_privateProfileSectionTitle)
            val description: TextView = findViewById(R.id.OnboardingSectionsOverview_privateProfileSectionDescription)
            privateProfileButton = findViewById<Button>(R.id.OnboardingSectionsOverview_privateProfileSectionContinueButton)

            privateProfileButton?.let { privateProfileButton ->
                privateProfileButton.setOnClickListener {
                    // Starts at the private welcome page unless a saved page of this section lies
                    // before the plan and payment starts and inside the list.
                    var pageNumber = privateProfilePageNumber
                    if (savedPageType == 2 && savedPageNumber >= 0) {
                        if ((paymentPageNumber <= 0 || savedPageNumber < paymentPageNumber) &&
                                (planPageNumber <= 0 || savedPageNumber < planPageNumber) &&
                                savedPageNumber < viewModel.onBoardingPageData.size) {
                            pageNumber = savedPageNumber
                        }
                    }
                    OptixNavUtils.OnBoarding.openOnBoardingContainer(this, RESULT_CODE_CONTAINER,
                            viewModel.onBoardingAssets, viewModel.onBoardingPageData, pageNumber)
                }

                expandSection(privateProfileSectionLayout, title, description, privateProfileButton, privateProfile, animated)
            }
        }
        // Plan and payment cards always open at their own start page; saved positions are not used
        // for them.
        if (!planSectionHidden) {
            viewModel.onBoardingPageData.forEachIndexed { index, it ->
                if (it.pageType == OnBoardingPageData.PAGE_PLAN) {
                    planPageNumber = index
                }
            }

            val title: TextView = findViewById(R.id.OnboardingSectionsOverview_planSectionTitle)
            val description: TextView = findViewById(R.id.OnboardingSectionsOverview_planSectionDescription)
            planButton = findViewById<Button>(R.id.OnboardingSectionsOverview_planSectionContinueButton)

            planButton?.let { planButton ->
                planButton.setOnClickListener {
                    OptixNavUtils.OnBoarding.openOnBoardingContainer(
                            this, RESULT_CODE_CONTAINER, viewModel.onBoardingAssets, viewModel.onBoardingPageData, planPageNumber)
                }

                expandSection(planSectionLayout, title, description, planButton, plan, animated)
            }
        }
        if (!paymentSectionHidden) {
            viewModel.onBoardingPageData.forEachIndexed { index, it ->
                if (it.pageType == OnBoardingPageData.PAGE_PAYMENT) {
                    paymentPageNumber = index
                }
            }

            val title: TextView = findViewById(R.id.OnboardingSectionsOverview_paymentMethodSectionTitle)
            val description: TextView = findViewById(R.id.OnboardingSectionsOverview_paymentMethodSectionDescription)
            // For a team admin, the payment card is relabelled, and the description names the team
            // only when a team is present; otherwise the layout's own texts stay.
            if (viewModel.onBoardingAssets.type == OnBoardingAssets.ON_BOARDING_TEAM_ADMIN) {
                title.text = "Team payment method"
                viewModel.onBoardingAssets?.team?.let {
                    description.text = "For paying invoices for ${it.name}"
                }
            }
            paymentButton = findViewById<Button>(R.id.OnboardingSectionsOverview_paymentMethodSectionContinueButton)

            paymentButton?.let { paymentButton ->
                paymentButton.setOnClickListener {
                    OptixNavUtils.OnBoarding.openOnBoardingContainer(
                            this, RESULT_CODE_CONTAINER, viewModel.onBoardingAssets, viewModel.onBoardingPageData, paymentPageNumber)
                }

                expandSection(paymentMethodSectionLayout, title, description, paymentButton, payment, animated)
            }
        }
    }

    /**
     * The expanded height is the card's natural height at its current width (height unspecified).
     * The collapsed height is the title's measured height plus 40dp, so the title stays visible
     * while the description and button fade out.
     */
    private fun expandSection(
            sectionLayout: LinearLayout,
            title: TextView,
            description: TextView,
            button: Button,
            expand: Boolean,
            animated: Boolean
    ) {
        var initialHeight = 0

        sectionLayout.measure(View.MeasureSpec.makeMeasureSpec(sectionLayout.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val expandedHeight = sectionLayout.measuredHeight
        initialHeight = sectionLayout.layoutParams.height
        title.measure(View.MeasureSpec.makeMeasureSpec(title.measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val collapsedHeight = title.measuredHeight

        // A negative height is MATCH_PARENT or WRAP_CONTENT; it is replaced with the measured
        // pixel height so the height animator has a numeric start value.
        if (initialHeight < 0) {
            sectionLayout.layoutParams = sectionLayout.layoutParams.also { it.height = expandedHeight }
            initialHeight = expandedHeight
        }

        if (collapsedHeight < 0) {
            title.height = collapsedHeight
        }

        // Animations run only when the height differs from the target. On expand, the description
        // fades in over 300ms and the button over 275ms after 100ms. On collapse, the button fades
        // out first in 75ms and the description over 300ms.
        if (animated) {
            if (expand && initialHeight != expandedHeight) {
                createExpandHeightAnimator(sectionLayout, expandedHeight, 0L, animated)
                createExpandAlphaAnimator(description, true, 300L, 0L)
                createExpandAlphaAnimator(button, true, 275L, 100L)
            } else if (!expand && initialHeight != collapsedHeight + 80) {
                createExpandHeightAnimator(sectionLayout, collapsedHeight + AppUtil.dpToPixel(40.0f), 0L, animated)
                createExpandAlphaAnimator(description, false, 300L, 12L)
                createExpandAlphaAnimator(button, false, 75L, 0L)
            }
        } else {
            // no animation: just adjust heights
            sectionLayout.layoutParams = sectionLayout.layoutParams.also {
                if (expand) {
                    it.height = expandedHeight
                    // Without animation, the alphas are set at once so the hidden description and
                    // button match the collapsed height.
                    description.alpha = 1f
                    button.alpha = 1f
                } else {
                    it.height = collapsedHeight + AppUtil.dpToPixel(40.0f)
                    description.alpha = 0f
                    button.alpha = 0f
                }
            }
        }
    }

    /**
     * The ValueAnimator has no target, so the "height" name only labels the values. Each frame
     * copies animatedValue into layoutParams.height and reassigns layoutParams, which triggers a
     * relayout. The animation runs over 375ms with deceleration, from the current height to end.
     */
    private fun createExpandHeightAnimator(v: View, end: Int, startDelay: Long, animated: Boolean) {
        if (animated) {
            val animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("height", v.layoutParams.height, end)
            )
            animator.duration = 375
            animator.startDelay = startDelay
            animator.interpolator = DecelerateInterpolator()
            animator.addUpdateListener { animation ->
                v.layoutParams = v.layoutParams.also { it.height = animation.animatedValue as Int }
            }
            animator.start()
        }
    }

    /**
     * Starts from the view's current alpha, so a fade that interrupts another continues from where
     * it is. A duration of 0 or less skips the animation and leaves alpha unchanged.
     */
    private fun createExpandAlphaAnimator(v: View, expand: Boolean, duration: Long, startDelay: Long) {
        if (duration > 0) {
            val animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("alpha", v.alpha, if (expand) 1f else 0f)
            )
            animator.duration = duration
            animator.startDelay = startDelay
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addUpdateListener { animation ->
                v.alpha = animation.animatedValue as Float
            }
            animator.start()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Handles the container's result: a returned plan becomes the selected plan, and a returned
     * saved page is matched to a section before the assets are reloaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RESULT_CODE_CONTAINER -> {
                if (resultCode == Activity.RESULT_OK && data?.hasExtra("plan") == true) {
                    val plan = data.getParcelableExtra<MemberPlan>("plan")
                    viewModel.setSelectedPlan(plan)
                }

                // Cleared on every return, so a cancelled container or one with no saved page
                // leaves no page to reopen.
                savedPageNumber = -1
                if (resultCode == Activity.RESULT_OK && data?.hasExtra("savedPageNumber") == true) {
                    savedPageNumber = data.getIntExtra("savedPageNumber", -1)
                    // Section start pages are checked from last to first, skipping hidden
                    // sections. Example: private at 3, plan at 6, payment at 8, saved 7 → not at
                    // or after 8, at or after 6 with plan shown → type 3. If none match, the
                    // previous type stays.
                    savedPageType = if (savedPageNumber >= paymentPageNumber &&
                            !paymentSectionHidden) {
                        4
                    } else if (savedPageNumber >= planPageNumber &&
                            !planSectionHidden) {
                        3
                    } else if (savedPageNumber >= privateProfilePageNumber &&
                            !privateProfileSectionHidden) {
                        2
                    } else if (savedPageNumber >= publicProfilePageNumber &&
                            !publicProfileSectionHidden) {
                        1
                    } else {
                        savedPageType
                    }
                }

                // Runs for every container result, including cancel, so the assets are reloaded
                // after each visit.
                viewModel.downloadOnBoardingAssets()
            }
        }
    }

    /**
     * Maps the view model's loading state onto the base activity's loading screen.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        when (refreshing) {
            true -> showLoadingScreen(animation)
            false -> hideLoadingScreen(animation)
        }
    }

    /**
     * The only button finishes the activity, so a failed load closes this screen.
     */
    override fun showError(code: Int, message: String?, detail: String?) {
        val okBtn = ApiErrorDialogButton(getString(R.string.apiError_OK)) {
            finish()
        }

        ApiErrorDialogUtil(this, code, message, detail,
                getString(R.string.OnBoardingOverview_failed), okBtn, null, null)
    }

    /**
     * Up during active onboarding either closes (skip feature on) or asks before logout (feature
     * off); outside onboarding it offers logout. The event is always consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                when {
                    viewModel.getActiveOnBoarding() -> {
                        if (Features.with(this).hasFeature("feature.enable_skip_required")) {
                            showCloseDialog()
                        } else {
                            showRequiredDialog()
                        }
                    }
                    else -> showLogoutDialog()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    /**
     * Same as the up button during active onboarding; outside onboarding, back does the default
     * back action instead of offering logout.
     */
    override fun onBackPressed() {
        when {
            viewModel.getActiveOnBoarding() -> {
                if (Features.with(this).hasFeature("feature.enable_skip_required")) {
                    showCloseDialog()
                } else {
                    showRequiredDialog()
                }
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Shows no dialog: it stores the onboarding cancel time and finishes.
     */
    private fun showCloseDialog() {
        PersistenceUtil.setOnBoardingCancelTime(this)
        finish()
    }

    /**
     * Cancel just dismisses; the positive button logs out, the only way out offered here when
     * skipping is not enabled.
     */
    private fun showRequiredDialog() {
        val alertDialog = Dialogs.DialogCreator(this)
        alertDialog.alert(
                getString(R.string.OnBoardingOverview_required_title),
                getString(R.string.OnBoardingOverview_required_description)
        )
        alertDialog.withCancel(DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        alertDialog.withPositive(getString(R.string.OnBoardingOverview_logout)) { _, _: Int ->
            logout()
        }
        alertDialog.show()
    }

    private fun showLogoutDialog() {
        val alertDialog = Dialogs.DialogCreator(this)
        val title = getString(R.string.VenueListActivity_logout_title)
        // The logout text is built from a format string with the cached email address filled in.
        val description = String.format(
                getString(R.string.VenueListActivity_logout_description),
                APIAuthService.getCachedEmailAddress(this)
        )
        alertDialog.alert(title, description)
        alertDialog.withCancel(DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        alertDialog.withPositive(getString(R.string.VenueListActivity_logout_ok)) { _, _: Int ->
            logout()
        }
        alertDialog.show()
    }

    companion object {

        /**
         * Request code passed to every container launch and matched in onActivityResult.
         */
        val RESULT_CODE_CONTAINER = 1550
        val ON_BOARDING_ASSETS = "on_boarding_assets"

        /**
         * The assets go into the extras under ON_BOARDING_ASSETS as a Parcelable only when not
         * null; onCreate passes this intent to initState.
         */
        @JvmStatic
        fun getStartingIntent(context: Context,
                              onBoardingAssets: OnBoardingAssets?): Intent {
            val intent = Intent(context, OnboardingSectionsOverviewActivity::class.java)

            onBoardingAssets?.let { intent.putExtra(ON_BOARDING_ASSETS, it as Parcelable) }

            return intent
        }
    }

    override fun refreshListView(onBoardingOptionItems: ArrayList<OnBoardingOptionItem>) {
        TODO("not implemented")
    }

    override fun addCardPressed(payoutGateway: PayoutGateway) {
        TODO("not implemented")
    }

    /**
     * With an alert, its url and title open in the custom extension screen; without one, the
     * generic upgrade-required screen opens.
     */
    override fun showUpdateRequired(alertWebview: AlertWebview?) {
        alertWebview?.let {
            OptixNavUtils.Misc.openCustomExtensions(this, it.url, it.title, false)
        } ?: OptixNavUtils.Misc.openUpgradeRequiredScreen(this)
    }
}
