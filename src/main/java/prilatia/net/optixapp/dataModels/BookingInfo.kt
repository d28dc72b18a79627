/*
 * Models one booking and its cost, plan, participant, online-meeting, invitation and recurrence
 * details, built from a JSON response, from one of four GraphQL result types, or from a Parcel.
 * Every constructor fills the same fields, and later code reads only those fields. writeToParcel
 * and the Parcel constructor must handle the fields in exactly the same order. A bundle of related
 * bookings is formed by calling addChildrenBooking on one instance: the first call stores a
 * Parcel-made copy of that instance as the first child, and each call adds the new booking's costs
 * and credit into the parent's totals.
 */
package prilatia.net.optixapp.dataModels

import android.content.Context
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import prilatia.net.optixapp.BookingQuery
import prilatia.net.optixapp.BookingSetInviteeStatusMutation
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.parseRecurrence
import prilatia.net.optixapp.homepage.data.sections.getInvitationStatus
import prilatia.net.optixapp.homepage.data.sections.toMemberPlan
import prilatia.net.optixapp.homepage.data.sections.toMemberPlanType
import prilatia.net.optixapp.homepage.data.sections.toParticipants
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.orZero
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import timber.log.Timber

class BookingInfo : Parcelable {

    var bookingId: Int = 0
    /**
     * Default kept only when a constructor returns early; the JSON path sets a Workspace
     * booking-type constant and the GraphQL paths set the lowercased booked_as raw value.
     */
    var bookingType: String = "meeting room"
    var bookingTitle: String? = null
    var notes: String? = null
    /**
     * Filled from the workspace "maximum_booking" value in JSON, or from max_booking_duration_sec
     * in GraphQL, and 0 when either is missing.
     */
    var maximumBooking: Float = 0f
    /**
     * Decides whether childrenBookings survives a Parcel round trip: when it is false the Parcel
     * constructor sets childrenBookings back to null. Only addChildrenBooking sets it to true.
     */
    private var hasChildrenBookings: Boolean = false
    /**
     * Once addChildrenBooking has run, element 0 is a copy of this booking as it was before the
     * first child was added, and later elements are the added bookings in call order.
     */
    var childrenBookings: ArrayList<BookingInfo>? = null

    var userId: Int = 0
    var wsId: Int = 0
    var wsName: String? = null

    /**
     * Private; other code reads it only through durationAs, which treats it as seconds.
     */
    private var durationInSeconds: Int = 0

    /**
     * The JSON path stores -1 when the key is missing; the GraphQL paths store the start timestamp
     * here.
     */
    var checkinTime: Int = 0
    var checkoutTime: Int = 0
    /**
     * The JSON path defaults this to -1 and the GraphQL paths default it to 0 when the ended
     * timestamp is absent.
     */
    var endedTime: Int = 0

    var costTotal: Float = 0f
    var costTotalLocal: Float = 0f
    var costTax: Float = 0f

    var planName: String? = null
    var planId: Int = 0
    var planType = MemberPlan.Type.NO_PLAN
    var planCreditUsed: Float = 0f

    var participants = ArrayList<Participant>()

    var wsImageUrl: String? = null

    /**
     * Not written by writeToParcel, so it is null after a Parcel round trip and in the self-copy
     * made by addChildrenBooking.
     */
    var wsImageCache: Bitmap? = null

    /**
     * The JSON constructor builds this from "plan_subscription" and copies in the member discount
     * of the matching access entry. returnAccessPlanInstead changes this same object in place.
     */
    var usedPlan: MemberPlan? = null

    var skypeUrl: String? = null
    var skypeTollNumber: String? = null
    var skypeTollFreeNumber: String? = null
    var skypePassCode: String? = null

    var isNotPendingOwner: Boolean = false
    /**
     * Holds Participant.INVITATION_STATUS_PENDING unless the source data gives another status.
     */
    var ownerStatus: Int = 0

    var recurringBookingEnabled: Boolean = false
    var recurrence: BookingRecurrence? = null

    companion object {

        //This creator is required to fulfill the requirements of Parcelable
        @JvmField val CREATOR = object : Parcelable.Creator<BookingInfo> {
            override fun createFromParcel(source: Parcel): BookingInfo {
                return BookingInfo(source)
            }

            override fun newArray(size: Int): Array<BookingInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Truncates the input to whole seconds before converting, so 5400.7 becomes 5400, which
         * gives 90.0 minutes or 1.5 hours. Any unit other than seconds, minutes or hours throws
         * IllegalArgumentException.
         */
        fun durationAs(durationInSeconds: Double, timeUnit: TimeUnit): Float {
            var result = 0.0f
            when {
                TimeUnit.SECONDS == timeUnit -> result = durationInSeconds.toInt().toFloat()
                TimeUnit.MINUTES == timeUnit -> result = durationInSeconds.toInt() / 60.0f
                TimeUnit.HOURS == timeUnit -> result = durationInSeconds.toInt() / 3600.0f
                else -> throw IllegalArgumentException("Only supports seconds, minutes and hours")
            }
            return result
        }

        /**
         * Finds the access entry whose planId equals the booking's planId, with the last match
         * winning, and copies its credit, member discount and price onto usedPlan. It then maps
         * Days to DAY, Hours to HOUR and any other unit to MONEY. It returns the booking's own
         * usedPlan object, not a copy, so the booking sees the changes too. If there is no
         * usedPlan or no matching entry, it returns usedPlan unchanged, which may be null.
         */
        fun returnAccessPlanInstead(bookingInfo: BookingInfo) : MemberPlan? {
            var clone_usedPlan = bookingInfo.usedPlan
            var updatePlan: Access? = null

            if (clone_usedPlan != null) {
                var list = clone_usedPlan.accessArrayList

                for (access in list) {
                    if (access.planId == bookingInfo.planId) {
                        if(access.usages.size > 0) {
                            var usage = access.usages[0]
                        }
                        updatePlan = access
                    }
                }
            }

            if(updatePlan != null) {
                if (clone_usedPlan != null) {
                    clone_usedPlan.credit = updatePlan.credit
                }
                if (clone_usedPlan != null) {
                    clone_usedPlan.memberDiscount = updatePlan.memberDiscount
                }
                if (clone_usedPlan != null) {
                    clone_usedPlan.price = updatePlan.price
                }
                // Uses an identity check on the unit, so only the exact Days or Hours values
                // select those credit units; anything else, null included, falls through to MONEY.
                if(updatePlan.unit === Access.CreditUnit.Days) {
                    if (clone_usedPlan != null) {
                        clone_usedPlan.creditUnit = MemberPlan.CreditUnit.DAY
                    }
                } else if(updatePlan.unit === Access.CreditUnit.Hours) {
                    if (clone_usedPlan != null) {
                        clone_usedPlan.creditUnit = MemberPlan.CreditUnit.HOUR
                    }
                } else {
                    if (clone_usedPlan != null) {
                        clone_usedPlan.creditUnit = MemberPlan.CreditUnit.MONEY
                    }
                }
            }


            return clone_usedPlan
        }
    }

    /**
     * Every field comes from an opt* lookup, so missing keys fall back to defaults instead of
     * throwing. Ids and timestamps default to -1, text fields default to an empty string and
     * amounts default to 0.
     */
    constructor(jsonResponse: JSONObject) {
        bookingId = jsonResponse.optInt("booking_id", -1)
        bookingTitle = jsonResponse.optString("title", "")
        // optString returns the text "null" for a JSON null value, so that text is turned back
        // into an empty title here and an empty body below.
        if (bookingTitle?.compareTo("null") == 0) {
            bookingTitle = ""
        }
        notes = jsonResponse.optString("body", "")
        if (notes?.compareTo("null") == 0) {
            notes = ""
        }

        userId = jsonResponse.optInt("user_id", -1)
        wsId = jsonResponse.optInt("ws_id", -1)
        wsName = jsonResponse.optString("ws_name", "")

        // "duration" is read as hours and stored as whole seconds: 1.5 becomes 5400, and 0.25
        // becomes 900.
        durationInSeconds = (jsonResponse.optDouble("duration", 0.0) * 3600.0).toInt()

        checkinTime = jsonResponse.optInt("check_in_timestamp", -1)
        checkoutTime = jsonResponse.optInt("check_out_timestamp", -1)
        endedTime = jsonResponse.optInt("ended", -1)

        val planJson = jsonResponse.optJSONObject("plan")
        // Without a "plan" object the booking counts as having no plan: planId is -1 and the type
        // is NO_PLAN. The plan_subscription block below compares against this planId, so this part
        // must run first.
        if (planJson == null) {
            planName = ""
            planId = -1
            planType = MemberPlan.Type.NO_PLAN
            planCreditUsed = 0.0f
        } else {
            planName = planJson.optString("name", "")
            planId = planJson.optInt("plan_id", -1)
            planType = MemberPlan.getPlanType(planJson.optString("type", ""))
            planCreditUsed = planJson.optDouble("credit_used", 0.0).toFloat()
        }

        participants = ArrayList()
        val participantsArray = jsonResponse.optJSONArray("participants")
        if (participantsArray != null) {
            val length = participantsArray.length()
            for (i in 0 until length) {
                // Array entries that are not objects are skipped instead of producing empty
                // participants.
                val thisParticipant = participantsArray.optJSONObject(i)
                if (thisParticipant != null) {
                    val user_id = thisParticipant.optInt("user_id", -1)
                    val participant = Participant(user_id)
                    participant.firstname = thisParticipant.optString("name", "")
                    participant.lastname = thisParticipant.optString("surname", "")
                    participant.email = thisParticipant.optString("email", "")
                    // Status 2 maps to attending, 3 to not attending and 4 to maybe; any other
                    // value, including a missing key read as -1, maps to UNKNOWN.
                    val optInt = thisParticipant.optInt("status", -1)
                    if (optInt == 2) {
                        participant.invitationStatus = Participant.InvitationStatus.ATTENDING
                    } else if (optInt == 3) {
                        participant.invitationStatus = Participant.InvitationStatus.NOT_ATTENDING
                    } else if (optInt == 4) {
                        participant.invitationStatus = Participant.InvitationStatus.MAYBE
                    } else {
                        participant.invitationStatus = Participant.InvitationStatus.UNKNOWN
                    }
                    participant.invitationStatusMsg = thisParticipant.optString("status_text", "")

                    val imJ = thisParticipant.optJSONObject("image")
                    if (imJ == null) {
                        participant.imagePath = ""
                        participant.imageLgPath = ""
                        participant.imageThumbPath = ""
                        participant.imageXLargePath = ""
                    } else {
                        // Only the "thumb" and "xlarge" sizes are read. The thumbnail also fills
                        // imagePath and the extra-large image also fills imageLgPath.
                        participant.imageThumbPath = imJ.optString("thumb", "")
                        participant.imageXLargePath = imJ.optString("xlarge", "")
                        participant.imagePath = participant.imageThumbPath
                        participant.imageLgPath = participant.imageXLargePath
                    }

                    participants.add(participant)
                }
            }
        }

        val totalsJson = jsonResponse.optJSONObject("totals")
        // A "totals" object, read with the capitalised keys "Tax" and "Total", takes priority.
        // Without it the total comes from top-level "total" and the tax is 0.
        if (totalsJson == null) {
            costTax = 0.0f
            costTotal = jsonResponse.optDouble("total", 0.0).toFloat()
        } else {
            costTax = totalsJson.optDouble("Tax", 0.0).toFloat()
            costTotal = totalsJson.optDouble("Total", 0.0).toFloat()
        }

        costTotalLocal = jsonResponse.optDouble("total_local", 0.0).toFloat()

        // No fallback is given here, so a missing key yields optString's own default.
        wsImageUrl = jsonResponse.optString("image_large")

        // Any exception thrown while building the plan or applying the discount is only logged.
        // The booking is still created, with usedPlan either null or left without the discount.
        try {
            val plan_subscriptionObject = jsonResponse.optJSONObject("plan_subscription")
            if (plan_subscriptionObject != null) {
                usedPlan = MemberPlan(plan_subscriptionObject)

                // update usedPlan with discount for this booking
                val access_array = usedPlan!!.accessArrayList
                // Every access entry whose planId equals this booking's planId overwrites
                // memberDiscount, so the last match wins. If nothing matches, the discount that
                // MemberPlan built from the JSON is kept.
                for (access in access_array) {
                    if (access.planId == planId) {
                        if (usedPlan == null) throw NullPointerException()
                        usedPlan!!.memberDiscount = access.memberDiscount
                    }
                }

            }
        } catch (e: Exception) {
            Timber.e(e)
        }

        val wsObj = jsonResponse.optJSONObject("workspace")
        if (wsObj == null) {
            bookingType = Workspace.BOOKING_TYPE_DESK
            maximumBooking = 0f
        } else {
            val bookedAs = wsObj.optString("booked_as", "")
            // Only "room", in any letter case, gives a room booking. "desk", any other text and a
            // missing value all give a desk booking.
            if (bookedAs.equals("room", ignoreCase = true)) {
                bookingType = Workspace.BOOKING_TYPE_ROOM
            } else if (bookedAs.equals("desk", ignoreCase = true)) {
                bookingType = Workspace.BOOKING_TYPE_DESK
            } else {
                bookingType = Workspace.BOOKING_TYPE_DESK
            }
            maximumBooking = wsObj.optDouble("maximum_booking", 0.0).toFloat()
        }

        // Without an "online_meeting" object all four meeting fields become empty strings instead
        // of null, unlike the GraphQL constructors.
        val onlineMeeting = jsonResponse.optJSONObject("online_meeting")
        if (onlineMeeting == null) {
            skypeUrl = ""
            skypeTollNumber = ""
            skypeTollFreeNumber = ""
            skypePassCode = ""
        } else {
            skypeUrl = onlineMeeting.optString("join_url", "")
            skypeTollNumber = onlineMeeting.optString("toll_number", "")
            skypeTollFreeNumber = onlineMeeting.optString("toll_free_number", "")
            skypePassCode = onlineMeeting.optString("pass_code", "")
        }

        val inviteJson = jsonResponse.optJSONObject("invitation")
        // A missing "invitation" object leaves the owner pending and sets isNotPendingOwner to
        // false.
        if (inviteJson == null) {
            isNotPendingOwner = false
            ownerStatus = Participant.INVITATION_STATUS_PENDING
        } else {
            isNotPendingOwner = inviteJson.optBoolean("isNotPendingOwner", false)
            ownerStatus = inviteJson.optInt("status", Participant.INVITATION_STATUS_PENDING)
        }
    }

    /**
     * Returns at once, leaving every field at its declared default, when the booking has no
     * resource. The other three GraphQL constructors follow this same field mapping.
     */
    constructor(gqlData: HomeScreenQuery.Booking, userId: Int) {
        val resource = gqlData.resource() ?: return

        val parsedParticipants = gqlData.toParticipants()

        // Only the first online-meeting entry is used. If there is none, the four meeting fields
        // below stay null.
        val onlineMeeting = gqlData.online_meeting()?.getOrNull(0)

        // The result pair gives isNotPendingOwner first and the owner status second, worked out
        // for the given userId against the parsed participants.
        val parsedInvitation = getInvitationStatus(gqlData, userId, parsedParticipants)
        val isNotPendingOwner = parsedInvitation.first
        val ownerStatus = parsedInvitation.second

        val planUsedElement = gqlData.plan_usage()?.getOrNull(0)
        // Only the first plan-usage entry is used; toMemberPlan is called even when that entry is
        // missing, and its planId and planName fill the plan fields.
        val parsedPlan = planUsedElement?.plan().toMemberPlan()

        this.bookingId = AppUtil.parseStringToInt(gqlData.booking_id())
        this.bookingType = gqlData.resource()!!.fragments().resourceFragment().booked_as().rawValue().lowercase(Locale.getDefault())
        this.bookingTitle = gqlData.title()
        this.notes = gqlData.notes()
        // A missing user or resource id is passed on as an empty string, and
        // AppUtil.parseStringToInt decides what number results.
        this.userId = AppUtil.parseStringToInt(gqlData.user()?.fragments()?.userFragment()?.user_id() ?: "")
        this.wsId = AppUtil.parseStringToInt(gqlData.resource()?.fragments()?.resourceFragment()?.resource_id() ?: "")
        this.wsName = gqlData.resource()?.fragments()?.resourceFragment()?.name() ?: ""
        // The difference between end and start is stored as the duration, so a start of 1000 and
        // an end of 4600 store 3600, which durationAs reports as 1.0 hour.
        this.durationInSeconds = gqlData.end_timestamp() - gqlData.start_timestamp()

        this.checkinTime = gqlData.start_timestamp()
        this.checkoutTime = gqlData.end_timestamp()
        this.endedTime = gqlData.ended_timestamp() ?: 0

        this.costTotal = gqlData.cost()?.total_amount()?.toFloat() ?: 0f
        // The local total takes the same total_amount as costTotal, so the two are equal for every
        // GraphQL-built booking.
        this.costTotalLocal = gqlData.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTax = gqlData.cost()?.tax_amount()?.toFloat() ?: 0f

        this.planId = parsedPlan.planId
        this.planName = parsedPlan.planName
        this.planType = planUsedElement?.type().toMemberPlanType()
        this.planCreditUsed = planUsedElement?.credit_used()?.toFloat().orZero()

        this.skypeUrl = onlineMeeting?.join_url()
        this.skypeTollNumber = onlineMeeting?.toll_number()
        this.skypeTollFreeNumber = onlineMeeting?.toll_free_number()
        this.skypePassCode = onlineMeeting?.pass_code()

        this.participants = ArrayList(parsedParticipants)
        this.wsImageUrl = resource.fragments().resourceFragment().image().large()
        this.maximumBooking = resource.fragments().resourceFragment().max_booking_duration_sec()?.toFloat().orZero()
        this.usedPlan = parsedPlan

        this.isNotPendingOwner = isNotPendingOwner
        this.ownerStatus = ownerStatus
        this.hasChildrenBookings = false
        // GraphQL bookings start with an empty, non-null children list, but hasChildrenBookings
        // stays false, so a Parcel round trip turns the list back into null.
        this.childrenBookings = ArrayList()

        this.recurringBookingEnabled = resource.fragments().resourceFragment().can_have_recurring_bookings() ?: false
        this.recurrence = gqlData.recurrence()?.parseRecurrence()
    }

    /**
     * Same mapping as the HomeScreenQuery constructor, applied to a BookingsQuery entry; it also
     * returns early with default fields when there is no resource.
     */
    constructor(gqlData: BookingsQuery.Data1, userId: Int) {
        val resource = gqlData.resource() ?: return

        val parsedParticipants = gqlData.toParticipants()

        val onlineMeeting = gqlData.online_meeting()?.getOrNull(0)

        val parsedInvitation = getInvitationStatus(gqlData, userId, parsedParticipants)
        val isNotPendingOwner = parsedInvitation.first
        val ownerStatus = parsedInvitation.second

        val planUsedElement = gqlData.plan_usage()?.getOrNull(0)
        val parsedPlan = planUsedElement?.plan().toMemberPlan()

        this.bookingId = AppUtil.parseStringToInt(gqlData.booking_id())
        this.bookingType = gqlData.resource()!!.fragments().resourceFragment().booked_as().rawValue().lowercase(Locale.getDefault())
        this.bookingTitle = gqlData.title()
        this.notes = gqlData.notes()
        this.userId = AppUtil.parseStringToInt(gqlData.user()?.fragments()?.userFragment()?.user_id() ?: "")
        this.wsId = AppUtil.parseStringToInt(gqlData.resource()?.fragments()?.resourceFragment()?.resource_id() ?: "")
        this.wsName = gqlData.resource()?.fragments()?.resourceFragment()?.name() ?: ""
        this.durationInSeconds = gqlData.end_timestamp() - gqlData.start_timestamp()

        this.checkinTime = gqlData.start_timestamp()
        this.checkoutTime = gqlData.end_timestamp()
        this.endedTime = gqlData.ended_timestamp() ?: 0

        this.costTotal = gqlData.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTotalLocal = gqlData.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTax = gqlData.cost()?.tax_amount()?.toFloat() ?: 0f

        this.planId = parsedPlan.planId
        this.planName = parsedPlan.planName
        this.planType = planUsedElement?.type().toMemberPlanType()
        this.planCreditUsed = planUsedElement?.credit_used()?.toFloat().orZero()

        this.skypeUrl = onlineMeeting?.join_url()
        this.skypeTollNumber = onlineMeeting?.toll_number()
        this.skypeTollFreeNumber = onlineMeeting?.toll_free_number()
        this.skypePassCode = onlineMeeting?.pass_code()

        this.participants = ArrayList(parsedParticipants)
        this.wsImageUrl = resource.fragments().resourceFragment().image().large()
        this.maximumBooking = resource.fragments().resourceFragment().max_booking_duration_sec()?.toFloat().orZero()
        this.usedPlan = parsedPlan

        this.isNotPendingOwner = isNotPendingOwner
        this.ownerStatus = ownerStatus
        this.hasChildrenBookings = false
        this.childrenBookings = ArrayList()

        this.recurringBookingEnabled = resource.fragments().resourceFragment().can_have_recurring_bookings() ?: false
        this.recurrence = gqlData.recurrence()?.parseRecurrence()
    }

    /**
     * Same mapping as the HomeScreenQuery constructor, applied to a single BookingQuery result; a
     * missing resource leaves all fields at their defaults.
     */
    constructor(gqlData: BookingQuery.Booking, userId: Int) {
        val resource = gqlData.resource() ?: return

        val parsedParticipants = gqlData.toParticipants()

        val onlineMeeting = gqlData.online_meeting()?.getOrNull(0)

        val parsedInvitation = getInvitationStatus(gqlData, userId, parsedParticipants)
        val isNotPendingOwner = parsedInvitation.first
        val ownerStatus = parsedInvitation.second

        val planUsedElement = gqlData.plan_usage()?.getOrNull(0)
        val parsedPlan = planUsedElement?.plan().toMemberPlan()

        this.bookingId = AppUtil.parseStringToInt(gqlData.booking_id())
        this.bookingType = gqlData.resource()!!.fragments().resourceFragment().booked_as().rawValue().lowercase(Locale.getDefault())
        this.bookingTitle = gqlData.title()
        this.notes = gqlData.notes()
        this.userId = AppUtil.parseStringToInt(gqlData.user()?.fragments()?.userFragment()?.user_id() ?: "")
        this.wsId = AppUtil.parseStringToInt(gqlData.resource()?.fragments()?.resourceFragment()?.resource_id() ?: "")
        this.wsName = gqlData.resource()?.fragments()?.resourceFragment()?.name() ?: ""
        this.durationInSeconds = gqlData.end_timestamp() - gqlData.start_timestamp()

        this.checkinTime = gqlData.start_timestamp()
        this.checkoutTime = gqlData.end_timestamp()
        this.endedTime = gqlData.ended_timestamp() ?: 0

        this.costTotal = gqlData.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTotalLocal = gqlData.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTax = gqlData.cost()?.tax_amount()?.toFloat() ?: 0f

        this.planId = parsedPlan.planId
        this.planName = parsedPlan.planName
        this.planType = planUsedElement?.type().toMemberPlanType()
        this.planCreditUsed = planUsedElement?.credit_used()?.toFloat().orZero()

        this.skypeUrl = onlineMeeting?.join_url()
        this.skypeTollNumber = onlineMeeting?.toll_number()
        this.skypeTollFreeNumber = onlineMeeting?.toll_free_number()
        this.skypePassCode = onlineMeeting?.pass_code()

        this.participants = ArrayList(parsedParticipants)
        this.wsImageUrl = resource.fragments().resourceFragment().image().large()
        this.maximumBooking = resource.fragments().resourceFragment().max_booking_duration_sec()?.toFloat().orZero()
        this.usedPlan = parsedPlan

        this.isNotPendingOwner = isNotPendingOwner
        this.ownerStatus = ownerStatus
        this.hasChildrenBookings = false
        this.childrenBookings = ArrayList()

        this.recurringBookingEnabled = resource.fragments().resourceFragment().can_have_recurring_bookings() ?: false
        this.recurrence = gqlData.recurrence()?.parseRecurrence()
    }

    /**
     * Besides a missing resource, this also returns early with default fields when the result has
     * no user or no cost.
     */
    constructor(gqlData: BookingSetInviteeStatusMutation.BookingSetInviteeStatus, userId: Int) {
        val resource = gqlData.resource() ?: return
        gqlData.user() ?: return
        gqlData.cost() ?: return

        val parsedParticipants = gqlData.toParticipants()

        val onlineMeeting = gqlData.online_meeting()?.getOrNull(0)

        val parsedInvitation = getInvitationStatus(gqlData, userId, parsedParticipants)
        val isNotPendingOwner = parsedInvitation.first
        val ownerStatus = parsedInvitation.second

        val planUsedElement = gqlData.plan_usage()?.getOrNull(0)
        val parsedPlan = planUsedElement?.plan().toMemberPlan()

        this.bookingId = AppUtil.parseStringToInt(gqlData.booking_id())
        this.bookingType = gqlData.resource()!!.fragments().resourceFragment().booked_as().rawValue().lowercase(Locale.getDefault())
        this.bookingTitle = gqlData.title()
        this.notes = gqlData.notes()
        this.userId = AppUtil.parseStringToInt(gqlData.user()?.fragments()?.userFragment()?.user_id() ?: "")
        this.wsId = AppUtil.parseStringToInt(gqlData.resource()?.fragments()?.resourceFragment()?.resource_id() ?: "")
        this.wsName = gqlData.resource()?.fragments()?.resourceFragment()?.name() ?: ""
        this.durationInSeconds = gqlData.end_timestamp() - gqlData.start_timestamp()

        this.checkinTime = gqlData.start_timestamp()
        this.checkoutTime = gqlData.end_timestamp()
        this.endedTime = gqlData.ended_timestamp() ?: 0

        this.costTotal = gqlData.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTotalLocal = gqlData.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTax = gqlData.cost()?.tax_amount()?.toFloat() ?: 0f

        this.planId = parsedPlan.planId
        this.planName = parsedPlan.planName
        this.planType = planUsedElement?.type().toMemberPlanType()
        this.planCreditUsed = planUsedElement?.credit_used()?.toFloat().orZero()

        this.skypeUrl = onlineMeeting?.join_url()
        this.skypeTollNumber = onlineMeeting?.toll_number()
        this.skypeTollFreeNumber = onlineMeeting?.toll_free_number()
        this.skypePassCode = onlineMeeting?.pass_code()

        this.participants = ArrayList(parsedParticipants)
        this.wsImageUrl = resource.fragments().resourceFragment().image().large()
        this.maximumBooking = resource.fragments().resourceFragment().max_booking_duration_sec()?.toFloat().orZero()
        this.usedPlan = parsedPlan

        this.isNotPendingOwner = isNotPendingOwner
        this.ownerStatus = ownerStatus
        this.hasChildrenBookings = false
        this.childrenBookings = ArrayList()

        this.recurringBookingEnabled = resource.fragments().resourceFragment().can_have_recurring_bookings() ?: false
        this.recurrence = gqlData.recurrence()?.parseRecurrence()
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field in one place without the other shifts every later read.
     */
    constructor(`in`: Parcel) {
        bookingId = `in`.readInt()
        bookingType = `in`.readString() ?: ""
        bookingTitle = `in`.readString()
        notes = `in`.readString()
        maximumBooking = `in`.readFloat()
        hasChildrenBookings = `in`.readByte().toInt() == 1
        childrenBookings = ArrayList()
        // The child list is always read and is then dropped to null when the flag says there are
        // no children.
        `in`.readTypedList(childrenBookings!!, BookingInfo.CREATOR)
        if (!hasChildrenBookings) {
            childrenBookings = null
        }

        userId = `in`.readInt()
        wsId = `in`.readInt()
        wsName = `in`.readString()

        durationInSeconds = `in`.readInt()

        checkinTime = `in`.readInt()
        checkoutTime = `in`.readInt()
        endedTime = `in`.readInt()

        costTotal = `in`.readFloat()
        costTotalLocal = `in`.readFloat()
        costTax = `in`.readFloat()

        planName = `in`.readString()
        planId = `in`.readInt()
        // Written as the enum constant's name, so renaming a MemberPlan.Type constant breaks
        // reading any Parcel written with the old name.
        planType = MemberPlan.Type.valueOf(`in`.readString() ?: "")
        planCreditUsed = `in`.readFloat()

        participants = ArrayList()
        `in`.readTypedList(participants, Participant.CREATOR)

        wsImageUrl = `in`.readString()

        // Uses MemberPlan's class loader so the nested Parcelable can be rebuilt; the recurrence
        // below is read the same way with its own class loader.
        usedPlan = `in`.readParcelable(MemberPlan::class.java.classLoader)

        skypeUrl = `in`.readString()
        skypeTollNumber = `in`.readString()
        skypeTollFreeNumber = `in`.readString()
        skypePassCode = `in`.readString()

        isNotPendingOwner = `in`.readByte().toInt() == 1
        ownerStatus = `in`.readInt()

        recurringBookingEnabled = `in`.readByte().toInt() == 1
        recurrence = `in`.readParcelable(BookingRecurrence::class.java.classLoader)
    }

    override fun describeContents() = 0

    /**
     * Writes each field except wsImageCache, in the order the Parcel constructor reads them;
     * booleans are written as a byte of 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(bookingId)
        dest.writeString(bookingType)
        dest.writeString(bookingTitle)
        dest.writeString(notes)
        dest.writeFloat(maximumBooking)
        // This flag must come before the list so the reader knows whether to keep the list it
        // reads next.
        dest.writeByte((if (hasChildrenBookings) 1 else 0).toByte())
        dest.writeTypedList(childrenBookings)

        dest.writeInt(userId)
        dest.writeInt(wsId)
        dest.writeString(wsName)

        dest.writeInt(durationInSeconds)

        dest.writeInt(checkinTime)
        dest.writeInt(checkoutTime)
        dest.writeInt(endedTime)

        dest.writeFloat(costTotal)
        dest.writeFloat(costTotalLocal)
        dest.writeFloat(costTax)

        dest.writeString(planName)
        dest.writeInt(planId)
        dest.writeString(planType.name)
        dest.writeFloat(planCreditUsed)

        dest.writeTypedList(participants)

        dest.writeString(wsImageUrl)

        // The same flags are passed on to the nested plan and recurrence Parcelables.
        dest.writeParcelable(usedPlan, flags)

        dest.writeString(skypeUrl)
        dest.writeString(skypeTollNumber)
        dest.writeString(skypeTollFreeNumber)
        dest.writeString(skypePassCode)

        dest.writeByte((if (isNotPendingOwner) 1 else 0).toByte())
        dest.writeInt(ownerStatus)

        dest.writeByte((if (recurringBookingEnabled) 1 else 0).toByte())
        dest.writeParcelable(recurrence, flags)
    }

    /**
     * Builds a multi-booking total: the first call stores a copy of this booking as child 0, and
     * every call appends the given booking and adds its costs and used credit to this one. For
     * example, with a cost of 10 here, adding a booking costing 5 leaves two children, costing 10
     * and 5, and a costTotal of 15. The duration and times are not combined.
     */
    fun addChildrenBooking(booking: BookingInfo) {
        if (!hasChildrenBookings) {
            // the first child is a copy of this booking itself
            val cloneSelfParcel = Parcel.obtain()
            // The copy is made through a Parcel write and read before hasChildrenBookings is set,
            // so child 0 carries no children of its own and is a separate object from this
            // booking.
            this.writeToParcel(cloneSelfParcel, 0)
            cloneSelfParcel.setDataPosition(0)
            val cloneSelf = CREATOR.createFromParcel(cloneSelfParcel)
            // The copy has already been read out, so the Parcel can be returned to the pool here.
            cloneSelfParcel.recycle()

            hasChildrenBookings = true
            childrenBookings = ArrayList()
            childrenBookings!!.add(cloneSelf)
        }

        childrenBookings!!.add(booking)

        costTotal += booking.costTotal
        costTotalLocal += booking.costTotalLocal
        costTax += booking.costTax

        planCreditUsed += booking.planCreditUsed
    }

    /**
     * Converts the stored whole-second duration: 5400 seconds gives 90.0 minutes or 1.5 hours.
     * Other units throw IllegalArgumentException, like the companion version.
     */
    fun durationAs(timeUnit: TimeUnit): Float {
        return when {
            TimeUnit.SECONDS == timeUnit -> this.durationInSeconds.toFloat()
            TimeUnit.MINUTES == timeUnit -> this.durationInSeconds / 60.0f
            TimeUnit.HOURS == timeUnit -> this.durationInSeconds / 3600.0f
            else -> throw IllegalArgumentException("Only supports seconds, minutes and hours")
        }
    }

    fun getBookingTimeString(context: Context): String {
        // Times are shown in the venue's time zone, found from the workspace id, not in the
        // device's zone.
        val zid = AppUtil.getVenueTimezone(
            context,
            VenueLocation.getLocationFromWorkspaceId(this.wsId)
        )
        val start: String =
            AppUtil.timeString(context, AppUtil.getDayMinutes(context,this.checkinTime, zid))
        // The end time goes through getDayMinutesWithHour0As24, while the start uses
        // getDayMinutes.
        val end: String = AppUtil.timeString(
            context,
            AppUtil.getDayMinutesWithHour0As24(context,this.checkoutTime, zid)
        )
        // The result has the form "start - end", with each part formatted by AppUtil.timeString.
        return "$start - $end"
    }
}
