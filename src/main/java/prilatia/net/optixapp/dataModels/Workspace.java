/*
 * Models one bookable room or desk, built from server JSON, from another Workspace, or from a
 * Parcel. The JSON constructor turns the server's limits in seconds into minutes and days and
 * lowercases the booking type. setAvailabilityData later lays the result of an availability check
 * over the same object. Static helpers filter a list by type, find a workspace by id, and check
 * that no beacon is shared. Parcel reading and writing must keep the same field order.
 */
package prilatia.net.optixapp.dataModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A bookable room or desk of the venue. Booking limits are kept in minutes and days.
 */
public class Workspace implements Parcelable {

    /**
     * The constructor lowercases booked_as and ofType compares ignoring case, so these lowercase
     * values match any casing the server sends.
     */
    public static final String BOOKING_TYPE_ROOM = "room";
    public static final String BOOKING_TYPE_DESK = "desk";

    @Expose public int wsId;
    @Expose public int locationId;
    @Expose public int resourceGroupId;
    @Expose public String type;
    @Expose public String title;
    @Expose public String description;
    @Expose public String imageUrl;
    @Expose public int capacity;
    @Expose public float priceHour;
    @Expose public float priceDay;
    @Expose public boolean isFavorite;
    @Expose public boolean isBookable;
    @Expose public int minimumBooking;
    @Expose public int maximumBooking;
    @Expose public int maxFutureDays;
    @Expose public boolean available24_7;
    @Expose public String beaconUuid;
    @Expose public String beaconMajor;
    @Expose public String beaconMinor;
    /** Set on copies listed as taken for the chosen time. */
    @Expose public boolean notAvailable;
    /**
     * Starts equal to capacity and is replaced by setAvailabilityData.
     */
    @Expose public int availableSeatsCount;
    @Expose public List<Amenity> amenities = new ArrayList<>();

    public Workspace(JSONObject json) {
        // ws_id wins and resource_id is the fallback; -1 means neither key holds a number.
        wsId = json.optInt("ws_id", json.optInt("resource_id", -1));
        locationId = json.optInt("location_id", -1);
        resourceGroupId = json.optInt("resource_group_id", -1);
        // A missing booked_as counts as a room. Locale.ROOT keeps the lowercasing independent of
        // the device language.
        type = JsonFields.optText(json, "booked_as", BOOKING_TYPE_ROOM).toLowerCase(Locale.ROOT);
        title = JsonFields.optText(json, "name", "");
        description = JsonFields.optText(json, "description", "");
        JSONObject image = json.optJSONObject("image");
        // isNull is true for a missing key as well as for an explicit null, so both leave imageUrl
        // null.
        imageUrl = image == null || image.isNull("large") ? null : image.optString("large");
        capacity = json.optInt("capacity", 0);
        priceHour = (float) json.optDouble("price_hour", 0);
        priceDay = (float) json.optDouble("price_day", 0);
        isFavorite = JsonFields.optFlag(json, "is_favorite");
        // A workspace is bookable unless the key is present and reads as false.
        isBookable = !json.has("is_bookable") || JsonFields.optFlag(json, "is_bookable");
        // Integer division truncates: 5400 seconds gives 90 minutes, 90 seconds gives 1, and 59
        // seconds gives 0.
        minimumBooking = json.optInt("min_booking_duration_sec", 0) / 60;
        maximumBooking = json.optInt("max_booking_duration_sec", 0) / 60;
        // 86400 seconds per day, truncated: 1209600 gives 14 days and 100000 gives 1.
        maxFutureDays = json.optInt("max_advance_booking_sec", 0) / 86400;
        available24_7 = JsonFields.optFlag(json, "is_bookable_outside_service_hours");
        JSONObject beacon = json.optJSONObject("beacon");
        // Without a beacon object the three beacon fields stay null, so hasBeacon is false.
        if (beacon != null) {
            beaconUuid = JsonFields.optText(beacon, "uuid", "");
            beaconMajor = JsonFields.optText(beacon, "major", "");
            beaconMinor = JsonFields.optText(beacon, "minor", "");
        }
        availableSeatsCount = capacity;
        JSONArray ams = json.optJSONArray("amenities");
        for (int i = 0; ams != null && i < ams.length(); i++) {
            JSONObject a = ams.optJSONObject(i);
            // amenity_id is 0 when missing; entries that are not objects are skipped.
            if (a != null) amenities.add(new Amenity(a.optInt("amenity_id"), JsonFields.optText(a, "name", ""), JsonFields.optText(a, "description", "")));
        }
    }

    /**
     * Copies every field. The amenities list is new, so changing the copy's list leaves the
     * original's list alone, but the Amenity objects are shared.
     */
    public Workspace(Workspace other) {
        wsId = other.wsId;
        locationId = other.locationId;
        resourceGroupId = other.resourceGroupId;
        type = other.type;
        title = other.title;
        description = other.description;
        imageUrl = other.imageUrl;
        capacity = other.capacity;
        priceHour = other.priceHour;
        priceDay = other.priceDay;
        isFavorite = other.isFavorite;
        isBookable = other.isBookable;
        minimumBooking = other.minimumBooking;
        maximumBooking = other.maximumBooking;
        maxFutureDays = other.maxFutureDays;
        available24_7 = other.available24_7;
        beaconUuid = other.beaconUuid;
        beaconMajor = other.beaconMajor;
        beaconMinor = other.beaconMinor;
        notAvailable = other.notAvailable;
        availableSeatsCount = other.availableSeatsCount;
        amenities = new ArrayList<>(other.amenities);
    }

    /**
     * Reads in exactly the order writeToParcel writes. A field added or moved in one method must
     * be mirrored in the other, or every later value is misread. Booleans travel as bytes, and any
     * nonzero byte means true.
     */
    protected Workspace(Parcel in) {
        wsId = in.readInt();
        locationId = in.readInt();
        resourceGroupId = in.readInt();
        type = in.readString();
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        capacity = in.readInt();
        priceHour = in.readFloat();
        priceDay = in.readFloat();
        isFavorite = in.readByte() != 0;
        isBookable = in.readByte() != 0;
        minimumBooking = in.readInt();
        maximumBooking = in.readInt();
        maxFutureDays = in.readInt();
        available24_7 = in.readByte() != 0;
        beaconUuid = in.readString();
        beaconMajor = in.readString();
        beaconMinor = in.readString();
        notAvailable = in.readByte() != 0;
        availableSeatsCount = in.readInt();
        // amenities is already an empty list from its field initializer, which runs before this
        // body, so readTypedList has a list to fill.
        in.readTypedList(amenities, Amenity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(wsId);
        dest.writeInt(locationId);
        dest.writeInt(resourceGroupId);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeInt(capacity);
        dest.writeFloat(priceHour);
        dest.writeFloat(priceDay);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeByte((byte) (isBookable ? 1 : 0));
        dest.writeInt(minimumBooking);
        dest.writeInt(maximumBooking);
        dest.writeInt(maxFutureDays);
        dest.writeByte((byte) (available24_7 ? 1 : 0));
        dest.writeString(beaconUuid);
        dest.writeString(beaconMajor);
        dest.writeString(beaconMinor);
        dest.writeByte((byte) (notAvailable ? 1 : 0));
        dest.writeInt(availableSeatsCount);
        // Written last, matching the final read in the Parcel constructor.
        dest.writeTypedList(amenities);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Workspace> CREATOR = new Creator<Workspace>() {
        public Workspace createFromParcel(Parcel in) { return new Workspace(in); }

        public Workspace[] newArray(int size) { return new Workspace[size]; }
    };

    /**
     * Only the UUID is checked; major and minor may still be null or empty.
     */
    public boolean hasBeacon() {
        return beaconUuid != null && !beaconUuid.isEmpty();
    }

    /**
     * The data's workspaceId is not read here; only its availability and seat count are copied.
     */
    public void setAvailabilityData(AvailabilityData data) {
        notAvailable = !data.available;
        availableSeatsCount = data.availableSeatsCount;
    }

    public static ArrayList<Workspace> getMeetingRoomWorkspaces(List<Workspace> workspaces) {
        return ofType(workspaces, BOOKING_TYPE_ROOM);
    }

    public static ArrayList<Workspace> getHotDeskWorkspaces(List<Workspace> workspaces) {
        return ofType(workspaces, BOOKING_TYPE_DESK);
    }

    /**
     * Returns the same objects, not copies. A null list gives an empty list, and a workspace with
     * a null type never matches.
     */
    private static ArrayList<Workspace> ofType(List<Workspace> workspaces, String type) {
        ArrayList<Workspace> list = new ArrayList<>();
        if (workspaces != null) {
            for (Workspace workspace : workspaces) {
                if (type.equalsIgnoreCase(workspace.type)) list.add(workspace);
            }
        }
        return list;
    }

    /**
     * Returns the first workspace with the id, or null when none matches or the list is null.
     */
    public static Workspace getWorkspace(List<Workspace> workspaces, int wsId) {
        if (workspaces != null) {
            for (Workspace workspace : workspaces) {
                if (workspace.wsId == wsId) return workspace;
            }
        }
        return null;
    }

    /**
     * "" when every beacon is used by one workspace only, else a message naming the first beacon
     * found on two workspaces.
     */
    public static String checkForDuplicateBeacon(List<Workspace> workspaces) {
        Map<String, Workspace> seen = new HashMap<>();
        if (workspaces != null) {
            for (Workspace workspace : workspaces) {
                if (!workspace.hasBeacon()) continue;
                // The UUID is uppercased but major and minor are compared as written, so "abc 1/2"
                // and "ABC 1/2" collide while majors "1" and "01" do not. Workspaces without a
                // beacon are skipped.
                String key = workspace.beaconUuid.toUpperCase(Locale.ROOT) + " " + workspace.beaconMajor + "/" + workspace.beaconMinor;
                // put returns the workspace already stored under the key, if any, so a non-null
                // result is the first duplicate and the method returns at once. For example, two
                // rooms on ABC 1/2 give "Beacon ABC 1/2 is assigned to both Room A and Room B."
                Workspace other = seen.put(key, workspace);
                if (other != null) {
                    return "Beacon " + key + " is assigned to both " + other.title + " and " + workspace.title + ".";
                }
            }
        }
        return "";
    }

    /** Availability of one workspace for a chosen time. */
    public static class AvailabilityData {
        /**
         * Id of the workspace this result is for.
         */
        public final int workspaceId;
        public final boolean available;
        public final int availableSeatsCount;

        public AvailabilityData(int workspaceId, boolean available, int availableSeatsCount) {
            this.workspaceId = workspaceId;
            this.available = available;
            this.availableSeatsCount = availableSeatsCount;
        }
    }
}
