package prilatia.net.optixapp.activities.plans

import java.util.HashMap

import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

interface PlanLifecycle {
    interface View : Lifecycle.View {
        /**
         * Plans keyed by "Personal plan" or team name; the teams are those the member administers.
         */
        fun showMemberPlans(planMap: HashMap<String, List<MemberPlan>>, publicPlanExists: Boolean, adminTeamList: List<Organization>)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getMemberPlans()
    }
}
