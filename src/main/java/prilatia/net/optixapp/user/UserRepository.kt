/*
 * Acts as the app's single entry point for user data, routing each request to one of two remote
 * stores, a preferences-backed cache, or the Apollo GraphQL client. Most methods forward one call
 * to a store and attach threading through the shared Rx helpers. Favourite workspaces and
 * organizations combine cache and network, and fresh network results are written back to the
 * cache. The check-in methods read the current status first and then decide whether to call
 * check-in or check-out. Login state, the user id and the current venue are read from AuthManager
 * and VenueManager when each method runs.
 */
package prilatia.net.optixapp.user

import android.graphics.Bitmap

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit

import prilatia.net.optixapp.GetAccountContractsQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.UpdateUserAccountMutation
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItemType
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.PropertyDisplayGroup
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.dataModels.exceptions.UnauthorizedException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.user.model.AccountContract
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.user.model.TimelineItem
import prilatia.net.optixapp.user.model.UserNotification
import prilatia.net.optixapp.user.survey.SurveyQuestion
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.analytics.Analytics
import prilatia.net.optixapp.utilities.rx.ResourceSubscriberAdapter
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Handles user related interaction with the back-end servers.
 */
class UserRepository(private val app: PrilatiaApplication, retrofit: Retrofit, preferences: PersistenceUtil, private val auth: AuthManager, private val venueManager: VenueManager, val apollo: ApolloClient) {

    /**
     * Still serves favourites, email lookups, profile and member updates, notification settings,
     * social login and the profile picture, so removing it means moving those calls to userApi
     * first.
     */
    @Deprecated(message = "Use UserAPI instead")
    private val remoteDataStore: UserRemoteDataStore = UserRemoteDataStoreRxImpl(APIUserService(app), APIAuthService(app))

    /**
     * Shares the UserRemoteDataStore interface with remoteDataStore but is built from Retrofit,
     * auth and venueManager; it handles device info, surveys, check-ins, timeline, members, custom
     * properties and signup.
     */
    private val userApi: UserRemoteDataStore = UserAPI(retrofit, app, auth, venueManager)

    /**
     * Backed by the injected PersistenceUtil; only favourite workspaces and organizations are read
     * from or written to it here.
     */
    private val localDataStore: UserLocalDataStore = UserPersistenceCache(preferences)

    /**
     * Read from auth on every access, so it reflects logins and logouts immediately.
     */
    val isLoggedIn: Boolean
        get() = auth.isLoggedIn

    /**
     * The id is read when the getter runs, and the Flowable emits that one value and completes; a
     * later login is not seen by an already obtained Flowable.
     */
    val userId: Flowable<Int>
        get() = Flowable.just(auth.userId())

    /**
     * Like userId, this captures the authenticated user once at the time of the call.
     */
    val user: Flowable<Optional<User>>
        get() = Flowable.just(Optional.of(auth.authUser()))

    // Cached favourites are emitted first; the remote list is only used when nothing is cached.
    // A list that arrives after the user has changed (log out) is not cached for the next user.
    fun favoriteWorkspaces(): Flowable<List<Workspace>> {
        // Captured so the remote callback can tell whether the same user is still logged in when
        // the list arrives.
        val userId = auth.userId()
        val remote = remoteDataStore.favoriteWorkspaces()
            .doOnNext{ workspaces: List<Workspace>  -> if (auth.userId() == userId) localDataStore.saveFavoriteWorkspaces(workspaces) }

        // concat subscribes to the remote source only after the cache completes, and take(1) then
        // cancels after the first list from either source, so a cached list prevents any network
        // call.
        return Flowable.concat(localDataStore.favoriteWorkspaces, remote)
            .take(1)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    /**
     * The local change is made synchronously and returned at once, while the remote request runs
     * in the background with its result ignored; nothing here reverts the local change if that
     * request fails.
     */
    fun favoriteWorkspace(workspace: Workspace, favorite: Boolean): Workspace {
        val result = if (favorite) localDataStore.setFavoriteWorkspace(workspace) else localDataStore.unFavoriteWorkspace(workspace)

        (if (favorite) remoteDataStore.favoriteWorkspace(workspace) else remoteDataStore.unfavoriteWorkspace(workspace))
                .compose(RxUtils.flowableWithDefaultThreading())
                .subscribeWith(ResourceSubscriberAdapter())

        return result
    }

    fun updateDeviceInfo(info: DeviceInformation): Single<DeviceInformation> {
        // When logged out, no request is made and subscribers receive UnauthorizedException.
        return if (isLoggedIn) {
            // The map returns the caller's own DeviceInformation instead of the server reply,
            // which userNotification relies on to read the deviceId.
            this.userApi.updateDeviceInformation(info)
                    .subscribeOn(Schedulers.io())
                    .map { info }
        } else Single.error(UnauthorizedException())
    }

    /**
     * Being a Maybe, this can complete without a question; work runs on the io scheduler and
     * results arrive on the Android main thread.
     */
    fun obtainSurveyQuestion(): Maybe<SurveyQuestion> {
        return userApi.obtainSurveyQuestion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The same scheduling as obtainSurveyQuestion applies, so callers can update views directly in
     * the subscriber.
     */
    fun answerSurveyQuestion(question: SurveyQuestion, answer1: String, answer2: String, declined: Boolean): Single<Boolean> {
        return userApi.answerSurveyQuestion(question, answer1, answer2, declined)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The Single becomes a Flowable that emits one status or an error.
     */
    fun checkInStatus(locationId: Int): Flowable<CheckIn> = this.userApi.checkInStatus(locationId).toFlowable()

    // Checks in, or checks out when already checked in and cancelling is enabled for the venue.
    fun toggleCheckIn(locationId: Int): Flowable<CheckIn> {
        // If already checked in and the venue lacks the cancel speciality, the filter drops the
        // status and the Flowable completes with no item, no analytics event and no request. The
        // first component of the status, not locationId, is passed to checkIn or checkOut, and the
        // analytics event is tracked before the request, even if it later fails.
        return checkInStatus(locationId)
                .take(1)
                .filter { (_, checkedIn) -> (!checkedIn || checkedIn && Specialities.with(app).hasSpeciality("speciality.enable_checkins_cancel")) }
                .doOnNext { checkIn ->
                    Analytics.getInstance(app).trackEvent(if (checkIn.checkedIn) "cancel_check_in" else "check_in")
                }
                .flatMap { (id, checkedIn) -> (if (checkedIn) this.userApi.checkOut(id) else this.userApi.checkIn(id)).toFlowable() }

    }

    /**
     * An existing check-in makes this complete empty without tracking or calling the server.
     */
    fun checkIn(locationId: Int): Flowable<CheckIn> {
        return checkInStatus(locationId)
                .take(1)
                .filter { checkIn -> !checkIn.checkedIn }
                .doOnNext { Analytics.getInstance(app).trackEvent("check_in") }
                .flatMap { this.userApi.checkIn(locationId).toFlowable() }
    }

    fun getTimelineItems(): Flowable<List<TimelineItem>> {
        return userApi.timelineItems().onNewThread().toFlowable()
    }

    /**
     * Device info must be sent successfully before updates are requested; a logged-out user gets
     * UnauthorizedException and no updates. A fresh DeviceInformation is built on every call.
     */
    fun userNotification(): Flowable<UserNotification> {
        return this.updateDeviceInfo(DeviceInformation(app))
                .flatMap { deviceInfo -> this.userApi.getUserUpdates(deviceInfo.deviceId).onNewThread() }
                .toFlowable()
    }

    fun getOrganization(teamId: Int): Flowable<Organization> {
        // The cache emits first whenever it holds this team; the network result is passed through
        // saveOrganization, which also stores it.
        val cache = localDataStore.getOrganization(teamId)
        val remote = userApi.getOrganization(teamId.toString()).toFlowable()
                .flatMap { org -> localDataStore.saveOrganization(org) }
        // mergeDelayError keeps the cached value flowing even if the network fails, and reports
        // that error only after the other source ends; distinctUntilChanged drops the network copy
        // when it equals the cached one just emitted.
        return Flowable.mergeDelayError(cache, remote).distinctUntilChanged()
    }

    fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> {
        return remoteDataStore.getUserStatusByEmail(loginUserStatus, email).compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getMemberExistsByEmail(venueId: Int, email: String): Flowable<Boolean> {
        // The server answer is turned into a single-item Flowable.
        return userApi.getMemberExistsByEmail(venueId, email).toFlowable().withDefaultThreading()
    }

    fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> {
        return remoteDataStore.getUserByEmail(loginUserStatus, email).compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getUserDetail(userId: Int): Flowable<UserDetail> {
        return remoteDataStore.getUserDetail(userId).compose(RxUtils.flowableWithDefaultThreading())
    }

    fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String,
                       company: String, title: String): Flowable<Boolean> {
        return remoteDataStore.updateUserInfo(firstname, lastname, city, phone, company, title).compose(RxUtils.flowableWithDefaultThreading())
    }

    fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo?): Flowable<User> {
        return remoteDataStore.loginWithSocial(socialLoginUserInfo).compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getMember(memberId: Int, includeStatus: Boolean): Flowable<Member> {
        // includeStatus is passed through unchanged; this one already returns a Flowable, so no
        // conversion is needed.
        return userApi.getMember(memberId, includeStatus).withDefaultThreading()
    }

    fun updateMember(memberId: Int, memberStatus: Int, anonymousTracking: Int,
                     listOnDirectory: Int): Flowable<Member> {
        // The three Int flags are forwarded as given, and no value checks happen here.
        return remoteDataStore.updateMember(memberId, memberStatus, anonymousTracking, listOnDirectory).compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getNotificationSettings(): Flowable<NotificationSettings> {
        return remoteDataStore.getNotificationSettings().compose(RxUtils.flowableWithDefaultThreading())
    }

    fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus): Flowable<Int> {
        return remoteDataStore.updateNotificationSettings(notificationTypeId, status).compose(RxUtils.flowableWithDefaultThreading())
    }

    fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean> {
        return remoteDataStore.updateExtendedUserProfile(userDetail).compose(RxUtils.flowableWithDefaultThreading())
    }

    /**
     * No schedulers are set here, so the caller decides where the mutation runs; the venue id is
     * read when this method is called, not on subscription. Single.fromObservable signals an error
     * if Apollo emits no response or more than one.
     */
    fun updateUserAccount(memberId: Int, primaryLocationId: Int): Single<UpdateUserAccountMutation.AccountUpdate> {
        return Single.fromObservable(Rx2Apollo.from(apollo
                .mutate(UpdateUserAccountMutation.builder()
                        .memberId(memberId.toString())
                        .organization_id(venueManager.venueId.toString())
                        .primaryLocationId(primaryLocationId.toString())
                        .build()))
                .map { response ->
                    // Parse any response errors and throw if found
                    if (response.errors != null && response.errors!!.size > 0)
                        // Only the first GraphQL error is converted; any others are dropped.
                        throw GraphqlException.parseError(response.errors!![0])

                    val data = response.data

                    // A missing data object, a null list and an empty list all end in the same
                    // IllegalStateException.
                    if (data?.accountUpdate() == null || data.accountUpdate().isEmpty())
                        throw IllegalStateException("User update error")

                    // Only the first updated account is returned, even if the server sends more.
                    data.accountUpdate()[0]
                })
    }

    fun setProfilePic(bitmap: Bitmap): Flowable<Boolean> {
        return remoteDataStore.setProfilePic(bitmap).compose(RxUtils.flowableWithDefaultThreading())
    }

    // region Custom Properties

    fun getCustomPropertyDisplayGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean): Flowable<Optional<List<PropertyDisplayGroup>>> {
        return userApi.getCustomPropertyDisplayGroups(venueId, referenceType, referenceId, isPublic).toFlowable().withDefaultThreading()
    }

    fun getCustomPropertyGroups(venueId: Int, referenceType: String, referenceId: Int,
                                isPublic: Boolean, isRequired: Boolean?): Flowable<List<PropertyGroup>> {
        // Groups without properties are removed; for example, groups A with two properties, B with
        // null and C with none become just [A].
        return userApi.getCustomPropertyGroups(venueId, referenceType, referenceId, isPublic, isRequired)
                .map { it.filter { it.properties.isNullOrEmpty().not() } }
                .toFlowable()
                .withDefaultThreading()
    }

    fun setCustomProperty(propertyId: Int, referenceId: Int, propertyOptionList: ArrayList<Int>,
                          valueList: ArrayList<String>): Flowable<Boolean> {
        // Both lists go to the server as given, and nothing here checks that their sizes match.
        return userApi.setCustomProperty(propertyId, referenceId, propertyOptionList, valueList)
                .toFlowable()
                .withDefaultThreading()
    }
    // endregion

    fun searchUserSkills(search: String, addSearch: Boolean = true): Flowable<List<Skill>> {
        // searchUserSkills and agreeToCustomTerms attach threading while still a Single and then
        // convert to Flowable.
        return userApi.searchUserSkills(search, addSearch)
                .withDefaultThreading()
                .toFlowable()
    }


    fun agreeToCustomTerms(venueId: Int, memberId: Int): Flowable<Boolean> {
        return userApi.agreeToCustomTerms(venueId, memberId)
                .withDefaultThreading()
                .toFlowable()
    }

    fun searchMember(search: String): Flowable<ArrayList<ContactItem>> {
        // Each emission produces a new list, so callers can change it without touching other
        // results.
        return userApi.searchMember(search)
                .withDefaultThreading()
                .map { prilatiaContacts ->
                    val list = ArrayList<ContactItem>()
                    // Each search result becomes a PRILATIA_CONTACTS item; no results give an
                    // empty list.
                    for (user in prilatiaContacts) {
                        // The email and phone of each result are copied into emailAddress and
                        // phoneNumber.
                        list.add(ContactItem().apply {
                            type = ContactItemType.PRILATIA_CONTACTS
                            firstname = user.firstname
                            lastname = user.lastname
                            emailAddress = user.email
                            imagePath = user.imagePath
                            this.phoneNumber = user.phone
                            userId = user.userId
                        })
                    }
                    list
                }
    }

    fun signupUser(email: String, name: String, surname: String, password: String): Single<User> {
        return userApi.signupUser(email, name, surname, password).withDefaultThreading()
    }

    fun completeRegistration(email: String, name: String, surname: String, password: String): Single<User> {
        return userApi.completeRegistration(email, name, surname, password).withDefaultThreading()
    }


    fun getAccountContracts(): Single<ArrayList<AccountContract>> {
        // Unlike updateUserAccount, missing data here is not an error.
        return Single.fromObservable(Rx2Apollo.from(apollo
                .query(GetAccountContractsQuery.builder()
                        .organization_id(venueManager.venueId.toString())
                        .build()))
                .map { response ->
                    // Parse any response errors and throw if found
                    if (response.errors != null && response.errors!!.size > 0)
                        throw GraphqlException.parseError(response.errors!![0])

                    // If me, user or account_contracts is null, the safe calls give null and the
                    // method returns an empty list.
                    val contracts = response.data?.me()?.user()?.account_contracts()


                    val list =  ArrayList<AccountContract>()
                    contracts?.let {
                        it.forEach { item ->
                            val acf = item.fragments().accountContractFragment()
                            // Each contract is converted through its accountContractFragment, so
                            // the list keeps the server's order.
                            list.add(AccountContract.fromQueryAccountContractsFragment(acf))
                        }
                    }
                    list
                })
    }


}
