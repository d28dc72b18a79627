/*
 * Loads the venue's plans from PlansRepository and hands only the public ones to the attached
 * view, with a refresh indicator shown while the request runs. Onboarding assets come from the
 * launching intent through initState and are written out again by saveState. getOnBoardingAssets
 * returns null until initState has found them.
 */
package prilatia.net.optixapp.plans

import android.content.Intent
import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The venue's public plans for sale.
 */
class PlanSaleSelectionViewModel(private val app: PrilatiaApplication,
                                 private val venueRepository: VenueRepository,
                                 private val plansRepository: PlansRepository) : PlanSaleSelectionLifecycle.ViewModel {

    private val disposable = CompositeDisposable()
    private var view: PlanSaleSelectionLifecycle.View? = null
    private var onBoardingAssets: OnBoardingAssets? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as PlanSaleSelectionLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun initState(intent: Intent) {
        onBoardingAssets = intent.getParcelableExtra("on_boarding_assets")
    }

    override fun saveState(outState: Bundle) {
        onBoardingAssets?.let { outState.putParcelable("on_boarding_assets", it) }
    }

    override fun getOnBoardingAssets() = onBoardingAssets

    override fun getPublicPlanList() {
        view?.showRefreshing(true, false)
        disposable.add(plansRepository.getVenuePlans(venueRepository.venueId).subscribe({ plans ->
            view?.showRefreshing(false, false)
            // A plan counts as public only when privatePlan is 0. A plan with 1, or any other
            // value, is dropped. The filtered result is copied into an ArrayList because the view
            // takes that type.
            view?.showPlanList(ArrayList(plans.filter { it.privatePlan == 0 }))
        }, {
            view?.showRefreshing(false, false)
            // Null message and detail become empty strings because this view's showError takes
            // non-null strings. Any other error uses code -999 and a generic text.
            if (it is ApiRequestException) view?.showError(it.code, it.errorMessage ?: "", it.detail ?: "")
            else view?.showError(-999, app.getString(R.string.OnBoardingPlan_fail), it.message ?: "")
        }))
    }
}
