/*
 * Loads the plans screen in one combined request. zip waits for three things: the member's plans,
 * a flag for whether the venue offers any plan with privatePlan 0, and the user's organizations.
 * It then passes all three to the view together. Progress is shown before the request and hidden
 * on either outcome, and detaching clears the subscriptions and nulls the view so late results are
 * dropped.
 */
package prilatia.net.optixapp.activities.plans

import android.content.Intent

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3

import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Loads the member's plans together with whether the venue sells a public plan and the teams the
 * member administers.
 */
class PlanViewModel(intent: Intent?,
                    private val venueRepository: VenueRepository,
                    userRepository: UserRepository,
                    private val plansRepository: PlansRepository,
                    private val teamRepository: TeamRepository) : PlanLifecycle.ViewModel {

    private val disposable = CompositeDisposable()
    private var view: PlanLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as PlanLifecycle.View
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        view = null
    }

    override fun getMemberPlans() {
        view?.showRefreshing(true, false)
        // If any of the three sources fails, the zipped request fails as a whole and no partial
        // data reaches the view.
        disposable.add(Flowable.zip(plansRepository.getMemberPlans(),
                plansRepository.getVenuePlans(venueRepository.venueId).map { plans -> plans.any { it.privatePlan == 0 } },
                teamRepository.getUserOrganizations(true),
                Function3 { plans: HashMap<String, List<MemberPlan>>, publicPlan: Boolean, teams: List<Organization> -> Triple(plans, publicPlan, teams) })
                .subscribe({
                    view?.showRefreshing(false, false)
                    view?.showMemberPlans(it.first, it.second, it.third)
                }, {
                    view?.showRefreshing(false, false)
                    // Null messages become empty strings because the view's showError takes
                    // non-null Strings.
                    if (it is ApiRequestException) view?.showError(it.code, it.errorMessage ?: "", it.detail ?: "")
                    else view?.showError(-999, "Could not load plans.", it.message ?: "")
                }))
    }
}
