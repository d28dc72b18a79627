/*
 * Decides where the app goes at start-up and hands off to the next screen. onCreate injects the
 * repositories and builds a MainActivityViewModel from them and the launch intent; each resume
 * attaches this activity as the view model's view and each pause detaches it. The view model then
 * calls back into the View methods: secondStep branches on onboarding, sign-in and venue
 * selection, continueToApp finishes the route into the app, and the show methods handle venue
 * lists, required updates and errors. Several exits in secondStep start the next activity with the
 * task cleared.
 */
package prilatia.net.optixapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.more.TermsUpdateActivity;
import prilatia.net.optixapp.activities.more.WelcomeLandingActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.dataModels.UserDetail;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.login.LoginBaseActivity;
import prilatia.net.optixapp.login.LoginEmailActivity;
import prilatia.net.optixapp.login.LoginMethodSelectionActivity;
import prilatia.net.optixapp.login.model.VenueListItem;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.services.MemberStatusService;
import prilatia.net.optixapp.services.SyncManager;
import prilatia.net.optixapp.user.AuthManager;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.user.model.AlertWebview;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.Dialogs;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * This activity shows the venue logo and handles the navigation flows that depend on
 * onboarding, authentication and venue selection state.
 */
public class MainActivity extends LoginBaseActivity implements MainActivityLifecycle.View {

    /**
     * Built in onCreate, so it is null before then; onResume and onPause depend on it existing.
     */
    private MainActivityLifecycle.ViewModel mainViewModel;

    /**
     * Package-visible so MainActivity_MembersInjector can assign it; these fields are filled by
     * the inject call in onCreate and are null until then.
     */
    @Inject
    VenueRepository venueRepository;
    @Inject
    UserRepository userRepository;
    @Inject
    PaymentRepository paymentRepository;
    @Inject
    PlansRepository plansRepository;
    @Inject
    AuthManager authManager;

    // Authenticated user, set once a venue selection is confirmed
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        requireVenueInfo = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Injection must come before the view model is built, because the view model constructor
        // receives these fields and would otherwise get nulls.
        PrilatiaApplication.appComponent(this).inject(this);
        mainViewModel = new MainActivityViewModel(
                PrilatiaApplication.instance(this),
                venueRepository,
                userRepository,
                paymentRepository,
                plansRepository,
                authManager,
                getIntent());

        setAllowTermsAndConditionsCheck(false);

        loadVenueLogo(R.id.venueLogoImageView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attaching on every resume and detaching on every pause keeps the two calls paired, so
        // the view model is handed this view only between onResume and onPause.
        mainViewModel.onViewAttached(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mainViewModel.onViewDetached();
    }

    @Override
    public boolean checkIfActivityResumed() {
        // Exposes the base class's resumed flag through the View contract.
        return isActivityResumed();
    }

    @Override
    public void secondStep(){

        if (!PersistenceUtil.isOnboardingFinished(this)) {
            // Step 1:
            // - Check for duplicate beacons.
            // - If not, show welcome screen. If found, error dialog.

            String beaconError = Workspace.checkForDuplicateBeacon(APIVenueService.workspaces);

            // An empty string from checkForDuplicateBeacon is read as no duplicate, and any other
            // text becomes the dialog message; a null result would throw here.
            if (beaconError.compareTo("") == 0) {
                OptixNavUtils.Login.showWelcomeScreen(this);
            } else {
                Dialogs.DialogCreator creator = new Dialogs.DialogCreator(this);
                creator.alert("Beacon Error", beaconError);
                creator.withOk(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent launchNextActivity;
                        launchNextActivity = new Intent(MainActivity.this, WelcomeLandingActivity.class);
                        // NEW_TASK with CLEAR_TASK makes the welcome activity the root of a fresh
                        // task and removes this one, so Back does not return to it.
                        launchNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MainActivity.this.startActivity(launchNextActivity);
                    }
                });
                creator.show();
            }
        } else {
            // Step 2:
            // If onboarding already complete, check for a user and their venue selection state.

            User currentUser = APIAuthService.getAuthenticatedUser(this);

            // A null user means nobody is signed in; the venue's ssoSignOn flag then chooses the
            // method selection screen over the email login screen.
            if (currentUser == null) {
                // No user is signed in:
                // The following code will open the appropriate sign-in screen depending on credential type.

                if (APIVenueService.venue.ssoSignOn) {
                    Intent launchNextActivity;
                    launchNextActivity = new Intent(this, LoginMethodSelectionActivity.class);
                    launchNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    this.startActivity(launchNextActivity);
                } else {
                    Intent launchNextActivity;
                    launchNextActivity = new Intent(this, LoginEmailActivity.class);
                    launchNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    this.startActivity(launchNextActivity);
                }
            } else {
                // User is signed in:
                // Continue checking for a venue selection, if none able to be found show the venue login.

                if (venueRepository.isVenueSelected() && currentUser.memberId > -1) {

                    // This path needs both a selected venue and a memberId of 0 or more; a
                    // memberId of -1 sends a signed-in user to the venue list instead. The user
                    // field is set before healthCheck runs.
                    user = currentUser;
                    mainViewModel.healthCheck();
                    reportUserDataToCrashlytics(currentUser);
                } else {
                    // User exists, but no venue chosen.
                    // Complete venue list fetch logic and set next activity.
                    mainViewModel.loadUserVenueList(currentUser.email);
                }
            }
        }
    }

    @Override
    public void continueToApp(@Nullable UserDetail userDetail) {
        // A deep link takes priority and returns early, which also skips the sync, the member
        // status service and the profile image update below.
        if (OptixNavUtils.navigateFromDeepLink(this, getIntent())) {
            return;
        }

        // userDetail may be null; in that case the terms check is skipped and the user goes
        // straight home.
        if (userDetail != null && TermsUpdateActivity.shouldDisplayUpdate(userDetail.termsVersion)) {
            OptixNavUtils.Misc.openUpdatedTermsAndConditionsScreen(this);
        } else {
            OptixNavUtils.navigateToHomeAndClearStack(this);
        }

        // Syncing and the member status service start after the next screen has been requested, on
        // both the terms path and the home path.
        SyncManager.syncAllNow(this);
        MemberStatusService.start(this);

        // The profile image is stored only when both sizes are present, so a detail with just one
        // size leaves setProfileImage uncalled.
        if (userDetail != null && userDetail.largeImage != null && userDetail.xlargeImage != null) {
            APIAuthService.setProfileImage(this, userDetail.largeImage, userDetail.xlargeImage);
        }
    }

    @Override
    public void nextActivity(OnBoardingAssets assets) {
        // Always opens the first onboarding page, index 0, with the assets from the view model.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, assets);
    }

    @Override
    public void showUpdateRequired(@Nullable AlertWebview webviewAlertOrNull) {
        // Without an alert the generic upgrade screen opens; with one, the alert's URL and title
        // open in the extensions screen.
        if (webviewAlertOrNull == null) {
            OptixNavUtils.Misc.openUpgradeRequiredScreen(this);
        } else {
            OptixNavUtils.Misc.openCustomExtensions(this, webviewAlertOrNull.getUrl(), webviewAlertOrNull.getTitle(), false);
        }
    }

    @Override
    public void showOrganizationSelection() {
        // A venue switch in progress takes precedence over every other branch and reuses the
        // cached email address.
        if (PersistenceUtil.isInMiddleOfSwitchingVenue(this)) {
            OptixNavUtils.Login.showUserVenueList(this, APIAuthService.getCachedEmailAddress(this));
            return;
        }

        // If already logged in without a selected venue, load the user's venue list.
        if (authManager.isLoggedIn() && !venueRepository.isVenueSelected()) {
            // The list is loaded only for a logged-in user with no selected venue; anyone else,
            // including a logged-in user who already has a venue, sees the welcome screen.
            mainViewModel.loadUserVenueList(authManager.authUser().email);
        } else {
            OptixNavUtils.Login.showWelcomeScreen(this);
        }
    }

    @Override
    public void showUserVenueList(List<VenueListItem> venueList, String email) {
        // An empty list opens the venue-selector onboarding, and a null list would throw; with one
        // or more venues, the list screen opens for that email.
        if (venueList.size() == 0) {
            OptixNavUtils.Login.showVenueSelectorOnboarding(this, true);
        } else {
            OptixNavUtils.Login.showUserVenueList(this, email);
        }
    }

    @Override
    public void showRefreshing(boolean visible, boolean overlayed) {
        // do nothing
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError(int errorCode, String errorMessage, String errorTitle) {
        // The message is matched by its exact text and checked before the resumed test, so this
        // path stores the fixed venue id and runs getStarted again even while the activity is
        // paused, and it shows no dialog. A null errorMessage would throw here.
        if (errorMessage.equals("Network doesn't exist")) {
            venueRepository.setVenueId(18597);
            mainViewModel.getStarted();
            return;
        }
        // Everything below builds a dialog, and this check skips all of it when the activity is
        // not resumed.
        if (!isActivityResumed()) {
            return;
        }
        ApiErrorDialogButton retryButton = new ApiErrorDialogButton(getString(R.string.apiError_Retry), new Runnable() {
            @Override
            public void run() {
                mainViewModel.getStarted();
            }
        });

        ApiErrorDialogButton okButton = new ApiErrorDialogButton(getString(R.string.apiError_OK), new Runnable() {
            @Override
            public void run() {
                logout();
            }
        });

        // If the user is trying to log in and gets unauthorized,
        // don't let them do anything but go back to login.
        if (errorCode == 401) {
            // A 401 offers only the OK button, which logs out; every other code is passed on as
            // 999 with a retry button that calls getStarted again.
            new ApiErrorDialogUtil(MainActivity.this, errorCode, errorMessage, errorTitle, null, okButton);
        } else {
            new ApiErrorDialogUtil(MainActivity.this, 999, errorMessage, errorTitle, null, retryButton);
        }
    }

    private void reportUserDataToCrashlytics(User user) {
        // The numeric user id is sent as text, so a userId of 42 becomes "42".
        Crashlytics.setUserIdentifier(String.valueOf(user.userId));
    }
}
