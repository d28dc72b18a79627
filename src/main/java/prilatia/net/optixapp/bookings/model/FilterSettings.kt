/*
 * Carries the advanced-filter settings (capacity, group capacity, hourly price and amenity lists)
 * that the API returns, and lets them pass through an Android Parcel. writeToParcel and
 * Creator.createFromParcel must agree on field order and encoding, because the parcel holds no
 * field names.
 */
package prilatia.net.optixapp.bookings.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import prilatia.net.optixapp.dataModels.Amenity

/**
 * The settings for advanced filters see [FilterSettingsResponse]
 */
data class FilterSettings(
    @Expose
    val capacity: List<Int>,
    @Expose
    @SerializedName("booking_group_capacity")
    val groupCapacity : List<Int>,
    @Expose
    val priceHour : List<Double>,
    @Expose
    val amenities : List<Amenity>
) : Parcelable{
    companion object {
        /**
         * JvmField exposes CREATOR as a static field, where Android's Parcelable machinery looks
         * for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<FilterSettings> = Creator()
    }

    class Creator : Parcelable.Creator<FilterSettings> {
        override fun createFromParcel(parcel: Parcel): FilterSettings {
            // Each list is read as a size prefix followed by that many elements, in the same order
            // writeToParcel writes them; reordering either side misreads every later field.
            val capacitySize = parcel.readInt()
            val capacity = ArrayList<Int>(capacitySize)
            for (i in 0 until capacitySize) {
                capacity.add(parcel.readInt())
            }

            val groupCapacitySize = parcel.readInt()
            val groupCapacity = ArrayList<Int>(groupCapacitySize)
            for (i in 0 until groupCapacitySize) {
                groupCapacity.add(parcel.readInt())
            }

            val priceHourSize = parcel.readInt()
            val priceHour = ArrayList<Double>(priceHourSize)
            for (i in 0 until priceHourSize) {
                priceHour.add(parcel.readDouble())
            }

            val amenitiesSize = parcel.readInt()
            val amenities = ArrayList<Amenity>(amenitiesSize)
            for (i in 0 until amenitiesSize) {
                // The !! throws if readParcelable yields null for an amenity.
                amenities.add(parcel.readParcelable(FilterSettings::class.java.classLoader)!!)
            }

            return FilterSettings(capacity, groupCapacity, priceHour, amenities)
        }

        override fun newArray(size: Int): Array<FilterSettings?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int {
        // A zero bitmask declares no special contents such as file descriptors.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // An empty list writes only its size 0, so reading it back gives an empty list.
        parcel.writeInt(capacity.size)
        capacity.forEach { parcel.writeInt(it) }
        parcel.writeInt(groupCapacity.size)
        groupCapacity.forEach { parcel.writeInt(it) }
        parcel.writeInt(priceHour.size)
        priceHour.forEach { parcel.writeDouble(it) }
        parcel.writeInt(amenities.size)
        amenities.forEach { parcel.writeParcelable(it, flags) }
    }

}
