package prilatia.net.optixapp.dataModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * What the server knows about an e-mail address: the user and the member of the current venue.
 * Ids are -1 when absent.
 */
public class UserStatus {

    @Expose public String email = "";
    @Expose @SerializedName("user_id") public int userId = -1;
    @Expose @SerializedName("user_status") public int userStatus = -1;
    @Expose @SerializedName("member_id") public int memberId = -1;
    @Expose @SerializedName("member_status") public int memberStatus = -1;
    @Expose @SerializedName("is_valid_organization_member") public boolean validOrganizationMember;
    @Expose @SerializedName("is_pending_user") public boolean pendingUser;
    @Expose @SerializedName("requested_timestamp") public long requestedTimestamp;

    public UserStatus() {
    }

    public UserStatus(JSONObject json) {
        email = JsonFields.optText(json, "email", "");
        userId = json.optInt("user_id", -1);
        userStatus = json.optInt("user_status", -1);
        memberId = json.optInt("member_id", -1);
        memberStatus = json.optInt("member_status", -1);
        validOrganizationMember = JsonFields.optFlag(json, "is_valid_organization_member");
        pendingUser = JsonFields.optFlag(json, "is_pending_user");
        requestedTimestamp = json.optLong("requested_timestamp", 0);
    }

    public boolean isValidOrganizationMember() {
        return validOrganizationMember;
    }

    /** The user was invited or has not set a password yet, so registration must be completed. */
    public boolean isPendingOptixUser() {
        return pendingUser;
    }
}
