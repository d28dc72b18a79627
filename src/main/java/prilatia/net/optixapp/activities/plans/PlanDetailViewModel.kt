/*
 * Backs the plan detail screen. The plan and two flags come from the extras, and each request
 * reports back through the view, which is null while detached. getVenueLocations resolves the
 * plan's location and then its host. The accept, decline and subscribe calls all go through
 * answer, and every failure goes through handleErrors. All subscriptions sit in one
 * CompositeDisposable that is cleared on detach.
 */
package prilatia.net.optixapp.activities.plans

import android.os.Bundle

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Plan detail: the host of the plan's location, accepting or declining a pending plan and
 * subscribing to a plan on sale. Reads memberPlan, onBoarding and buyPlan from the extras.
 */
class PlanDetailViewModel(
    private val app: PrilatiaApplication,
    extras: Bundle?,
    private val venueRepository: VenueRepository,
    private val userRepository: UserRepository,
    private val plansRepository: PlansRepository
) : PlanDetailLifecycle.ViewModel {

    private var view: PlanDetailLifecycle.View? = null
    private val disposable = CompositeDisposable()

    /**
     * A missing bundle or a missing plan throws, so the screen cannot exist without a plan; the
     * two flags below default to false instead.
     */
    private val memberPlan: MemberPlan = extras?.getParcelable("memberPlan") ?: throw IllegalArgumentException("memberPlan is not present")
    private val onBoarding = extras?.getBoolean("onBoarding", false) ?: false
    private val buyPlan = extras?.getBoolean("buyPlan", false) ?: false

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as PlanDetailLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        // clear, unlike dispose, leaves the container usable, so requests made after the view
        // reattaches are not cancelled at once.
        disposable.clear()
    }

    override fun getMemberPlan() = memberPlan

    override fun getOnBoarding() = onBoarding

    override fun getBuyPlan() = buyPlan

    override fun getVenueLocations() {
        disposable.add(venueRepository.getLocations(false).subscribe({ list ->
            val selectedId = VenueLocation.getSelectedVenueLocation(app)?.locationId
            // Prefers the plan's own location, then the currently selected venue location; if
            // neither is in the list, location is null.
            val location = list.firstOrNull { it.locationId == memberPlan.locationId } ?: list.firstOrNull { it.locationId == selectedId }
            val hostId = location?.host?.userId ?: -1
            // With no location or no host, the layout is still built, with a null host.
            if (location == null || hostId < 0) {
                view?.buildHostDetailLayout(location, null)
            } else {
                // A failed host lookup also builds the layout without a host instead of showing an
                // error; this inner request joins the same container, so detaching cancels it too.
                disposable.add(userRepository.getUserDetail(hostId).subscribe({ view?.buildHostDetailLayout(location, it) },
                        { view?.buildHostDetailLayout(location, null) }))
            }
        }, { handleErrors(it) }))
    }

    /**
     * Subscribes the signed-in member from the plan's effective date; an expiry after it ends the
     * subscription, otherwise it has no end.
     */
    override fun subscribeToPlan(memberPlan: MemberPlan) {
        val start = AppUtil.dateStringYYYYMMDD(app, memberPlan.effectiveDate)
        // An expiry not after the effective date, e.g. 0, leaves the subscription without an end.
        val end = if (memberPlan.expiryDate > memberPlan.effectiveDate) AppUtil.dateStringYYYYMMDD(app, memberPlan.expiryDate) else null
        answer(plansRepository.subscribeToPlan(APIAuthService.getMemberId(app), memberPlan.planId, start, end).map { true }, true)
    }

    override fun acceptPlan(memberId: Int, planId: Int) = answer(plansRepository.acceptPlan(memberId, planId), true)

    override fun acceptTeamPlan(orgId: Int, planId: Int) = answer(plansRepository.acceptTeamPlan(orgId, planId), true)

    override fun declinePlan(memberId: Int, planId: Int) = answer(plansRepository.declinePlan(memberId, planId), false)

    override fun declineTeamPlan(orgId: Int, planId: Int) = answer(plansRepository.declineTeamPlan(orgId, planId), false)

    private fun answer(call: Single<Boolean>, accepted: Boolean) {
        view?.showRefreshing(true, false)
        disposable.add(call.subscribe({
            view?.showRefreshing(false, false)
            // accepted is true for accept and subscribe and false for the declines, so the view
            // can tell which answer went through.
            view?.planAccepted(accepted)
        }, { handleErrors(it) }))
    }

    private fun handleErrors(t: Throwable) {
        view?.showRefreshing(false, false)
        // API errors carry the server's code, message and detail; any other throwable is shown as
        // code -999 with its own message.
        if (t is ApiRequestException) view?.showError(t.code, t.errorMessage, t.detail)
        else view?.showError(-999, t.message, "Error occurred while updating the plan")
    }
}
