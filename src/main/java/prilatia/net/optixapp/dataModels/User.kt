/*
 * Models a user together with their member record at the current venue, loaded from server JSON,
 * rebuilt from a Parcel, or made from just an e-mail. The primary constructor fills the basic
 * identity and seeds all three picture paths with one avatar; the JSON and Parcel constructors
 * then overwrite the remaining fields. The parcel is written and read in one fixed order, with
 * isAdmin as a single byte. The companion offers helpers that split a full name, build initials
 * and tell a generated avatar from a real picture.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * A signed-in user or another user of the venue, with the member record of the current venue.
 */
class User(
    @JvmField var userId: Int = -1,
    name: String = "",
    surName: String = "",
    @JvmField var email: String = "",
    avatar: String = ""
) : Parcelable {

    @JvmField var firstname: String = name
    @JvmField var lastname: String = surName
    /**
     * One avatar fills all three sizes until a constructor sets them apart.
     */
    @JvmField var imagePath: String = avatar
    @JvmField var imageLgPath: String = avatar
    @JvmField var imageXLgPath: String = avatar
    @JvmField var memberId: Int = -1
    @JvmField var memberStatus: Int = -1
    /** 1 when registration is complete, 0 for an invited user. */
    @JvmField var status: Int = 0
    @JvmField var phone: String = ""
    @JvmField var city: String = ""
    @JvmField var company: String = ""
    @JvmField var title: String = ""
    @JvmField var bio: String = ""
    @JvmField var linkedin: String = ""
    @JvmField var homeLocationId: Int = 0
    /** Whether the user administers the current venue. */
    @JvmField var isAdmin: Boolean = false

    /**
     * With an empty lastname, "Ann " trims to "Ann".
     */
    val fullName: String
        get() = "$firstname $lastname".trim()

    /**
     * Only the e-mail is known, so userId stays -1.
     */
    constructor(email: String) : this(-1, "", "", email, "")

    /**
     * imagePath is the "thumb" entry of the "image" object, or "" when that object is absent.
     */
    constructor(json: JSONObject) : this(json.optInt("user_id", -1), json.optText("name"), json.optText("surname"),
        json.optText("email"), json.optJSONObject("image")?.optText("thumb") ?: "") {
        // Each larger size falls back to the next smaller one: with no image_xlarge the large path
        // is used, and with neither key both take the thumbnail.
        imageLgPath = json.optText("image_large", imagePath)
        imageXLgPath = json.optText("image_xlarge", imageLgPath)
        memberId = json.optInt("member_id", -1)
        memberStatus = json.optInt("member_status", -1)
        status = json.optInt("status", 0)
        phone = json.optText("phone")
        city = json.optText("city")
        company = json.optText("company")
        title = json.optText("title")
        bio = json.optText("bio")
        linkedin = json.optText("linkedin")
        homeLocationId = json.optInt("home_location_id", 0)
        isAdmin = json.optFlag("is_admin")
    }

    /**
     * Reads the values in the order writeToParcel writes them.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readString() ?: "") {
        imageLgPath = parcel.readString() ?: ""
        imageXLgPath = parcel.readString() ?: ""
        memberId = parcel.readInt()
        memberStatus = parcel.readInt()
        status = parcel.readInt()
        phone = parcel.readString() ?: ""
        city = parcel.readString() ?: ""
        company = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        bio = parcel.readString() ?: ""
        linkedin = parcel.readString() ?: ""
        homeLocationId = parcel.readInt()
        // Only a byte of exactly 1 means admin, matching the 1 or 0 that writeToParcel writes.
        isAdmin = parcel.readByte().toInt() == 1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        dest.writeString(firstname)
        dest.writeString(lastname)
        dest.writeString(email)
        dest.writeString(imagePath)
        dest.writeString(imageLgPath)
        dest.writeString(imageXLgPath)
        dest.writeInt(memberId)
        dest.writeInt(memberStatus)
        dest.writeInt(status)
        dest.writeString(phone)
        dest.writeString(city)
        dest.writeString(company)
        dest.writeString(title)
        dest.writeString(bio)
        dest.writeString(linkedin)
        dest.writeInt(homeLocationId)
        dest.writeByte(if (isAdmin) 1 else 0)
    }

    override fun describeContents() = 0

    /**
     * Returns true only when a venue is given and isAdmin is set.
     */
    fun isVenueAdmin(venue: Venue?): Boolean = venue != null && isAdmin

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel) = User(parcel)
            override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
        }

        /** The words of a name, or null when it has none. */
        @JvmStatic
        fun splitFullName(fullName: String?): Array<String>? {
            // Example: "  Ann  Marie Lee " splits on runs of whitespace into ["Ann", "Marie",
            // "Lee"]; null or blank text gives null.
            val parts = fullName?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: return null
            return if (parts.isEmpty()) null else parts.toTypedArray()
        }

        /** Up to two capital initials from the names, or the e-mail's first letter. */
        @JvmStatic
        fun getInitial(firstname: String?, lastname: String?, email: String?): String {
            val initials = listOfNotNull(firstname, lastname).mapNotNull { it.trim().firstOrNull() }.joinToString("")
            return initials.ifEmpty { email?.trim()?.take(1) ?: "" }.uppercase()
        }

        /** True when there is no picture of the user's own, only the generated avatar. */
        @JvmStatic
        fun isUsingDefaultPhoto(url: String?): Boolean = url.isNullOrBlank() || url.contains("sd_avatar")
    }
}
