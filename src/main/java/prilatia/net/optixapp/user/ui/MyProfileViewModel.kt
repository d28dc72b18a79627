/*
 * Backs a profile screen: the stored user is read synchronously at construction, and a missing
 * user is reported once a view attaches. getProfileInfo zips the user detail with the custom
 * property groups, then fetches the member record to fill in home location and teams before
 * passing the combined ProfileInfo to the view. Each update method sends its change through
 * UserRepository, sets hasChanged, then either refetches the detail or reruns getProfileInfo. All
 * subscriptions share one CompositeDisposable that is cleared on detach, and every error path goes
 * through handleErrors.
 */
package prilatia.net.optixapp.user.ui

import android.app.DialogFragment
import android.graphics.Bitmap

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The constructor's memberId is used for getMember and updateUserAccount, while custom property
 * calls use user.memberId from the stored user.
 */
class MyProfileViewModel (
        private val app:                                PrilatiaApplication,
        private val memberId:                           Int,
        private val isPublic:                           Boolean,
        private val userRepository:                     UserRepository,
        private val venueRepository:                    VenueRepository) : MyProfileLifeCycle.ViewModel {

    private var view:                               MyProfileLifeCycle.View?    = null
    private val disposable:                         CompositeDisposable         = CompositeDisposable()
    /**
     * Set only in init when the repository yields no user, and read in onViewAttached.
     */
    private var noStoredUser:                       Boolean                     = false

    override var user:                              User
        private set
    var profileInfo:                                ProfileInfo?                = null
    /**
     * Becomes true after any successful update and is not reset within this class.
     */
    override var hasChanged:                        Boolean                     = false
        private set

    /**
     * The fields are mutable so that later responses can patch this object in place instead of
     * rebuilding it.
     */
    class ProfileInfo(var customPropertyGroups:     List<PropertyGroup>,
                      var userDetail:               UserDetail)

    init {
        // Get stored user object
        user = userRepository.user.blockingFirst().get() ?: run {
            noStoredUser = true
            User(-1)
        }
    }

    /* Lifecycle */
    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as MyProfileLifeCycle.View
        // The error can only be shown here, because no view exists yet when init runs.
        if (noStoredUser) view?.finishWithError("No user found. Please log in again.")
    }

    override fun onViewDetached() {
        // Clearing drops in-flight requests so their callbacks cannot reach a view that is gone.
        RxUtils.clear(disposable)
        view = null
    }

    /* ViewModel Methods */

    override fun getProfileInfo() {

        view?.showRefreshing(true, false)

        // Fetch user detail together with the custom property groups, then the member
        disposable.addAll(userRepository.getUserDetail(user.userId).zipWith(
            userRepository.getCustomPropertyGroups(venueRepository.venueId, "venues_members", user.memberId, isPublic, null),
            BiFunction { userDetail: UserDetail, customPropertyGroups: List<PropertyGroup> ->
                return@BiFunction MyProfileViewModel.ProfileInfo(customPropertyGroups, userDetail)
            })
                .flatMap {
                    // Stored as a side effect because the downstream value becomes the member, and
                    // the success lambda patches this object with that member's data.
                    profileInfo = it
                    userRepository.getMember(memberId, true)
                }
        .subscribe(
                {
                    view?.showRefreshing(false, false)
                    // The member's numeric id is stored on UserDetail as a string.
                    profileInfo?.userDetail?.homeLocationId = it.homeLocationId.toString()
                    profileInfo?.userDetail?.teams          = it.organizationArrayList
                    // profileInfo was assigned in the flatMap above before getMember could emit,
                    // so it is non-null here.
                    view?.updateUserDetailListView(profileInfo!!)
                },
                {
                    view?.showRefreshing(false, false)
                    handleErrors(it)
                }))


    }

    override fun updateUserInfo(
            firstname: String,
            lastname: String,
            city: String,
            phone: String,
            company: String,
            title: String
    ) {
        view?.showRefreshing(true, false)

        disposable.addAll(userRepository.updateUserInfo(
                firstname,
                lastname,
                city,
                phone,
                company,
                title
        )
                .flatMap { userRepository.user }
                .flatMap { user = it!!.getOrThrow(); userRepository.getUserDetail(user.userId) }
                .subscribe(
                        {
                            hasChanged = true
                            profileInfo?.userDetail = it
                            profileInfo?.let { view?.updatedUserInfo(it) }
                            view?.showRefreshing(false, false)
                        },
                        {
                            // The refresh indicator is turned off inside handleErrors.
                            handleErrors(it)
                        }
                ))
    }

    override fun updateExtendedUserProfile(userDetail: UserDetail) {

        view?.showRefreshing(true, false)

        disposable.addAll(userRepository.updateExtendedUserProfile(userDetail)
                .flatMap { userRepository.getUserDetail(user.userId) }
                .subscribe(
                        {
                            hasChanged = true
                            profileInfo?.userDetail = it
                            profileInfo?.let { view?.updatedUserInfo(it) }
                            view?.showRefreshing(false, false)
                        },
                        {
                            handleErrors(it)
                        }
                ))

    }

    override fun updateHomeLocation(dialog: DialogFragment?, userDetail: UserDetail, homeLocationId: Int) {

        view?.showRefreshing(true, false)

        disposable.addAll(userRepository.updateUserAccount(memberId, homeLocationId).withDefaultThreading()
                .subscribe(
                        {
                            // The caller's UserDetail is updated locally before getProfileInfo
                            // reloads everything from the server.
                            userDetail.homeLocationId = homeLocationId.toString()
                            view?.dismissDialog(dialog)
                            hasChanged = true
                            // A full reload is run because the home location also feeds the
                            // member-derived fields set in getProfileInfo.
                            getProfileInfo()

                        }, {
                    handleErrors(it)
                }))
    }

    override fun setProfilePic(bitmap: Bitmap) {
        view?.showRefreshing(true, false)

        disposable.addAll(userRepository.setProfilePic(bitmap)
                .subscribe(
                        {
                            hasChanged = true
                            view?.updatedProfilePic()
                            view?.showRefreshing(false, false)
                        }, {
                    handleErrors(it)
                }))
    }

    override fun setCustomProperty(dialog: DialogFragment?, property: Property, value: String) {
        // A single value is wrapped in a one-element list so both overloads share one request
        // path.
        setCustomProperty(dialog, property, arrayListOf(value))
    }

    override fun setCustomProperty(dialog: DialogFragment?, property: Property, valuesList: ArrayList<String>) {

        // With no values, nothing is sent, the refresh indicator is left untouched and the dialog
        // stays open.
        if (valuesList.isEmpty()) return

        view?.showRefreshing(true, false)

        // getOptionIds maps the chosen values to option ids, and both lists are sent together.
        disposable.addAll(userRepository.setCustomProperty(property.propertyId, user.memberId, property.getOptionIds(
                valuesList), valuesList)
                .subscribe(
                        {
                            view?.dismissDialog(dialog)
                            hasChanged = true
                            getProfileInfo()

                        }, {
                    handleErrors(it)
                }))

    }

    /**
     * This is the shared failure path for every request: the view gets an error and the refresh
     * indicator is hidden.
     */
    private fun handleErrors(t: Throwable) {

        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            // Any non-ApiRequestException error gets the fixed code -999 and a generic message.
            view?.showError(-999, "Error on setting retrieval", "Error occurred while retrieve user settings")
        }
        view?.showRefreshing(false, false)
    }
}
