/*
 * Holds one subscription plan for a venue member or an organization, built either from a server
 * JSON object or from a Parcel, and written back to a Parcel with writeToParcel. The JSON
 * constructor turns missing or special values into sentinels: -1 credit for unlimited, -1 expiry
 * for no end, and -1 ids for unset links. Instance helpers read those sentinels to answer
 * questions about plan type, period, price and space coverage. Companion functions filter lists of
 * plans by workspace, time window or location, and build display names and strings. The plan-name
 * helpers read the venue location list that APIVenueService keeps.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import java.text.DecimalFormat

import org.json.JSONObject

import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Parcelable class to hold a member plan
 */
class MemberPlan : Parcelable{

    /**
     * Set from "parent_id" in JSON; -1 when absent.
     */
    var parentId : Int = -1
    /**
     * A negative value means unlimited credit, which isUnlimitedCredit and filterMemberPlans rely
     * on. The JSON constructor stores -1 only for the literal "unlimited".
     */
    var credit : Float = -1f
    /**
     * Tells whether credit counts days, hours or money; any unrecognised unit falls back to MONEY.
     */
    var creditUnit : CreditUnit = CreditUnit.MONEY
    /**
     * Together with wsTypeId, a negative value on both means the plan covers every space (see
     * isForAllSpaces).
     */
    var wsId: Int = -1
    var wsTypeId: Int = -1  // workspace type id
    /**
     * A positive value marks a member plan in getPlanType, unless opId is also positive.
     */
    var mpId: Int = -1
    var opId: Int = -1  // used for organizational plans
    /**
     * Filled from JSON only when opId is zero or more, and otherwise stays -1.
     */
    var orgId: Int = -1
    /**
     * Start timestamp; filterMemberPlans requires it to be at or before the check-in time.
     */
    var effectiveDate: Int = -1
    /**
     * End timestamp; the JSON constructor turns any value of zero or less into -1, which
     * filterMemberPlans treats as having no end.
     */
    var expiryDate: Int = -1
    /**
     * Compared without regard to case against PERIOD_ONCE, PERIOD_MONTH and PERIOD_YEAR.
     */
    var period: String = ""
    var accessArrayList: ArrayList<Access> = ArrayList()
    var subscriberArrayList: ArrayList<Subscriber> = ArrayList()
    var teamName: String = ""

    /**
     * Not read from JSON, so a plan built from JSON keeps true; only the Parcel path restores
     * another value.
     */
    var isPlanAdmin = true

    /**
     * Defaults to 0 here, but the JSON constructor stores -1 when "plan_id" is missing.
     */
    var planId: Int = 0
    var planName : String? = null
    var planNameShort : String? = null
    var description : String? = null
    var venueId : Int = 0
    /**
     * -1 means the plan is not tied to one location; filterMemberPlanByLocation keeps such plans
     * for every location.
     */
    var locationId : Int = 0
    var parentName : String? = null
    var parentDescription : String? = null
    var workspaceType : String? = null
    /**
     * Read from "end_days"; hasFixedContractDuration treats both positive values and -1 as a fixed
     * term.
     */
    var durationInDays : Int = 0
    var creditUsed : Float = 0f
    var creditRemaining : Float = 0f
    var planPrice : Float = 0f
    var price : Float = 0f
    var total: Float = 0f
    var status : Int = 0
    var privatePlan : Int = 0
    var setupFee : String? = null
    var deposit : String? = null
    var specialTerms : String? = null
    var restrictions : String? = null
    var planRestrictions : String? = null
    var cancellationPolicy : String? = null
    var planTerms : String? = null
    var individualUsage : Int= 0
    /**
     * A percentage of planPrice, as used by priceAfterDiscount.
     */
    var discount : Float = 0f
    var memberDiscount: Float = 0f

    constructor()  {
    }

    // Reads the fields in the same order as writeToParcel writes them
    constructor(parcel: Parcel) {
        planId = parcel.readInt()
        planName = parcel.readString()
        planNameShort = parcel.readString()
        description = parcel.readString()
        venueId = parcel.readInt()
        locationId = parcel.readInt()

        parentId = parcel.readInt()
        parentName = parcel.readString()
        parentDescription = parcel.readString()
        credit = parcel.readFloat()
        // writeToParcel stores creditUnit.name, so valueOf gets an exact enum name back; the !!
        // relies on that string never being null.
        creditUnit = CreditUnit.valueOf(parcel.readString()!!)
        workspaceType = parcel.readString()
        wsId = parcel.readInt()
        wsTypeId = parcel.readInt()
        mpId = parcel.readInt()
        opId = parcel.readInt()
        orgId = parcel.readInt()
        effectiveDate = parcel.readInt()
        expiryDate = parcel.readInt()
        durationInDays = parcel.readInt()
        creditUsed = parcel.readFloat()
        creditRemaining = parcel.readFloat()
        // period and teamName are non-null fields and are always written, so the !! here matches
        // what writeToParcel stores.
        period = parcel.readString()!!
        planPrice = parcel.readFloat()
        price = parcel.readFloat()
        total = parcel.readFloat()
        status = parcel.readInt()
        privatePlan = parcel.readInt()
        setupFee = parcel.readString()
        deposit = parcel.readString()
        specialTerms = parcel.readString()
        restrictions = parcel.readString()
        planRestrictions = parcel.readString()
        cancellationPolicy = parcel.readString()
        planTerms = parcel.readString()
        individualUsage = parcel.readInt()

        discount = parcel.readFloat()
        memberDiscount = parcel.readFloat()
        accessArrayList = ArrayList()
        // The lists must be read with the same CREATOR types and in the same order that
        // writeTypedList used.
        parcel.readTypedList(accessArrayList, Access.CREATOR)
        subscriberArrayList = ArrayList()
        parcel.readTypedList(subscriberArrayList, Subscriber.CREATOR)
        // The boolean travels as one byte, 1 or 0.
        isPlanAdmin = parcel.readByte().toInt() != 0
        teamName = parcel.readString()!!
    }

    constructor(userPlanJson: JSONObject) {

        planId = userPlanJson.optInt("plan_id", -1)
        planName = userPlanJson.optString("name", "")
        planNameShort = userPlanJson.optString("plan_name", "")
        description = userPlanJson.optString("description", "")
        venueId = userPlanJson.optInt("venue_id", -1)
        locationId = userPlanJson.optInt("location_id", -1)

        // A missing "credit" yields "-1", which is not "unlimited". optDouble then finds no key
        // and returns 0.0, so a missing credit becomes 0, not unlimited. A numeric credit such as
        // 12.5 is stored as 12.5f.
        val creditString = userPlanJson.optString("credit", "-1")
        if ("unlimited".compareTo(creditString.toLowerCase()) != 0) {
            credit = userPlanJson.optDouble("credit", 0.0).toFloat()
        }
        else {
            credit = -1f
        }
        // Lowercasing first makes "Days" or "HOURS" match; for example "Days" → DAY, "" → MONEY.
        creditUnit = unitToEnum((userPlanJson.optString("unit", "")).toLowerCase())
        parentId = userPlanJson.optInt("parent_id", -1)
        parentName = null
        parentDescription = null
        workspaceType = userPlanJson.optString("workspace_type", "")
        wsId = userPlanJson.optInt("ws_id", -1)
        wsTypeId = userPlanJson.optInt("ws_type_id", -1)
        mpId = userPlanJson.optInt("mp_id", -1)
        opId = userPlanJson.optInt("op_id", -1)
        // orgId is read only for organizational plans, that is when op_id is present and not
        // negative.
        if (opId >=0) {
            orgId = userPlanJson.optInt("org_id", -1)
        }
        effectiveDate = userPlanJson.optInt("start_timestamp", -1)
        expiryDate = userPlanJson.optInt("end_timestamp", -1)
        // Values 0 and below collapse to -1, so later code needs to test for only one "no end"
        // value.
        if (expiryDate <= 0) {
            expiryDate = -1
        }
        durationInDays = userPlanJson.optInt("end_days", 0)
        // If "usage" exists but is not a JSON object, optJSONObject gives null and the chained
        // optDouble throws. The catch logs it and leaves creditUsed and creditRemaining at 0.
        try {
            if (userPlanJson.has("usage"))  {
                creditUsed = userPlanJson.optJSONObject("usage").optDouble("used", 0.0).toFloat()
                creditRemaining = userPlanJson.optJSONObject("usage").optDouble("remaining", 0.0).toFloat()
            }
        }
        catch (e: NullPointerException){
            Log.i("memberplan", "null pointer")
        }
        period = userPlanJson.optString("period","")
        discount = userPlanJson.optDouble("discount", 0.0).toFloat()
        memberDiscount = userPlanJson.optDouble("member_discount", 0.0).toFloat()
        planPrice = userPlanJson.optDouble("plan_price", 0.0).toFloat()
        price = userPlanJson.optDouble("price", 0.0).toFloat()
        total = userPlanJson.optDouble("total", 0.0).toFloat()
        status = userPlanJson.optInt("status", 0)
        privatePlan = userPlanJson.optInt("private", 0)
        // The list is rebuilt on every construction, so a plan with no "access" key ends with an
        // empty list rather than a shared one.
        accessArrayList = ArrayList()
        if (userPlanJson.has("access")) {
            val accessJSONArray = userPlanJson.optJSONArray("access")
            if (accessJSONArray != null) {
                val arrayLength = accessJSONArray.length()
                for (i in 0 until arrayLength) {
                    val accessJSONObject = accessJSONArray.optJSONObject(i)
                    // Each array element goes to the Access JSON constructor as is, including a
                    // null when the element is not an object.
                    accessArrayList.add(Access(accessJSONObject))
                }
            }
        }
        subscriberArrayList = ArrayList()
        if (userPlanJson.has("people")) {
            val subsJSONArray = userPlanJson.optJSONArray("people")
            if (subsJSONArray != null) {
                val arrayLength = subsJSONArray.length()
                for (i in 0 until arrayLength) {
                    val subsJSONObject = subsJSONArray.optJSONObject(i)
                    subscriberArrayList.add(Subscriber(subsJSONObject))
                }
            }
        }

        // These four fields are set only when their key exists, so setupFee, deposit and
        // specialTerms stay null and individualUsage stays 0 when absent. The restrictions and
        // terms fields below default to "".
        if (userPlanJson.has("setup_fee")) {
            setupFee = userPlanJson.optString("setup_fee")
        }
        if (userPlanJson.has("deposit")) {
            deposit = userPlanJson.optString("deposit")
        }
        if (userPlanJson.has("terms")) {
            specialTerms = userPlanJson.optString("terms")
        }
        if (userPlanJson.has("individual_usage")) {
            individualUsage = userPlanJson.optInt("individual_usage")
        }

        restrictions = userPlanJson.optString("restrictions", "")
        planRestrictions = userPlanJson.optString("plan_restrictions", "")
        cancellationPolicy = userPlanJson.optString("cancellation_policy", "")
        planTerms = userPlanJson.optString("plan_terms", "")

        teamName = userPlanJson.optString("organization_name", "")
    }

    /**
     * Organization takes priority: a plan with both opId 3 and mpId 5 reports ORGANIZATION. Ids of
     * 0 or below count as unset.
     */
    fun getPlanType(): Type {
        return if (opId > 0) {
            Type.ORGANIZATION
        }
        else if (mpId > 0) {
            Type.MEMBER
        }
        else Type.NO_PLAN
    }

    fun isUnlimitedCredit(): Boolean {
        return credit < 0
    }

    fun isForAllSpaces(): Boolean {
        // Both ids must be negative; a plan with wsId -1 but wsTypeId 4 is tied to a workspace
        // type and is not all-spaces.
        return wsId < 0 && wsTypeId < 0
    }

    fun isOneOffPlan() : Boolean {
        return PERIOD_ONCE.equals(period, true)
    }

    fun isMonthlyPlan() : Boolean {
        return PERIOD_MONTH.equals(period, true)
    }

    fun isYearlyPlan() : Boolean {
        return PERIOD_YEAR.equals(period, true)
    }

    /**
     * The match is exact and case-sensitive, so callers pass a lowercased unit as the JSON
     * constructor does.
     */
    fun unitToEnum(unit: String) : CreditUnit {
        return if (unit.compareTo("days") == 0) {
            CreditUnit.DAY
        }
        else if (unit.compareTo("hours") == 0) {
            CreditUnit.HOUR
        }
        else CreditUnit.MONEY
    }

    enum class CreditUnit {
        DAY, HOUR, MONEY
    }

    enum class Type {
        NO_PLAN, ORGANIZATION, MEMBER
    }

    /**
     * Returns "mo" or "yr" for monthly and yearly plans; any other period comes back unchanged,
     * for example "Once".
     */
    fun timePeriodShort(): String {
        return if (isMonthlyPlan()) {
            "mo"
        } else if (isYearlyPlan()) {
            "yr"
        } else period
    }

    fun timePeriodReadable() : String {
        // Monthly and yearly text reuses period as stored, so "Month" gives "Monthly plan".
        var timePeriodStr = if (isMonthlyPlan() || isYearlyPlan()) {
            "$period" + "ly plan"
        }
        else if (isOneOffPlan()) {
            "One-time charge"
        }
        else {
            period
        }
        if (durationInDays > 0) {
            // With durationInDays 30 the result becomes "Monthly plan\nExpires after 30 days"; 0
            // or -1 adds nothing.
            timePeriodStr += "\nExpires after $durationInDays days"
        }
        return timePeriodStr
    }

    fun hasFixedContractDuration() : Boolean {
        return durationInDays > 0 || durationInDays == -1
    }

    fun priceAfterDiscount() : Float {
        // discount is a percentage. With planPrice 200 and discount 15, the result is 200 -
        // 15/100*200 = 170. Division runs before multiplication, left to right, on floats.
        return planPrice - discount / 100 * planPrice
    }

    @JvmOverloads
    fun getActualPriceFormatted(currency: String, priceMultiplier: Int = 1) : String {
        // Uses total, not planPrice or price; a multiplier of 3 on total 40 formats 120.
        return AppUtil.formatCurrency(currency, total * priceMultiplier)
    }

    fun getActualSalePriceFormatted(currency: String) : String {
        // Formats price without any multiplier or discount.
        return AppUtil.formatCurrency(currency, price)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order here is the contract for the Parcel constructor; adding or moving a
        // field needs the same change there.
        dest.writeInt(planId)
        dest.writeString(planName)
        dest.writeString(planNameShort)
        dest.writeString(description)
        dest.writeInt(venueId)
        dest.writeInt(locationId)

        dest.writeInt(parentId)
        dest.writeString(parentName)
        dest.writeString(parentDescription)
        dest.writeFloat(credit)
        dest.writeString(creditUnit.name)
        dest.writeString(workspaceType)
        dest.writeInt(wsId)
        dest.writeInt(wsTypeId)
        dest.writeInt(mpId)
        dest.writeInt(opId)
        dest.writeInt(orgId)
        dest.writeInt(effectiveDate)
        dest.writeInt(expiryDate)
        dest.writeInt(durationInDays)
        dest.writeFloat(creditUsed)
        dest.writeFloat(creditRemaining)
        dest.writeString(period)
        dest.writeFloat(planPrice)
        dest.writeFloat(price)
        dest.writeFloat(total)
        dest.writeInt(status)
        dest.writeInt(privatePlan)
        dest.writeString(setupFee)
        dest.writeString(deposit)
        dest.writeString(specialTerms)
        dest.writeString(restrictions)
        dest.writeString(planRestrictions)
        dest.writeString(cancellationPolicy)
        dest.writeString(planTerms)
        dest.writeInt(individualUsage)

        dest.writeFloat(discount)
        dest.writeFloat(memberDiscount)
        dest.writeTypedList(accessArrayList)
        dest.writeTypedList(subscriberArrayList)
        // Written as a byte so the reader can compare it with 0.
        dest.writeByte(if (isPlanAdmin) 1 else  0)
        dest.writeString(teamName)
    }

    companion object {
        // Parcelable creator object
        @JvmField
        val CREATOR: Parcelable.Creator<MemberPlan> = object : Parcelable.Creator<MemberPlan> {
            override fun createFromParcel(parcel: Parcel): MemberPlan {
                return MemberPlan(parcel)
            }

            override fun newArray(size: Int): Array<MemberPlan?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Public mutable status codes; nothing in this class reads them.
         */
        var MEMBERPLAN_ACCEPTED = 1
        var MEMBERPLAN_PENDING = 2
        var MEMBERPLAN_DECLINED = 3

        /**
         * The setters are private, so outside code can read these period names but not change
         * them.
         */
        var PERIOD_ONCE: String = "Once"
            private set
        var PERIOD_MONTH: String = "Month"
            private set
        var PERIOD_YEAR: String = "Year"
            private set
        var NO_PLAN_ID: Int = -1
            private set

        // Filter memberplan
        // By checking workspace time interval
        fun filterMemberPlans(workspace: Workspace?, plans: List<MemberPlan>?
                              , checkinTime: Int, checkoutTime: Int): ArrayList<MemberPlan> {
            // Returns a new list in every case; when plans or workspace is null it comes back
            // empty.
            val filteredMemberPlanArrayList = ArrayList<MemberPlan>()

            if (plans == null) {
                return filteredMemberPlanArrayList
            }
            if (workspace != null) {
                plans.forEach {memberplan ->
                    if (memberplan.wsId == workspace.wsId || memberplan.workspaceType!!.toLowerCase().contains(workspace.type.toLowerCase()) || memberplan.isForAllSpaces()) {
                        // The plan must start by check-in and, unless expiry is -1 or 0, end at or
                        // after checkout. It must also still offer credit or a member discount.
                        // For example, a plan with effective 100, expiry 500 and credit 2 passes
                        // for check-in 200 and checkout 400, and fails for checkout 600.
                        if (memberplan.effectiveDate <= checkinTime &&
                                //If end timestamp is using -1, it will not be filtered
                                ((memberplan.expiryDate > 0 && memberplan.expiryDate >= checkoutTime) || memberplan.expiryDate <= 0) &&
                                (memberplan.credit != 0f || memberplan.memberDiscount != 0f)) {
                            // Day-based plans are kept only with unlimited credit; a plan with 2
                            // DAY credits is dropped, while 2 HOUR credits pass.
                            if (memberplan.creditUnit != CreditUnit.DAY || memberplan.isUnlimitedCredit()) {
                                filteredMemberPlanArrayList.add(memberplan)
                                }
                        }
                    }
                }
            }
            return filteredMemberPlanArrayList
        }

        fun filterMemberPlanByLocation(plans: ArrayList<MemberPlan>, locationId: Int) : ArrayList<MemberPlan> {
            val filteredMemberPlanArrayList = ArrayList<MemberPlan>()
            // Keeps plans for the given location plus plans with locationId -1, which apply to all
            // locations; input order is preserved.
            plans.forEach {memberPlan ->
                if (memberPlan.locationId == -1) {
                    filteredMemberPlanArrayList.add(memberPlan)
                } else if (memberPlan.locationId == locationId) {
                    filteredMemberPlanArrayList.add(memberPlan)
                }
            }
            return filteredMemberPlanArrayList
        }

        /**
         * Matching is exact and case-sensitive, so "Member" falls through to NO_PLAN, as do null
         * and "".
         */
        fun getPlanType(planType: String?) : Type {
            if (planType == null || planType.compareTo("") == 0) {
                return Type.NO_PLAN
            }
            else if (planType.compareTo("member") == 0) {
                return Type.MEMBER
            }
            else if (planType.compareTo("organization") == 0) {
                return Type.ORGANIZATION
            }
            return Type.NO_PLAN
        }

        /**
         * Reverses getPlanType(String); NO_PLAN maps back to "", which getPlanType reads as
         * NO_PLAN again.
         */
        fun getPlanTypeString(planType: Type) : String {
            if (planType == Type.NO_PLAN) {
                return ""
            }
            else if (planType == Type.MEMBER) {
                return "member"
            }
            else if (planType == Type.ORGANIZATION) {
                return "organization"
            }
            else return ""
        }

        fun getPlanName(name: String, locationId: String?): String {
            // A null or blank-like id becomes -1, meaning no location suffix. Any other value must
            // be numeric, or Integer.parseInt throws NumberFormatException.
            val locId: Int = if (locationId != null && !AppUtil.isNull(locationId)) {
                Integer.parseInt(locationId)
            }
            else {
                -1
            }
            return getPlanName(name, locId)
        }

        // only display the location if the venue has multiple locations
        fun getPlanName(name: String, locationId: Int): String {
            // Reads the venue location list shared through APIVenueService, so the result depends
            // on that list having been loaded.
            val venueLocations = APIVenueService.venueLocations
            // With a single location, or no loaded list, the plain name is returned.
            if (venueLocations != null && venueLocations.size > 1 ) {
                if (locationId == -1) {
                    return name
                }
                // An id that has no matching VenueLocation also falls back to the plain name.
                val venueLocation = VenueLocation.getVenueLocation(locationId)
                if (venueLocation != null) {
                    // For example, a plan name "Desk" and a location named "North" give "Desk @
                    // North".
                    return name + " @ " + venueLocation.name
                }
            }
            return name
        }

        fun getDiscountInString(discount: Int) : String
        {
            return if ( discount > 0) {
                val twoDecimalFormat = DecimalFormat("#.##")
                "${twoDecimalFormat.format(discount)}% discount on extra usage"
            }
            else ""
        }
    }
}
