/*
 * Collects a first name, last name and password, plus an optional profile photo, for the user
 * passed in the launching intent. On Done it asks the view model either to finish registering an
 * existing account or to sign up a new one. When the view model calls back completeRegistration,
 * the activity fetches a Firebase instance ID token and logs in through APIAuthService, with
 * itself as the listener. A successful login is routed by venue kind into a view-model step that
 * ends in showUserVenueList or nextActivity. The user and password fields are filled in the Done
 * handler and reused by both the login and the retry paths.
 */
package prilatia.net.optixapp.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.PhotoPickerActivityDelegate;
import prilatia.net.optixapp.activities.more.ProfilePhotoLifecycle;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.login.model.VenueListItem;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.Dialogs;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.PhotoUtil;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.widgets.DoneButtonLayout;

/**
 * Acts as the view for both the onboarding and the profile-photo lifecycles, and as the listener
 * for login results from APIAuthService.
 */
public class LoginOnboardingActivity extends LoginBaseActivity implements APIAuthService.APIAuthService_Login, LoginOnboardingLifecycle.View, ProfilePhotoLifecycle.View {

    /**
     * Owns the camera and gallery flow; its state is saved and restored with the activity, and it
     * is released in onDestroy.
     */
    private final PhotoPickerActivityDelegate photoDelegate = new PhotoPickerActivityDelegate();
    private FloatingActionButton fab;
    /**
     * Absolute path of the last photo picked successfully; it is stored under "photoImageFile" so
     * it survives recreation.
     */
    private String photoImageFile;
    private ImageView photoImageView;
    private ImageView logoImageView;

    private APIAuthService service;

    private User user;
    /**
     * True only when the intent's user has a positive userId; it picks completeRegistration over
     * signupUser on Done.
     */
    private boolean userExisted = false;
    /**
     * Starts as the intent's "password" extra, if present, and is replaced by the field's text on
     * a valid Done; later login and retry calls send this value.
     */
    private String password;

    private TextInputEditText firstnameTextField;
    private TextInputLayout firstnameTextFieldLayout;

    private TextInputEditText lastnameTextField;
    private TextInputLayout lastnameTextFieldLayout;

    private TextInputEditText passwordTextField;
    private TextInputLayout passwordTextFieldLayout;

    private DoneButtonLayout doneButton;

    @Inject
    VenueRepository venueRepository;

    @Inject
    UserRepository userRepository;

    @Inject
    PaymentRepository paymentRepository;

    @Inject
    PlansRepository plansRepository;

    /**
     * The view model receives the view in onCreate, onResume and onActivityResult, and loses it in
     * onPause and onDestroy.
     */
    private LoginOnboardingLifecycle.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already in place during the base class's
        // own onCreate.
        requireVenueInfo = false;

        super.onCreate(savedInstanceState);

        // Fills the @Inject repositories, which must happen before the view model below is built
        // from them.
        getAppComponent().inject(this);
        service = new APIAuthService(this);
        setContentView(R.layout.activity_login_onboarding);
        setupToolbar();
        loadVenueLogo(R.id.logoImage);
        setAllowTermsAndConditionsCheck(false);
        Intent intent = getIntent();

        LoginOnboardingLifecycle.ViewModel vmFactory = new LoginOnboardingViewModel(PrilatiaApplication.instance(this),
                venueRepository,
                userRepository,
                paymentRepository,
                plansRepository);
        viewModel = vmFactory;
        vmFactory.onViewAttached(this);

        if (savedInstanceState != null) {
            photoImageFile = savedInstanceState.getString("photoImageFile");
        }

        fab = findViewById(R.id.photo_button);
        fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_camera));
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showImageCaptureDialog();
            }
        });

        logoImageView = findViewById(R.id.logoImage);
        photoImageView = findViewById(R.id.photoImage);

        firstnameTextFieldLayout = findViewById(R.id.firstnameTextFieldLayout);
        firstnameTextField = findViewById(R.id.firstnameTextField);

        lastnameTextFieldLayout = findViewById(R.id.lastnameTextFieldLayout);
        lastnameTextField = findViewById(R.id.lastnameTextField);

        passwordTextFieldLayout = findViewById(R.id.passwordTextFieldLayout);
        passwordTextField = findViewById(R.id.passwordTextField);

        // A user is read only when the intent has extras; names are prefilled only for an existing
        // account, meaning userId > 0.
        if (intent.getExtras() != null) {
            user = intent.getExtras().getParcelable("user");
        }

        if (user != null && user.userId > 0) {
            userExisted = true;

            if (!AppUtil.isNull(user.firstname)) {
                firstnameTextField.setText(user.firstname);
            }

            if (!AppUtil.isNull(user.lastname)) {
                lastnameTextField.setText(user.lastname);
            }

        }

        // The password field is prefilled only when the intent carries the extra.
        if (intent.hasExtra("password")) {
            password = intent.getStringExtra("password");
            passwordTextField.setText(password);
        }

        doneButton = findViewById(R.id.done_button);
        doneButton.showBlackLine(false);

        doneButton.setPrimaryButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean error = false;

                // Clears the red tints and the password error from any earlier attempt before
                // checking again.
                firstnameTextField.getBackground().setColorFilter(null);
                lastnameTextField.getBackground().setColorFilter(null);
                passwordTextFieldLayout.setError(null);

                // "\\W" removes every non-word character before the empty check, so a name such as
                // " -." counts as blank and is tinted red.
                if (firstnameTextField.getText().toString().replaceAll("\\W", "").compareTo("") == 0) {
                    firstnameTextField.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    error = true;
                }

                if (lastnameTextField.getText().toString().replaceAll("\\W", "").compareTo("") == 0) {
                    lastnameTextField.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    error = true;
                }

                // Only word characters count toward the 8 minimum: "ab!@#$cdef" strips to
                // "abcdef", which has length 6, so the error is shown.
                if (passwordTextField.getText().toString().replaceAll("\\W", "").length() < 8) {
                    passwordTextFieldLayout.setError(getString(R.string.loginOnboardingActivity_password_description));
                    error = true;
                }

                if (!error) {
                    // The text stored is the text as typed, not the stripped text that was
                    // checked.
                    user.firstname = firstnameTextField.getText().toString();
                    user.lastname = lastnameTextField.getText().toString();
                    password = passwordTextField.getText().toString();

                    // Both calls take the same four values; only the view-model step differs,
                    // depending on whether the account already existed.
                    if (userExisted) {
                        viewModel.completeRegistration(user.email, user.firstname, user.lastname, password);

                    } else {
                        viewModel.signupUser(user.email, user.firstname, user.lastname, password);
                    }
                }
            }
        });

        // The delegate's result is either a file, which is recorded and shown, or an error, which
        // shows a toast.
        photoDelegate.restoreState(savedInstanceState);
        photoDelegate.setResultCallback(new PhotoPickerActivityDelegate.ResultCallback() {
            @Override
            public void onSuccess(File outputFile) {
                photoImageFile = outputFile.getAbsolutePath();
                showAttachedPicture(Uri.fromFile(outputFile));
            }

            @Override
            public void onError(Throwable throwable) {
                showAttachedPictureFailed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onViewAttached is repeated on each resume because onPause detaches the view.
        viewModel.onViewAttached(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.onViewDetached();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.loginOnboardingActivity_toolbar);
    }

    /**
     * Replaces the logo with the photo area on a grey background and shows the shadow and camera
     * button. photoImageView is looked up again if it has not been set.
     */
    public void buildImageUploadLayout() {
        if (photoImageView == null) {
            photoImageView = findViewById(R.id.photoImage);
        }
        photoImageView.setVisibility(View.VISIBLE);
        logoImageView.setVisibility(View.GONE);

        RelativeLayout logoImageLayout = findViewById(R.id.logoImageLayout);
        logoImageLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_filler));

        View shadowLayout = findViewById(R.id.shadow);
        shadowLayout.setVisibility(View.VISIBLE);

        FloatingActionButton fabButton = findViewById(R.id.photo_button);
        fabButton.setVisibility(View.VISIBLE);
    }

    private void showImageCaptureDialog() {
        // Returns without a dialog when AppUtil.checkPermission is false;
        // onRequestPermissionsResult reopens the dialog after a grant.
        if (!AppUtil.checkPermission(this)) {
            return;
        }

        Dialogs
                .with(this)
                .items(getString(R.string.report_issue_attach_picture_dialog_title), new CharSequence[]{getString(R.string.report_issue_capture_photo),
                        getString(R.string.report_issue_pick_from_gallery)}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The which value follows the item order above: 0 opens the camera, and 1
                        // opens the gallery.
                        switch (which) {
                            case 0:
                                // A false return from openCamera shows the failure toast right
                                // away.
                                if (!photoDelegate.openCamera(LoginOnboardingActivity.this)) {
                                    showAttachedPictureFailed();
                                }
                                break;

                            case 1:
                                photoDelegate.openGallery(LoginOnboardingActivity.this);
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android calls onActivityResult before onResume, so the view is reattached here first, in
        // case it was detached in onPause.
        viewModel.onViewAttached(this);
        // Only RESULT_OK results go to the photo delegate, so a cancelled pick changes nothing and
        // shows no message.
        if (resultCode == Activity.RESULT_OK) {
            photoDelegate.onActivityResult(LoginOnboardingActivity.this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 123 is handled; the dialog reopens only when the first result is a
            // grant.
            case 123: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageCaptureDialog();
                }
                return;
            }
        }
    }

    private void setPhotoImageView(Bitmap bitmap) {
        // Fills the parent and center-crops, so the photo covers the header area whatever its
        // aspect ratio.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        photoImageView.setLayoutParams(params);
        photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoImageView.setImageBitmap(bitmap);
    }

    @Override
    public void showAttachedPictureFailed() {
        Toast.makeText(this, "Failed to get photo", Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAttachedPicture(Uri uri) {
        // The decoder is asked for a bitmap with the bounds 1280 by 960 rather than the full-size
        // image.
        Bitmap bitmap = PhotoUtil.decodeSampledBitmapFromUri(this, uri, 1280, 960);
        setPhotoImageView(bitmap);
    }

    @Override
    public void completeRegistration(final User user) {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {

                        // When fetching the token fails, a toast is shown and login still goes
                        // ahead with an empty token. A successful token is also saved through
                        // PersistenceUtil.
                        String fbToken = "";
                        if (!task.isSuccessful()) {
                            Toast.makeText(LoginOnboardingActivity.this, "Failed to get notification token. " +
                                    "Please contact venue manager", Toast.LENGTH_LONG).show();

                        } else if (task.getResult() != null) {
                            // Get new Instance ID token
                            fbToken = task.getResult().getToken();
                            PersistenceUtil.setFireBaseToken(LoginOnboardingActivity.this, fbToken);
                        }

                        // Uses the password kept from Done, not any value on the User passed in,
                        // and passes this activity as the callback.
                        service.login(user.email, password, fbToken, LoginOnboardingActivity.this);
                    }
                });
    }

    @Override
    public void showUserVenueList(List<? extends VenueListItem> venues, String userEmail) {
        // An empty list opens the venue selector onboarding with the flag set to true; any other
        // list opens the user's venue list for that email.
        if (venues.size() == 0) {
            OptixNavUtils.Login.showVenueSelectorOnboarding(this, true);

        } else {
            OptixNavUtils.Login.showUserVenueList(this, userEmail);
        }
    }

    @Override
    public void apiAuthService_LoginSuccess(User user) {

        // A container is checked before a network, so if both are true, the venue list path wins.
        if (venueRepository.isOptixContainer()) {
            viewModel.loadUserVenueList(user.email);

        } else if (venueRepository.isNetwork()) {
            viewModel.finishNetworkLogin(user.email);

        } else {
            viewModel.prepareAppAssets(user.email);
        }
    }

    @Override
    public void apiAuthService_LoginFailed(int errorCode, String errorMessage, String errorDetail) {

        // Clears the loading state before the error dialog appears.
        hideLoadingScreen(false);

        ApiErrorDialogButton buttonCancel = new ApiErrorDialogButton(
                getString(R.string.apiError_Cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

        // Kept in a local variable because, inside the Runnable below, this refers to the Runnable
        // and not to the activity.
        LoginOnboardingActivity delegate = this;

        ApiErrorDialogButton buttonSignIn = new ApiErrorDialogButton(getString(R.string.apiError_Retry), new Runnable() {

            @Override
            public void run() {
                // Retry repeats the token fetch and login from completeRegistration, using the
                // field user and password.
                showLoadingScreen(true);
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {

                                String fbToken = "";
                                if (!task.isSuccessful()) {
                                    Toast.makeText(LoginOnboardingActivity.this, "Failed to get notification token. " +
                                            "Please contact venue manager", Toast.LENGTH_LONG).show();

                                } else if (task.getResult() != null) {
                                    fbToken = task.getResult().getToken();
                                    PersistenceUtil.setFireBaseToken(LoginOnboardingActivity.this, fbToken);
                                }

                                service.login(user.email, password, fbToken, delegate);
                            }
                        });
            }
        });

        // Cancel closes the activity, and Retry runs the login again.
        new ApiErrorDialogUtil(
                this,
                errorCode,
                errorMessage,
                errorDetail,
                null,
                null,
                buttonCancel,
                buttonSignIn);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The delegate saves its own state next to the photo path.
        outState.putString("photoImageFile", photoImageFile);
        photoDelegate.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Detaches the view again and releases the delegate before the activity is destroyed.
        viewModel.onViewDetached();
        photoDelegate.release();
        super.onDestroy();
    }

    @Override
    public void nextActivity(OnBoardingAssets assets) {
        // Opens the onboarding page at index 0 with the prepared assets, then clears the loading
        // screen.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, assets);
        hideLoadingScreen(false);
    }

    @Override
    public void showRefreshing(boolean refreshing, boolean fullscreen) {
        // Only the Done button's animation reflects refreshing; the fullscreen flag is ignored.
        if (refreshing) {
            doneButton.showLoadingAnimation();
        } else {
            doneButton.hideLoadingAnimation();
        }
    }

    @Override
    public void showError(int errorCode, String errorMessage, String errorDetail) {

        // No dialog is shown while the activity is not resumed.
        if (!isActivityResumed()) {
            return;
        }

        ApiErrorDialogButton primaryButton = new ApiErrorDialogButton(
                getString(R.string.apiError_Retry),
                new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        new ApiErrorDialogUtil(
                this,
                errorCode,
                errorMessage,
                errorDetail,
                null,
                primaryButton);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Applies only to up and move events while an EditText has focus; views whose class name
        // starts with "android.webkit." are skipped.
        View v = getCurrentFocus();
        if (v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the parent's coordinates. For example, a view at
            // screen x 100 with left 20, touched at raw x 50, gives x = 50 + 20 - 100 = -30, which
            // is left of 20, so the keyboard hides.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) hideKeyboard(this);
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Does nothing when the activity, its window or the decor view is null; it hides the keyboard
     * using the decor view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
