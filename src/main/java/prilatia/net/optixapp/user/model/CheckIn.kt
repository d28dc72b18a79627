/*
 * Check-in state for a location, which Gson can read and Android can send in a Parcel. The Parcel
 * constructor reads fields in the same order writeToParcel writes them, and CREATOR builds
 * instances through that constructor.
 */
package prilatia.net.optixapp.user.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CheckIn(
        @Expose
        val locationId: Int,

        @SerializedName("has_checkin")
        @Expose
        val checkedIn: Boolean,

        val message: String? = null
        ): Parcelable {

    /**
     * Reads in writeToParcel's order, int then byte then string; any non-zero byte means checked
     * in.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readByte() != 0.toByte(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(locationId)
        // Boolean stored as byte 1 or 0.
        parcel.writeByte(if (checkedIn) 1 else 0)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CheckIn> {
        override fun createFromParcel(parcel: Parcel): CheckIn {
            return CheckIn(parcel)
        }

        override fun newArray(size: Int): Array<CheckIn?> {
            return arrayOfNulls(size)
        }
    }
}
