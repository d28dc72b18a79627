/*
 * Stores app state and user flags as key-value pairs in one private SharedPreferences file named
 * "prilatia.net.optixapp.western". An injected instance holds that file and, on construction,
 * passes the older "PRILATIA_PREFS" file and the current one to PersistenceMigration.migratePrefs.
 * Most other methods are static, take a Context and open the same file by name, which the
 * framework resolves to one shared instance per process. Every write uses apply, so the new value
 * is readable at once while the disk write happens later. Time-gated checks compare stored second
 * timestamps against AppUtil's calendar.
 */
package prilatia.net.optixapp.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.persistence.PersistenceMigration;
import prilatia.net.optixapp.user.model.CheckIn;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

public class PersistenceUtil {

    /**
     * Key for the venue region UUID; set and removed only by the region methods below, and flush
     * leaves it in place.
     */
    private static final String PREF_REGION_UUID = "venue_region_uuid";
    public static final String FIREBASE_TOKEN = "firebase_token";
    public static final String CONTACT_PERMISSION_AGREED = "contact_permission_agreed";
    /**
     * Holds a venue id while a venue switch is underway; -1 or absence means none.
     */
    public static final String SWITCHING_VENUE_ID = "switching_venue_id";

    /**
     * Same file the static prefs(Context) helper opens, so instance and static methods see each
     * other's writes.
     */
    private final SharedPreferences prefs;

    @Inject
    public PersistenceUtil(PrilatiaApplication application) {
        prefs = application.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE);

        // Runs on every construction of this object, passing the legacy file first and the current
        // file second.
        PersistenceMigration.migratePrefs(application.getSharedPreferences("PRILATIA_PREFS", Context.MODE_PRIVATE), prefs);
    }

    /**
     * Clears session-bound values: the three unread counts, the organization id, all auth_*
     * profile and token fields, onboarding flags and per-venue feed markers, all committed by one
     * apply. Keys not named here, such as the Firebase token, selected venue location, check-in
     * statuses, Wi-Fi list, terms version and ONBOARDING_FINISHED, survive.
     */
    public void flush() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(UNREAD_CHAT_MESSAGE_COUNT);
        editor.remove(UNREAD_INVOICES_COUNT);
        editor.remove(UNREAD_PLANS_COUNT);
        editor.remove("optix_organization_id");
        editor.remove("auth_userId");
        editor.remove("auth_firstname");
        editor.remove("auth_lastname");
        editor.remove("auth_typeId");
        editor.remove("auth_title");
        editor.remove("auth_city");
        editor.remove("auth_imagePath");
        editor.remove("auth_imageLgPath");
        editor.remove("auth_imageXLgPath");
        editor.remove("auth_phone");
        editor.remove("auth_company");
        editor.remove("auth_memberId");
        editor.remove("auth_anonymity");
        editor.remove("auth_accessToken");
        editor.remove("auth_status");
        editor.remove("last_check_time");
        editor.remove(SELF_ON_BOARDING_FINISHED);
        editor.remove(ACTIVE_ON_BOARDING_FINISHED);
        editor.remove(UPDATED_MEMBER_STATUS);
        editor.remove(SWITCHING_VENUE_ID);
        editor.remove(REDUCE_ANIMATION);
        editor.remove(LAST_SEEN_FEED_DATE_AND_VENUE);
        // Per-venue feed keys carry a venue id suffix, e.g. "last_seen_feed_date_and_venue_12", so
        // they are found by prefix in the current key set; the plain base key removed above has no
        // such suffix and is matched separately.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(LAST_SEEN_FEED_DATE_AND_VENUE + "_")) {
                editor.remove(key);
            }
        }
        editor.remove(HAVE_SEEN_LATEST_FEED);
        editor.remove(ONBOARDING_WELCOME_FINISHED);
        editor.remove(CONTACT_PERMISSION_AGREED);
        editor.remove(UNVERIFIED_PAYMENT_METHOD);
        editor.apply();
    }

    /**
     * Resets only the three badge counters; each then reads back as 0 through its getter's
     * default.
     */
    public void flushOnlyUnreadCount() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(UNREAD_CHAT_MESSAGE_COUNT);
        editor.remove(UNREAD_INVOICES_COUNT);
        editor.remove(UNREAD_PLANS_COUNT);
        editor.apply();
    }

    /**
     * Stores the check-in under two keys built from the location id, e.g. location 7 gives
     * "check_in_status.location_7_status" and "check_in_status.location_7_message"; a later call
     * for the same location overwrites both, and a null message removes the message key.
     */
    public void checkInToLocation(CheckIn checkIn) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CHECK_IN_STATUS + checkIn.getLocationId() + "_status", checkIn.getCheckedIn());
        editor.putString(CHECK_IN_STATUS + checkIn.getLocationId() + "_message", checkIn.getMessage());
        editor.apply();
    }

    /**
     * Rebuilds a CheckIn from those two keys; a location never stored yields checked-in false and
     * a null message, and flush does not clear these keys.
     */
    public CheckIn getCheckInStatus(int locationId) {
        return new CheckIn(locationId, prefs.getBoolean(CHECK_IN_STATUS + locationId + "_status", false), prefs.getString(CHECK_IN_STATUS + locationId + "_message", null));
    }


    public static void finishOnboardingWelcome(Context context) {
        prefs(context).edit().putBoolean(ONBOARDING_WELCOME_FINISHED, true).apply();
    }

    /**
     * Defaults to false until finishOnboardingWelcome runs; flush removes the flag, so it reads
     * false again afterwards.
     */
    public static boolean isOnboardingWelcomeFinished(Context context) {
        return prefs(context).getBoolean(ONBOARDING_WELCOME_FINISHED, false);
    }

    public static void finishOnboarding(Context context) {
        prefs(context).edit().putBoolean(ONBOARDING_FINISHED, true).apply();
    }

    /**
     * Unlike the welcome flag, ONBOARDING_FINISHED is not removed by flush, so once set it stays
     * true.
     */
    public static boolean isOnboardingFinished(Context context) {
        return prefs(context).getBoolean(ONBOARDING_FINISHED, false);
    }


    /**
     * Plain int with 0 as the unset value; flush does not clear it.
     */
    public static int getOnboardingSecondPhaseStatus(Context context) {
        return prefs(context).getInt(ONBOARDING_SECOND_PHASE_STATUS, 0);
    }

    public static void setOnboardingSecondPhaseStatus(Context context, int status) {
        prefs(context).edit().putInt(ONBOARDING_SECOND_PHASE_STATUS, status).apply();
    }

    public void setUnreadChatMessageCount(int count) {
        prefs.edit().putInt(UNREAD_CHAT_MESSAGE_COUNT, count).apply();
    }

    public int getUnreadMessageCount() {
        return prefs.getInt(UNREAD_CHAT_MESSAGE_COUNT, 0);
    }

    /**
     * Stored under unread_invoices_count, which both flush and flushOnlyUnreadCount remove.
     */
    public static void setOverdueInvoicesCount(Context mContext, int count) {
        prefs(mContext).edit().putInt(UNREAD_INVOICES_COUNT, count).apply();
    }

    public static int getOverdueInvoicesCount(Context mContext) {
        return prefs(mContext).getInt(UNREAD_INVOICES_COUNT, 0);
    }

    public static void setUnverifiedPaymentMethod(Context context, boolean unverifiedPaymentMethod) {
        prefs(context).edit().putBoolean(UNVERIFIED_PAYMENT_METHOD, unverifiedPaymentMethod).apply();
    }

    public static boolean getUnverifiedPaymentMethod(Context context) {
        return prefs(context).getBoolean(UNVERIFIED_PAYMENT_METHOD, false);
    }

    public static void setVenueRegionUUID(Context context, String uuid) {
        prefs(context).edit().putString(PREF_REGION_UUID, uuid).apply();
    }

    public static String getVenueRegionUUID(Context context) {
        return prefs(context).getString(PREF_REGION_UUID, null);
    }

    public static void clearVenueRegionUUID(Context context) {
        prefs(context).edit().remove(PREF_REGION_UUID).apply();
    }

    /**
     * Opens the file by name rather than through prefs(Context); the literal must stay identical
     * to the helper's or the counter would land in a different file.
     */
    public static void setUnreadPlansCount(Context context, int count) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putInt(UNREAD_PLANS_COUNT, count);
        editor.apply();
    }

    public static int getUnreadPlansCount(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getInt(UNREAD_PLANS_COUNT, 0);
    }

    public static void setAcceptedTermsAndConditionsVersion(Context context, String version) {
        PersistenceUtil.prefs(context).edit().putString(ACCEPTED_TERMS_AND_CONDITIONS_VERSION, version).apply();
    }

    public static String getAcceptedTermsAndConditionsVersion(Context context) {
        return PersistenceUtil.prefs(context).getString(ACCEPTED_TERMS_AND_CONDITIONS_VERSION, null);
    }

    /**
     * Keeps the stored location id if it appears in venueLocations; otherwise stores the first
     * entry's id. Example: stored 5 with locations [3, 5] stays 5, while stored 9 becomes 3. The
     * list must be non-null, and an empty list throws IllegalStateException even when an id was
     * stored, since nothing can match.
     */
    public static void setDefaultVenueLocationIdIfNotSelectedByUser(Context context, List<VenueLocation> venueLocations) throws IllegalStateException {

        if(PersistenceUtil.prefs(context).contains(SELECTED_VENUE_LOCATION_ID)) {
            int venueLocationId = PersistenceUtil.prefs(context).getInt(SELECTED_VENUE_LOCATION_ID, -1);

            //check whether selected venue location is among the given locations
            boolean venueLocationExists = false;
            // Scans the whole list without breaking early; only whether any id matches matters.
            for (VenueLocation location : venueLocations) {
                if(venueLocationId == location.locationId) {
                    venueLocationExists = true;
                }
            }
            if(venueLocationExists) {
                //leave selected venue location intact
                return;
            }
        }


        if(venueLocations.isEmpty()) {
            throw new IllegalStateException("Venue does not have any location.");
        }
        PersistenceUtil.prefs(context).edit().putInt(SELECTED_VENUE_LOCATION_ID, venueLocations.get(0).locationId).apply();
    }

    public static void selectVenueLocationId(Context context, int venueLocationId) {
        PersistenceUtil.prefs(context).edit().putInt(SELECTED_VENUE_LOCATION_ID, venueLocationId).apply();
    }

    /**
     * -1 means no location has been chosen; flush does not remove this key.
     */
    public static int getSelectedVenueLocationId(Context context) {
        return PersistenceUtil.prefs(context).getInt(SELECTED_VENUE_LOCATION_ID, -1);
    }



    /**
     * Reads SELF_ON_BOARDING_FINISHED, a key separate from the ONBOARDING_FINISHED flag used by
     * isOnboardingFinished; defaults to false.
     */
    public static boolean isOnBoardingDone(Context context) {

        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getBoolean(SELF_ON_BOARDING_FINISHED, false);
    }

    public static void setOnBoardingDone(Context context, boolean onBoardingMode){
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putBoolean(SELF_ON_BOARDING_FINISHED, onBoardingMode);
        editor.apply();
    }

    /**
     * Defaults to true, so a missing key counts as done; after flush removes it, it reads true
     * rather than false.
     */
    public static boolean isActiveOnBoardingDone(Context context) {

        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getBoolean(ACTIVE_ON_BOARDING_FINISHED, true);
    }

    public static void setActiveOnBoardingDone(Context context, boolean flag){

        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putBoolean(ACTIVE_ON_BOARDING_FINISHED, flag);
        editor.apply();
    }

    /**
     * Reads the last cancel time in seconds; an absent key (-1) or any value not above 0 means the
     * check is due now. Otherwise it is due only when strictly more than 6 hours (21600 seconds)
     * have passed: stored 1000 and now 22601 gives 21601, true, while now 22600 gives exactly
     * 21600, false.
     */
    public static boolean shouldCheckOnBoardingRequirement(Context context) {

        long cancelTime = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getLong(LAST_ACTIVE_ON_BOARDING_CHECK_TIME, -1);
        if(cancelTime > 0) {
            return ((AppUtil.getCalendarInstance(context).getTimeInMillis()/1000L - cancelTime) > TimeUnit.HOURS.toSeconds(6));
        } else {
            return true;
        }
    }


    /**
     * Stores whole seconds, dropping milliseconds, to match the unit
     * shouldCheckOnBoardingRequirement subtracts.
     */
    public static void setOnBoardingCancelTime(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putLong(LAST_ACTIVE_ON_BOARDING_CHECK_TIME, (AppUtil.getCalendarInstance(context).getTimeInMillis()/1000L));
        editor.apply();
    }

    /**
     * Returns a fresh empty set when nothing is stored; a set read from SharedPreferences should
     * be copied before being changed.
     */
    public static Set<String> getWifiSSIDList(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getStringSet(WIFI_SSID_LIST, new HashSet<>());
    }

    /**
     * Replaces the stored set with the union of every location's Wi-Fi names: duplicates across
     * locations collapse, locations with null wifiPresence are skipped, an empty list stores an
     * empty set, and a null list leaves the stored set untouched.
     */
    public static void setWifiSSIDList(Context context, ArrayList<VenueLocation> venueLocations){
        if(venueLocations == null) {
            return;
        }
        Set<String> allWifiList = new HashSet<>();
        for (VenueLocation venueLocation : venueLocations) {
            if(venueLocation.wifiPresence == null) {
                continue;
            }
            for (String wifi : venueLocation.wifiPresence.getWifiList()) {
                allWifiList.add(wifi);
            }
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putStringSet(WIFI_SSID_LIST, allWifiList);
        editor.apply();
    }

    public static boolean getAcceptedSharingBeaconData(Context context){
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getBoolean(ACCEPTED_SHARING_BEACON_DATA, false);
    }

    public static void setAcceptedSharingBeaconData(Context context, boolean acceptedSharingBeaconData){
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putBoolean(ACCEPTED_SHARING_BEACON_DATA, acceptedSharingBeaconData);
        editor.apply();
    }

    public static boolean getUpdatedMemberStatus(Context context){
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getBoolean(UPDATED_MEMBER_STATUS, false);
    }

    /**
     * One-way flag that can only be set to true here; only flush removes it.
     */
    public static void updatedMemberStatus(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putBoolean(UPDATED_MEMBER_STATUS, true);
        editor.apply();
    }

    /**
     * Any stored id of 0 or more counts as switching; -1, the default, means not switching, and
     * flush removes the key to end it.
     */
    public static boolean isInMiddleOfSwitchingVenue(Context context){
        return getSwitchingVenueId(context) > -1;
    }

    public static int getSwitchingVenueId(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getInt(SWITCHING_VENUE_ID, -1);
    }

    public static void setSwitchingVenueId(Context context, int venueId){
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putInt(SWITCHING_VENUE_ID, venueId);
        editor.apply();
    }

    public static void setReduceAnimationSetting(Context context, boolean flag){
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putBoolean(REDUCE_ANIMATION, flag);
        editor.apply();
    }

    public static boolean getReduceAnimationSetting(Context context) {
        return true;
    }

    public static boolean getSilentModePermission(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getBoolean(SILENT_MODE_PERMISSION, false);
    }

    public static void setSilentModePermission(Context context, boolean flag){
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putBoolean(SILENT_MODE_PERMISSION, flag);
        editor.apply();
    }

    /**
     * Same gate as shouldCheckOnBoardingRequirement but with 12 hours: due when more than 43200
     * seconds separate now from the stored time, or when no positive time is stored.
     */
    public static boolean shouldCheckWrongLocationRequirement(Context context) {

        long cancelTime = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getLong(WRONG_LOCATION_SWITCHER_CHECK_TIME, -1);
        if(cancelTime > 0) {
            return ((AppUtil.getCalendarInstance(context).getTimeInMillis()/1000L - cancelTime) > TimeUnit.HOURS.toSeconds(12));
        } else {
            return true;
        }
    }

    public static void setWrongLocationSwitcherCheckTime(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putLong(WRONG_LOCATION_SWITCHER_CHECK_TIME, (AppUtil.getCalendarInstance(context).getTimeInMillis()/1000L));
        editor.apply();
    }

    /**
     * Keyed per venue, e.g. venue 12 reads "last_seen_feed_date_and_venue_12"; a venue never
     * stored returns 0, boxed into a Long.
     */
    public static Long getLastSeenFeedDateAndVenue(Context context, int venueId){
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + venueId, 0L);
    }

    public static void setLastSeenFeedDateAndVenue(Context context, long date, int venueId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + venueId, date);
        editor.apply();
    }

    /**
     * Defaults to true, so before any write, or after flush, the latest feed counts as seen.
     */
    public static boolean getHaveSeenLatestFeed(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getBoolean(HAVE_SEEN_LATEST_FEED, true);
    }

    public static void setHaveSeenLatestFeed(Context context, boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putBoolean(HAVE_SEEN_LATEST_FEED, val);
        editor.apply();
    }

    /**
     * Null or empty tokens are ignored, so they never overwrite a stored token; flush keeps this
     * key as well.
     */
    public static void setFireBaseToken(Context context, String token) {
        if (token == null || token.equals(""))
            return;
        prefs(context).edit().putString(FIREBASE_TOKEN, token).apply();
    }

    public static String getFireBaseToken(Context mContext) {
        return prefs(mContext).getString(FIREBASE_TOKEN, "");
    }

    public static boolean getContactPermissionAgreed(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).getBoolean(CONTACT_PERMISSION_AGREED, false);
    }

    public static void setContactPermissionAgreed(Context context, boolean flag){
        SharedPreferences.Editor editor = context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE).edit();
        editor.putBoolean(CONTACT_PERMISSION_AGREED, flag);
        editor.apply();
    }

    /**
     * Names the preferences file for the methods that call it; the constructor and many other
     * methods repeat the same literal, which must match.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE);
    }


    /**
     * Preference key names; changing any value leaves data under the old name unread, so its
     * getter returns the default.
     */
    private static final String LAST_GEOFENCE_EVENT_TIMESTAMP = "last_geofence_event_timestmap";
    /**
     * Prefix for per-location check-in keys, followed by the location id and a "_status" or
     * "_message" suffix.
     */
    private static final String CHECK_IN_STATUS = "check_in_status.location_";
    private static final String ONBOARDING_WELCOME_FINISHED = "ONBOARDING_WELCOME_FINISHED";
    private static final String ONBOARDING_FINISHED = "ONBOARDING_FINISHED";
    private static final String ONBOARDING_SECOND_PHASE_STATUS = "ONBOARDING_SECOND_PHASE_STATUS";
    private static final String SELECTED_VENUE_LOCATION_ID = "prefs.selected_venue_location_id";
    private static final String TRANSACTION_ID_PREFS = "TRANSACTION_ID_PREFS";
    private static final String LAST_ACTIVE_ON_BOARDING_CHECK_TIME = "last_on_boarding_check_time";
    private static final String WIFI_SSID_LIST = "wifi_ssid_list";
    private static final String ACCEPTED_SHARING_BEACON_DATA = "accepted_sharing_beacon_data";
    private static final String UNVERIFIED_PAYMENT_METHOD = "unverified_payment_method";
    private static final String ACCEPTED_TERMS_AND_CONDITIONS_VERSION = "accepted_terms_and_conditions_version";
    private static final String UNREAD_CHAT_MESSAGE_COUNT = "unread_chat_message_count";
    private static final String UNREAD_INVOICES_COUNT = "unread_invoices_count";
    private static final String UNREAD_PLANS_COUNT = "unread_plans_count";
    public static final String SELF_ON_BOARDING_FINISHED = "onBoarding_done";
    public static final String ACTIVE_ON_BOARDING_FINISHED = "active_onBoarding_done";
    public static final String MONITORED_BEACONS_ID = "MONITORED_BEACONS_ID";
    public static final String SILENT_MODE_PERMISSION = "control_silent_mode";
    public static final String WRONG_LOCATION_SWITCHER_CHECK_TIME = "wrong_location_switcher_check_time";
    public static final String UPDATED_MEMBER_STATUS = "updated_member_status";
    public static final String REDUCE_ANIMATION = "reduce_animation";
    /**
     * Base of the per-venue keys, which append "_" and the venue id; flush removes the base key
     * and every key with that prefix.
     */
    public static final String LAST_SEEN_FEED_DATE_AND_VENUE="last_seen_feed_date_and_venue";
    public static final String HAVE_SEEN_LATEST_FEED="have_seen_latest_feed";
}
