/*
 * Parses another member's booking of a workspace from JSON, with missing numbers becoming -1. The
 * user id comes from a nested "user" object when one is present, otherwise from a top-level
 * "user_id". Both names are empty without that object.
 */
package prilatia.net.optixapp.dataModels;

import org.json.JSONObject;

/**
 * Another member's booking of a workspace: its times (Unix seconds) and who booked it.
 */
public class BookingInfoWithUserInfo {

    public final int bookingId;
    public final int checkinTime;
    public final int checkoutTime;
    public final int userId;
    public final String userFirstname;
    public final String userLastname;

    public BookingInfoWithUserInfo(JSONObject json) {
        bookingId = json.optInt("booking_id", -1);
        checkinTime = json.optInt("check_in_timestamp", -1);
        checkoutTime = json.optInt("check_out_timestamp", -1);
        JSONObject user = json.optJSONObject("user");
        userId = user == null ? json.optInt("user_id", -1) : user.optInt("user_id", -1);
        userFirstname = user == null ? "" : JsonFields.optText(user, "name", "");
        userLastname = user == null ? "" : JsonFields.optText(user, "surname", "");
    }
}
