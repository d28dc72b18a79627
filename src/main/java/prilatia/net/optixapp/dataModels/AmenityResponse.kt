/*
 * Groups amenities into paid and free lists and parcels both through Amenity's CREATOR, with each
 * list written and read in the order paid, then free.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose

data class AmenityResponse(
    @Expose
    val paid: List<Amenity>?,
    @Expose
    val free: List<Amenity>?
): Parcelable{

    /**
     * A list written as null reads back as null, so either field can be null after unparcelling.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(Amenity.CREATOR),
        parcel.createTypedArrayList(Amenity.CREATOR)
    )


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(paid)
        parcel.writeTypedList(free)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AmenityResponse> {
        override fun createFromParcel(parcel: Parcel): AmenityResponse {
            return AmenityResponse(parcel)
        }

        override fun newArray(size: Int): Array<AmenityResponse?> {
            return arrayOfNulls(size)
        }
    }

}
