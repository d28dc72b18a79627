package prilatia.net.optixapp.activities.bookings.comfirmation.contacts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person who can be invited to a booking. Two items are the same person when their e-mail
 * addresses match, or, without addresses, their user ids.
 */
public class ContactItem implements Parcelable {

    public ContactItemType type = ContactItemType.PRILATIA_CONTACTS;
    public String firstname;
    public String lastname;
    public String emailAddress;
    public String imagePath;
    public String phoneNumber;
    public int userId = -1;

    public ContactItem() {
    }

    protected ContactItem(Parcel in) {
        type = ContactItemType.values()[in.readInt()];
        firstname = in.readString();
        lastname = in.readString();
        emailAddress = in.readString();
        imagePath = in.readString();
        phoneNumber = in.readString();
        userId = in.readInt();
    }

    public int getUserId() {
        return userId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /** The name to show, or the e-mail address when there is no name. */
    public String getDisplayName() {
        String name = ((firstname == null ? "" : firstname) + " " + (lastname == null ? "" : lastname)).trim();
        return name.isEmpty() ? emailAddress : name;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactItem)) return false;
        ContactItem other = (ContactItem) o;
        if (emailAddress != null && other.emailAddress != null) return emailAddress.equalsIgnoreCase(other.emailAddress);
        return userId > 0 && userId == other.userId;
    }

    @Override public int hashCode() {
        // Items can be equal by e-mail address or by user id, so neither field alone gives a consistent hash.
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(emailAddress);
        dest.writeString(imagePath);
        dest.writeString(phoneNumber);
        dest.writeInt(userId);
    }

    @Override public int describeContents() {
        return 0;
    }

    public static final Creator<ContactItem> CREATOR = new Creator<ContactItem>() {
        @Override public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        @Override public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}
