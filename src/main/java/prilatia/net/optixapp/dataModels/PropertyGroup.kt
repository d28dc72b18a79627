/*
 * Holds one group of custom properties with the member's values, parcelled as group id, name,
 * public flag and property list, in that order. createHeaderItem gives the list header.
 * getSelectedProperty searches every group's properties in order and returns the first whose
 * propertyId equals dialogId, or null when none does.
 */
package prilatia.net.optixapp.dataModels

import android.app.DialogFragment
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import prilatia.net.optixapp.adapters.HeaderItem

/**
 * A venue's group of custom properties with the member's values.
 */
class PropertyGroup(
    @Expose @SerializedName("group_id") val groupId: Int,
    @Expose val name: String?,
    @Expose @SerializedName("is_public") val isPublic: Int,
    @Expose var properties: ArrayList<Property>?
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes; the properties come back as a new list, which may
     * be empty.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readInt(),
        ArrayList<Property>().apply { parcel.readTypedList(this, Property.CREATOR) })

    /**
     * A null name gives a header with empty text.
     */
    fun createHeaderItem() = HeaderItem(name ?: "")

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(groupId)
        dest.writeString(name)
        dest.writeInt(isPublic)
        dest.writeTypedList(properties)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PropertyGroup> {
            override fun createFromParcel(parcel: Parcel) = PropertyGroup(parcel)
            override fun newArray(size: Int): Array<PropertyGroup?> = arrayOfNulls(size)
        }
    }
}

/**
 * The property a dialog was opened for: dialogs of custom properties carry the property id.
 */
@Suppress("UNUSED_PARAMETER")
fun getSelectedProperty(groups: List<PropertyGroup>, dialog: DialogFragment?, dialogId: Int): Property? =
    groups.asSequence().flatMap { (it.properties ?: arrayListOf()).asSequence() }.firstOrNull { it.propertyId == dialogId }
