/*
 * Describes one amenity read from JSON by Gson and passes it between components as a Parcelable.
 * The JSON keys amenity_id and amenity map to amenityId and amenityName, while description keeps
 * its own key. The Parcel constructor and writeToParcel share the order id, name, description.
 * getAmenityIcon turns the id into a drawable resource using the AMENITY_TYPE codes in the
 * companion.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.R

data class Amenity(
    @SerializedName("amenity_id")
    @Expose
    val amenityId: Int,
    @SerializedName("amenity")
    @Expose
    val amenityName: String,
    @Expose
    val description: String
) : Parcelable {

    /**
     * Both strings must be present in the parcel, since a null read would fail the non-null
     * assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    )


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(amenityId)
        parcel.writeString(amenityName)
        parcel.writeString(description)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * These are the numeric amenity ids that getAmenityIcon compares against amenityId.
         */
        const val AMENITY_TYPE_CUSTOM = 0
        const val AMENITY_TYPE_CATERING = 1
        const val AMENITY_TYPE_DRINK = 2
        const val AMENITY_TYPE_RESTAURANT = 3
        const val AMENITY_TYPE_KITCHEN = 4
        const val AMENITY_TYPE_24HOUR = 5
        const val AMENITY_TYPE_PHONE_BOOTH = 6
        const val AMENITY_TYPE_WIFI = 7
        const val AMENITY_TYPE_MAIL = 8
        const val AMENITY_TYPE_WHEELCHAIR = 9
        const val AMENITY_TYPE_LOCKERS = 10
        const val AMENITY_TYPE_MEETING_ROOM = 11
        const val AMENITY_TYPE_PET = 12

        /**
         * This static field is what the framework uses to rebuild Amenity objects, including the
         * typed lists inside AmenityResponse.
         */
        @JvmField val CREATOR: Parcelable.Creator<Amenity> = object : Parcelable.Creator<Amenity> {
            override fun createFromParcel(parcel: Parcel): Amenity {
                return Amenity(parcel)
            }

            override fun newArray(size: Int): Array<Amenity?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * Unknown ids fall back to the same hazard icon used for AMENITY_TYPE_CUSTOM, and
     * AMENITY_TYPE_24HOUR reuses the catering icon; for example, id 5 gives ic_amenity_catering
     * and id 42 gives ic_issue_other_hazard.
     */
    fun getAmenityIcon(): Int {
        val icon = when (amenityId) {
            AMENITY_TYPE_CUSTOM ->
                R.drawable.ic_issue_other_hazard
            AMENITY_TYPE_CATERING ->
                R.drawable.ic_amenity_catering
            AMENITY_TYPE_DRINK ->
                R.drawable.ic_amenity_coffee
            AMENITY_TYPE_RESTAURANT ->
                R.drawable.ic_amenity_restaurant
            AMENITY_TYPE_KITCHEN ->
                R.drawable.ic_amenity_kitchen
            AMENITY_TYPE_PHONE_BOOTH ->
                R.drawable.ic_amenity_phone
            AMENITY_TYPE_WIFI ->
                R.drawable.ic_amenity_wifi
            AMENITY_TYPE_MAIL ->
                R.drawable.ic_amenity_mail
            AMENITY_TYPE_WHEELCHAIR ->
                R.drawable.ic_amenity_accessible
            AMENITY_TYPE_LOCKERS ->
                R.drawable.ic_amenity_locker
            AMENITY_TYPE_MEETING_ROOM ->
                R.drawable.ic_amenity_meeting
            AMENITY_TYPE_PET ->
                R.drawable.ic_amenity_pets
            AMENITY_TYPE_24HOUR ->
                R.drawable.ic_amenity_catering
            else ->
                R.drawable.ic_issue_other_hazard
        }
        return icon

    }
}
