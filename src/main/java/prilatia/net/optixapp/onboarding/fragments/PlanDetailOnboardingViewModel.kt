/*
 * Builds the plan-detail state from the Bundle: a member plan is required, while the onBoarding
 * and buyPlan flags are optional and default to false. The selected location id is read
 * synchronously from the venue repository when the object is built. getVenueLocations loads all
 * locations and, for each one whose id matches the selected id, looks up the host's user detail.
 * It then gives the view that location together with the detail, or null when there is no host or
 * the lookup fails. Subscriptions share one composite, which is cleared on detach.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class PlanDetailOnboardingViewModel(
    val app: PrilatiaApplication,
    val intent: Bundle?,
    val venueRepository: VenueRepository,
    val userRepository: UserRepository,
    val plansRepository: PlansRepository
) : PlanDetailOnboardingLifecycle.ViewModel {

    private var view: PlanDetailOnboardingLifecycle.View? = null
    private val disposable = CompositeDisposable()

    /**
     * Fixed when the object is built, so later changes to the selected location are not seen here.
     */
    private val locationId: Int?

    private var memberPlan: MemberPlan
    private var onBoarding: Boolean = false
    private var buyPlan: Boolean = false

    init {
        // blockingFirst stops the constructing thread until the selected-location stream emits its
        // first value.
        locationId = venueRepository.selectedLocationId.blockingFirst()

        // A null bundle throws a plain Throwable rather than an IllegalArgumentException.
        if (intent == null)
            throw Throwable("Intent is not present")

        // A missing key and a stored null both end in KotlinNullPointerException.
        if (intent.containsKey("memberPlan"))
            memberPlan =
                (intent.getParcelable("memberPlan")) ?: throw KotlinNullPointerException(
                    "memberPlan is not present"
                )
        else
            throw KotlinNullPointerException("memberPlan is not present")

        // The key check keeps the false default when the flag is absent.
        if (intent.containsKey("onBoarding")) {
            onBoarding = intent.getBoolean("onBoarding", false)
        }

        if (intent.containsKey("buyPlan")) {
            buyPlan = intent.getBoolean("buyPlan", false)
        }
    }


    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as PlanDetailOnboardingLifecycle.View
    }

    override fun onViewDetached() {
        this.view = null
        disposable.clear()
    }

    override fun getMemberPlan(): MemberPlan = memberPlan

    override fun getOnBoarding(): Boolean = onBoarding

    override fun getBuyPlan(): Boolean = buyPlan

    /**
     * Not started on attach, so the view calls it itself, and results are dropped if no view is
     * attached when they arrive.
     */
    override fun getVenueLocations() {
        disposable.add(
            venueRepository.getLocations(false)
                .subscribe(
                    { list ->

                        for (location in list) {
                            // Every matching location starts its own host lookup, and when no
                            // location matches the view gets nothing.
                            if (location.locationId == locationId) {
                                getVenueAdminDetail(location)
                            }
                        }

                    },
                    { throwable ->
                        handleErrors(throwable)
                    })
        )
    }

    private fun getVenueAdminDetail(location: VenueLocation) {

        // A location without a host maps to -1, which skips the network lookup.
        val userId: Int = location.host?.userId ?: -1

        if (userId == -1) {
            view?.buildHostDetailLayout(location, null)
        } else {

            disposable.add(
                userRepository.getUserDetail(userId)
                    .subscribe({ detail ->
                        view?.buildHostDetailLayout(location, detail)
                    }, {
                        // A failed user lookup is not shown as an error, and the layout is built
                        // without host detail instead.
                        view?.buildHostDetailLayout(location, null)
                    })
            )
        }
    }


    /**
     * Only location-load failures reach this method, and both branches use the same title.
     */
    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            view?.showError(
                t.code,
                "Error on obtaining host information.",
                t.detail
            )
        } else {
            view?.showError(
                -999,
                "Error on obtaining host information.",
                "Error occurred while getting plan details"
            )
        }
        // Clears the refresh indicator even though this class never turns it on.
        view?.showRefreshing(false, false)
    }

}
