package prilatia.net.optixapp.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import javax.inject.Inject;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.more.TermsUpdateActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.injector.AppComponent;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.analytics.AnalyticsActivity;
import prilatia.net.optixapp.venue.VenueManagerFactory;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Base of the app's screens. Without loaded venue info (when required) it restarts the app from
 * MainActivity; on resume it opens the updated terms when the accepted version is outdated. It
 * also provides the default toolbar, a loading overlay, logout and venue switching.
 */
public abstract class GenericActivity extends AnalyticsActivity {

    /**
     * Set to false before super.onCreate in screens that work without venue info.
     */
    protected boolean requireVenueInfo = true;
    protected Toolbar toolbar;

    @Inject
    protected OptixDb optixDb;
    @Inject
    protected PersistenceUtil persistenceUtil;
    @Inject
    protected VenueRepository venueRepository;

    private boolean allowTermsAndConditionsCheck = true;
    private boolean activityResumed;
    private FrameLayout loadingOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (requireVenueInfo && APIVenueService.venue == null) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        String acceptedVersion = PersistenceUtil.getAcceptedTermsAndConditionsVersion(this);
        if (allowTermsAndConditionsCheck && acceptedVersion != null && TermsUpdateActivity.shouldDisplayUpdate(acceptedVersion)) {
            OptixNavUtils.Misc.openUpdatedTermsAndConditionsScreen(this);
        }
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public AppComponent getAppComponent() {
        return PrilatiaApplication.appComponent(this);
    }

    public boolean getAllowTermsAndConditionsCheck() {
        return allowTermsAndConditionsCheck;
    }

    public void setAllowTermsAndConditionsCheck(boolean allow) {
        allowTermsAndConditionsCheck = allow;
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    /**
     * Treats the screen as resumed and clears the loading overlay, so that an error can be shown.
     */
    public void forceActivityResume() {
        activityResumed = true;
        hideLoadingScreen(false);
    }

    public void setupDefaultToolbar(@StringRes int titleRes) {
        setupDefaultToolbar(getString(titleRes));
    }

    /**
     * Uses the layout's R.id.toolbar as action bar, with the title and an up arrow that acts as
     * back.
     */
    public void setupDefaultToolbar(String title) {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /** Hides the action bar, for screens that draw their own header. */
    public void hideActionAndtitleBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
    }

    /** An error dialog for a failed request; the fallback text stands in where the error has none. */
    public void showErrorMessage(Throwable t, String fallbackMessage) {
        if (t instanceof ApiRequestException) {
            ApiErrorDialogUtil.showSimpleFromException(this, t);
        } else {
            new ApiErrorDialogUtil(this, 999, "Error", fallbackMessage, null,
                    new ApiErrorDialogButton(getString(R.string.apiError_OK), null));
        }
    }

    /**
     * Shows the venue logo downloaded for the current venue, if any.
     */
    protected void loadVenueLogo(int imageViewId) {
        ImageView imageView = findViewById(imageViewId);
        Uri logo = VenueManagerFactory.Companion.getInstance(this).getManager().getVenueLogoImageDirectoryUri();
        if (imageView != null && !Uri.EMPTY.equals(logo)) imageView.setImageBitmap(BitmapFactory.decodeFile(logo.getPath()));
    }

    public void showLoadingScreen() {
        showLoadingScreen(false);
    }

    /**
     * Covers the content with a blocking overlay and a spinner, fading in unless instant.
     */
    public void showLoadingScreen(boolean instant) {
        if (loadingOverlay != null) {
            loadingOverlay.animate().cancel();
            loadingOverlay.getChildAt(0).animate().cancel();
            loadingOverlay.setAlpha(1f);
            loadingOverlay.getChildAt(0).setAlpha(1f);
            return;
        }
        loadingOverlay = new FrameLayout(this);
        loadingOverlay.setBackgroundColor(Color.argb(204, 255, 255, 255));
        loadingOverlay.setClickable(true);
        loadingOverlay.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup) findViewById(android.R.id.content)).addView(loadingOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!instant) {
            loadingOverlay.setAlpha(0f);
            loadingOverlay.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Without animation the overlay is removed at once. With animation the spinner fades out and
     * loadingScreenAnimationCompleted() then decides what happens to the overlay.
     */
    public void hideLoadingScreen(boolean animated) {
        if (!animated) {
            removeLoadingOverlay();
        } else if (loadingOverlay == null) {
            loadingScreenAnimationCompleted();
        } else {
            loadingOverlay.getChildAt(0).animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    loadingScreenAnimationCompleted();
                }
            }).start();
        }
    }

    protected void loadingScreenAnimationCompleted() {
        loadingScreenAnimationCompleted(false);
    }

    /**
     * keepOverlay leaves the emptied overlay up, for screens that navigate away next.
     */
    protected void loadingScreenAnimationCompleted(boolean keepOverlay) {
        if (!keepOverlay) removeLoadingOverlay();
    }

    private void removeLoadingOverlay() {
        if (loadingOverlay == null) return;
        loadingOverlay.animate().cancel();
        ViewGroup parent = (ViewGroup) loadingOverlay.getParent();
        if (parent != null) parent.removeView(loadingOverlay);
        loadingOverlay = null;
    }

    /**
     * Clears the stored session, member data and notifications, then starts over from MainActivity.
     */
    public void logout() {
        PrilatiaApplication app = PrilatiaApplication.instance(this);
        (persistenceUtil != null ? persistenceUtil : new PersistenceUtil(app)).flush();
        (optixDb != null ? optixDb : new OptixDb(app)).clearAll();
        prilatia.net.optixapp.user.UserPersistenceCache.clearSession();
        PrilatiaApplication.appComponent(this).bookingsRepository().invalidateMemory();
        NotificationManagerCompat.from(this).cancelAll();
        prilatia.net.optixapp.beacons.BeaconsMachine.shutdown(this);
        APIVenueService.venue = null;
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Marks the current venue as being switched from and opens the user's venue list.
     */
    public void switchVenue() {
        PersistenceUtil.setSwitchingVenueId(this, VenueManagerFactory.Companion.getInstance(this).getManager().getVenueId());
        OptixNavUtils.Login.showUserVenueList(this, APIAuthService.getCachedEmailAddress(this));
    }
}
