/*
 * Lets the user pick a venue location, and switches venues when the pick belongs to another venue.
 * When the view attaches, the current venue is loaded and mapped to a list of NetworkItem: every
 * venue of the network when the repository reports a network, otherwise that one venue with its
 * locations. Each location's address is converted to coordinates before the list reaches the view.
 * All subscriptions share one CompositeDisposable, which is cleared when the view detaches, and
 * every error path goes through handleErrors.
 */
package prilatia.net.optixapp.venue.venueLocation

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Implements the ViewModel side of VenueLocationSelectionLifecycle and gets its repositories and
 * auth manager through the constructor.
 */
class VenueLocationSelectionViewModel(private val app: PrilatiaApplication, val venueRepository: VenueRepository, val userRepository: UserRepository, val authManager: AuthManager): VenueLocationSelectionLifecycle.ViewModel {

    /**
     * Set only between onViewAttached and onViewDetached, so callbacks that finish after detach
     * find null and are skipped.
     */
    private var view: VenueLocationSelectionLifecycle.View? = null
    /**
     * Holds every subscription so a single clear() stops pending work when the view goes away.
     */
    private val disposable = CompositeDisposable()

    /**
     * Pairs one venue with its locations and forms one row group in the list shown to the view.
     */
    class NetworkItem(val venue: Venue, var venueLocations: List<VenueLocation>)

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as VenueLocationSelectionLifecycle.View

        disposable.addAll(venueRepository.getVenue(false)
                .flatMap { venue -> if (venueRepository.isNetwork) this.getVenueNetwork() else this.getVenueLocation(venue) }
                .withDefaultThreading()
                .subscribe({ list ->
                    list.forEach {item ->
                        item.venueLocations.forEach { location ->
                            location.convertAddressToCoordinates(app)
                        }
                    }
                    // Shows the list only after every location in every item has been geocoded in
                    // the loop above.
                    view?.showVenueLocations(list)
                }, { t ->
                    handleErrors(t)
                }))
    }

    override fun onViewDetached() {
        view = null
        // clear() disposes the current subscriptions but keeps the composite usable, so a later
        // attach can add new ones.
        disposable.clear()
    }

    override fun selectedVenueLocation(venueId: Int, locationId: Int) {
        disposable.add(venueRepository.getVenue(false)
                .subscribe( { venue ->
                    val currentId = venue.venueId
                    // Same venue means no switch is needed, so the selection is passed straight to
                    // the view.
                    if (currentId == venueId) {
                        view?.locationSelected(venueId, locationId)
                    } else {
                        switchVenue(venueId, locationId)
                    }
                }, { t -> handleErrors(t) }))
    }

    private fun switchVenue(previousVenueId: Int, venueLocationId: Int) {
        // Fresh status object that getUserStatusByEmail fills in for the chosen venue.
        val loginUserStatus = LoginUserStatus()
        // Kept so the earlier venue can be restored if the user is not a valid member or the
        // request fails.
        val currentVenueId = venueRepository.venueId
        venueRepository.venueId = previousVenueId
        view?.showRefreshing(true, true)
        disposable.add(userRepository.user
                .flatMap { user: Optional<User> -> userRepository.getUserStatusByEmail(loginUserStatus, user.get()?.email ?: "") }
                .flatMap { loginUserStatus ->
                    this.overrideMemberId(loginUserStatus)
                    // Restore the venue that was selected before if the user is not a valid member of the new one
                    if (loginUserStatus?.userStatus != null && loginUserStatus.userStatus?.isValidOrganizationMember() == false) {
                        // The full venue info fetched next then belongs to the restored venue, not
                        // the requested one.
                        venueRepository.venueId = currentVenueId
                    }
                    venueRepository.getFullVenueInfo(true)
                }
                .withDefaultThreading()
                .subscribe({ list ->
                    view?.showRefreshing(false, false)
                    view?.locationSelected(previousVenueId, venueLocationId)
                }, { t ->
                    venueRepository.venueId = currentVenueId
                    handleErrors(t)
                }))
    }

    /**
     * A venue info whose venues is null is skipped, so three infos with one null venue give two
     * items.
     */
    private fun getVenueNetwork(): Flowable<ArrayList<NetworkItem>> = venueRepository.getVenueNetwork()
            .map {
                val list = ArrayList<NetworkItem>()
                it.venueInfos.forEach {
                    it.venues?.let { venue -> list.add(NetworkItem(venue, it.locations)) }
                }
                list
            }.toFlowable()

    /**
     * Wraps the single current venue and its locations in a one-item list, so the view gets the
     * same shape as in the network case.
     */
    private fun getVenueLocation(venue: Venue): Flowable<ArrayList<NetworkItem>> =
            venueRepository.getLocations(false)
                    .map {
                        val list = ArrayList<NetworkItem>()
                        list.add(NetworkItem(venue, it))
                        list
                    }

    private fun overrideMemberId(loginUserStatus: LoginUserStatus?) {
        // Only change the memberId for the LoginUserStatus memberId if its valid, otherwise, leave as is
        val memberId = loginUserStatus?.userStatus?.memberId ?: -1
        // Both ids must be non-negative: with a stored id of 5 and a status id of 12 the stored id
        // becomes 12, but a stored id of -1 is never replaced.
        if (authManager.memberId() > -1 && memberId > -1) {
            authManager.setMemberId(memberId)
        }
    }

    private fun handleErrors(t: Throwable) {
        // API failures show their own code and detail, and any other throwable gets the fixed code
        // -999 and a generic message.
        if (t is ApiRequestException) {
            view?.showError(t.code, "Error on obtaining host information.", t.detail)
        } else {
            view?.showError(-999, "Error on obtaining host information.", "Error occurred while refreshing venue profile")
        }
        // Always turns the refresh indicator off, because switchVenue turned it on before its
        // request.
        view?.showRefreshing(false, false)
    }
}
