/*
 * Drives the team overview screen. Attaching the view also creates a fresh subscription container.
 * getUserOrganizations then shows refreshing, subscribes to the repository and forwards the
 * organizations, any error, or completion to the view. Detaching clears subscriptions and drops
 * the view, so late callbacks reach nothing.
 */
package prilatia.net.optixapp.teams.ui

import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.Lifecycle

class TeamOverviewViewModel(private val app: PrilatiaApplication,
                            private val teamRepository: TeamRepository)
    : TeamOverviewLifecycle.ViewModel
{
    // Recreated on every attach; being lateinit, it throws if used before the first attach.
    private lateinit var disposable: CompositeDisposable
    private var view: TeamOverviewLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as TeamOverviewLifecycle.View
        this.disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        disposable.clear()
        this.view = null
    }

    override fun getUserOrganizations() {
        view?.showRefreshing(true, false)

        disposable.add(teamRepository
            .getUserOrganizations(false)
            .subscribe(
                {
                    // Copies the emitted list into a new ArrayList before passing it on.
                    view?.showOrganizations(ArrayList(it))
                },
                {
                    handleErrors(it)
                },
                {
                    view?.showRefreshing(false, false)
                }
            ))
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            // Non-API failures are reported with a generic error code
            view?.showError(-999, "Error on searching team", "Error occurred while searching for team details")
        }

        // In RxJava, an error ends the stream without the completion callback, so refreshing must
        // also be stopped here.
        view?.showRefreshing(false, false)
    }
}
