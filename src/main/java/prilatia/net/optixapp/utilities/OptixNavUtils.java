/*
 * Static helpers that build Intents and start the app's screens, the device's system settings, and
 * outside apps for browsing, dialing, email and maps. Public nested classes group related helpers
 * by feature (feed, venue, chat and directory, login, onboarding, bookings, products, teams,
 * payments and issue reports), and most of them only copy their arguments into extras and call
 * startActivity or startActivityForResult on the given context. The onboarding group is the
 * exception: it moves the user through the onboarding screens, one completed step at a time, and
 * ends by starting background sync services and sending the user home. No state is kept between
 * calls apart from the onboarding-done flag stored through PersistenceUtil.
 */
package prilatia.net.optixapp.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.bookings.BookingEditActivity;
import prilatia.net.optixapp.activities.bookings.BookingInviteesActivity;
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity;
import prilatia.net.optixapp.activities.bookings.MyBookingsActivity;
import prilatia.net.optixapp.activities.bookings.MyRoomBookingsSchedulerActivity;
import prilatia.net.optixapp.activities.bookings.RoomBookingDetailActivity;
import prilatia.net.optixapp.activities.bookings.RoomDetailsActivity;
import prilatia.net.optixapp.activities.bookings.RoomListingActivity;
import prilatia.net.optixapp.activities.invoicing.AddressSearchActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceListActivity;
import prilatia.net.optixapp.activities.more.CustomExtensionActivity;
import prilatia.net.optixapp.activities.more.CustomTermsActivity;
import prilatia.net.optixapp.activities.more.TermsUpdateActivity;
import prilatia.net.optixapp.activities.more.UpgradePromptActivity;
import prilatia.net.optixapp.activities.more.WelcomeLandingActivity;
import prilatia.net.optixapp.activities.plans.PlanActivity;
import prilatia.net.optixapp.beacons.ui.BeaconsListActivity;
import prilatia.net.optixapp.beacons.ui.PresenceStatusActivity;
import prilatia.net.optixapp.connect.ConnectService;
import prilatia.net.optixapp.connect.UserProfileViewActivity;
import prilatia.net.optixapp.connect.chat.ChatActivity;
import prilatia.net.optixapp.connect.chat.ChatConversation;
import prilatia.net.optixapp.connect.chat.ConversationsActivity;
import prilatia.net.optixapp.connect.directory.DirectoryActivity;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.dataModels.Member;
import prilatia.net.optixapp.dataModels.Participant;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.feed.ui.CreatePostActivity;
import prilatia.net.optixapp.login.InvitationOnlyActivity;
import prilatia.net.optixapp.login.LoginOnboardingActivity;
import prilatia.net.optixapp.login.LoginPasswordActivity;
import prilatia.net.optixapp.login.LoginRequestAccessActivity;
import prilatia.net.optixapp.login.RequestAccessActivity;
import prilatia.net.optixapp.login.SearchVenueActivity;
import prilatia.net.optixapp.login.VenueListActivity;
import prilatia.net.optixapp.login.VenueSelectorOnboardingActivity;
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity;
import prilatia.net.optixapp.onboarding.OnboardingLocationActivity;
import prilatia.net.optixapp.onboarding.OnboardingNotificationActivity;
import prilatia.net.optixapp.onboarding.OnboardingSectionsOverviewActivity;
import prilatia.net.optixapp.onboarding.OnboardingWelcomeActivity;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData;
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity;
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity;
import prilatia.net.optixapp.payments.ui.SpreedlyWebViewActivity;
import prilatia.net.optixapp.plans.PlanSaleSelectionActivity;
import prilatia.net.optixapp.products.ui.ProductsCollectionActivity;
import prilatia.net.optixapp.products.ui.ProductsHomeActivity;
import prilatia.net.optixapp.products.ui.ProductsMyPurchasesActivity;
import prilatia.net.optixapp.services.AgreeToCustomTermsService;
import prilatia.net.optixapp.services.EmailDeepLinkService;
import prilatia.net.optixapp.services.InvoiceService;
import prilatia.net.optixapp.services.MemberStatusService;
import prilatia.net.optixapp.services.PlansService;
import prilatia.net.optixapp.teams.model.Organization;
import prilatia.net.optixapp.teams.ui.FlexSearchActivity;
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity;
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity;
import prilatia.net.optixapp.teams.ui.TeamOverviewDetailActivity;
import prilatia.net.optixapp.teams.ui.TeamProfileActivity;
import prilatia.net.optixapp.teams.ui.TeamProfileFormActivity;
import prilatia.net.optixapp.user.ui.MyProfileActivity;
import prilatia.net.optixapp.utilities.analytics.Analytics;
import prilatia.net.optixapp.venue.feedback.ReportFeedbackGridActivity;
import prilatia.net.optixapp.venue.feedback.ReportFeedbackSummaryActivity;
import prilatia.net.optixapp.venue.feedback.WorkspaceSelectorActivity;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationProfileActivity;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationSelectionActivity;

/**
 * Class that holds convenience methods for navigating from one Activity to another throughout the App.
 */
public final class OptixNavUtils {

    /**
     * Private so the class is only used through its static members.
     */
    private OptixNavUtils() {
        // Exists to prevent class instantiation
    }

    /**
     * Returns false when no parent is found, so the caller can fall back to its own back handling;
     * otherwise it returns true after going to the parent.
     */
    public static boolean navigateUpToParentActivity(Activity activity) {
        // NavUtils builds this from the parent activity declared for this activity, and returns
        // null when none is declared.
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null) {
            return false;
        }

        // When the activity runs in another app's task, or nothing is below it in its own task,
        // there is no parent instance to return to. In that case a fresh back stack is built from
        // the parent chain and started. Without this branch, Up would just close the screen and
        // leave the app.
        if (NavUtils.shouldUpRecreateTask(activity, upIntent) || activity.isTaskRoot()) {
            TaskStackBuilder.create(activity)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            // The parent is already in this task, so navigateUpTo returns to it and finishes the
            // activities above it.
            NavUtils.navigateUpTo(activity, upIntent);
        }
        return true;
    }

    /**
     * Tries to load up the App and deeplink to whatever screen the intent context has.
     * @param context Context.
     * @param intent Intent.
     * @return boolean.
     */
    public static boolean navigateFromDeepLink(Context context, Intent intent) {
        // Stays false unless the intent is an ACTION_VIEW carrying a data URI, so a normal
        // launcher start or a null intent returns false.
        boolean navigated = false;
        //If coming from deeplink
        if (intent != null && intent.getData() != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri appLinkData = intent.getData();
            String scheme = appLinkData.getScheme();
            // Only https links count as deep links, so an http or custom-scheme URI returns false
            // and is not synced.
            if (!"https".equals(scheme)) {
                return false;
            }
            navigated = true;
            // The work for the link happens in EmailDeepLinkService. The true returned here means
            // the link was handed off, not that any screen has opened yet.
            EmailDeepLinkService.sync(context, appLinkData);
        }
        return navigated;
    }

    /**
     * Returns true only when a view intent was started. It returns false for null or empty input,
     * for a URL that fails validation, and when no app can handle the intent.
     */
    public static boolean openBrowser(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
            }
            // URLUtil.isValidUrl checks the string against the schemes it knows. A string that
            // fails leaves the try block and falls through to return false.
            if (URLUtil.isValidUrl(url)) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        } catch (ActivityNotFoundException ignore) {
        }
        // Reached both after a failed URL check and after the caught ActivityNotFoundException, so
        // the caller cannot tell these two cases apart.
        return false;
    }

    /**
     * Opens the URL in a Custom Tab with the default builder settings. It returns false only for
     * null or empty input, and returns true after launching in every other case.
     */
    public static boolean openChromeTab(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
        return true;
    }

    /**
     * Opens the dialer with the number filled in, without placing the call. It returns false for
     * empty input or a value that Patterns.PHONE rejects.
     */
    public static boolean openPhoneIntent(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        // The whole string must match, so text around the number, such as "call 555 1234", makes
        // this return false.
        if (!Patterns.PHONE.matcher(phone).matches()) {
            return false;
        }
        // ACTION_DIAL only shows the number in the dialer and does not need the call-phone
        // permission that ACTION_CALL would.
        Intent dialPhoneIntent = new Intent(Intent.ACTION_DIAL);
        dialPhoneIntent.setData(Uri.parse("tel:" + phone));
        context.startActivity(dialPhoneIntent);
        return true;
    }

    /**
     * Returns false for empty input or input that is not a complete address by
     * Patterns.EMAIL_ADDRESS; otherwise it shows a chooser of email apps and returns true.
     */
    public static boolean openEmailIntent(Context context, String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return false;
        }
        // SENDTO with a mailto URI limits the handlers to apps that send email, and Uri.fromParts
        // encodes the address as the URI's scheme-specific part.
        Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        // The chooser lets the user pick an app each time, titled with the given text.
        context.startActivity(Intent.createChooser(sendEmailIntent, "Send email..."));
        return true;
    }

    /**
     * Returns true after starting the intent. The target is fixed to one package, so the call
     * depends on that maps app being installed.
     */
    public static boolean openGoogleMapDirection(Context context, float latitude, float longitude, String label) {
        // Locale.ENGLISH keeps a dot as the decimal separator. %f writes six decimals, so 43.5,
        // -79.25 and "Office" give "geo:0,0?q=43.500000,-79.250000(Office)".
        String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", latitude, longitude, label);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setPackage sends the intent only to the maps app package instead of letting any geo
        // handler answer.
        intent.setPackage("com.google.android.apps.maps");
        context.startActivity(intent);
        return true;
    }

    /**
     * Same as the coordinate version, but the query is a free-text address. For example, "1 Main
     * St" with "HQ" gives "geo:0,0?q=1 Main St(HQ)".
     */
    public static boolean openGoogleMapDirection(Context context, String address, String label) {
        String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s(%s)", address, label);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage("com.google.android.apps.maps");
        context.startActivity(intent);
        return true;
    }

    /**
     * Helpers for the feed; at present they only open the screen for writing a new post.
     */
    public static final class Feed {
        public static void createNewPost(Context context) {
            context.startActivity(new Intent(context, CreatePostActivity.class));
        }

    }

    /**
     * CLEAR_TASK takes effect only together with NEW_TASK. With both set, every activity in the
     * task is removed and HomeActivity becomes the only screen, so Back leaves the app.
     */
    public static void navigateToHomeAndClearStack(Context context) {
        Intent intentHome = new Intent(context, HomeActivity.class);
        intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentHome);
    }

    /**
     * CLEAR_TOP finishes the activities stacked above an existing HomeActivity in the task. If
     * there is none, a new HomeActivity is simply started on top.
     */
    public static void navigateBackToHomeAndClearTop(Context context) {
        Intent intentShowed = new Intent(context, HomeActivity.class);
        intentShowed.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intentShowed);
    }

    /**
     * Venue location screens; the location id is passed as an int extra.
     */
    public static final class Venue {
        public static void showVenueLocationProfile(Context context, int venueLocationId) {
            Intent intent = new Intent(context, VenueLocationProfileActivity.class);
            intent.putExtra("venue_location_id", venueLocationId);
            context.startActivity(intent);
        }

        /**
         * Takes an Activity because only an Activity can start a screen for a result. The chosen
         * location comes back to that activity's onActivityResult with the given requestCode.
         */
        public static void showVenueLocationSelection(Activity context, int requestCode) {
            Intent intent = new Intent(context, VenueLocationSelectionActivity.class);
            context.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Directory, chat and profile screens. Every member profile is passed under the same "Member"
     * extra key, whichever object it was built from.
     */
    public static final class Connect {
        public static void openDirectory(Context context) {
            Intent intent = new Intent(context, DirectoryActivity.class);
            context.startActivity(intent);
        }

        public static void openChatHistory(Context context) {
            Intent intent = new Intent(context, ConversationsActivity.class);
            context.startActivity(intent);
        }

        public static void openChat(Context context, ChatConversation chatConversation) {
            Intent intent = ChatActivity.getStartingIntent(context, chatConversation);
            context.startActivity(intent);
        }

        /**
         * Same as the five-argument overload with the last flag set to false.
         */
        public static void openChat(Context context, int memberId, String firstname, String lastname) {
            Intent intent = ChatActivity.getStartingIntent(context, memberId, firstname, lastname, false);
            context.startActivity(intent);
        }

        /**
         * The boolean is passed straight to ChatActivity.getStartingIntent as its last argument.
         */
        public static void openChat(Context context, int memberId, String firstname, String lastname, boolean chatConvoId) {
            Intent intent = ChatActivity.getStartingIntent(context, memberId, firstname, lastname, chatConvoId);
            context.startActivity(intent);
        }

        public static void showMemberProfile(Context context, prilatia.net.optixapp.connect.directory.Member member) {
            Intent intent = new Intent(context, UserProfileViewActivity.class);
            intent.putExtra("Member", member);
            context.startActivity(intent);
        }

        /**
         * Turns a User into a directory Member so UserProfileViewActivity gets the same extra type
         * as from the directory. Three Member fields are passed as null, and user must not be null
         * because its fields are read directly.
         */
        public static void showMemberProfile(Context context, User user) {

            Intent intent = new Intent(context, UserProfileViewActivity.class);
            // The order of arguments must match the Member constructor: member id, user id, names,
            // email, large image path, three nulls, then company, title and city.
            intent.putExtra("Member", new prilatia.net.optixapp.connect.directory.Member(user.memberId, user.userId, user.firstname, user.lastname, user.email, user.imageLgPath, null, null, null, user.company, user.title, user.city));
            context.startActivity(intent);
        }

        /**
         * Builds the same Member as showMemberProfile(User). The profile screen's result comes
         * back to the caller's onActivityResult with requestCode.
         */
        public static void showMemberProfileForResult(Activity context, User user, int requestCode) {

            Intent intent = new Intent(context, UserProfileViewActivity.class);
            intent.putExtra("Member", new prilatia.net.optixapp.connect.directory.Member(user.memberId, user.userId, user.firstname, user.lastname, user.email, user.imageLgPath, null, null, null, user.company, user.title, user.city));
            context.startActivityForResult(intent, requestCode);
        }


        /**
         * Passes the User under the key "user". showMyProfileForResult below passes no user extra.
         */
        public static void showMyProfile(Context context, User user) {
            Intent intent = new Intent(context, MyProfileActivity.class);
            intent.putExtra("user", user);
            context.startActivity(intent);
        }

        /**
         * Starts the profile screen with no extras, so it works from its own data. The outcome
         * returns to the caller under requestCode.
         */
        public static void showMyProfileForResult(Activity context, int requestCode) {
            Intent intent = new Intent(context, MyProfileActivity.class);
            context.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Helpers that fit no other group: web extensions, terms, beacons, device settings, an outside
     * app and search.
     */
    public static final class Misc {

        /**
         * Extra key under which showBeacons stores its refresh flag.
         */
        public static String INTENT_FORCE_REFRESH = "force_refresh";

        /**
         * Passes only "url" and "title", so the screen gets no "isClosable" extra and uses
         * whatever default it reads for a missing key.
         */
        public static void openCustomExtensions(Context context, String url, String title) {
            Intent customIntent = new Intent(context, CustomExtensionActivity.class);
            customIntent.putExtra("url", url);
            customIntent.putExtra("title", title);
            context.startActivity(customIntent);
        }

        /**
         * Same as the three-argument version, plus an explicit "isClosable" flag.
         */
        public static void openCustomExtensions(Context context, String url, String title, boolean isClosable) {
            Intent customIntent = new Intent(context, CustomExtensionActivity.class);
            customIntent.putExtra("url", url);
            customIntent.putExtra("title", title);
            customIntent.putExtra("isClosable", isClosable);
            context.startActivity(customIntent);
        }

        public static void openUpdatedTermsAndConditionsScreen(Context context) {

            context.startActivity(TermsUpdateActivity.getStartingIntent(context));
        }

        public static void openUpgradeRequiredScreen(Context context) {
            context.startActivity(UpgradePromptActivity.Companion.getStartingIntent(context));
        }

        /**
         * Opens the beacon list without asking for a refresh, the same as passing false.
         */
        public static void showBeacons(Context context) {
            showBeacons(context, false);
        }

        /**
         * The flag is always written, so the list screen gets an explicit true or false under
         * INTENT_FORCE_REFRESH.
         */
        public static void showBeacons(Context context, boolean forceRefresh) {
            Intent intent = new Intent(context, BeaconsListActivity.class);
            intent.putExtra(INTENT_FORCE_REFRESH, forceRefresh);
            context.startActivity(intent);
        }

        public static void showPresenceStatus(Context context) {
            Intent intent = PresenceStatusActivity.getStartingIntent(context);
            context.startActivity(intent);
        }

        /**
         * Some devices have no handler for the Bluetooth settings action. Instead of crashing, the
         * user sees a short toast.
         */
        public static void openBluetoothDeviceSettings(Context context) {
            try {
                context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (ActivityNotFoundException ignore) {
                // The caught exception is only used to choose the toast; nothing is returned to
                // the caller.
                Toast.makeText(context, "Does your device have bluetooth?", Toast.LENGTH_SHORT).show();
            }
        }

        public static void openLocationDeviceSettings(Context context) {
            try {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (ActivityNotFoundException ignore) {
                Toast.makeText(context, "Does your device have any location sensors?", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Below API 21 (Lollipop) this returns at once, with no screen and no toast.
         */
        public static void openPushNotificationDeviceSettings(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            try {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // Extras for older platform versions plus the official package extra
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
                // Settings.EXTRA_APP_PACKAGE is the key newer platforms read. It is sent with the
                // older "app_package" and "app_uid" keys so one intent covers every version.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
                Toast.makeText(context, "Could not open notification settings.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Tries the social app's profile URI first. Any exception when starting it, such as the
         * app not being installed, falls back to the web profile page, and the result of that
         * fallback is returned.
         */
        public static boolean openTwitterApp(Context context, String userScreenName) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format("twitter://user?screen_name=%s", userScreenName)));
                // NEW_TASK lets this start from a non-Activity context such as an application
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                return OptixNavUtils.openBrowser(context, String.format("https://twitter.com/%s", userScreenName));
            }
        }

        /**
         * Copies chips into a new ArrayList because intent extras need a serializable list type
         * and not the List interface. chips must not be null, since the copy reads it.
         */
        public static void openFlexSearch(Activity activity, List<String> chips, int flexSearchType) {
            Intent flexSearchIntent = new Intent(activity, FlexSearchActivity.class);
            flexSearchIntent.putExtra("current_chips", new ArrayList<>(chips));
            flexSearchIntent.putExtra("flex_search_type", flexSearchType);
            // The request code is fixed at 5771, so the calling activity must check for that value
            // in onActivityResult rather than a code of its own.
            activity.startActivityForResult(flexSearchIntent, 5771);
        }

        /**
         * The venue location id is stored under the key "venueId". The result code used is
         * CustomTermsActivity.CUSTOM_TERMS_RESULT, so the caller must match that constant.
         */
        public static void openCustomTerms(Activity context, int venueLocation) {
            Intent custom = new Intent(context, CustomTermsActivity.class);
            custom.putExtra("venueId", venueLocation);
            context.startActivityForResult(custom, CustomTermsActivity.CUSTOM_TERMS_RESULT);
        }
    }

    /**
     * Login screens. Most take an email string and pass it under the key "email".
     */
    public static final class Login {

        public static void showUserVenueList(Context context, String email) {
            Intent intent = new Intent(context, VenueListActivity.class);
            intent.putExtra("email", email);
            context.startActivity(intent);
        }

        /**
         * The boxed Boolean is stored as-is, so a null value puts a null Serializable extra under
         * "showDialogOnBack" instead of false.
         */
        public static void showVenueSelectorOnboarding(Context context, Boolean showDialogOnBack) {
            Intent intent = new Intent(context, VenueSelectorOnboardingActivity.class);
            intent.putExtra("showDialogOnBack", showDialogOnBack);
            context.startActivity(intent);
        }

        /**
         * Clears the whole task like navigateToHomeAndClearStack, so the welcome screen becomes
         * the only screen and Back cannot reach screens from before.
         */
        public static void showWelcomeScreen(Context context) {
            Intent intent = new Intent(context, WelcomeLandingActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public static void showSearchVenuePage(Context context, double longitude, double latitude) {
            Intent intent = new Intent(context, SearchVenueActivity.class);
            intent.putExtra("longitude", longitude);
            intent.putExtra("latitude", latitude);
            context.startActivity(intent);
        }

        public static void showPasswordInputPage(Context context, String email) {
            Intent intent = new Intent(context, LoginPasswordActivity.class);
            intent.putExtra("email", email);
            context.startActivity(intent);
        }

        public static void showRequestAccessPage(Context context) {
            Intent intent = new Intent(context, RequestAccessActivity.class);
            context.startActivity(intent);
        }

        /**
         * Copies only the email and both names from user into separate extras, and the User object
         * itself is not sent. user must not be null.
         */
        public static void showLoginRequestAccessPage(Context context, User user) {
            Intent intent = new Intent(context, LoginRequestAccessActivity.class);
            intent.putExtra("email", user.email);
            intent.putExtra("firstname", user.firstname);
            intent.putExtra("lastname", user.lastname);
            context.startActivity(intent);
        }

        public static void showInvitationOnlyPage(Context context, String email) {
            Intent intent = new Intent(context, InvitationOnlyActivity.class);
            intent.putExtra("email", email);
            context.startActivity(intent);
        }

        /**
         * Here the whole User is sent under "user", unlike showLoginRequestAccessPage.
         */
        public static void showLoginOnboardingPage(Context context, User user) {
            Intent onboardingIntent = new Intent(context, LoginOnboardingActivity.class);
            onboardingIntent.putExtra("user", user);
            context.startActivity(onboardingIntent);
        }
    }

    /**
     * Runs the onboarding flow as steps. Each screen reports which step it finished through
     * nextOnBoardingPage, which chooses the next screen or ends onboarding.
     */
    public static final class OnBoarding {

        /**
         * Step codes passed to nextOnBoardingPage as currentCompleteAction. A value outside 0 to 4
         * matches no case, so nothing happens.
         */
        public static final int LOGIN_COMPLETE = 0;
        public static final int WELCOME_COMPLETE = 1;
        public static final int ONBOARDING_OVERVIEW = 2;
        public static final int PLAN_PAYMENT = 3;
        public static final int HOME_SCREEN = 4;

        /**
         * Launches the next onboarding page based on what requirements have been loaded and what requirements have been queued.
         * If no more requirements then onboarding will be finished.
         *
         * @param context               Context.
         * @param currentCompleteAction What was just completed, this can also be viewed as where in onboarding flow the code is currently at.
         * @param assets                The onboarding assets.
         */
        public static void nextOnBoardingPage(Context context, int currentCompleteAction, OnBoardingAssets assets) {
            // With no assets, or with onboarding not required, the flow ends at once whatever the
            // step. onBoardingFinished also accepts null assets.
            if (assets == null || !assets.onBoardingRequired) {
                onBoardingFinished(context, assets);
                return;
            }

            // Example: with onBoardingRequired true, WELCOME_COMPLETE and checkAllRequirements
            // returning false, the user skips the overview and goes straight to
            // onBoardingFinished.
            switch (currentCompleteAction) {
                case LOGIN_COMPLETE:

                    // The welcome screen is shown only while its flag in PersistenceUtil is unset
                    // and the member is not already active. Either condition alone sends the flow
                    // on to the requirements check.
                    boolean welcomeFinished = PersistenceUtil.isOnboardingWelcomeFinished(context);
                    if (!welcomeFinished && assets.memberStatus != Member.ACTIVE_MEMBER) {
                        openOnBoardingWelcome(context, assets);
                    } else {
                        // The false argument is passed on to checkAllRequirements. A true result
                        // opens the sections overview, and false ends onboarding.
                        if (OnBoardingAssets.checkAllRequirements(context, assets, false)) {
                            openOnBoardingSectionsOverviewPage(context, assets);
                        } else {
                            onBoardingFinished(context, assets);
                        }
                    }
                    break;
                case WELCOME_COMPLETE:
                    if (OnBoardingAssets.checkAllRequirements(context, assets, false)) {
                        openOnBoardingSectionsOverviewPage(context, assets);

                    } else {
                        onBoardingFinished(context, assets);
                    }
                    break;
                case ONBOARDING_OVERVIEW:
                    // After the overview, the payment step appears only when
                    // isPlanRequiredAndNotOriginallySet is true for these assets; otherwise
                    // onboarding ends.
                    if (OnBoardingAssets.isPlanRequiredAndNotOriginallySet(assets)) {

                        openPlanPaymentOnboarding(context, assets);
                    } else {
                        onBoardingFinished(context, assets);
                    }
                    break;
                // Payment is the last step, so finishing it always ends onboarding.
                case PLAN_PAYMENT:
                    onBoardingFinished(context, assets);
                    break;
                // The only case that can leave the user where they are. If the requirements check
                // fails, nothing opens and onBoardingFinished is not called again.
                case HOME_SCREEN:
                    // Unlike the earlier steps, this check passes true as its third argument.
                    if (OnBoardingAssets.checkAllRequirements(context, assets, true)) {
                        openOnBoardingSectionsOverviewPage(context, assets);
                    }
                    break;
            }
        }

        public static void openOnBoardingWelcome(Context context, OnBoardingAssets assets) {
            context.startActivity(OnboardingWelcomeActivity.getStartingIntent(context, assets));
        }

        public static void openOnBoardingLocation(Context context, OnBoardingAssets assets) {
            context.startActivity(OnboardingLocationActivity.getStartingIntent(context, assets));
        }

        public static void openOnBoardingNotification(Context context, OnBoardingAssets assets) {
            context.startActivity(OnboardingNotificationActivity.getStartingIntent(context, assets));
        }

        public static void openOnBoardingSectionsOverviewPage(Context context, OnBoardingAssets assets) {
            context.startActivity(OnboardingSectionsOverviewActivity.getStartingIntent(context, assets));
        }

        public static void openOnBoardingContainer(Activity activity, int requestCode, OnBoardingAssets assets, ArrayList<OnBoardingPageData> pages, int selectedViewPagerPosition) {
            // A null activity makes this do nothing. There is no exception and no result, so the
            // caller will not get an onActivityResult for requestCode.
            if (activity != null) {

                activity.startActivityForResult(OnboardingContainerActivity.Companion.getStartingIntent(activity, assets, pages, selectedViewPagerPosition), requestCode);
            }
        }

        /**
         * Null-safe in the same way as openOnBoardingContainer. The plan picker's outcome comes
         * back under requestCode.
         */
        public static void openPlanOnboarding(Activity activity, int requestCode, OnBoardingAssets assets) {
            if (activity != null) {
                activity.startActivityForResult(PlanSaleSelectionActivity.getStartingIntent(activity, assets), requestCode);
            }
        }

        /**
         * Started with startActivity and not for a result. The payment screen moves the flow on by
         * calling nextOnBoardingPage with PLAN_PAYMENT.
         */
        public static void openPlanPaymentOnboarding(Context context, OnBoardingAssets assets) {
            context.startActivity(PlanPaymentConfirmationActivity.getStartingIntent(context, assets));
        }

        /**
         * Does what needs to be done once onboarding is finished.
         */
        public static void onBoardingFinished(Context context, OnBoardingAssets assets) {

            // The services are started before the done flag and navigation, so syncing begins even
            // though the next line is what marks onboarding as done.
            activateMember(context);
            // Once this is set, later checks in PersistenceUtil treat onboarding as complete.
            PersistenceUtil.setOnBoardingDone(context, true);

            // activeOnBoarding chooses between returning to an existing HomeActivity with
            // CLEAR_TOP and resetting the whole task. Null assets take the reset path.
            if (assets != null && assets.activeOnBoarding) {
                navigateBackToHomeAndClearTop(context);
            } else {
                navigateToHomeAndClearStack(context);
            }

            // Tracked on every call, including ones that start at nextOnBoardingPage with null
            // assets or with onboarding not required.
            Analytics.Companion.getInstance(context).trackSignup("self_onboarding");

        }

        /**
         * On boarding was probably finished, so start off services which rely on the newly set up variables.
         *
         * @param context Context.
         */
        public static void activateMember(Context context) {
            // Four services are synced once each and MemberStatusService is started. They are
            // triggered in this order, and nothing here waits for any of them to finish.
            AgreeToCustomTermsService.sync(context);
            ConnectService.sync(context);
            InvoiceService.sync(context);
            PlansService.sync(context);
            MemberStatusService.start(context);
        }

    }

    /**
     * Booking screens. The booking type is a String under each activity's EXTRA_BOOKING_TYPE key,
     * not a boolean, even though the parameter is named isEventBooking.
     */
    public static final class Bookings {
        /**
         * bookingSpecId and the type string are both stored under keys taken from
         * RoomListingActivity's companion, so they match what that screen reads.
         */
        public static void planBooking(Context context, int bookingSpecId, String isEventBooking) {
            Intent bookingIntent = new Intent(context, RoomListingActivity.class);
            bookingIntent.putExtra(RoomListingActivity.Companion.getEXTRA_BOOKING_SPEC_ID(), bookingSpecId);
            bookingIntent.putExtra(RoomListingActivity.Companion.getEXTRA_BOOKING_TYPE(), isEventBooking);
            context.startActivity(bookingIntent);
        }

        public static void openScheduler(Context context, int venueId) {
            Intent intent = BookingSchedulerActivity.getStartingIntent(context, venueId);
            context.startActivity(intent);
        }

        /**
         * Opens the scheduler for an existing booking at a given date and hour, for a result. The
         * values pass straight into getStartingIntent, and no check is made here on the month or
         * hour range.
         */
        public static void openScheduler(Activity context,
                                         int requestCode,
                                         BookingInfo currentBooking,
                                         Workspace workspace,
                                         int year,
                                         int month,
                                         int day,
                                         int hour) {
            Intent bookingIntent = MyRoomBookingsSchedulerActivity.getStartingIntent(context,
                    currentBooking, workspace,
                    year, month, day, hour);
            context.startActivityForResult(bookingIntent, requestCode);
        }

        public static void showMyBookings(Context context, String isEventBooking) {
            Intent intent = new Intent(context, MyBookingsActivity.class);
            intent.putExtra(MyBookingsActivity.Companion.getEXTRA_BOOKING_TYPE(), isEventBooking);
            context.startActivity(intent);
        }

        /**
         * The booking is passed under "booking", while the type uses RoomListingActivity's
         * EXTRA_BOOKING_TYPE key, not the detail activity's own.
         */
        public static void showBooking(Context context, BookingInfo bookingInfo, String isEventBooking) {
            Intent intent = new Intent(context, RoomBookingDetailActivity.class);
            intent.putExtra("booking", bookingInfo);
            intent.putExtra(RoomListingActivity.Companion.getEXTRA_BOOKING_TYPE(), isEventBooking);
            context.startActivity(intent);
        }

        /**
         * The booking goes under "bookingInfo", a different key from showBooking's "booking". The
         * boxed flag is stored as given, null included.
         */
        public static void showEditBooking(Context context, BookingInfo currentBooking, Boolean changeMultipleBooking) {
            Intent intent = new Intent(context, BookingEditActivity.class);
            intent.putExtra("bookingInfo", currentBooking);
            intent.putExtra("changeMultipleBooking", changeMultipleBooking);
            context.startActivity(intent);
        }

        /**
         * The id arrives as bookingSpecId but is stored under "workspaceId", which is the key
         * RoomDetailsActivity is started with.
         */
        public static void openRoomDetails(Activity activity, int bookingSpecId, int requestCode) {
            Intent requestAccess = new Intent(activity, RoomDetailsActivity.class);
            requestAccess.putExtra("workspaceId", bookingSpecId);
            activity.startActivityForResult(requestAccess, requestCode);
        }

        public static void openBookingParticipants(Context context, List<Participant> participants, int bookingOrganizer) {
            Intent intent = new Intent(context, BookingInviteesActivity.class);
            // Copies the list into an ArrayList because putParcelableArrayListExtra accepts only
            // that type. The organizer id is an int under "organizer_user_id".
            intent.putParcelableArrayListExtra("participants", new ArrayList<>(participants));
            intent.putExtra("organizer_user_id", bookingOrganizer);
            context.startActivity(intent);
        }
    }

    /**
     * Product screens; the collection screen takes its id, titles and image URL as they are given.
     */
    public static final class Products {
        public static void openProductsHome(Context context) {
            Intent intent = new Intent(context, ProductsHomeActivity.class);
            context.startActivity(intent);
        }

        public static void openProductsCollectionHome(Context context, String collectionId, String title, String subtitle, String imageUrl) {
            Intent intent = ProductsCollectionActivity.getStartingIntent(context, collectionId, title, subtitle, imageUrl);
            context.startActivity(intent);
        }

        public static void showPurchases(Context context) {
            Intent intent = new Intent(context, ProductsMyPurchasesActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Team, organization and plan screens, most of them built through each activity's own
     * getStartingIntent.
     */
    public static final class Organizations {

        public static void showTeamsOverView(Context context) {
            Intent intent = TeamOverviewActivity.getStartingIntent(context);
            context.startActivity(intent);
        }

        public static void showTeamOverviewDetail(Context context, Organization organization) {
            Intent intent = TeamOverviewDetailActivity.getStartingIntent(context, organization);
            context.startActivity(intent);
        }

        public static void showPlans(Context context) {
            Intent intent = PlanActivity.Companion.getStartingIntent(context);
            context.startActivity(intent);
        }

        public static void showTeamProfilePage(Context context, int organizationId) {
            Intent intent = TeamProfileActivity.getStartingIntent(context, organizationId);
            context.startActivity(intent);
        }

        /**
         * The request code is fixed to TeamProfileFormActivity.TEAM_PROFILE_INPUT_ACTIVITY, so the
         * caller's onActivityResult must check for that constant.
         */
        public static void showProfileInputPage(Activity activity, Organization organization) {
            Intent intent = TeamProfileFormActivity.getStartingIntent(activity, organization);
            activity.startActivityForResult(intent, TeamProfileFormActivity.TEAM_PROFILE_INPUT_ACTIVITY);
        }

        public static void showTeamDirectoryList(Context context) {
            Intent intent = new Intent(context, TeamDirectoryActivity.class);
            context.startActivity(intent);
        }

    }

    /**
     * Invoice, payment method and address screens.
     */
    public static final class Payments {
        public static void showDraftInvoiceDetail(Context context, int invoiceId) {

        }

        public static void showInvoices(Context context) {
            Intent intent = InvoiceListActivity.Companion.getStartingIntent(context);
            context.startActivity(intent);
        }

        /**
         * Both ids are handed to InvoiceDetailActivity's starting intent.
         */
        public static void showInvoiceDetail(Context context, int invoiceId, int memberId) {
            Intent intent = InvoiceDetailActivity.Companion.getStartingIntent(context, invoiceId, memberId);
            context.startActivity(intent);
        }

        public static void showAllPaymentMethods(Context context) {
            Intent intent = MainPaymentMethodsActivity.getStartingIntent(context);
            context.startActivity(intent);
        }

        /**
         * The search text fills the address search screen, and the chosen address returns to the
         * caller under requestCode.
         */
        public static void showAddressSearch(Activity activity, int requestCode, String search) {
            Intent intent = AddressSearchActivity.getStartingIntent(activity, search);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Opens the web view for editing a payment method. The request code is fixed at 5, so the
         * caller must check for 5 in onActivityResult.
         */
        public static void showSpreedlyWebview(Activity activity, int paymentId, int memberId, int invoiceId, String editUrl) {
            activity.startActivityForResult(SpreedlyWebViewActivity.Companion.getIntent(activity, paymentId, memberId, invoiceId, editUrl), 5);
        }

        /**
         * Same as the overload without a balance, plus currentBalance forwarded to getIntent; the
         * request code is still 5.
         */
        public static void showSpreedlyWebview(Activity activity, int paymentId, int memberId, int invoiceId, String editUrl, int currentBalance) {
            activity.startActivityForResult(SpreedlyWebViewActivity.Companion.getIntent(activity, paymentId, memberId, invoiceId, editUrl, currentBalance), 5);
        }
    }

    /**
     * Screens for reporting an issue at a venue, from choosing the issue to describing it and
     * attaching a workspace.
     */
    public static final class ReportIssue {
        /**
         * Starting is left to ReportFeedbackGridActivity.start, so no intent is built here.
         */
        public static void selectIssue(Context context, int venueId) {
            ReportFeedbackGridActivity.start(context, venueId);
        }

        /**
         * The selected issue and venue are passed to the summary screen, and the result comes back
         * to the caller under requestCode.
         */
        public static void specifyReportedIssue(Activity activity, int venueId, int issueId, int requestCode) {
            Intent intent = ReportFeedbackSummaryActivity.getStartingIntent(activity, venueId, issueId);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Delegates to WorkspaceSelectorActivity.start with null and false as its last two
         * arguments.
         */
        public static void attachWorkspaceLocationToIssue(Activity activity, int venueId) {
            WorkspaceSelectorActivity.start(activity, venueId, null, false);
        }
    }
}
