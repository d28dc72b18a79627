package prilatia.net.optixapp.beacons.model

import android.os.Parcel
import android.os.Parcelable
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.google.gson.annotations.Expose
import org.altbeacon.beacon.Region

/**
 * Represents beacons region specification
 *
 * @property identifier Human readable id for this region
 * @property proximityUUID UUID used by the beacon advertisement packets
 * @property major Major number used by the beacon advertisement packets
 * @property minor Minor number used by the beacon advertisement packets
 */
@Suppress("MemberVisibilityCanBePrivate")
class RegionInfo(
        @Expose val identifier: String,
        @Expose val proximityUUID: String,
        @Expose val major: String,
        @Expose val minor: String
) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them; reordering either side swaps
     * values on unparceling.
     */
    protected constructor(`in`:Parcel) : this(
        `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!
    )

    /**
     * Write order must match the read order in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeString(proximityUUID)
        dest.writeString(major)
        dest.writeString(minor)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "RegionInfo{" +
                "identifier='" + identifier + '\''.toString() +
                ", proximityUUID='" + proximityUUID + '\''.toString() +
                ", major='" + major + '\''.toString() +
                ", minor='" + minor + '\''.toString() +
                '}'.toString()
    }

    companion object {

        // Exposed as a public static field so the Android framework can find it when unparceling
        @JvmField val CREATOR: Parcelable.Creator<RegionInfo> = object : Parcelable.Creator<RegionInfo> {
                override fun createFromParcel(`in`:Parcel):RegionInfo {
                    return RegionInfo(`in`)
                }

                // Slots stay null until the framework fills them.
                override fun newArray(size:Int):Array<RegionInfo?> {
                    return arrayOfNulls(size)
                }
            }


        /**
         * Creates {@link RegionInfo} from {@link BeaconRegion}.
         *
         * @param region source region to create {@link RegionInfo} instance from.
         * @return {@link RegionInfo} instance.
         */
        fun fromEstimoteRegion(region: BeaconRegion): RegionInfo {
            // Major and minor are stored as decimal text, for example major 7 becomes "7".
            return RegionInfo(
                    region.identifier,
                    region.proximityUUID.toString(),
                    region.major.toInt().toString(),
                    region.minor.toInt().toString())
        }

        /**
         * Creates {@link RegionInfo} from {@link Region}.
         *
         * @param region source region to create {@link RegionInfo} instance from.
         * @return {@link RegionInfo} instance.
         */
        fun fromAltBeaconRegion(region: Region): RegionInfo {
            // Null identifiers become empty strings, so a region matching only a UUID, like the
            // one in AltBeaconDelegate, yields major "" and minor "".
            return RegionInfo(
                    region.uniqueId ?: "",
                    region.id1?.toString() ?: "",
                    region.id2?.toString() ?: "",
                    region.id3?.toString() ?: "")
        }
    }
}
