/*
 * Converts booking data from the HomeScreen, Bookings and Booking queries and the invitee-status
 * mutation into the app's BookingItem, MemberPlan, Participant and plan-type models. Each result
 * type gets its own copy of the same conversions, so a change to one mapping usually has to be
 * made in all four. For the invitation state, a booking is first turned into a participant list
 * with toParticipants. getInvitationStatus then finds the current user in that list and combines
 * their status with an ownership check from isOwner. The result says whether the user may still
 * answer the invitation and which status code to show.
 */
package prilatia.net.optixapp.homepage.data.sections

import prilatia.net.optixapp.BookingQuery
import prilatia.net.optixapp.BookingSetInviteeStatusMutation
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.type.BookingPlanUsageType
import prilatia.net.optixapp.type.InviteeStatus
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Builds one BookingItem per entry that carries a booking and silently skips entries whose
 * booking() is null, so the result can be shorter than the input; an empty input gives an empty
 * list.
 */
fun List<HomeScreenQuery.Item3>.toBookingList(currentUser: HomeScreenQuery.Me): List<BookingItem> {
    val bookings = mutableListOf<BookingItem>()
    for (item in this) {
        item.booking()?.let { booking ->
            val userId =
                AppUtil.parseStringToInt(currentUser.user()?.user_id() ?: "")
            BookingInfo(booking, userId)
                .let { BookingItem(it) }
                .let { bookingItem -> bookings.add(bookingItem) }
        }
    }
    return bookings
}

/**
 * A null plan still yields a MemberPlan, with planId -1 and an empty name, so callers cannot tell
 * "no plan" from "plan without data" except by checking planId.
 */
fun HomeScreenQuery.Plan?.toMemberPlan(): MemberPlan {
    val userPlan = MemberPlan()
    userPlan.planId = this?.plan_id()?.toInt() ?: -1
    userPlan.planName = this?.name() ?: ""
    val i = this?.unit()
    userPlan.creditUnit = userPlan.unitToEnum(i ?: "")
    // toFloatOrNull keeps the MemberPlan default credit when the value is missing or not numeric;
    // for example "2.5" becomes 2.5f, while "abc" leaves the default in place.
    userPlan.credit = this?.credit()?.toFloatOrNull() ?: userPlan.credit
    return userPlan
}

/**
 * Same mapping as the HomeScreenQuery variant, for a plan from the bookings list query.
 */
fun BookingsQuery.Plan?.toMemberPlan(): MemberPlan {
    val userPlan = MemberPlan()
    userPlan.planId = this?.plan_id()?.toInt() ?: -1
    userPlan.planName = this?.name() ?: ""
    val i = this?.unit()
    userPlan.creditUnit = userPlan.unitToEnum(i ?: "")
    userPlan.credit = this?.credit()?.toFloatOrNull() ?: userPlan.credit
    return userPlan
}

/**
 * Same mapping as the HomeScreenQuery variant, for a plan from the single-booking query.
 */
fun BookingQuery.Plan?.toMemberPlan(): MemberPlan {
    val userPlan = MemberPlan()
    userPlan.planId = this?.plan_id()?.toInt() ?: -1
    userPlan.planName = this?.name() ?: ""
    val i = this?.unit()
    userPlan.creditUnit = userPlan.unitToEnum(i ?: "")
    userPlan.credit = this?.credit()?.toFloatOrNull() ?: userPlan.credit
    return userPlan
}

/**
 * Same mapping as the HomeScreenQuery variant, for a plan returned by the invitee-status mutation.
 */
fun BookingSetInviteeStatusMutation.Plan?.toMemberPlan(): MemberPlan {
    val userPlan = MemberPlan()
    userPlan.planId = this?.plan_id()?.toInt() ?: -1
    userPlan.planName = this?.name() ?: ""
    val i = this?.unit()
    userPlan.creditUnit = userPlan.unitToEnum(i ?: "")
    userPlan.credit = this?.credit()?.toFloatOrNull() ?: userPlan.credit
    return userPlan
}

/**
 * Gives the length in the same units as the timestamps; for example a start of 1000 and an end of
 * 4600 give 3600. Nothing checks the order, so an end before the start gives a negative number.
 */
fun HomeScreenQuery.Booking.duration(): Int {
    return end_timestamp() - start_timestamp()
}

/**
 * A null invitee list gives an empty list rather than null. Each invitee's user fragment becomes a
 * User, with missing name, surname, email or avatar replaced by an empty string.
 */
fun HomeScreenQuery.Booking.toParticipants(): List<Participant> {
    return this.invitees()?.map {
        val userFragment = it.user().fragments().userFragment()
        val id = userFragment.user_id().toInt()
        val name = userFragment.name() ?: ""
        val surName = userFragment.surname() ?: ""
        val email = userFragment.email() ?: ""
        val avatar = userFragment.image()?.thumb_2x() ?: ""
        val user = User(
            userId = id, name = name, surName = surName, email = email, avatar = avatar
        )
        val participant = Participant(user = user)
        // The invitee's status is converted separately because Participant only takes the user in
        // its constructor.
        participant.invitationStatus = it.invitationStatus()
        participant
    } ?: emptyList()
}

/**
 * Same conversion as the HomeScreenQuery.Booking variant, for a booking from the bookings list
 * query.
 */
fun BookingsQuery.Data1.toParticipants(): List<Participant> {
    return this.invitees()?.map {
        val userFragment = it.user().fragments().userFragment()
        val id = userFragment.user_id().toInt()
        val name = userFragment.name() ?: ""
        val surName = userFragment.surname() ?: ""
        val email = userFragment.email() ?: ""
        val avatar = userFragment.image()?.thumb_2x() ?: ""
        val user = User(
            userId = id, name = name, surName = surName, email = email, avatar = avatar
        )
        val participant = Participant(user = user)
        participant.invitationStatus = it.invitationStatus()
        participant
    } ?: emptyList()
}

/**
 * Same conversion as the HomeScreenQuery.Booking variant, for the single-booking query.
 */
fun BookingQuery.Booking.toParticipants(): List<Participant> {
    return this.invitees()?.map {
        val userFragment = it.user().fragments().userFragment()
        val id = userFragment.user_id().toInt()
        val name = userFragment.name() ?: ""
        val surName = userFragment.surname() ?: ""
        val email = userFragment.email() ?: ""
        val avatar = userFragment.image()?.thumb_2x() ?: ""
        val user = User(
            userId = id, name = name, surName = surName, email = email, avatar = avatar
        )
        val participant = Participant(user = user)
        participant.invitationStatus = it.invitationStatus()
        participant
    } ?: emptyList()
}

/**
 * Same conversion as the HomeScreenQuery.Booking variant, for the booking returned by the
 * invitee-status mutation.
 */
fun BookingSetInviteeStatusMutation.BookingSetInviteeStatus.toParticipants(): List<Participant> {
    return this.invitees()?.map {
        val userFragment = it.user().fragments().userFragment()
        val id = userFragment.user_id().toInt()
        val name = userFragment.name() ?: ""
        val surName = userFragment.surname() ?: ""
        val email = userFragment.email() ?: ""
        val avatar = userFragment.image()?.thumb_2x() ?: ""
        val user = User(
            userId = id, name = name, surName = surName, email = email, avatar = avatar
        )
        val participant = Participant(user = user)
        participant.invitationStatus = it.invitationStatus()
        participant
    } ?: emptyList()
}

/**
 * A server PENDING becomes NEW, which is the value isPending checks for. Because the when is used
 * as an expression over an enum, adding an InviteeStatus constant stops this from compiling until
 * a branch is added here and in the three copies below.
 */
private fun HomeScreenQuery.Invitee.invitationStatus(): Participant.InvitationStatus {
    return when (this.status()) {
        InviteeStatus.PENDING -> Participant.InvitationStatus.NEW
        InviteeStatus.ATTENDING -> Participant.InvitationStatus.ATTENDING
        InviteeStatus.NOT_ATTENDING -> Participant.InvitationStatus.NOT_ATTENDING
        InviteeStatus.MAYBE -> Participant.InvitationStatus.MAYBE
        InviteeStatus.`$UNKNOWN` -> Participant.InvitationStatus.UNKNOWN
    }
}

private fun BookingsQuery.Invitee.invitationStatus(): Participant.InvitationStatus {
    return when (this.status()) {
        InviteeStatus.PENDING -> Participant.InvitationStatus.NEW
        InviteeStatus.ATTENDING -> Participant.InvitationStatus.ATTENDING
        InviteeStatus.NOT_ATTENDING -> Participant.InvitationStatus.NOT_ATTENDING
        InviteeStatus.MAYBE -> Participant.InvitationStatus.MAYBE
        InviteeStatus.`$UNKNOWN` -> Participant.InvitationStatus.UNKNOWN
    }
}

fun BookingQuery.Invitee.invitationStatus(): Participant.InvitationStatus {
    return when (this.status()) {
        InviteeStatus.PENDING -> Participant.InvitationStatus.NEW
        InviteeStatus.ATTENDING -> Participant.InvitationStatus.ATTENDING
        InviteeStatus.NOT_ATTENDING -> Participant.InvitationStatus.NOT_ATTENDING
        InviteeStatus.MAYBE -> Participant.InvitationStatus.MAYBE
        InviteeStatus.`$UNKNOWN` -> Participant.InvitationStatus.UNKNOWN
    }
}

fun BookingSetInviteeStatusMutation.Invitee.invitationStatus(): Participant.InvitationStatus {
    return when (this.status()) {
        InviteeStatus.PENDING -> Participant.InvitationStatus.NEW
        InviteeStatus.ATTENDING -> Participant.InvitationStatus.ATTENDING
        InviteeStatus.NOT_ATTENDING -> Participant.InvitationStatus.NOT_ATTENDING
        InviteeStatus.MAYBE -> Participant.InvitationStatus.MAYBE
        InviteeStatus.`$UNKNOWN` -> Participant.InvitationStatus.UNKNOWN
    }
}

/**
 * Returns the pair (user may still answer, status code to show). The first value is true only when
 * the user is in the list, their status is NEW, and they are not the booking owner. If the user is
 * absent, the result is (false, INVITATION_STATUS_PENDING).
 */
fun getInvitationStatus(
    booking: HomeScreenQuery.Booking,
    userId: Int,
    participants: List<Participant>?
): Pair<Boolean, Int> {
    val participant = participants?.find { it.userId == userId }
    // Example: an invitee with status ATTENDING gives (false, INVITATION_STATUS_GOING); the same
    // user with NEW who also owns the booking gives (false, INVITATION_STATUS_PENDING).
    val canChangeStatus = participant.isPending() && !isOwner(userId, booking)
    val invitationStatus = participant.statusOr(Participant.INVITATION_STATUS_PENDING)
    return canChangeStatus to invitationStatus
}

fun getInvitationStatus(
    booking: BookingsQuery.Data1,
    userId: Int,
    participants: List<Participant>?
): Pair<Boolean, Int> {
    val participant = participants?.find { it.userId == userId }
    val canChangeStatus = participant.isPending() && !isOwner(userId, booking)
    val invitationStatus = participant.statusOr(Participant.INVITATION_STATUS_PENDING)
    return canChangeStatus to invitationStatus
}

fun getInvitationStatus(
    booking: BookingQuery.Booking,
    userId: Int,
    participants: List<Participant>?
): Pair<Boolean, Int> {
    val participant = participants?.find { it.userId == userId }
    val canChangeStatus = participant.isPending() && !isOwner(userId, booking)
    val invitationStatus = participant.statusOr(Participant.INVITATION_STATUS_PENDING)
    return canChangeStatus to invitationStatus
}

fun getInvitationStatus(
    booking: BookingSetInviteeStatusMutation.BookingSetInviteeStatus,
    userId: Int,
    participants: List<Participant>?
): Pair<Boolean, Int> {
    val participant = participants?.find { it.userId == userId }
    val canChangeStatus = participant.isPending() && !isOwner(userId, booking)
    val invitationStatus = participant.statusOr(Participant.INVITATION_STATUS_PENDING)
    return canChangeStatus to invitationStatus
}

/**
 * A null participant counts as not pending, which is why a user missing from the list can never
 * change status.
 */
fun Participant?.isPending(): Boolean {
    return this?.invitationStatus == Participant.InvitationStatus.NEW
}

/**
 * Returns null instead of failing when the user, its id, or a numeric id is missing.
 */
fun HomeScreenQuery.Me.userIdOrNull(): Int? {
    return user()?.user_id()?.toIntOrNull()
}

/**
 * A null participant or an UNKNOWN status falls through to defValue; the four known statuses map
 * to fixed Participant codes whatever default is passed.
 */
fun Participant?.statusOr(defValue: Int): Int {
    return when (this?.invitationStatus) {
        Participant.InvitationStatus.ATTENDING -> Participant.INVITATION_STATUS_GOING
        Participant.InvitationStatus.NOT_ATTENDING -> Participant.INVITATION_STATUS_NOT_GOING
        Participant.InvitationStatus.MAYBE -> Participant.INVITATION_STATUS_MAYBE
        Participant.InvitationStatus.NEW -> Participant.INVITATION_STATUS_PENDING
        else -> defValue
    }
}

/**
 * A booking with no owner, or an owner id that is not numeric, is never owned by anyone, so
 * ownership then never blocks a status change.
 */
private fun isOwner(userId: Int, booking: HomeScreenQuery.Booking): Boolean {
    val ownerId = booking.user()?.fragments()?.userFragment()?.user_id()?.toIntOrNull()
    return ownerId != null && userId == ownerId
}

private fun isOwner(userId: Int, booking: BookingsQuery.Data1): Boolean {
    val ownerId = booking.user()?.fragments()?.userFragment()?.user_id()?.toIntOrNull()
    return ownerId != null && userId == ownerId
}

private fun isOwner(userId: Int, booking: BookingQuery.Booking): Boolean {
    val ownerId = booking.user()?.fragments()?.userFragment()?.user_id()?.toIntOrNull()
    return ownerId != null && userId == ownerId
}

private fun isOwner(
    userId: Int, booking: BookingSetInviteeStatusMutation.BookingSetInviteeStatus
): Boolean {
    val ownerId = booking.user()?.fragments()?.userFragment()?.user_id()?.toIntOrNull()
    return ownerId != null && userId == ownerId
}

/**
 * A null usage type and an unrecognised server value both map to NO_PLAN; TEAM usage maps to the
 * ORGANIZATION plan type.
 */
fun BookingPlanUsageType?.toMemberPlanType(): MemberPlan.Type {
    if (this == null) {
        return MemberPlan.Type.NO_PLAN
    }
    return when (this) {
        BookingPlanUsageType.TEAM -> MemberPlan.Type.ORGANIZATION
        BookingPlanUsageType.MEMBER -> MemberPlan.Type.MEMBER
        BookingPlanUsageType.`$UNKNOWN` -> MemberPlan.Type.NO_PLAN
    }
}
