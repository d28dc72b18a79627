/*
 * Carries the profile a social network returned at sign-in between Android components. The parcel
 * holds the provider's ordinal followed by eight strings. The private constructor reads them back
 * in the same order and turns any null string into "".
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

/**
 * The profile a social network returned after the user signed in there.
 */
data class SocialLoginUserInfo(
    val provider: ProviderId,
    val userId: String,
    val email: String,
    val firstname: String,
    val lastname: String,
    val city: String,
    val country: String,
    val bio: String,
    val image: String
) : Parcelable {

    /** value is the provider name the server's auth/social call takes. */
    enum class ProviderId(val value: String) { LINKEDIN("linkedin"), FACEBOOK("facebook") }

    /**
     * The ordinal is mapped back through values(), so reading relies on ProviderId keeping the
     * constant order it was written with.
     */
    private constructor(parcel: Parcel) : this(ProviderId.values()[parcel.readInt()], parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "")

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(provider.ordinal)
        // The order of this list must match the constructor's parameter order after provider.
        listOf(userId, email, firstname, lastname, city, country, bio, image).forEach { dest.writeString(it) }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SocialLoginUserInfo> {
            override fun createFromParcel(parcel: Parcel) = SocialLoginUserInfo(parcel)
            override fun newArray(size: Int): Array<SocialLoginUserInfo?> = arrayOfNulls(size)
        }
    }
}
