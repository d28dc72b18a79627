/*
 * Loads the allowances a user could book with for one booking spec and hands them to an attached
 * view. The spec ID comes from the launching Intent at construction. Attaching a view starts a
 * load, which wraps the planner's allowances for that spec in a Flowable, applies the default
 * threading and error logging, and reports the list or the error to the view. Subscriptions live
 * in a CompositeDisposable that detaching clears, so results arriving after detach are dropped.
 */
package prilatia.net.optixapp.activities.bookings

import android.content.Intent
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.getTeamMembershipCount
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * Requirements:
 * Show a list of allowances the user could use to book with
 *
 * Collaborators:
 * [TeamRepository] to get the team membership count
 * [BookingsRepository] to get the allowance list given our booking spec
 */
class BookingPlanSelectionViewModel(intent: Intent?,
                                    private val teamsRepo: TeamRepository,
                                    private val bookingsRepository: BookingsRepository) : BookingPlanSelectionLifecycle.ViewModel {

    private var showTeamsInvoiceOption: Boolean = false
    private var view: BookingPlanSelectionLifecycle.View? = null
    private val disposable = CompositeDisposable()

    /**
     * A null Intent or missing extras ends in invalidArg; if extras exist but lack the key,
     * Bundle.getInt yields 0 instead.
     */
    private val bookingSpecId = intent?.extras?.getInt(RoomListingActivity.EXTRA_BOOKING_SPEC_ID)
            ?: invalidArg("You must pass booking spec ID")

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view is not a
        // BookingPlanSelectionLifecycle.View.
        view = callback as BookingPlanSelectionLifecycle.View
        loadMemberPlans()
    }

    override fun onViewDetached() {
        // clear disposes pending loads but keeps the container usable for the next attach.
        disposable.clear()
        view = null
    }

    override fun loadMemberPlans() {
        // Both result branches switch refreshing off again before delivering plans or an error.
        view?.showRefreshing(true, false)
        // Built but never subscribed; only the member plans are loaded below
        val loader = Flowable.zip(getTeamsCount(), getMemberPlans(),
                BiFunction { _: Int, plans: List<Allowance> -> plans })
        disposable.add(
                getMemberPlans()
                        .withDefaultThreading()
                        .logErrors()
                        .subscribe(
                                { plans ->
                                    view?.showRefreshing(false, false)
                                    view?.showMemberPlans(plans)
                                },
                                { error ->
                                    view?.showRefreshing(false, false)
                                    view?.showError(error)
                                }))
    }

    private fun getTeamsCount(): Flowable<Int> {
        // Each emitted count updates the flag, so a count of 0 leaves it false.
        return getTeamMembershipCount(teamsRepo)
                .doOnNext { count -> showTeamsInvoiceOption = count > 0 }
    }

    private fun getMemberPlans(): Flowable<List<Allowance>> {
        // getSpec runs when this method is called, not on subscription; a null allowance list
        // becomes an empty one.
        return Flowable.just(bookingsRepository.planner.getSpec(bookingSpecId)
                .availableAllowance ?: arrayListOf<Allowance>())
    }
}
