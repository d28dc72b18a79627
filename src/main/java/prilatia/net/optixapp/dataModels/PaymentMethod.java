/*
 * Reads one payment method from a server JSON object, putting fixed defaults in place of absent
 * keys, and carries it between Android components as a Parcelable. All fields are final and set
 * once, either by the JSON constructor or by the Parcel constructor. The Parcel constructor reads
 * them in exactly the order writeToParcel writes them, with the two booleans as one byte each.
 */
package prilatia.net.optixapp.dataModels;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A card or other payment method of a member or a team.
 */
public class PaymentMethod implements Parcelable {

    public static final int TYPE_CARD = 1;

    public final int pmId;
    /** -1 for a team's method. */
    public final int memberId;
    /** -1 for a member's method. */
    public final int orgId;
    public final int processorId;
    public final int typeId;
    public final String typeName;
    public final String last4;
    public final int expMonth;
    public final int expYear;
    public final boolean defaultCard;
    public final boolean isVerified;

    public PaymentMethod(JSONObject json) {
        // Missing ids become -1, and a missing type_id falls back to TYPE_CARD.
        pmId = json.optInt("pm_id", -1);
        memberId = json.optInt("member_id", -1);
        orgId = json.optInt("org_id", -1);
        processorId = json.optInt("processor_id", -1);
        typeId = json.optInt("type_id", TYPE_CARD);
        typeName = JsonFields.optText(json, "type_name", "");
        last4 = JsonFields.optText(json, "last4", "");
        // A missing expiry gives 0 for both the month and the year.
        expMonth = json.optInt("exp_month", 0);
        expYear = json.optInt("exp_year", 0);
        defaultCard = JsonFields.optFlag(json, "is_default");
        // With no "verified" key at all the method counts as verified; only when the key is
        // present does optFlag decide.
        isVerified = !json.has("verified") || JsonFields.optFlag(json, "verified");
    }

    protected PaymentMethod(Parcel in) {
        pmId = in.readInt();
        memberId = in.readInt();
        orgId = in.readInt();
        processorId = in.readInt();
        typeId = in.readInt();
        typeName = in.readString();
        last4 = in.readString();
        expMonth = in.readInt();
        expYear = in.readInt();
        // Any non-zero byte reads as true; writeToParcel writes 1 or 0.
        defaultCard = in.readByte() != 0;
        isVerified = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pmId);
        dest.writeInt(memberId);
        dest.writeInt(orgId);
        dest.writeInt(processorId);
        dest.writeInt(typeId);
        dest.writeString(typeName);
        dest.writeString(last4);
        dest.writeInt(expMonth);
        dest.writeInt(expYear);
        dest.writeByte((byte) (defaultCard ? 1 : 0));
        dest.writeByte((byte) (isVerified ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this Creator by the static CREATOR name to rebuild the object from a
     * parcel.
     */
    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        public PaymentMethod createFromParcel(Parcel in) { return new PaymentMethod(in); }

        public PaymentMethod[] newArray(int size) { return new PaymentMethod[size]; }
    };
}
