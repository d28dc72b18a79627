/*
 * Loads one directory member's profile and pushes it to an attached view. The member comes from
 * the launching intent, and the logged-in user is read synchronously during construction.
 * getProfileInfo zips the user detail with custom property display groups and stores the pair in
 * profileInfo. It then fetches the member again and copies its home location and teams into that
 * stored detail before handing it to the view. All subscriptions sit in one composite, which is
 * cleared when the view detaches.
 */
package prilatia.net.optixapp.connect

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.dataModels.PropertyDisplayGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

class UserProfileViewViewModel(

    private val app: PrilatiaApplication,

    private val intent: Intent?,

    private val userRepository: UserRepository,

    private val venueRepository: VenueRepository) : UserProfileViewLifeCycle.ViewModel {

    var profileInfo: ProfileInfo? = null

    private var view: UserProfileViewLifeCycle.View? = null

    private val disposable = CompositeDisposable()

    private lateinit var user: User

    class ProfileInfo(var customPropertyDisplayGroups: List<PropertyDisplayGroup>, var userDetail: UserDetail)

    /**
     * This is read during construction, so a null intent or a missing "Member" extra makes
     * construction throw IllegalArgumentException.
     */
    override val member: Member = intent?.getParcelableExtra("Member") ?: 
        throw IllegalArgumentException("Must include member")

    init {
        /**
         * The view is still null at this point, so the finishWithError call in the null branch has
         * no effect when it runs from here.
         */
        setLoggedInUser()
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as UserProfileViewLifeCycle.View
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        view = null
    }

    override fun setLoggedInUser() {

        var tmpUserFromRepository : User? = null

        // Blocks the calling thread until the repository emits its first value.
        userRepository.user.blockingFirst().run {

            tmpUserFromRepository = get()
        }

        when (tmpUserFromRepository) {
            null -> {
                view?.finishWithError("No user found. Please log in again.")
                // The placeholder user with id -1 keeps the lateinit field set, so loggedInUser
                // never throws.
                user = User(-1)
            }
            else -> user = tmpUserFromRepository!!
        }
    }

    override val loggedInUser: User
        get() = user

    override fun getProfileInfo() {
        view?.showRefreshing(true, false)
        disposable.addAll(
            userRepository.getUserDetail(member.userId)
                .zipWith(userRepository.getCustomPropertyDisplayGroups(venueRepository.venueId, "venues_members", this.member.memberId, true),
                    BiFunction<UserDetail, Optional<List<PropertyDisplayGroup>>, ProfileInfo> { userDetail, it2 ->
                        ProfileInfo(it2.get() ?: emptyList(), userDetail)
                    })
                .flatMap {
                    // The pair is kept in the field because flatMap replaces the stream value with
                    // the member, and both callbacks below read the stored pair.
                    profileInfo = it
                    userRepository.getMember(this.member.memberId, true)
                }
                .subscribe({
                    view?.showRefreshing(false, false)
                    // Overwrites fields of the stored detail with values from the freshly fetched
                    // member.
                    profileInfo?.userDetail?.homeLocationId = "${it.homeLocationId}"
                    profileInfo?.userDetail?.teams = it.organizationArrayList
                    view?.updateUserDetailListView(profileInfo)
                }, {
                    view?.showRefreshing(false, false)
                    // A member id of zero or below skips the error display and shows whatever
                    // profileInfo holds, which is null if the zip step failed before anything was
                    // stored.
                    if (this.member.memberId > 0) {
                        handleErrors(it)
                    } else {
                        view?.updateUserDetailListView(profileInfo)
                    }
                })
        )
    }

    private fun handleErrors(t: Throwable?) {
        when (t) {
            is ApiRequestException -> view?.showError(t.code, t.errorMessage, t.detail)
            else -> view?.showError(-999, "Error on setting retrieval", "Error occurred while retrieve user settings")
        }
        view?.showRefreshing(false, false)
    }
}
