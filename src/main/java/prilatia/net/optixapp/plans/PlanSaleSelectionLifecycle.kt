/*
 * Contract for the plan sale list. The view model takes onboarding assets from the intent, keeps
 * them through saveState, and loads the venue's plans. The view receives those plans as a list, or
 * as an error with a code, message and detail.
 */
package prilatia.net.optixapp.plans

import android.content.Intent
import android.os.Bundle

import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

interface PlanSaleSelectionLifecycle {
    interface View : Lifecycle.View {
        fun showPlanList(planArrayList: ArrayList<MemberPlan>)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent)
        fun getPublicPlanList()
        fun saveState(outState: Bundle)

        /**
         * Null unless the screen was opened from onboarding.
         */
        fun getOnBoardingAssets(): OnBoardingAssets?
    }
}
