/*
 * One stored value of a custom property, carried between Android components as a Parcelable in the
 * order option id, property id, text. Property matches it to an option by propertyOptionId when
 * that is positive, and by text otherwise.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A stored value of a property; propertyOptionId is 0 for free text.
 */
data class Value(
    @Expose @SerializedName("property_option_id") val propertyOptionId: Int,
    @Expose @SerializedName("property_id") val propertyId: Int,
    @Expose val value: String
) : Parcelable {

    /**
     * A null string reads back as "", which keeps value non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readString() ?: "")

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(propertyOptionId)
        dest.writeInt(propertyId)
        dest.writeString(value)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Value> {
            override fun createFromParcel(parcel: Parcel) = Value(parcel)
            override fun newArray(size: Int): Array<Value?> = arrayOfNulls(size)
        }
    }
}
