/*
 * Holds one location's details, filled either by Gson or by the JSONObject constructor. Gson goes
 * through the private constructor and the field annotations; the JSONObject constructor reads the
 * same JSON names and sets its own defaults for missing values. After loading,
 * setWorkspace24Settings combines the location with a workspace list and may overwrite the opening
 * hours, and convertAddressToCoordinates may fill missing coordinates by geocoding. The static
 * lookups search the lists held in APIVenueService, so they return null while those lists are
 * null. Parcelling turns the whole object into one JSON string and back.
 */
package prilatia.net.optixapp.venue.venueLocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.dataModels.Amenity;
import prilatia.net.optixapp.dataModels.JsonFields;
import prilatia.net.optixapp.dataModels.OperationHour;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.utilities.PersistenceUtil;

/**
 * One location (building) of the venue, read from the server with Gson or from a JSONObject.
 */
public class VenueLocation implements Parcelable {

    /** Parcelled as its JSON, so every field travels. */
    public static final Creator<VenueLocation> CREATOR = new Creator<VenueLocation>() {
        @Override
        public VenueLocation createFromParcel(Parcel in) {
            // Reads the single string that writeToParcel wrote; both directions go through Gson,
            // so operationHours passes through the adapter named in its annotation each way.
            return new Gson().fromJson(in.readString(), VenueLocation.class);
        }

        @Override
        public VenueLocation[] newArray(int size) {
            return new VenueLocation[size];
        }
    };

    @Expose @SerializedName("location_id") public int locationId;
    @Expose @SerializedName("venue_id") public int venueId;
    @Expose public String name;
    @Expose public String address;
    @Expose public String city;
    @Expose public String country;
    @Expose @SerializedName("postal_code") public String postalCode;
    @Expose public double latitude;
    @Expose public double longitude;
    @Expose public String timezone;
    @Expose public String phone;
    @Expose public String email;
    @Expose public String description;
    /**
     * 1 for a 24h location, 0 otherwise; the JSONObject constructor only ever stores these two
     * values.
     */
    @Expose @SerializedName("is_24h") public int is24h;
    /** Keyed by Calendar.DAY_OF_WEEK; every day is present. */
    @Expose @SerializedName("hours") @JsonAdapter(OperationHour.HoursAdapter.class)
    public Map<Integer, OperationHour> operationHours;
    /**
     * The JSONObject constructor leaves this null when there is no wifi_ip array, while gallery
     * and amenities always get at least an empty list.
     */
    @Expose @SerializedName("wifi_ip") public WifiPresence wifiPresence;
    @Expose public MapImage map;
    @Expose public List<MapImage> gallery;
    @Expose public List<Amenity> amenities;
    @Expose public Host host;
    /** Whether a workspace here may be booked outside the opening hours. */
    @Expose public boolean hasAllDayWorkspaces;

    /** Used by Gson; fields missing from the JSON keep these defaults. */
    private VenueLocation() {
        operationHours = OperationHour.fromJson(null, false);
        gallery = new ArrayList<>();
        amenities = new ArrayList<>();
    }

    public VenueLocation(JSONObject json) {
        // Missing ids become -1 and missing texts an empty string, except timezone, which stays
        // null.
        locationId = json.optInt("location_id", -1);
        venueId = json.optInt("venue_id", -1);
        name = JsonFields.optText(json, "name", "");
        address = JsonFields.optText(json, "address", "");
        city = JsonFields.optText(json, "city", "");
        country = JsonFields.optText(json, "country", "");
        postalCode = JsonFields.optText(json, "postal_code", "");
        // 0 marks a missing coordinate; convertAddressToCoordinates treats the pair 0, 0 as unset.
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        timezone = JsonFields.optText(json, "timezone", null);
        phone = JsonFields.optText(json, "phone", "");
        email = JsonFields.optText(json, "email", "");
        description = JsonFields.optText(json, "description", "");
        is24h = JsonFields.optFlag(json, "is_24h") ? 1 : 0;
        // Read after is24h is set, because that flag is passed on to OperationHour.fromJson.
        operationHours = OperationHour.fromJson(json.optJSONArray("hours"), is24h == 1);
        JSONArray wifi = json.optJSONArray("wifi_ip");
        if (wifi != null) {
            wifiPresence = new WifiPresence();
            for (int i = 0; i < wifi.length(); i++) {
                JSONObject item = wifi.optJSONObject(i);
                // Entries that are not JSON objects are skipped; an item with no ssid is still
                // added with an empty one, which getWifiList later leaves out.
                if (item != null) wifiPresence.add(new Wifi(JsonFields.optText(item, "ssid", ""), JsonFields.optText(item, "ip", "")));
            }
        }
        JSONObject mapJson = json.optJSONObject("map");
        if (mapJson != null) map = new MapImage(JsonFields.optText(mapJson, "image", null));
        gallery = new ArrayList<>();
        JSONArray images = json.optJSONArray("gallery");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject item = images.optJSONObject(i);
            if (item != null) gallery.add(new MapImage(JsonFields.optText(item, "image", null)));
        }
        amenities = new ArrayList<>();
        JSONArray amenityArray = json.optJSONArray("amenities");
        for (int i = 0; amenityArray != null && i < amenityArray.length(); i++) {
            JSONObject item = amenityArray.optJSONObject(i);
            if (item != null) amenities.add(new Amenity(item.optInt("amenity_id"), JsonFields.optText(item, "amenity", ""),
                    JsonFields.optText(item, "description", "")));
        }
        JSONObject hostJson = json.optJSONObject("host");
        // Without a host object, host stays null, and the profile screen then hides its host
        // section.
        if (hostJson != null) host = new Host(hostJson.optInt("user_id", -1), JsonFields.optText(hostJson, "full_name", ""),
                JsonFields.optText(hostJson, "image", null));
    }

    /**
     * Notes whether a workspace of this location is bookable around the clock. A location flagged
     * 24h, or any location when openAroundTheClock is set, gets open hours from 0 to 1440 every day.
     */
    public void setWorkspace24Settings(List<Workspace> workspaces, boolean openAroundTheClock) {
        // Reset first, so a repeated call with a changed workspace list does not keep an old true;
        // a single workspace of this location that is available 24/7 is enough to set it.
        hasAllDayWorkspaces = false;
        for (Workspace workspace : workspaces) {
            if (workspace.locationId == locationId && workspace.available24_7) hasAllDayWorkspaces = true;
        }
        // Guards against a null map, so the loop below has days to overwrite.
        if (operationHours == null) operationHours = OperationHour.fromJson(null, false);
        if (is24h == 1 || openAroundTheClock) {
            // Iterates a copy of the keys, so the map is not written to while its own key view is
            // being walked; 0 to 1440 minutes spans 00:00 to 24:00.
            for (int day : new ArrayList<>(operationHours.keySet())) operationHours.put(day, new OperationHour(0, 1440, false));
        }
    }

    /** Fills latitude and longitude from the address when the server sent none. */
    public void convertAddressToCoordinates(Context context) {
        // Returns early when either coordinate is non-zero, so only the exact pair 0, 0 counts as
        // missing; it also returns when the device has no geocoder backend.
        if ((latitude != 0 || longitude != 0) || !Geocoder.isPresent()) return;
        // Parts are joined even when empty; for example, address "A", city "" and country "C" give
        // "A, , C".
        String query = address + ", " + city + ", " + country;
        // A failed lookup, an I/O error or a rejected query leaves both coordinates at 0.
        try {
            // Asks for at most one match; the call runs synchronously on the calling thread.
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocationName(query, 1);
            if (found != null && !found.isEmpty()) {
                latitude = found.get(0).getLatitude();
                longitude = found.get(0).getLongitude();
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
    }

    public static VenueLocation getVenueLocation(int locationId) {
        // Linear search of the cached list: with duplicate ids the first one wins, and a null list
        // or no match gives null.
        List<VenueLocation> locations = APIVenueService.venueLocations;
        if (locations != null) {
            for (VenueLocation location : locations) {
                if (location.locationId == locationId) return location;
            }
        }
        return null;
    }

    /** The location the user selected, or null when none is selected or it is unknown. */
    public static VenueLocation getSelectedVenueLocation(Context context) {
        return getVenueLocation(PersistenceUtil.getSelectedVenueLocationId(context));
    }

    /** The location of the given workspace, or null when the workspace is unknown. */
    public static VenueLocation getLocationFromWorkspaceId(int workspaceId) {
        Workspace workspace = Workspace.getWorkspace(APIVenueService.workspaces, workspaceId);
        return workspace == null ? null : getVenueLocation(workspace.locationId);
    }

    public static class Host {
        @Expose @SerializedName("user_id") public final int userId;
        @Expose @SerializedName("full_name") public final String fullName;
        /**
         * Serialized as "image", the same key the JSONObject constructor reads.
         */
        @Expose @SerializedName("image") public final String roundImage;

        public Host(int userId, String fullName, String roundImage) {
            this.userId = userId;
            this.fullName = fullName;
            this.roundImage = roundImage;
        }
    }

    public static class MapImage {
        @Expose public final String image;

        public MapImage(String image) {
            this.image = image;
        }
    }

    public static class Wifi {
        @Expose public final String ssid;
        @Expose public final String ip;

        public Wifi(String ssid, String ip) {
            this.ssid = ssid;
            this.ip = ip;
        }
    }

    /** The location's Wi-Fi networks, as the server's "wifi_ip" array. */
    public static class WifiPresence extends ArrayList<Wifi> {
        /**
         * Keeps the networks' order, drops null or empty SSIDs and keeps duplicates.
         */
        public List<String> getWifiList() {
            List<String> list = new ArrayList<>();
            for (Wifi wifi : this) {
                if (wifi.ssid != null && !wifi.ssid.isEmpty()) list.add(wifi.ssid);
            }
            return list;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A single JSON string carries the whole object, so createFromParcel must read exactly one
        // string.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
