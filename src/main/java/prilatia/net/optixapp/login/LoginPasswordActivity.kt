/*
 * Shows the address from the "email" extra and signs in with it and the typed password through
 * APIAuthService, sending the stored Firebase token along. The activity is itself the login
 * callback. On success, the view model loads the user's venue list in a container build, or looks
 * up the member id otherwise. Its callbacks then open the venue list, venue selection or the
 * onboarding pages. Any failure, from the login call or the view model, ends in the same error
 * dialog, which also hides the loading screen.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * Password step of the e-mail sign-in ("email" extra); after signing in, LoginPasswordViewModel
 * leads on to the venue list, onboarding or home.
 */
class LoginPasswordActivity : LoginBaseActivity(), LoginPasswordLifecycle.View, APIAuthService.APIAuthService_Login {

    @Inject lateinit var app: PrilatiaApplication
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var paymentRepository: PaymentRepository
    @Inject lateinit var plansRepository: PlansRepository

    private lateinit var viewModel: LoginPasswordLifecycle.ViewModel
    private lateinit var passwordField: TextInputEditText
    private lateinit var doneButton: DoneButtonLayout
    /**
     * Empty when the starting intent has no "email" extra.
     */
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_login_password)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar(getString(R.string.loginPasswordActivity_toolbar))

        email = intent.getStringExtra("email") ?: ""
        viewModel = LoginPasswordViewModel(app, venueRepository, userRepository, paymentRepository, plansRepository)
        findViewById<TextView>(R.id.emailTextView).text = email
        passwordField = findViewById(R.id.passwordTextField)
        doneButton = findViewById(R.id.doneButton)
        doneButton.showBlackLine(false)
        doneButton.setPrimaryActionButtonText(getString(R.string.loginPasswordActivity_sign_in))
        doneButton.setPrimaryButtonClickListener(View.OnClickListener {
            // With an empty password the tap does nothing, and no message is shown.
            if (passwordField.text.isNullOrEmpty()) return@OnClickListener
            AppUtil.hideKeyboard(this)
            // The loading screen stays up until showError or showUserVenueList hides it.
            showRefreshing(true, false)
            // A new APIAuthService is made for each tap, and this activity receives its success or
            // failure callback.
            APIAuthService(this).login(email, passwordField.text.toString(), PersistenceUtil.getFireBaseToken(this), this)
        })
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model writes its own state into the outgoing bundle.
        viewModel.saveState(outState)
    }

    override fun apiAuthService_LoginSuccess(user: User) {
        // A container build goes on to the user's venue list by e-mail; any other build looks up
        // the user's member id.
        if (venueRepository.isOptixContainer()) viewModel.loadUserVenueList(user.email) else viewModel.getUserMemberId(user.email)
    }

    /** A refused password keeps the user here with the server's message. */
    override fun apiAuthService_LoginFailed(errorCode: Int, errorMessage: String?, errorDetail: String?) {
        showError(errorCode, errorMessage, errorDetail)
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        // The instant flag only affects showing the screen; hiding always uses the non-instant
        // path.
        if (refreshing) showLoadingScreen(instant) else hideLoadingScreen(false)
    }

    override fun showError(code: Int, message: String?, detail: String?) {
        hideLoadingScreen(false)
        if (!isActivityResumed) return
        ApiErrorDialogUtil(this, code, message, detail, null, ApiErrorDialogButton(getString(R.string.apiError_OK), null))
    }

    override fun showUserVenueList(venues: List<VenueListItem>, email: String) {
        hideLoadingScreen(false)
        // Same split as on the e-mail screen: no venues leads to venue selection onboarding,
        // otherwise the user's list opens.
        if (venues.isEmpty()) {
            OptixNavUtils.Login.showVenueSelectorOnboarding(this, true)
        } else {
            OptixNavUtils.Login.showUserVenueList(this, email)
        }
    }

    override fun nextActivity(onBoardingAssets: OnBoardingAssets) {
        // Onboarding always starts at page 0, using the assets the view model loaded.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
    }
}
