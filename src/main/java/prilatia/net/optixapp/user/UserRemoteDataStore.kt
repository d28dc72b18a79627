/*
 * Declares the backend user operations as RxJava streams that callers subscribe to. Every
 * operation UserRemoteDataStoreRxImpl carries out itself returns a Flowable. Of the operations it
 * passes to unsupported, all return Single or Maybe except getMember and searchMember.
 */
package prilatia.net.optixapp.user

import android.graphics.Bitmap

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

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
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.user.model.TimelineItem
import prilatia.net.optixapp.user.model.UserNotification
import prilatia.net.optixapp.user.survey.SurveyQuestion
import prilatia.net.optixapp.utilities.Optional

/**
 * The user calls of the backend. UserAPI serves the REST calls, UserRemoteDataStoreRxImpl the legacy ones.
 */
interface UserRemoteDataStore {
    fun favoriteWorkspaces(): Flowable<List<Workspace>>
    /**
     * UserRemoteDataStoreRxImpl posts ws_id and emits the response converted to a Boolean.
     * unfavoriteWorkspace works the same way.
     */
    fun favoriteWorkspace(workspace: Workspace): Flowable<Boolean>
    fun unfavoriteWorkspace(workspace: Workspace): Flowable<Boolean>
    fun updateDeviceInformation(info: DeviceInformation): Single<Boolean>
    /**
     * As a Maybe, this can complete without emitting any question.
     */
    fun obtainSurveyQuestion(): Maybe<SurveyQuestion>
    fun answerSurveyQuestion(question: SurveyQuestion, answer1: String, answer2: String, declined: Boolean): Single<Boolean>
    fun checkIn(locationId: Int): Single<CheckIn>
    fun checkOut(locationId: Int): Single<CheckIn>
    fun checkInStatus(locationId: Int): Single<CheckIn>
    fun timelineItems(): Single<List<TimelineItem>>
    fun getUserUpdates(deviceId: String): Single<UserNotification>
    fun signupUser(email: String, name: String, surname: String, password: String): Single<User>
    fun completeRegistration(email: String, name: String, surname: String, password: String): Single<User>
    /**
     * Takes the team id as a String, while UserLocalDataStore keys teams by Int.
     */
    fun getOrganization(teamId: String): Single<Organization>
    fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus>
    fun getUserDetail(userId: Int): Flowable<UserDetail>
    fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus>
    /**
     * The argument is nullable. UserRemoteDataStoreRxImpl answers null with an
     * IllegalArgumentException error instead of a request.
     */
    fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo?): Flowable<User>
    /**
     * In UserRemoteDataStoreRxImpl a save that reports success is also written into the user
     * stored on the device, as updateExtendedUserProfile's is.
     */
    fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String): Flowable<Boolean>
    fun updateMember(memberId: Int, memberStatus: Int, anonymousTracking: Int, listOnDirectory: Int): Flowable<Member>
    fun getNotificationSettings(): Flowable<NotificationSettings>
    /**
     * UserRemoteDataStoreRxImpl emits the status value that was sent, not a value read from the
     * reply.
     */
    fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus): Flowable<Int>
    fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean>
    /**
     * UserRemoteDataStoreRxImpl emits true once the JSON reply is parsed and its image addresses
     * are stored.
     */
    fun setProfilePic(bitmap: Bitmap): Flowable<Boolean>
    fun getMember(memberId: Int, includeFullInfo: Boolean): Flowable<Member>
    /**
     * The list comes wrapped in Optional, whereas getCustomPropertyGroups returns its list
     * directly and takes a nullable isRequired.
     */
    fun getCustomPropertyDisplayGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean): Single<Optional<List<PropertyDisplayGroup>>>
    fun getCustomPropertyGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean, isRequired: Boolean?): Single<List<PropertyGroup>>
    fun setCustomProperty(propertyId: Int, referenceId: Int, propertyOptionList: ArrayList<Int>, valueList: ArrayList<String>): Single<Boolean>
    fun searchUserSkills(search: String, addSearch: Boolean): Single<List<Skill>>
    fun getMemberExistsByEmail(venueId: Int, email: String): Single<Boolean>
    fun agreeToCustomTerms(venueId: Int, memberId: Int): Single<Boolean>
    fun searchMember(search: String): Flowable<ArrayList<User>>
}
