/*
 * Holds one venue's membership settings, read once from a JSON object and then fixed, since every
 * field is final. Almost every field is an integer flag, plus the subdomain name and its full host
 * name. The constructor reads each field from its snake_case key and uses a per-key default when
 * the key is missing. The Gson annotations mark all fields for Gson, and map subdomainUrl to the
 * "subdomain_fqdn" key.
 */
package prilatia.net.optixapp.venue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public final class Membership {
    /**
     * These constants are the values that memberTracking can be checked against, and the
     * constructor defaults memberTracking to 1, which is MEMBER_TRACKING_LEVEL_ALWAYS.
     */
    public final static int MEMBER_TRACKING_LEVEL_ALWAYS = 1;
    public final static int MEMBER_TRACKING_LEVEL_NEVER = 2;
    public final static int MEMBER_TRACKING_LEVEL_OPTIONAL = 3;

    @Expose
    public final int membershipId;

    @Expose
    public final int venueId;

    @Expose
    public final int socialLogin ;

    @Expose
    public final int locationServices ;

    @Expose
    public final int enableBeacons ;

    @Expose
    public final int roomReservations ;

    @Expose
    public final int deskReservations ;

    @Expose
    public final int requestMembership ;

    @Expose
    public final int enableOrganizations ;

    @Expose
    public final int enablePlans;

    @Expose
    public final int enableIssues ;

    @Expose
    public final int enableScheduler ;

    @Expose
    public final int enableBookingNames;

    @Expose
    public final int memberTracking ;

    @Expose
    public final int disablePayments ;

    @Expose
    public final int requirePaymentMethod ;

    @Expose
    public final int requireMemberPlan ;

    @Expose
    public final int enableMemberSubscribe ;

    @Expose
    public final int requireAutopayments ;

    @Expose
    public final int enableCheckins ;

    @Expose
    public final int enableCheckinsCancel ;

    @Expose
    public final int enableUserPosts ;

    @Expose
    public final int enablePostComments ;

    @Expose
    public final int enableSkipRequired ;

    @Expose
    public final int enableProducts ;

    @Expose
    public final String subdomain;

    @Expose
    @SerializedName("subdomain_fqdn")
    public final String subdomainUrl;

    @Expose
    public final int requireCustomTerms ;

    @Expose
    public final int enablePlanSubscriptions ;

    @Expose
    public final int enableFeed ;

    @Expose
    public final int enableDirectory ;

    /**
     * Each optInt call returns the given default when the key is absent or its value can't be read
     * as a number, and a numeric string such as "1" becomes 1. Keys without a default, such as
     * membership_id and venue_id, fall back to 0.
     */
    public Membership(JSONObject json) {
        membershipId = json.optInt("membership_id");
        venueId = json.optInt("venue_id");
        socialLogin = json.optInt("social_login", 0);
        // From here on, a default of 1 leaves a feature on when the server omits its key, so
        // location services, beacons, room and desk bookings, membership requests, organizations,
        // plans and the scheduler are all enabled unless sent as 0. Keys defaulting to 0 stay off
        // unless sent.
        locationServices = json.optInt("location_services", 1);
        enableBeacons = json.optInt("enable_beacons", 1);
        roomReservations = json.optInt("room_reservations", 1);
        deskReservations = json.optInt("desk_reservations", 1);
        requestMembership = json.optInt("request_membership", 1);
        enableOrganizations = json.optInt("enable_organizations", 1);
        enablePlans = json.optInt("enable_plans", 1);
        enableIssues = json.optInt("enable_issues", 0);
        enableScheduler = json.optInt("enable_scheduler", 1);
        enableBookingNames = json.optInt("enable_booking_names", 0);
        // A missing member_tracking key gives 1, so tracking falls back to the ALWAYS level rather
        // than to NEVER or OPTIONAL.
        memberTracking = json.optInt("member_tracking", 1);
        disablePayments = json.optInt("disable_payments", 0);
        requirePaymentMethod = json.optInt("require_payment_method", 0);
        requireMemberPlan = json.optInt("require_member_plan", 0);
        enableMemberSubscribe = json.optInt("enable_member_subscribe", 0);
        requireAutopayments = json.optInt("require_autopayments", 0);
        enableCheckins = json.optInt("enable_checkins", 0);
        enableCheckinsCancel = json.optInt("enable_checkins_cancel", 0);
        enableUserPosts = json.optInt("enable_user_posts", 0);
        enablePostComments = json.optInt("enable_post_comments", 0);
        enableSkipRequired = json.optInt("enable_skip_required", 0);
        enableProducts = json.optInt("enable_products", 0);
        // With no default given, optString yields an empty string rather than null when the key is
        // absent, so these two fields are never null after construction.
        subdomain = json.optString("subdomain");
        subdomainUrl = json.optString("subdomain_fqdn");
        requireCustomTerms = json.optInt("require_custom_terms", 0);
        enablePlanSubscriptions = json.optInt("enable_plan_subscriptions", 0);
        enableFeed = json.optInt("enable_feed", 0);
        enableDirectory = json.optInt("enable_directory", 0);
    }

}
