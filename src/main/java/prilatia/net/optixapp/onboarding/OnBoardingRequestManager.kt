/*
 * Loads everything the onboarding flow needs for the authenticated member and packs it into one
 * OnBoardingAssets value. A load chains repository calls with flatMap in a fixed order: member,
 * venue plans, member cards, user detail, public property groups, private property groups, and
 * team cards when the member administers an organization. Each step stores its result in this
 * manager's mutable fields. initiateOnBoardingAssets then reads those fields to choose the user
 * type and decide whether plan and payment steps are required. The fields are state shared by
 * every load, and most of them are reset when a load starts.
 */
package prilatia.net.optixapp.onboarding

import io.reactivex.Flowable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class OnBoardingRequestManager(private val app: PrilatiaApplication,
    private val venueRepository: VenueRepository,
    private val userRepository: UserRepository,
    private val paymentRepository: PaymentRepository,
    private val plansRepository: PlansRepository) {

    /**
     * Set from the member on each load but left alone by clearOnBoardingCache, so it keeps the
     * last loaded value.
     */
    var onBoardingDone = false
    var memberStatus = Member.PENDING_MEMBER
    var homeLocationId: Int? = null
    /**
     * Copied from the member. The payment rule treats only 0 as not exempt for non-admins.
     */
    var memberPaymentMethodExempt = 0

    /**
     * Holds only the venue plans whose privatePlan is 0, and planRequired needs this list to be
     * non-empty.
     */
    var plans = ArrayList<MemberPlan>()
    var organizations = ArrayList<Organization>()
    var memberPaymentMethods: PaymentMethodInfo
    var teamPaymentMethods: PaymentMethodInfo
    var memberPlans = ArrayList<MemberPlan>()

    var publicCustomPropertyGroups = ArrayList<PropertyGroup>()
    var privateCustomPropertyGroups = ArrayList<PropertyGroup>()
    /**
     * Not cleared between loads. Each completed load replaces it with the fetched user detail.
     */
    var userDetails: UserDetail? = null

    /**
     * These two fields are non-null and have no initializers, so they start as empty, non-exempt
     * card info here.
     */
    init {
        memberPaymentMethods = PaymentMethodInfo(emptyList(), false)
        teamPaymentMethods = PaymentMethodInfo(emptyList(), false)
    }

    /**
     * Same as getActiveOnBoardingAssets except that activeOnBoarding is false; the flag is only
     * passed through to the built assets.
     */
    fun getOnBoardingAssets(filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        return getOnBoardingAssets(false, filterUserDetail)
    }

    fun getActiveOnBoardingAssets(filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        return getOnBoardingAssets(true, filterUserDetail)
    }

    /****************************REQUESTS***********************************/

    private fun getVenuePlans(): Flowable<List<MemberPlan>> {
        // venueId is read when the request is built, so a venue change between loads takes effect
        // on the next load.
        return plansRepository.getVenuePlans(venueRepository.venueId).withDefaultThreading()
    }

    private fun getMember(memberId: Int): Flowable<Member> {
        return userRepository.getMember(memberId, true).withDefaultThreading()
    }

    /**
     * Callers in this class pass -1 for the id that does not apply: orgId when fetching member
     * cards and memberId when fetching team cards.
     */
    fun getCards(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo> {
        return paymentRepository.getCard(orgId, memberId).withDefaultThreading()
    }

    private fun updateMemberStatus(memberId: Int, memberStatus: Int): Flowable<Member> {
        return userRepository.updateMember(memberId, memberStatus, -1, -1).withDefaultThreading()
    }

    fun getMemberPlanPrice(memberId: Int, planId: Int,
        startDate: String, endDate: String?): Flowable<Invoice> {
        // The repository result is converted with toFlowable so it chains like the other requests.
        return plansRepository.getMemberPlanPrice(memberId, planId, startDate, endDate)
            .withDefaultThreading()
            .toFlowable()
    }

    fun subscribeToPlan(memberId: Int, planId: Int?,
        startDate: String?, endDate: String?): Flowable<Optional<Invoice>> {
        return plansRepository.subscribeToPlan(memberId, planId, startDate, endDate)
            .withDefaultThreading()
            .toFlowable()
    }

    private fun getCustomPropertyGroups(memberId: Int, isPublic: Boolean): Flowable<List<PropertyGroup>> {
        // Requests groups for the current venue under the fixed "venues_members" scope, with
        // isPublic choosing the public or private set.
        return userRepository.getCustomPropertyGroups(venueRepository.venueId,
            "venues_members", memberId, isPublic, null)
            .withDefaultThreading()
    }

    private fun getUserProperty(userId: Int): Flowable<UserDetail> {
        return userRepository.getUserDetail(userId).withDefaultThreading()
    }

    /**************************ONBOARDING ASSETS RELATED****************************/


    private fun clearOnBoardingCache() {
        plans = ArrayList()
        organizations = ArrayList()
        memberPaymentMethods = PaymentMethodInfo(ArrayList(), false)
        teamPaymentMethods = PaymentMethodInfo(ArrayList(), false)
        memberPlans = ArrayList()
        publicCustomPropertyGroups = ArrayList()
        privateCustomPropertyGroups = ArrayList()
        memberPaymentMethodExempt = 0
        memberStatus = Member.PENDING_MEMBER
        homeLocationId = null
    }

    private fun getOnBoardingAssets(activeOnBoarding: Boolean, filterUserDetail: Boolean): Flowable<OnBoardingAssets> {
        // Resets lists, payment info, exemption, status and homeLocationId. onBoardingDone and
        // userDetails are not reset.
        clearOnBoardingCache()

        val user = APIAuthService.getAuthenticatedUser(app)
        // The return inside let leaves the function, so the error below is built only when no
        // authenticated user exists.
        user?.let { authUser ->
            return getMember(authUser.memberId)
                .flatMap { member ->
                    memberPaymentMethodExempt = member.paymentMethodExempt
                    // Keeps only organizations whose membershipStatus is "1". Both the team checks
                    // and initiateOnBoardingAssets work on this filtered list.
                    organizations = ArrayList(member.organizationArrayList
                        .filter { it.membershipStatus == "1" })
                    memberPlans = member.memberPlanArrayList
                    onBoardingDone = member.onBoardingDone()
                    // Only a positive id is stored. Zero or negative leaves the field null.
                    if (member.homeLocationId > 0) {
                        homeLocationId = member.homeLocationId
                    }
                    Flowable.just(member)
                }
                .flatMap { member ->
                    memberStatus = member.status
                    getExtraOnBoardingInfo(authUser, activeOnBoarding, filterUserDetail)
                }
        }
        return Flowable.error(IllegalArgumentException("No user found."))
    }

    private fun getExtraOnBoardingInfo(user: User, activeOnBoarding: Boolean,
        filterUserDetail: Boolean): Flowable<OnBoardingAssets> {
        return getVenuePlans()
            .flatMap { memberPlans ->
                plans = ArrayList(memberPlans.filter { it.privatePlan == 0 })
                // The member id for the card request comes from APIAuthService, not from the user
                // passed in.
                getCards(-1, APIAuthService.getMemberId(app.applicationContext))
            }
            .flatMap { cards ->
                memberPaymentMethods = cards
                getUserProperty(user.userId)
            }
            .flatMap { userProperty ->
                userDetails = userProperty
                // A stored positive home location overrides the one in the fetched detail. When it
                // is null, the detail keeps its own value.
                if (homeLocationId != null) {
                    userDetails!!.homeLocationId = homeLocationId.toString()
                }
                getCustomPropertyGroups(user.memberId, true)
            }
            .flatMap { publicPropertyGroups ->
                val finalPublicPropertyGroups = publicPropertyGroups
                if (filterUserDetail) {
                    // Keep only properties still without a value; active members only see required ones.
                    for (propertyGroup in publicPropertyGroups) {
                        val finalProperties = ArrayList<Property>()

                        propertyGroup.properties?.forEach { property ->
                            if (property.values.isEmpty() || (property.values[0].value as String).length == 0) {
                                if (memberStatus == Member.ACTIVE_MEMBER) {
                                    if (property.isRequired) {
                                        finalProperties.add(property)
                                    }
                                } else {
                                    finalProperties.add(property)
                                }
                            }

                        }

                        propertyGroup.properties = finalProperties
                    }
                }
                publicCustomPropertyGroups = ArrayList(finalPublicPropertyGroups)
                getCustomPropertyGroups(user.memberId, false)
            }
            .flatMap { privatePropertyGroups ->
                val finalPrivatePropertyGroups = privatePropertyGroups
                if (filterUserDetail) {
                    // Keep only properties still without a value; active members only see required ones.
                    for (propertyGroup in privatePropertyGroups) {
                        val finalProperties = ArrayList<Property>()

                        propertyGroup.properties?.forEach { property ->
                            if (property.values.isEmpty() || (property.values[0].value as String).length == 0) {
                                if (memberStatus == Member.ACTIVE_MEMBER) {
                                    if (property.isRequired) {
                                        finalProperties.add(property)
                                    }
                                } else {
                                    finalProperties.add(property)
                                }
                            }
                        }

                        propertyGroup.properties = finalProperties
                    }
                }
                privateCustomPropertyGroups = ArrayList(finalPrivatePropertyGroups)
                // Emits the filtered organizations field, so the next step sees the list stored by
                // getOnBoardingAssets.
                Flowable.just(organizations)
            }.flatMap { organizations ->
                var selectedOrganization: Organization? = null
                // Only the first organization with admin "1" is used, and only its cards are
                // fetched as team payment methods.
                for (organization in organizations) {
                    if (organization.admin == "1") {
                        selectedOrganization = organization
                        break
                    }
                }
                if (selectedOrganization != null) {
                    getCards(selectedOrganization!!.organizationId, -1)
                            .flatMap { teamCards ->
                                teamPaymentMethods = teamCards
                                initiateOnBoardingAssets(activeOnBoarding)
                            }
                } else {
                    initiateOnBoardingAssets(activeOnBoarding)
                }
            }
    }

    private fun initiateSkipOnBoardingAssets(): Flowable<OnBoardingAssets> {
        return Flowable.just(OnBoardingAssets(false))
    }

    internal fun initiateOnBoardingAssets(activeOnBoarding: Boolean): Flowable<OnBoardingAssets> {
        // Falls back to -1 when no authenticated user is found at assembly time.
        val userId = APIAuthService.getAuthenticatedUser(app.applicationContext)?.memberId ?: -1
        var userType = OnBoardingAssets.ON_BOARDING_NORMAL_USER
        var payExempt = false
        var isAdmin = false
        var isTeamMember = false
        var teamUser: Organization? = null
        var existingTeamPaymentMethod: PaymentMethod? = null

        // Example: with organizations [A(admin "0"), B(admin "1")], teamUser is B and the type is
        // TEAM_ADMIN. With only A, teamUser is A and the type is TEAM_USER with isTeamMember true.
        // With no organizations, the user stays NORMAL_USER and payExempt stays false.
        if (organizations.size > 0) {
            teamUser = organizations.firstOrNull { it.admin == "1" }
            if (teamUser == null) {
                teamUser = organizations[0]
            }
            payExempt = teamUser!!.paymentMethodExempt == "1"
            userType = OnBoardingAssets.ON_BOARDING_TEAM_USER
            isTeamMember = true
            if (organizations.firstOrNull { it.admin == "1" } != null) {
                userType = OnBoardingAssets.ON_BOARDING_TEAM_ADMIN
                isAdmin = true
                isTeamMember = false
                // The last card in the team list is taken as the existing team method.
                existingTeamPaymentMethod = if (teamPaymentMethods.cards.isNotEmpty()) {
                    teamPaymentMethods.cards[teamPaymentMethods.cards.size - 1]
                } else {
                    null
                }
            }
        }

        // The member's last card wins. With no member cards, the team admin's card, if any, is
        // used instead.
        var existingMemberPaymentMethod = if (memberPaymentMethods.cards.isNotEmpty()) {
            memberPaymentMethods.cards[memberPaymentMethods.cards.size - 1]
        } else {
            existingTeamPaymentMethod
        }

        // Example: an admin whose team is not exempt needs payment even with
        // memberPaymentMethodExempt 1. A non-admin needs payment only when that field is 0. The
        // app-level check must pass in both cases.
        val paymentRequired = OnBoardingCheckUtil.isPaymentRequired(app) &&
                ((isAdmin && (!payExempt)) || (memberPaymentMethodExempt == 0))

        // Plans are offered only to users outside any organization, and only when the venue has at
        // least one public plan.
        val planRequired = OnBoardingCheckUtil.isPlanRequired(app) && (plans.size > 0) &&
                (!isAdmin) && (!isTeamMember)

        val onBoardingAssets = OnBoardingAssets(
            userId, teamUser, userType,
            memberStatus,
            memberPaymentMethodExempt,
            isAdmin, isTeamMember,
            planRequired, paymentRequired,
            plans,
            memberPlans,
            existingMemberPaymentMethod,
            publicCustomPropertyGroups,
            privateCustomPropertyGroups,
            userDetails,
            activeOnBoarding)

        // Logs the assets before the originally-set flags below are assigned.
        OnBoardingCheckUtil.logOnBoardingDetails(onBoardingAssets)

        // Records whether the public user details and public groups were already complete when
        // loaded, computed once from these assets before they are returned.
        onBoardingAssets.publicUserDetailsOriginallySet =
            OnBoardingAssets.isUserDetailSet(app, onBoardingAssets,
                true, false, onBoardingAssets.memberStatus)
                    &&
                    OnBoardingAssets.arePublicCustomPropertyGroupsReady(onBoardingAssets, false)

        // Same check as above, for the private user details and private custom property groups.
        onBoardingAssets.privateUserDetailsOriginallySet =
            OnBoardingAssets.isUserDetailSet(app, onBoardingAssets,
                false, false, onBoardingAssets.memberStatus)
                    &&
                    OnBoardingAssets.arePrivateCustomPropertyGroupsReady(onBoardingAssets, false)

        return Flowable.just(onBoardingAssets)
    }

}
