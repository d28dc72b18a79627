/*
 * A directory member, filled by Gson from @Expose fields whose serialized names map the snake_case
 * keys. It is written to a Parcel so it can travel in intents, such as the picker's result.
 */
package prilatia.net.optixapp.connect.directory

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A member as listed in the community directory; the fields match the venue_members table.
 */
data class Member(
    @Expose @SerializedName("member_id") val memberId: Int,
    @Expose @SerializedName("user_id") val userId: Int,
    @Expose val name: String?,
    @Expose val surname: String?,
    @Expose val email: String?,
    @Expose @SerializedName("image_url") val imageUrl: String?,
    @Expose val status: String?,
    @Expose val type: String?,
    @Expose val profession: String?,
    @Expose val company: String?,
    @Expose val title: String?,
    @Expose val city: String?
) : Parcelable {

    /**
     * Null parts are dropped and outer spaces trimmed, e.g. name "Ana" with surname null gives
     * "Ana"; both null gives "".
     */
    val fullName: String
        get() = listOfNotNull(name, surname).joinToString(" ").trim()

    /**
     * Reads in exactly the order writeToParcel writes: the two ints, then the ten strings.
     * Changing one order without the other shifts every later field.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(memberId)
        dest.writeInt(userId)
        listOf(name, surname, email, imageUrl, status, type, profession, company, title, city).forEach { dest.writeString(it) }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Member> {
            override fun createFromParcel(parcel: Parcel) = Member(parcel)
            override fun newArray(size: Int): Array<Member?> = arrayOfNulls(size)
        }
    }
}
