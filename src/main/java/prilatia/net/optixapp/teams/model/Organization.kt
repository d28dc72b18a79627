/*
 * Holds one team, parsed from the server's JSON, serialized by Gson through its @Expose fields, or
 * passed between screens as a Parcelable. Both secondary constructors replace a missing string
 * with a default, so no field ends up null. The order writeToParcel writes in must exactly match
 * the order the private constructor reads in.
 */
package prilatia.net.optixapp.teams.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import prilatia.net.optixapp.dataModels.optText

/**
 * A team (organization) of members. The member's role flags are the server's "0"/"1" strings.
 */
data class Organization(
    @JvmField @Expose @SerializedName("organization_id") val organizationId: Int,
    @JvmField @Expose val name: String,
    @JvmField @Expose val logo: String,
    @JvmField @Expose val description: String,
    @JvmField @Expose @SerializedName("membership_status") val membershipStatus: String,
    @JvmField @Expose val admin: String,
    @JvmField @Expose @SerializedName("payment_method_exempt") val paymentMethodExempt: String,
    @JvmField @Expose val specialties: List<String> = emptyList()
) : Parcelable {

    /**
     * The id falls back to -1 through optInt when absent. The three flags pass "0" to optText, and
     * a missing specialties array becomes an empty list; each element of the array is read with
     * optString.
     */
    constructor(json: JSONObject) : this(json.optInt("organization_id", -1), json.optText("name"), json.optText("logo"),
        json.optText("description"), json.optText("membership_status", "0"), json.optText("admin", "0"),
        json.optText("payment_method_exempt", "0"), json.optJSONArray("specialties")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList())

    /**
     * Reads in the same order writeToParcel writes: the id, six strings, then the list. A null
     * string becomes "" for the text fields and "0" for the three flags, matching the JSON
     * defaults.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readString() ?: "0", parcel.readString() ?: "0", parcel.readString() ?: "0",
        parcel.createStringArrayList() ?: emptyList())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(organizationId)
        dest.writeString(name)
        dest.writeString(logo)
        dest.writeString(description)
        dest.writeString(membershipStatus)
        dest.writeString(admin)
        dest.writeString(paymentMethodExempt)
        dest.writeStringList(specialties)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Organization> {
            override fun createFromParcel(parcel: Parcel) = Organization(parcel)
            override fun newArray(size: Int): Array<Organization?> = arrayOfNulls(size)
        }
    }
}
