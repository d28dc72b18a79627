/*
 * Holds a user's editable profile, read from server JSON by field initializers and rebuilt from a
 * Parcel. The Parcel constructor first runs the initializers on an empty JSON object to get
 * defaults. It then overwrites every field from the parcel, in the order writeToParcel writes
 * them: the id, thirteen strings in one array, the two nullable picture sizes and the teams list.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import prilatia.net.optixapp.teams.model.Organization

/**
 * The editable profile of a user. Skills are kept comma separated, the home location id as text.
 */
class UserDetail(json: JSONObject) : Parcelable {

    @JvmField var userId: Int = json.optInt("user_id", -1)
    @JvmField var name: String = json.optText("name")
    @JvmField var surname: String = json.optText("surname")
    @JvmField var email: String = json.optText("email")
    @JvmField var phone: String = json.optText("phone")
    @JvmField var city: String = json.optText("city")
    @JvmField var company: String = json.optText("company")
    @JvmField var title: String = json.optText("title")
    @JvmField var bio: String = json.optText("bio")
    @JvmField var linkedin: String = json.optText("linkedin")
    /**
     * Example: a skills array ["Design", "Go"] becomes "Design,Go"; without an array, the plain
     * "skills" text is used.
     */
    var skills: String = json.optJSONArray("skills")?.let { array -> (0 until array.length()).map { array.optString(it) }.joinToString(",") }
        ?: json.optText("skills")
    @JvmField var image: String = json.optJSONObject("image")?.optText("large") ?: ""
    /**
     * Empty text becomes null so that largestProfileImageUrl can fall through to the next size.
     */
    @JvmField var largeImage: String? = json.optText("image_large").ifEmpty { null }
    @JvmField var xlargeImage: String? = json.optText("image_xlarge").ifEmpty { null }
    /**
     * An id of 0 or below becomes "", while 42 becomes "42".
     */
    @JvmField var homeLocationId: String = json.optInt("home_location_id", 0).let { if (it > 0) it.toString() else "" }
    @JvmField var termsVersion: String = json.optText("terms_version")
    @JvmField var teams: ArrayList<Organization> = ArrayList()

    val fullName: String
        get() = "$name $surname".trim()

    /**
     * Example: "Design, ,Go" gives ["Design", "Go"], because blank pieces are dropped.
     */
    val skillsAsList: List<String>
        get() = skills.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Takes the largest size present: xlarge, then large, then the "large" entry of the image
     * object.
     */
    val largestProfileImageUrl: String
        get() = xlargeImage ?: largeImage ?: image

    private constructor(parcel: Parcel) : this(JSONObject()) {
        userId = parcel.readInt()
        // Indexes 0 to 12 follow the array order in writeToParcel.
        val texts = parcel.createStringArray() ?: arrayOf()
        name = texts[0]; surname = texts[1]; email = texts[2]; phone = texts[3]; city = texts[4]; company = texts[5]
        title = texts[6]; bio = texts[7]; linkedin = texts[8]; skills = texts[9]; image = texts[10]; homeLocationId = texts[11]
        termsVersion = texts[12]
        largeImage = parcel.readString()
        xlargeImage = parcel.readString()
        // Appends into the empty list set by the initializer.
        parcel.readTypedList(teams, Organization.CREATOR)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        dest.writeStringArray(arrayOf(name, surname, email, phone, city, company, title, bio, linkedin, skills, image,
            homeLocationId, termsVersion))
        dest.writeString(largeImage)
        dest.writeString(xlargeImage)
        dest.writeTypedList(teams)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserDetail> {
            override fun createFromParcel(parcel: Parcel) = UserDetail(parcel)
            override fun newArray(size: Int): Array<UserDetail?> = arrayOfNulls(size)
        }
    }
}
