/*
 * Holds one booking allowance together with the account it belongs to, and passes it between
 * Android components as a Parcelable. Instances come from the empty constructor, the
 * account/type/user constructor, the commit-mutation or draft-query result pairs, or a Parcel. The
 * two query constructors map their fields identically. writeToParcel and the Parcel constructor
 * share one fixed field order that differs from the declaration order, so any field that is added
 * or moved must change in both together.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

import prilatia.net.optixapp.BookingsCommitQueryMutation
import prilatia.net.optixapp.BookingsDraftQuery
import prilatia.net.optixapp.utilities.AppUtil

class Allowance : Parcelable {
    var allowanceId: String = ""
    var name: String = ""
    var description: String = ""
    var origin: String = ""
    var unit: String = ""
    var type: String = ""
    var subscriptionType: String = ""
    var userName: String = ""
    var accountId: Int = 0
    var discount: Double = 0.0
    var startTime: Int = 0
    var endTime: Int = 0
    var isUnlimited: Boolean = false
    var total: Double = 0.0
    var available: Double = 0.0

    constructor()

    /**
     * Only the account fields are filled; allowanceId, the amounts and the times keep their
     * defaults of empty string, 0 or false.
     */
    constructor(accountId: Int, type: String, userName: String) {
        this.type = type
        this.userName = userName
        this.accountId = accountId
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null string becomes empty,
     * and any non-zero byte means unlimited.
     */
    constructor(parcel: Parcel) {
        allowanceId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        origin = parcel.readString() ?: ""
        discount = parcel.readDouble()
        startTime = parcel.readInt()
        endTime = parcel.readInt()
        isUnlimited = parcel.readByte() != 0.toByte()
        total = parcel.readDouble()
        available = parcel.readDouble()
        unit = parcel.readString() ?: ""
        accountId = parcel.readInt()
        type = parcel.readString() ?: ""
        subscriptionType = parcel.readString() ?: ""
        userName = parcel.readString() ?: ""
    }

    /**
     * A missing total or available becomes 0.0. subscriptionType and userName are set only when
     * the allowance has a plan subscription, so without one both stay empty even though the
     * account has a name.
     */
    constructor(allowance: BookingsCommitQueryMutation.Allowance1, account: BookingsCommitQueryMutation.Account2) {
        this.allowanceId = allowance.allowance_id()
        this.name = allowance.name()
        this.description = allowance.description()
        this.origin = allowance.origin()
        this.discount = allowance.discount()
        this.startTime = allowance.start_timestamp()
        this.endTime = allowance.end_timestamp()
        this.isUnlimited = allowance.is_unlimited()
        this.total = allowance.total() ?: 0.0
        this.available = allowance.available() ?: 0.0
        this.unit = allowance.unit()
        this.accountId = AppUtil.parseStringToInt(account.account_id())
        this.type = account.type()
        val plan_subscription = allowance.plan_subscription()
        if (plan_subscription != null) {
            this.subscriptionType = plan_subscription.subscription_type().toString()
            this.userName = account.name()
        }
    }

    /**
     * Uses the same mapping as the commit-mutation constructor, applied to the draft-query result
     * types.
     */
    constructor(allowance: BookingsDraftQuery.Allowance1, account: BookingsDraftQuery.Account2) {
        this.allowanceId = allowance.allowance_id()
        this.name = allowance.name()
        this.description = allowance.description()
        this.origin = allowance.origin()
        this.discount = allowance.discount()
        this.startTime = allowance.start_timestamp()
        this.endTime = allowance.end_timestamp()
        this.isUnlimited = allowance.is_unlimited()
        this.total = allowance.total() ?: 0.0
        this.available = allowance.available() ?: 0.0
        this.unit = allowance.unit()
        this.accountId = AppUtil.parseStringToInt(account.account_id())
        this.type = account.type()
        val plan_subscription = allowance.plan_subscription()
        if (plan_subscription != null) {
            this.subscriptionType = plan_subscription.subscription_type().toString()
            this.userName = account.name()
        }
    }

    /**
     * The order of these writes defines the parcel layout that the Parcel constructor reads back;
     * isUnlimited is written as byte 1 or 0, so true travels as 1 and reads back as true.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(allowanceId)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeString(origin)
        dest.writeDouble(discount)
        dest.writeInt(startTime)
        dest.writeInt(endTime)
        dest.writeByte((if (isUnlimited) 1 else 0).toByte())
        dest.writeDouble(total)
        dest.writeDouble(available)
        dest.writeString(unit)
        dest.writeInt(accountId)
        dest.writeString(type)
        dest.writeString(subscriptionType)
        dest.writeString(userName)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        const val TEAM_SHARED = "TEAM_SHARED"
        const val TEAM_INDIVIDUAL = "TEAM_INDIVIDUAL"
        const val TEAM_ALLOWANCE = "Team"
        const val MEMBER_ALLOWANCE = "Member"

        @JvmField
        val CREATOR: Parcelable.Creator<Allowance> = object : Parcelable.Creator<Allowance> {
            override fun createFromParcel(parcel: Parcel): Allowance {
                return Allowance(parcel)
            }

            override fun newArray(size: Int): Array<Allowance?> {
                return arrayOfNulls(size)
            }
        }
    }
}
