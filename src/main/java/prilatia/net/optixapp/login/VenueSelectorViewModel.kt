/*
 * Drives a venue picker screen: it loads the user's own venues, a venue network, or nearby venues,
 * hands the resulting lists to an attached view, and walks a chosen venue through full venue
 * loading, a user status lookup and an optional user fetch before telling the view which screen
 * comes next. All Rx work goes into one CompositeDisposable that is cleared when the view
 * detaches. Every callback reaches the view through a nullable reference, so results arriving
 * after detach are dropped. Coordinates come from the launching Intent through initState and must
 * be set before searchVenues runs. Errors from every chain funnel into handleErrors.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import android.widget.Toast

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork

class VenueSelectorViewModel(private val app: PrilatiaApplication,
                             private val venueRepository: VenueRepository,
                             private val userRepository: UserRepository,
                             private val paymentRepository: PaymentRepository,
                             private val plansRepository: PlansRepository,
                             private val authManager: AuthManager) : VenueSelectorLifecycle.ViewModel {

    /**
     * Set true while openNextActivity's chain runs and reset on both success and error; exposed
     * through isLoadingFullVenue.
     */
    private var loadingFullVenue = false
    private var view: VenueSelectorLifecycle.View? = null
    /**
     * loginWithSocial returns without doing anything while this is null.
     */
    private var socialUserInfo: SocialLoginUserInfo? = null;

    private val disposable = CompositeDisposable()
    private val onBoardingRepository = OnBoardingRequestManager(app, venueRepository, userRepository,
            paymentRepository, plansRepository)

    /**
     * Falls back to an empty string when nothing is cached; used as the key for every user venue
     * and status lookup below.
     */
    private var email = APIAuthService.getCachedEmailAddress(app) ?: ""
    /**
     * -1.0 marks a missing coordinate; searchVenues refuses to search while either coordinate
     * still holds it.
     */
    private var longitude = -1.0
    private var latitude = -1.0

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view is not a
        // VenueSelectorLifecycle.View.
        this.view = callback as VenueSelectorLifecycle.View
    }

    override fun onViewDetached() {
        // clear() disposes running subscriptions but keeps the container usable, so calls made
        // after a reattach can still add new ones.
        this.disposable.clear()
        this.view = null
    }

    override fun initState(intent: Intent?){
        // A null intent and a missing extra both end up as the -1.0 sentinel.
        this.longitude = intent?.getDoubleExtra("longitude", -1.0) ?: -1.0
        this.latitude = intent?.getDoubleExtra("latitude", -1.0) ?: -1.0
    }

    override fun isLoadingFullVenue(): Boolean {
        return loadingFullVenue
    }

    override fun searchVenues() {

        // filter user's venues and selects only unique venues
        var userVenueListItem: List<VenueListItem> = ArrayList()

        // searches venues within a distance of 100
        if (longitude != -1.0 && latitude != -1.0) {
            // The user's list is fetched first so the filter below can drop venues the user
            // already has.
            disposable.add(this.venueRepository.getUserVenueList(email)
                    .flatMap {
                        // Stored in the outer variable so the filter lambda can read it; the
                        // filter only runs after this flatMap has emitted, so the list is set by
                        // then.
                        userVenueListItem = it
                        this.venueRepository.getVenueList(longitude, latitude)
                    }.flatMapIterable {
                        // Flattens the list into single venues so each is filtered on its own;
                        // toList gathers the survivors back into one list. Example: nearby A
                        // (distance 50), B (150) and C (20, already in the user's list) leave only
                        // A.
                        it
                    }.filter {
                        // filter out all venues 100 or more away and ignore duplicate venues that
                        // are already in user's venue list
                        it.distance < 100 && userVenueListItem.none { vl -> vl.venueId == it.venueId }
                    }.toList()
                    .subscribe({
                        view?.showVenues(it)
                    }, ::handleErrors))
        } else {
            // No request is made in this case; the user only sees the toast.
            Toast.makeText(app, "Wrong geo coordinate given.", Toast.LENGTH_LONG).show()
        }
    }

    override fun loadVenues() {
        view?.showRefreshing(true)
        // Shows the user's venue list as returned, with no filtering or sorting.
        disposable.add(this.venueRepository.getUserVenueList(email).subscribe({
            view?.showVenues(it)
        }, ::handleErrors))

    }

    /**
     * loads the venue network sorted by name. On the login screen, if exactly one of the network's
     * venues is in the user's venue list, only that venue is shown
     */
    override fun loadVenueNetwork(loginScreen: Boolean) {
        view?.showRefreshing(true)
        // zipWith pairs the single network result with the first emission of the user's venue
        // list.
        disposable.add(this.venueRepository.getVenueNetwork().toFlowable()
                .zipWith(this.venueRepository.getUserVenueList(email), BiFunction<VenueNetwork,
                        List<VenueListItem>, ArrayList<VenueListItem>> { network, venues ->
                    val list = ArrayList<VenueListItem>()
                    for (venue in network.venueInfos) {
                        // Venue infos whose venues value is null are skipped.
                        venue.venues?.let { list.add(VenueListItem(it, venue.locations)) }
                    }

                    // userNetworkVenues collects the user's own entries (j) for the network venues, so a
                    // single match returns the user's item rather than the network one.
                    val userNetworkVenues = ArrayList<VenueListItem>()
                    // Nested scan over both lists; a network venue matching several user entries
                    // adds each of them.
                    for (i in list) {
                        for (j in venues) {
                            // adds only venues that user is allowed to see
                            if (j.venueId == i.venueId) {
                                userNetworkVenues.add(j)
                            }
                        }
                    }

                    // if there is only one venue in a list, return list with only that venue in it
                    if (userNetworkVenues.size == 1 && loginScreen) {
                        // Example: the network has 3 venues and the user has 1 of them, so the
                        // login screen shows only that user item; with 2 matches the full 3-venue
                        // list is returned.
                        return@BiFunction userNetworkVenues
                    }

                    return@BiFunction list
                })
                .subscribe({
                    // Sorting happens after the zip, so it applies to both the single-item and the
                    // full list.
                    val sorted = it.sortedWith(compareBy { l -> l.venueName })
                    view?.showVenues(sorted)
                }, ::handleErrors))
    }

    override fun openNextActivity(venueId: Int) {
        view?.showFullRefreshing(true, false)

        // -1 keeps whatever venueId the repository already holds.
        if(venueId != -1) {
            this.venueRepository.venueId = venueId
        }
        loadingFullVenue = true
        var flow = venueRepository
                .getFullVenueInfo(true)
                .flatMap {
                    // A fresh status object that the repository fills by email.
                    var loginUserStatus = LoginUserStatus()

                    userRepository.getUserStatusByEmail(loginUserStatus, email)
                }
                .flatMap { status: LoginUserStatus ->
                    var nextPage = LoginFlowUtil.getNextLoginPageFlow(Specialities.with(app), status.userStatus, true)

                    if (nextPage == LoginFlowUtil.SHOW_CREATE_NEW_USER_PAGE) {
                        userRepository.getUserByEmail(status, email)
                    } else {
                        Flowable.just(status)
                    }
                }

        disposable.add(flow.withDefaultThreading().subscribe({ status ->
            loadingFullVenue = false
            // Runs before showNextActivity so the next screen sees the updated member id.
            overrideMemberId(status)

            view?.showNextActivity(status)

        }, {error->
            loadingFullVenue = false
            handleErrors(error)
        }))
    }

    override fun getOnBoardingExtraAssets() {
        view?.showFullRefreshing(true, false)
        // The third callback runs on completion and hides the full-screen progress shown above.
        disposable.add(onBoardingRepository
                .getOnBoardingAssets()
                .subscribe({
                    view?.showOnBoardingResult(it)
                }, {
                    handleErrors(it)
                }, {
                    view?.showFullRefreshing(false, false)
                }))
    }

    override fun loginWithSocial() {
        val userInfo = socialUserInfo ?: return

        disposable.add(userRepository.loginWithSocial(userInfo)
                .subscribe({
                    // On success it moves on to loading the onboarding assets, which shows its own
                    // progress overlay.
                    this.getOnBoardingExtraAssets()
                }, { error ->
                    handleErrors(error)
                }))
    }

    private fun overrideMemberId(loginUserStatus: LoginUserStatus?) {
        // A missing status or member id falls back to -1.
        var memberId = loginUserStatus?.userStatus?.memberId ?: -1

        // The id is replaced only when one is already stored and the new one is valid. Example:
        // stored 5 and new 12 gives 12; stored -1 leaves it unchanged.
        if (authManager.memberId() > -1 && memberId > -1) {
            authManager.setMemberId(memberId)
        }
    }

    private fun handleErrors(t: Throwable){
        if (t is ApiRequestException) {
            // API failures pass their own code and messages to the view.
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            // Any other throwable is reported with the generic code -999 and its message.
            view?.showError(-999, t.message,
                    "Error occurred while searching for organizations")
        }
    }
}
