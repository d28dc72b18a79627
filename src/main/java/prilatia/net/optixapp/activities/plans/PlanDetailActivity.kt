/*
 * Shows one plan and lets the user take it. The view model, built from the intent extras, supplies
 * the plan and tells whether this is buying or onboarding. When buying, a date picker (then
 * possibly a duration picker) leads to finishSelection, which sets the plan's effective and expiry
 * timestamps. Onboarding then returns the plan at once; otherwise the view model subscribes it. A
 * pending plan gets accept and decline buttons that call the member or team variants. planAccepted
 * returns the plan with RESULT_OK.
 */
package prilatia.net.optixapp.activities.plans

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Calendar

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.fragments.Dialogs.NumberPickerDialogFragment
import prilatia.net.optixapp.fragments.PlanListingFragment
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * A plan's price, allowances, additional costs and host. A pending plan is accepted or declined;
 * a plan on sale is subscribed from a chosen start date for a chosen duration. Both end with
 * RESULT_OK and the plan under "plan".
 */
class PlanDetailActivity : GenericActivity(), PlanDetailLifecycle.View, NumberPickerDialogFragment.NumberPickerDialogInterface {

    @Inject lateinit var plansRepository: PlansRepository
    @Inject lateinit var userRepository: UserRepository

    private lateinit var viewModel: PlanDetailLifecycle.ViewModel
    private lateinit var plan: MemberPlan
    /**
     * Lazy, so the activity context is ready when it is built. It seeds the picker's initial day
     * and holds the chosen start date between the picker and finishSelection.
     */
    private val startDate: Calendar by lazy { AppUtil.getCalendarInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_detail)
        // Injection must come before the view model is built from the injected repositories.
        getAppComponent().inject(this)
        viewModel = PlanDetailViewModel(PrilatiaApplication.instance(this), intent.extras, venueRepository, userRepository, plansRepository)
        viewModel.onViewAttached(this)
        plan = viewModel.getMemberPlan()
        setupDefaultToolbar(R.string.plan_detail_title)
        showPlan()
        viewModel.getVenueLocations()
    }

    override fun onResume() {
        super.onResume()
        // Attached again on every resume; onCreate has already attached it, so the first resume
        // repeats that.
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    private fun showPlan() {
        // No venue gives an empty currency symbol.
        val symbol = APIVenueService.venue?.currencySymbol ?: ""
        findViewById<TextView>(R.id.planNameTextView).text = plan.planName
        // A positive price shows the amount with the period text for yearly or monthly plans, or
        // the readable time period otherwise. A price of zero or less shows the free label.
        findViewById<TextView>(R.id.priceTextView).text = if (plan.price > 0)
            AppUtil.formatCurrency(symbol, plan.price) + " " + (if (plan.isYearlyPlan() || plan.isMonthlyPlan())
                getString(R.string.plan_listing_fragment_plan_period, plan.period) else plan.timePeriodReadable())
        else getString(R.string.plan_listing_fragment_plan_free)
        findViewById<TextView>(R.id.descriptionTextView).text = plan.description
        val accessLayout = findViewById<LinearLayout>(R.id.accessLayout)
        for (access in plan.accessArrayList) {
            val row = layoutInflater.inflate(R.layout.list_item_center_w_title_subtitle, accessLayout, false)
            row.findViewById<TextView>(R.id.titleTextView).text = MemberPlan.getPlanName(access.name, access.locationId)
            // A credit of -1 or below reads "Unlimited"; otherwise the number goes through
            // removeAllTrailingZeros and is followed by its unit.
            row.findViewById<TextView>(R.id.subtitleTextView).text = if (access.credit > -1)
                AppUtil.removeAllTrailingZeros(access.credit.toString()) + " " + access.formattedUnit() else "Unlimited"
            accessLayout.addView(row)
        }
        // The link appears only when a setup fee or a deposit is non-blank; a null one is passed
        // on as "".
        if (!plan.setupFee.isNullOrBlank() || !plan.deposit.isNullOrBlank()) {
            findViewById<View>(R.id.additionalCostTextView).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    AdditionalCostBottomFragment.newInstance(plan.setupFee ?: "", plan.deposit ?: "").show(supportFragmentManager, "additional_cost")
                }
            }
        }
        // Buying takes precedence: a pending plan opened to buy shows only the subscribe button.
        if (viewModel.getBuyPlan()) {
            button(R.id.subscribeButton) { pickStartDate() }
        } else if (plan.status == MemberPlan.MEMBERPLAN_PENDING) {
            val memberId = APIAuthService.getMemberId(this)
            button(R.id.acceptButton) {
                // An opId above -1 sends the team variant with orgId; otherwise it uses the member
                // id read when the layout was built.
                if (plan.opId > -1) viewModel.acceptTeamPlan(plan.orgId, plan.planId) else viewModel.acceptPlan(memberId, plan.planId)
            }
            button(R.id.declineButton) {
                if (plan.opId > -1) viewModel.declineTeamPlan(plan.orgId, plan.planId) else viewModel.declinePlan(memberId, plan.planId)
            }
        }
    }

    private fun button(id: Int, action: () -> Unit) = findViewById<Button>(id).apply {
        visibility = View.VISIBLE
        setOnClickListener { action() }
    }

    /**
     * As PlanListingFragment: a start date from today on, then the number of months or years
     * unless the plan is one-off or has a fixed contract duration.
     */
    private fun pickStartDate() {
        // The chosen day is set at midnight. Plans with a fixed contract finish with their length
        // in days, and one-off plans with 0. Other plans ask for 0 to 12 units, tagged with the
        // yearly or monthly picker id.
        val dialog = DatePickerDialog(this, R.style.DatePickerDialogTheme, { _, year, month, day ->
            startDate.set(year, month, day, 0, 0, 0)
            when {
                plan.hasFixedContractDuration() -> finishSelection(plan.durationInDays)
                plan.isOneOffPlan() -> finishSelection(0)
                else -> NumberPickerDialogFragment.newInstance(getString(R.string.ScheduleCreate_duration), ArrayList((0..12).toList()), 0,
                        if (plan.isYearlyPlan()) PlanListingFragment.PLAN_DURATION_YEARLY_NUMBER_PICKER_FRAGMENT
                        else PlanListingFragment.PLAN_DURATION_MONTHLY_NUMBER_PICKER_FRAGMENT).show(supportFragmentManager, "numberPicker")
            }
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH))
        val today = AppUtil.getCalendarInstance(this)
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        // The earliest selectable day is today; only hours and minutes are zeroed, which still
        // falls on today.
        dialog.datePicker.minDate = today.timeInMillis
        dialog.setTitle(R.string.PlanCard_start_date)
        dialog.show()
    }

    /**
     * The picked number is the duration in the plan's unit.
     */
    override fun onReturnNumber(dialog: NumberPickerDialogFragment, selectedValue: Int, index: Int, fragmentId: Int) = finishSelection(selectedValue)

    private fun finishSelection(duration: Int) {
        val year = startDate.get(Calendar.YEAR)
        val month = startDate.get(Calendar.MONTH)
        val day = startDate.get(Calendar.DAY_OF_MONTH)
        plan.effectiveDate = AppUtil.getPlanStartTimeStamp(this, year, month, day)
        // A fixed contract adds the duration in days. One-off plans and a duration of 0 get -1 as
        // expiry. Yearly plans add years and all others add months, so a monthly plan picked for 3
        // ends three months after its start.
        plan.expiryDate = when {
            plan.hasFixedContractDuration() -> AppUtil.getPlanEndTimeStamp(this, year, month, day, duration, Calendar.DAY_OF_YEAR)
            plan.isOneOffPlan() || duration == 0 -> -1
            plan.isYearlyPlan() -> AppUtil.getPlanEndTimeStamp(this, year, month, day, duration, Calendar.YEAR)
            else -> AppUtil.getPlanEndTimeStamp(this, year, month, day, duration, Calendar.MONTH)
        }
        // Onboarding skips the server subscription; the caller gets the plan with its dates set.
        if (viewModel.getOnBoarding()) planAccepted(true) else viewModel.subscribeToPlan(plan)
    }

    override fun planAccepted(accepted: Boolean) {
        // The plan, now carrying its chosen dates, goes back under "plan"; the accepted flag is
        // not read.
        setResult(Activity.RESULT_OK, Intent().putExtra("plan", plan))
        finish()
    }

    override fun buildHostDetailLayout(venueLocation: VenueLocation?, hostDetail: UserDetail?) {
        // The host name comes from hostDetail first, then from the location's own host. No
        // location shows nothing, and a blank host shows only the location name.
        val host = hostDetail?.fullName ?: venueLocation?.host?.fullName
        findViewById<TextView>(R.id.hostTextView).text = when {
            venueLocation == null -> ""
            host.isNullOrBlank() -> venueLocation.name
            else -> getString(R.string.plan_detail_host, venueLocation.name, host)
        }
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showError(code: Int, message: String?, detail: String?) {
        // Error dialog titled with the plan failure text, with one OK button whose action is
        // empty.
        ApiErrorDialogUtil(this, code, message ?: "", detail, getString(R.string.OnBoardingPlan_fail),
                ApiErrorDialogButton(getString(R.string.apiError_OK), Runnable { }), null, null)
    }

    companion object {
        /**
         * Request code under which start launches this screen, so the caller can match the result.
         */
        const val PLAN_DETAIL_REQUEST_CODE = 5761

        /**
         * Launches for a result with three extras that onCreate hands to the view model through
         * intent.extras: "memberPlan", "onBoarding" and "buyPlan".
         */
        @JvmStatic
        fun start(activity: Activity, memberPlan: MemberPlan, onBoarding: Boolean, buyPlan: Boolean) {
            val intent = Intent(activity, PlanDetailActivity::class.java)
                    .putExtra("memberPlan", memberPlan)
                    .putExtra("onBoarding", onBoarding)
                    .putExtra("buyPlan", buyPlan)
            activity.startActivityForResult(intent, PLAN_DETAIL_REQUEST_CODE)
        }
    }
}
