/*
 * One choice of a property, parcelled field by field in declaration order. Unlike the other
 * fields, index carries no Gson annotation, and Property.propertyOptions sets it from the option's
 * position in the list.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One choice of a property; index is its position in the property's option list.
 */
data class PropertyOption(
    @Expose @SerializedName("property_option_id") val propertyOptionId: Int,
    @Expose @SerializedName("property_id") val propertyId: Int,
    @Expose val value: String,
    val index: Int
) : Parcelable {

    /**
     * A null string reads back as "", which keeps value non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readString() ?: "", parcel.readInt())

    /**
     * As a data class, two options are equal only when their index matches too, not just their id
     * and text.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(propertyOptionId)
        dest.writeInt(propertyId)
        dest.writeString(value)
        dest.writeInt(index)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PropertyOption> {
            override fun createFromParcel(parcel: Parcel) = PropertyOption(parcel)
            override fun newArray(size: Int): Array<PropertyOption?> = arrayOfNulls(size)
        }
    }
}
