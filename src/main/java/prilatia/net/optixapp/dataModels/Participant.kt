/*
 * Holds one invitee's contact details, picture paths and answer to an invitation, and passes them
 * between Android components as a Parcelable. It is built from a bare user id or copied from a
 * User. The parcel carries the user id, then nine strings in one array, then the status ordinal,
 * and the private constructor reads them back in that same order. Two entries are the same person
 * by a positive user id, or by e-mail ignoring case when neither has one.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

/**
 * An invitee of a booking and the answer they gave.
 */
class Participant(@JvmField var userId: Int) : Parcelable {

    /**
     * Only the ordinal crosses the parcel, and the reader indexes values() with it, so writer and
     * reader both rely on this constant order.
     */
    enum class InvitationStatus { NEW, ATTENDING, NOT_ATTENDING, MAYBE, UNKNOWN }

    @JvmField var firstname: String = ""
    @JvmField var lastname: String = ""
    @JvmField var email: String = ""
    @JvmField var phone: String = ""
    @JvmField var invitationStatus: InvitationStatus = InvitationStatus.UNKNOWN
    @JvmField var invitationStatusMsg: String = ""
    @JvmField var imagePath: String = ""
    @JvmField var imageLgPath: String = ""
    @JvmField var imageThumbPath: String = ""
    @JvmField var imageXLargePath: String = ""

    /**
     * Only the contact and picture fields come from the User; invitationStatus stays UNKNOWN and
     * invitationStatusMsg stays empty.
     */
    constructor(user: User) : this(user.userId) {
        firstname = user.firstname
        lastname = user.lastname
        email = user.email
        phone = user.phone
        imagePath = user.imagePath
        imageThumbPath = user.imagePath
        imageLgPath = user.imageLgPath
        imageXLargePath = user.imageXLgPath
    }

    private constructor(parcel: Parcel) : this(parcel.readInt()) {
        // Indexes 0 to 8 follow the order in which writeToParcel packs the array.
        val texts = parcel.createStringArray() ?: arrayOf()
        firstname = texts[0]; lastname = texts[1]; email = texts[2]; phone = texts[3]; invitationStatusMsg = texts[4]
        imagePath = texts[5]; imageLgPath = texts[6]; imageThumbPath = texts[7]; imageXLargePath = texts[8]
        invitationStatus = InvitationStatus.values()[parcel.readInt()]
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        dest.writeStringArray(arrayOf(firstname, lastname, email, phone, invitationStatusMsg, imagePath, imageLgPath,
            imageThumbPath, imageXLargePath))
        dest.writeInt(invitationStatus.ordinal)
    }

    override fun describeContents() = 0

    /** The same person: the same user, or the same e-mail for someone without a user id. */
    override fun equals(other: Any?): Boolean =
        other is Participant && if (userId > 0 || other.userId > 0) userId == other.userId else email.equals(other.email, true)

    override fun hashCode(): Int = if (userId > 0) userId else email.lowercase().hashCode()

    companion object {
        /** Status codes of an invitation, as the server sends them. */
        const val INVITATION_STATUS_PENDING = 1
        const val INVITATION_STATUS_GOING = 2
        const val INVITATION_STATUS_NOT_GOING = 3
        const val INVITATION_STATUS_MAYBE = 4

        @JvmField
        val CREATOR = object : Parcelable.Creator<Participant> {
            override fun createFromParcel(parcel: Parcel) = Participant(parcel)
            override fun newArray(size: Int): Array<Participant?> = arrayOfNulls(size)
        }
    }
}
