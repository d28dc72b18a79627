/*
 * Holds one team-plan subscriber, built from server JSON or rebuilt from a Parcel in the order id,
 * name, e-mail.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * A person subscribed to a team plan.
 */
class Subscriber(val memberId: Int, val name: String, val email: String) : Parcelable {

    /**
     * A missing member_id gives -1; the name comes from "fullname", with the "name" text passed as
     * its fallback.
     */
    constructor(json: JSONObject) : this(json.optInt("member_id", -1), json.optText("fullname", json.optText("name")),
        json.optText("email"))

    /**
     * Null strings read back as "".
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "")

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(memberId)
        dest.writeString(name)
        dest.writeString(email)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Subscriber> {
            override fun createFromParcel(parcel: Parcel) = Subscriber(parcel)
            override fun newArray(size: Int): Array<Subscriber?> = arrayOfNulls(size)
        }
    }
}
