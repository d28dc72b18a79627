/*
 * Talks to the REST auth endpoints through a Retrofit interface and keeps the session in one
 * private SharedPreferences file. login and loginWithSocial both pass the response body through
 * PlainJsonResponseConverter into startSession, which writes the token, user JSON, ids and e-mail
 * before a User is built. requestAccess and logout send the stored token in the access_token
 * header. The static getters read the same keys back, and logout clears every session key except
 * the cached e-mail. The callback-based methods turn any failure into a code, message and detail
 * through fail.
 */
package prilatia.net.optixapp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.analytics.Analytics;
import prilatia.net.optixapp.venue.VenueManager;
import prilatia.net.optixapp.venue.VenueManagerFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import timber.log.Timber;

/**
 * Signs users in and out and keeps the signed-in user and access token in the app preferences,
 * where AuthManager and PersistenceUtil.flush() find them.
 */
public class APIAuthService {

    /**
     * Callback for login; one of the two methods is called per login call, on the main thread.
     */
    public interface APIAuthService_Login {
        void apiAuthService_LoginSuccess(User user);

        /**
         * errorCode is the envelope's code for a server error; any other failure arrives as 999
         * with "Network error" (see fail).
         */
        void apiAuthService_LoginFailed(int errorCode, String errorMessage, String errorDetail);
    }

    /**
     * Callback for requestAccess, with the same failure mapping and main-thread delivery as login.
     */
    public interface APIAuthService_RequestAccess {
        void apiAuthService_RequestAccessSuccess();

        void apiAuthService_RequestAccessFailed(int code, String message, String detail);
    }

    /**
     * Each endpoint returns the raw body, so PlainJsonResponseConverter can read the status
     * envelope by hand.
     */
    interface Api {
        @FormUrlEncoded
        @POST("auth/login/")
        Single<ResponseBody> login(@FieldMap Map<String, String> fields);

        @FormUrlEncoded
        @POST("auth/social/")
        Single<ResponseBody> social(@FieldMap Map<String, String> fields);

        /**
         * Logout sends no form body, only the token header.
         */
        @POST("auth/logout/")
        Single<ResponseBody> logout(@Header("access_token") String token);

        @FormUrlEncoded
        @POST("members/requestAccess/")
        Single<ResponseBody> requestAccess(@Header("access_token") String token, @FieldMap Map<String, String> fields);
    }

    /**
     * Shape shared by both failure callbacks, so fail can serve either of them through a method
     * reference.
     */
    private interface Failure {
        void on(int code, String message, String detail);
    }

    /**
     * Keys in the file returned by prefs; startSession writes them and the static getters read
     * them.
     */
    private static final String TOKEN = "auth_accessToken";
    private static final String USER_ID = "auth_userId";
    private static final String MEMBER_ID = "auth_memberId";
    /**
     * The image paths are kept apart from USER and merged into it by getAuthenticatedUser;
     * startSession removes them, so a new session never shows the previous user's images.
     */
    private static final String IMAGE_LG = "auth_imageLgPath";
    private static final String IMAGE_XLG = "auth_imageXLgPath";
    private static final String USER = "auth_user";
    private static final String EMAIL = "auth_email";

    private final Context context;
    private final Api api;

    /**
     * Keeps the application context so the instance can outlive an activity; the Api proxy comes
     * from the app's shared Retrofit.
     */
    public APIAuthService(Context context) {
        this.context = context.getApplicationContext();
        api = PrilatiaApplication.appComponent(context).retrofit().create(Api.class);
    }

    /**
     * Signs in with e-mail and password; the callback runs on the main thread.
     */
    public void login(String email, String password, String pushToken, APIAuthService_Login callback) {
        // venue_id is added only when a venue is selected; null arguments become empty strings, so
        // each field is always sent.
        Map<String, String> fields = venueFields();
        fields.put("email", email == null ? "" : email);
        fields.put("password", password == null ? "" : password);
        fields.put("push_token", pushToken == null ? "" : pushToken);
        // The converter throws ApiRequestException on a non-2xx status inside map, so the session
        // is stored only after a successful sign-in, on the io thread and before the callback
        // runs.
        api.login(fields)
                .map(body -> startSession(context, new PlainJsonResponseConverter(body).convert()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    // The login is tracked before the caller is told, under the provider name
                    // "email".
                    Analytics.Companion.getInstance(context).trackLogin("email");
                    callback.apiAuthService_LoginSuccess(user);
                }, e -> fail(e, callback::apiAuthService_LoginFailed));
    }

    /**
     * Signs in with a social provider's profile; the server creates unknown users.
     */
    public Flowable<User> loginWithSocial(String provider, String email, String name, String surname, String city) {
        // Unlike login, no venue_id is sent, and the push token is read from PersistenceUtil
        // instead of being passed in.
        Map<String, String> fields = new HashMap<>();
        fields.put("provider", provider);
        fields.put("email", email);
        fields.put("name", name == null ? "" : name);
        fields.put("surname", surname == null ? "" : surname);
        // A null city leaves the field out entirely rather than sending it empty.
        if (city != null) fields.put("city", city);
        fields.put("push_token", PersistenceUtil.getFireBaseToken(context));
        // No schedulers are set, so the caller picks the threads and must subscribe for the
        // request to run; startSession in map stores the session before doOnSuccess tracks the
        // login.
        return api.social(fields)
                .map(body -> startSession(context, new PlainJsonResponseConverter(body).convert()))
                .doOnSuccess(user -> Analytics.Companion.getInstance(context).trackLogin(provider))
                .toFlowable();
    }

    /**
     * Asks the selected venue to accept the user as a member; the callback runs on the main
     * thread.
     */
    public void requestAccess(String email, String name, String surname, APIAuthService_RequestAccess callback) {
        Map<String, String> fields = venueFields();
        fields.put("email", email == null ? "" : email);
        fields.put("name", name == null ? "" : name);
        fields.put("surname", surname == null ? "" : surname);
        // Sends whatever token is stored ("" when signed out); the parsed payload is discarded,
        // because only the envelope's success matters here.
        api.requestAccess(getAccessToken(context), fields)
                .map(body -> new PlainJsonResponseConverter(body).convert())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> callback.apiAuthService_RequestAccessSuccess(),
                        e -> fail(e, callback::apiAuthService_RequestAccessFailed));
    }

    /**
     * Ends the session on the server (errors ignored) and forgets the stored user and token.
     */
    public static void logout(Context context) {
        // With no stored token the server call is skipped, but the local keys below are still
        // cleared.
        String token = getAccessToken(context);
        if (!token.isEmpty()) {
            // The request is not awaited, so the preferences are cleared before the server
            // answers; closing the body releases the connection.
            new APIAuthService(context).api.logout(token).subscribeOn(Schedulers.io())
                    .subscribe(body -> body.close(), e -> Timber.w(e, "Logout failed"));
        }
        // EMAIL is not removed, so getCachedEmailAddress still returns the last e-mail after
        // logout.
        prefs(context).edit().remove(TOKEN).remove(USER_ID).remove(MEMBER_ID).remove(USER)
                .remove(IMAGE_LG).remove(IMAGE_XLG).apply();
    }

    /**
     * Stores the token and user of a sign-in payload `{access_token, user}`.
     */
    private static User startSession(Context context, JSONObject json) throws JSONException {
        // getJSONObject and getString throw JSONException when user or access_token is missing,
        // which fails the Single before anything is written.
        JSONObject user = json.getJSONObject("user");
        prefs(context).edit()
                .putString(TOKEN, json.getString("access_token"))
                .putString(USER, user.toString())
                .putInt(USER_ID, user.optInt("user_id", -1))
                .putInt(MEMBER_ID, user.optInt("member_id", -1))
                .putString(EMAIL, user.optString("email"))
                .remove(IMAGE_LG).remove(IMAGE_XLG)
                .apply();
        // The User is built from the server's JSON, not from the stored copy.
        return new User(user);
    }

    /**
     * Starts the form for login and requestAccess: with venue 42 selected it is {venue_id=42};
     * with none selected it is empty.
     */
    private Map<String, String> venueFields() {
        Map<String, String> fields = new HashMap<>();
        VenueManager manager = VenueManagerFactory.Companion.getInstance(context).getManager();
        if (manager.isVenueSelected()) fields.put("venue_id", String.valueOf(manager.getVenueId()));
        return fields;
    }

    /**
     * An ApiRequestException keeps the server's code, message and detail; any other Throwable,
     * including a JSONException from startSession, becomes 999 with its own message as the detail.
     */
    private static void fail(Throwable e, Failure failure) {
        if (e instanceof ApiRequestException) {
            ApiRequestException error = (ApiRequestException) e;
            failure.on(error.code, error.message, error.detail);
        } else {
            failure.on(999, "Network error", e.getMessage());
        }
    }

    /**
     * Every session key lives in this one private file; BeaconsMachine opens a file with the same
     * name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public static User getAuthenticatedUser(Context context) {
        // A null context means signed out, matching the null-context defaults of the other
        // getters.
        if (context == null) return null;
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString(USER, null);
        // Both the user JSON and the user id must be present to count as signed in.
        if (stored == null || !prefs.contains(USER_ID)) return null;
        try {
            JSONObject json = new JSONObject(stored);
            // The member id from its own key overrides the one inside the stored JSON, so
            // setMemberId takes effect without rewriting USER; the image paths are merged the same
            // way.
            json.put("member_id", prefs.getInt(MEMBER_ID, -1));
            if (prefs.contains(IMAGE_LG)) json.put("image_large", prefs.getString(IMAGE_LG, null));
            if (prefs.contains(IMAGE_XLG)) json.put("image_xlarge", prefs.getString(IMAGE_XLG, null));
            return new User(json);
        } catch (JSONException e) {
            Timber.w(e, "Stored user unreadable");
            return null;
        }
    }

    /**
     * The access token, or "" when nobody is signed in.
     */
    public static String getAccessToken(Context context) {
        // Returns "" rather than null, so callers such as logout can test isEmpty without a null
        // check.
        return context == null ? "" : prefs(context).getString(TOKEN, "");
    }

    public static int getUserId(Context context) {
        return context == null ? -1 : prefs(context).getInt(USER_ID, -1);
    }

    public static int getMemberId(Context context) {
        return context == null ? -1 : prefs(context).getInt(MEMBER_ID, -1);
    }

    /**
     * Unlike the getters, the setters have no null-context check.
     */
    public static void setMemberId(Context context, int memberId) {
        prefs(context).edit().putInt(MEMBER_ID, memberId).apply();
    }

    /**
     * The e-mail of the last sign-in or e-mail step; kept after logout.
     */
    public static String getCachedEmailAddress(Context context) {
        return context == null ? null : prefs(context).getString(EMAIL, null);
    }

    public static void setCachedEmailAddress(Context context, String email) {
        prefs(context).edit().putString(EMAIL, email).apply();
    }

    /**
     * Puts saved profile fields (name, surname, city, …) into the stored user.
     */
    public static void updateStoredUser(Context context, Map<String, String> fields) {
        try {
            // With no stored user this starts from an empty object and creates USER, yet
            // getAuthenticatedUser still returns null until USER_ID exists.
            JSONObject user = new JSONObject(prefs(context).getString(USER, "{}"));
            // put overwrites keys that are already there; keys not in fields keep their values.
            for (Map.Entry<String, String> field : fields.entrySet()) user.put(field.getKey(), field.getValue());
            prefs(context).edit().putString(USER, user.toString()).apply();
        } catch (JSONException e) {
            Timber.w(e, "Stored user unreadable");
        }
    }

    /**
     * A null path removes that key, since putString with null acts as remove, so
     * getAuthenticatedUser then leaves that image out.
     */
    public static void setProfileImage(Context context, String largeImage, String xlargeImage) {
        prefs(context).edit().putString(IMAGE_LG, largeImage).putString(IMAGE_XLG, xlargeImage).apply();
    }

    /**
     * True only when a LocationManager exists and LocationManagerCompat reports location as on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
}
