/*
 * Drives the email step of login: it checks whether the entered email belongs to a member, loads
 * the venue and user status, and tells the attached view which page to open next. The view sets
 * the email and any social login info before calling checkMembership or loginWithSocial. Every
 * request goes into one CompositeDisposable that is cleared on detach. Every view call is
 * null-safe, so a result that arrives after detach does nothing. Failures from most chains go to
 * handleErrors, which passes API error fields straight to the view.
 */
package prilatia.net.optixapp.login

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class LoginEmailViewModel(
        private val app: PrilatiaApplication,
        private val venueRepository: VenueRepository,
        private val userRepository: UserRepository,
        private val paymentRepository: PaymentRepository,
        private val plansRepository: PlansRepository,
        private val authManager: AuthManager
) : LoginEmailLifecycle.ViewModel {

    private var view: LoginEmailLifecycle.View? = null

    private var email: String = ""
    private var socialUserInfo: SocialLoginUserInfo? = null
    /**
     * True only while openNextActivity's chain is running; both its success and error handlers
     * reset it.
     */
    private var loadingFullVenue: Boolean = false

    private val disposable = CompositeDisposable()
    /**
     * Built once from the same repositories passed in, and used only for the onboarding assets
     * request.
     */
    private val onBoardingRepository = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository)

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as LoginEmailLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        this.view = null
    }

    override fun getEmail(): String {
        return email
    }

    override fun setEmail(email: String) {
        this.email = email
    }

    override fun getSocialUserInfo(): SocialLoginUserInfo? {
        return this.socialUserInfo
    }

    override fun setSocialUserInfo(socialUserInfo: SocialLoginUserInfo?) {
        this.socialUserInfo = socialUserInfo
    }

    override fun isLoadingFullVenue(): Boolean {
        return loadingFullVenue
    }

    override fun checkMembership() {
        view?.showFullRefreshing(true, false)

        // Container apps look the user up directly. With social info, the social login runs.
        // Status 1 goes to the password page, any other status goes to new-user creation, and no
        // user goes to the new-member sheet. Other apps only ask whether the email is a member of
        // the current venue and, if so, continue with that venue.
        if (venueRepository.isOptixContainer()) {
            val loginStatus = LoginUserStatus()
            disposable.add(userRepository.getUserByEmail(loginStatus, email).subscribe(
                    {
                        if (it.user != null) {
                            if (socialUserInfo != null) {
                                loginWithSocial()

                            } else if (it.user.status == 1) {
                                view?.showPasswordInputPage(email)

                            } else {
                                view?.openNewUserCreate(it.user)
                            }

                        } else {
                            view?.showFullRefreshing(false, false)
                            view?.openNewMemberBottomFragment()
                        }
                    },
                    { t ->
                        handleErrors(t)
                    }))

        } else {

            disposable.add(userRepository.getMemberExistsByEmail(venueRepository.venueId, email).subscribe(
                    {
                        // Compared with true, so only a true result continues and anything else
                        // opens the new-member sheet.
                        if (it == true) {
                            openNextActivity(venueRepository.venueId)

                        } else {
                            view?.showFullRefreshing(false, false)
                            view?.openNewMemberBottomFragment()
                        }
                    },
                    { t ->
                        handleErrors(t)
                    }))
        }
    }

    /**
     * Errors here use code 999 and fixed venue-location wording instead of handleErrors.
     */
    override fun loadUserVenueList(email: String) {

        disposable.add(venueRepository.getUserVenueList(email).withDefaultThreading().subscribe(
                {
                    view?.showFullRefreshing(false, false)
                    view?.loadVenueList(it, email)
                },
                { t ->
                    if (t is ApiRequestException) {
                        view?.showError(t.code, t.errorMessage, t.detail)
                    } else {
                        view?.showError(999, "Network error", "Error while obtaining venue location information.")
                    }
                }))
    }

    /**
     * Passing -1 keeps the venue id already stored in the repository. The chain loads the full
     * venue, then the user's status by email. When the flow says to create a new user, it also
     * fetches the user record into the same status object. For example, a valid pending member
     * leads to SHOW_CREATE_NEW_USER_PAGE and a third request, while a valid non-pending member
     * passes straight through.
     */
    override fun openNextActivity(venueId: Int) {
        view?.showFullRefreshing(true, false)

        if (venueId != -1) {
            venueRepository.venueId = venueId
        }

        loadingFullVenue = true
        disposable.add(venueRepository.getFullVenueInfo(true)
                .flatMap {
                    val loginUserStatus = LoginUserStatus()
                    userRepository.getUserStatusByEmail(loginUserStatus, email)
                }
                .flatMap {loginUserStatus ->
                    val nextLoginPageFlow = LoginFlowUtil.getNextLoginPageFlow(Specialities.with(app), loginUserStatus.userStatus, true)
                    if (nextLoginPageFlow == LoginFlowUtil.SHOW_CREATE_NEW_USER_PAGE) {
                        userRepository.getUserByEmail(loginUserStatus, email)
                    } else {
                        Flowable.just(loginUserStatus)
                    }
                }
                .withDefaultThreading().subscribe(
                        { loginUserStatus ->
                            loadingFullVenue = false
                            // Done before the view is told to navigate, so the member id is
                            // already updated at that point.
                            overrideMemberId(loginUserStatus)
                            view?.showNextActivity(loginUserStatus)
                        },
                        { t ->
                            loadingFullVenue = false
                            handleErrors(t)
                        }))
    }

    /**
     * Falls back to a new User built from the email when none exists. Status 1 outside a container
     * app goes straight to the next activity. Everything else, including an active user in a
     * container app, opens user creation.
     */
    override fun getNewUserInfoContainer() {
        view?.showFullRefreshing(true, false)

        val loginStatus = LoginUserStatus()
        disposable.add(userRepository.getUserByEmail(loginStatus, email).withDefaultThreading().subscribe(
                {
                    val user = if (it.user == null) {
                        User(email)
                    } else {
                        it.user
                    }

                    if (user.status == 1 && !venueRepository.isOptixContainer()){
                        openNextActivity(venueRepository.venueId)
                    } else {
                        view?.openNewUserCreate(user)
                    }
                },
                { t ->
                    handleErrors(t)
                }))
    }

    override fun getOnBoardingExtraAssets() {
        view?.showFullRefreshing(true, false)

        // The loading screen is hidden only in the completion handler; on error only showError is
        // called.
        disposable.add(onBoardingRepository.getOnBoardingAssets().subscribe(
                { assets ->
                    view?.showOnBoardingResult(assets)
                },
                { t ->
                    handleErrors(t)
                },
                {
                    view?.showFullRefreshing(false, false)
                }))
    }

    override fun loginWithSocial() {
        if (socialUserInfo == null) {
            return
        }

        disposable.add(userRepository.loginWithSocial(socialUserInfo!!).subscribe(
                { user ->
                    if (venueRepository.isOptixContainer() || venueRepository.isNetwork) {
                        loadUserVenueList(user.email)
                    } else {
                        getOnBoardingExtraAssets()
                    }
                },
                { t ->
                    handleErrors(t)
                }))
    }

    /**
     * Replaces the stored member id with the one from the fetched user status,
     * but only when both a stored member id and a fetched member id are present.
     */
    private fun overrideMemberId(loginUserStatus: LoginUserStatus?) {
        val memberId = if (loginUserStatus == null || loginUserStatus.userStatus == null) {
            -1
        } else {
            loginUserStatus.userStatus.memberId
        }

        // Example: a stored id of 12 and a fetched id of 40 gives 40; a stored id of -1 is never
        // replaced.
        if (authManager.memberId() > -1 && memberId > -1) {
            authManager.setMemberId(memberId)
        }
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            // Non-API failures use code -999 with the throwable's message, which may be null.
            view?.showError(-999, t.message, "Error occurred while searching for organizations")
        }
    }
}
