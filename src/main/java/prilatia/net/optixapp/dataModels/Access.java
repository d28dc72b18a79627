/*
 * Plan access, parsed from server JSON and passed between screens as a Parcelable. The JSON
 * constructor normalises input: missing ids become -1, "unlimited" credit becomes -1, the unit is
 * chosen by text prefix with money as the fallback, and usage entries that are not objects are
 * skipped. The Parcel constructor reads fields back in the order writeToParcel writes them. The
 * unit travels as its enum ordinal, and the usages are preceded by their count.
 */
package prilatia.net.optixapp.dataModels;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

/**
 * What a plan gives access to: a kind of space at a location with a credit per period. A credit
 * of -1 means unlimited.
 */
public class Access implements Parcelable {

    /** CAD stands for money in the venue's currency. */
    public enum CreditUnit { CAD, Days, Hours }

    public final int planId;
    public final String name;
    public final int locationId;
    public final float credit;
    public final CreditUnit unit;
    public final float memberDiscount;
    public final float price;
    public final ArrayList<Usage> usages = new ArrayList<>();

    public Access(JSONObject json) {
        planId = json.optInt("plan_id", -1);
        name = JsonFields.optText(json, "name", "");
        locationId = json.optInt("location_id", -1);
        // E.g. "unlimited" in any case gives -1, "12.5" gives 12.5, and a missing key gives 0.
        credit = "unlimited".equalsIgnoreCase(json.optString("credit")) ? -1f : (float) json.optDouble("credit", 0);
        String unitText = json.optString("unit", "").toLowerCase(Locale.ROOT);
        // Prefix matching after lowercasing accepts singular and plural, e.g. "Hours" gives Hours;
        // any other text, including empty, gives CAD.
        unit = unitText.startsWith("day") ? CreditUnit.Days : unitText.startsWith("hour") ? CreditUnit.Hours : CreditUnit.CAD;
        memberDiscount = (float) json.optDouble("member_discount", 0);
        price = (float) json.optDouble("price", 0);
        JSONArray usageArray = json.optJSONArray("usages");
        // The null check in the loop condition leaves usages empty when "usages" is missing or not
        // an array.
        for (int i = 0; usageArray != null && i < usageArray.length(); i++) {
            JSONObject usage = usageArray.optJSONObject(i);
            if (usage != null) usages.add(new Usage((float) usage.optDouble("used", 0), (float) usage.optDouble("remaining", 0)));
        }
    }

    protected Access(Parcel in) {
        planId = in.readInt();
        name = in.readString();
        locationId = in.readInt();
        credit = in.readFloat();
        // The unit is stored by ordinal, so CreditUnit's constant order must be the same for
        // writer and reader.
        unit = CreditUnit.values()[in.readInt()];
        memberDiscount = in.readFloat();
        price = in.readFloat();
        // The count comes first, then each usage as a used/remaining float pair, matching
        // writeToParcel.
        for (int count = in.readInt(); count > 0; count--) usages.add(new Usage(in.readFloat(), in.readFloat()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(planId);
        dest.writeString(name);
        dest.writeInt(locationId);
        dest.writeFloat(credit);
        dest.writeInt(unit.ordinal());
        dest.writeFloat(memberDiscount);
        dest.writeFloat(price);
        dest.writeInt(usages.size());
        for (Usage usage : usages) {
            dest.writeFloat(usage.used);
            dest.writeFloat(usage.remaining);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Access> CREATOR = new Creator<Access>() {
        public Access createFromParcel(Parcel in) { return new Access(in); }

        public Access[] newArray(int size) { return new Access[size]; }
    };

    /** "hours" or "days"; "" for money, which is shown with the currency symbol instead. */
    public String formattedUnit() {
        // E.g. Hours gives "hours" and Days gives "days".
        return unit == CreditUnit.CAD ? "" : unit.name().toLowerCase(Locale.ROOT);
    }

    /** The location's name, or "All locations" for access valid at every location. */
    public String getLocationName() {
        // -1 means every location. A location id the lookup cannot find also falls back to "All
        // locations".
        VenueLocation location = locationId == -1 ? null : VenueLocation.getVenueLocation(locationId);
        return location == null ? "All locations" : location.name;
    }

    /** Credit used and remaining in the current period. */
    public static class Usage {
        public final float used;
        public final float remaining;

        public Usage(float used, float remaining) {
            this.used = used;
            this.remaining = remaining;
        }
    }
}
