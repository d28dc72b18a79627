/*
 * Builds the plan detail page from the plan in its arguments: the price per period, then the setup
 * fee and deposit only when each parses to a positive number, then any non-blank special terms. On
 * resume the view model looks up the location, and buildHostDetailLayout adds a single contact
 * line. When the page is opened for buying during onboarding, saving gives the plan today as its
 * start date if it has none, and hands it to the container before moving on.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * One plan in full: price, fees, terms and whom to ask; with buyPlan the plan is chosen here and
 * starts today.
 */
class PlanDetailOnboardingFragment : OnboardingNavigationFragment(), PlanDetailOnboardingLifecycle.View {

    private lateinit var viewModel: PlanDetailOnboardingLifecycle.ViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The arguments come from instance() rather than withPage, so this page has no assets or
        // page data to read.
        viewModel = PlanDetailOnboardingViewModel(PrilatiaApplication.instance(requireContext()), arguments,
            this.container.venueRepository, this.container.userRepository, this.container.plansRepository)
        val plan = viewModel.getMemberPlan()
        inflatePage(inflater, container, plan.planName ?: "", plan.description ?: "")
        addLabel(getString(R.string.onboarding_plan_price, money(plan.price), plan.timePeriodReadable()))
        // A setup fee of "0", blank or unparseable adds no row; "25.5" adds one.
        plan.setupFee?.toFloatOrNull()?.takeIf { it > 0 }?.let { addLabel(getString(R.string.onboarding_plan_setup_fee, money(it))) }
        plan.deposit?.toFloatOrNull()?.takeIf { it > 0 }?.let { addLabel(getString(R.string.onboarding_plan_deposit, money(it))) }
        plan.specialTerms?.takeIf { it.isNotBlank() }?.let { addLabel(it) }
        if (viewModel.getBuyPlan()) pageButton.setPrimaryActionButtonText(getString(R.string.onboarding_plan_choose))
        return page
    }

    private fun money(amount: Float) = AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol, amount)

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        viewModel.getVenueLocations()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) = loading(refreshing)

    override fun buildHostDetailLayout(location: VenueLocation, host: UserDetail?) {
        // getVenueLocations runs on every resume, so this id check keeps a second call from adding
        // a second contact line.
        if (page.findViewById<View>(R.id.onboardingPlanContact) != null) return
        // The host passed in comes first, then the location's host, then the location's name.
        val name = host?.fullName ?: location.host?.fullName ?: location.name
        // An empty host email falls back to the location's email, then to an empty string.
        addLabel(getString(R.string.onboarding_plan_contact, name, host?.email?.ifEmpty { null } ?: location.email ?: "")).id = R.id.onboardingPlanContact
    }

    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSave = closeAfter
        val plan = viewModel.getMemberPlan()
        if (viewModel.getBuyPlan() && viewModel.getOnBoarding()) {
            // Only a missing start date (0 or less) is replaced; a date already set is kept.
            if (plan.effectiveDate <= 0) {
                // Stored in seconds, so the milliseconds are divided by 1000.
                plan.effectiveDate = (AppUtil.getCalendarInstance(context, AppUtil.getCurrentTimeInterval(), 0).timeInMillis / 1000).toInt()
            }
            container.setMemberPlan(plan)
        }
        nextFragment()
    }

    companion object {
        fun instance(memberPlan: MemberPlan, onBoarding: Boolean, buyPlan: Boolean) = PlanDetailOnboardingFragment().apply {
            arguments = Bundle().apply {
                putParcelable("memberPlan", memberPlan)
                putBoolean("onBoarding", onBoarding)
                putBoolean("buyPlan", buyPlan)
            }
        }
    }
}
