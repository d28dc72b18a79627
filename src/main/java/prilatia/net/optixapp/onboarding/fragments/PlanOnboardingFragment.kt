/*
 * Lists the venue's public plans as a single-choice list and tracks which plan is marked. Clicks
 * are matched back to a plan by its display title. Saving moves on when the marked plan is the one
 * already selected, and otherwise opens that plan's detail page for buying. With nothing marked,
 * saving is refused unless the container is closing.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.onboarding.Adapter.OnboardingSelectionOptionsAdapter
import prilatia.net.optixapp.onboarding.Adapter.OnboardingSelectionOptionsAdapter.SelectionOptionItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.AppUtil

/**
 * The venue's public plans; the marked plan opens its detail, where it is chosen.
 */
class PlanOnboardingFragment : OnboardingNavigationFragment(), OnboardingSelectionOptionsAdapter.ProfileOptionEvents {

    private var marked: MemberPlan? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        inflatePage(inflater, container, getString(R.string.OnBoardingOverview_plan_title), getString(R.string.onboarding_plan_description))
        // Preselects the plan whose id matches the assets' selected plan, or none.
        marked = assets.publicPlans.firstOrNull { it.planId == assets.selectedPlan?.planId }
        // Items are compared by identity with the plan found above, so at most one item starts
        // marked.
        showOptions(assets.publicPlans.map { SelectionOptionItem(planTitle(it), it === marked) }, OnboardingSelectionOptionsAdapter.SINGLE_SELECTION_ITEM)
        return page
    }

    override fun onOptionItemClicked(item: SelectionOptionItem, selected: Boolean) {
        // Matching is by title, so plans with the same name, price and period resolve to the first
        // of them; the selected flag is not used.
        marked = assets.publicPlans.firstOrNull { planTitle(it) == item.title }
    }

    /** A plan must be chosen before the page is left, except to close the container. */
    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSave = closeAfter
        val plan = marked
        when {
            plan == null -> if (closeAfter) nextFragment() else refuse(getString(R.string.onboarding_plan_required))
            // A plan that is already chosen skips its detail page.
            plan.planId == assets.selectedPlan?.planId -> nextFragment()
            else -> container.nextPlanDetailFragment(plan, true, true)
        }
    }

    companion object {
        private fun planTitle(plan: MemberPlan) =
            "${plan.planName} · ${AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol, plan.price)} / ${plan.timePeriodShort()}"

        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = PlanOnboardingFragment().withPage(assets, pageData)
    }
}
