/*
 * Takes an e-mail address, typed in or taken from a social sign-in profile, and hands it to the
 * view model, which checks membership and answers through the View callbacks. Those callbacks open
 * the password page, new-user onboarding, the new-member sheet, the venue list or the next shared
 * login flow. The view model is attached in onResume and detached in onPause. It is attached again
 * at the start of onActivityResult, because that result arrives before onResume. A social profile
 * can come from the intent that started the screen or from the web view's result.
 */
package prilatia.net.optixapp.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * First sign-in step: the e-mail address (or a social account's) decides between the password
 * step, a new account, request access or the user's venue list.
 */
class LoginEmailActivity : LoginFlowActivity(), LoginEmailLifecycle.View {

    /**
     * Filled by getAppComponent().inject in onCreate; none of these may be read before that call,
     * and the view model is built from them right after it.
     */
    @Inject lateinit var app: PrilatiaApplication
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var paymentRepository: PaymentRepository
    @Inject lateinit var plansRepository: PlansRepository
    @Inject lateinit var authManager: AuthManager

    /**
     * A new instance is built on every onCreate, so nothing it holds outlives the activity being
     * recreated.
     */
    private lateinit var viewModel: LoginEmailLifecycle.ViewModel
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailField: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_login_email)
        setAllowTermsAndConditionsCheck(false)
        loadVenueLogo(R.id.logoImage)

        viewModel = LoginEmailViewModel(app, venueRepository, userRepository, paymentRepository, plansRepository, authManager)
        emailLayout = findViewById(R.id.emailTextFieldLayout)
        emailField = findViewById(R.id.emailTextField)

        val doneButton = findViewById<DoneButtonLayout>(R.id.doneButton)
        doneButton.showBlackLine(false)
        doneButton.setPrimaryActionButtonText(getString(R.string.loginEmailActivity_next))
        doneButton.setPrimaryButtonClickListener(View.OnClickListener { submitEmail() })

        // Social sign-in is offered where the venue's membership settings allow it.
        val socialButton = findViewById<Button>(R.id.socialLoginButton)
        // A missing venue or membership hides the button as well, because a null socialLogin is
        // never equal to 1.
        socialButton.visibility = if (APIVenueService.venue?.membership?.socialLogin == 1) View.VISIBLE else View.GONE
        // The web view's result comes back through onActivityResult, matched by the request code
        // linkedIn().first.
        socialButton.setOnClickListener { OAuthLoginWebviewActivity.start(this, OAuthLoginWebviewActivity.linkedIn()) }

        // A profile passed in the starting intent, as the method selection screen does, goes
        // straight into the membership check.
        OAuthLoginWebviewActivity.getResultData(intent)?.let { onSocialUserInfo(it) }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onBackPressed() {
        // While the full venue is loading, Back is swallowed, so the user cannot leave halfway
        // through the load.
        if (!viewModel.isLoadingFullVenue()) super.onBackPressed()
    }

    /** An empty or malformed address is refused before anything is asked of the server. */
    private fun submitEmail() {
        val email = emailField.text.toString().trim()
        if (!AppUtil.validateEmailStringPattern(email)) {
            emailLayout.error = getString(R.string.loginEmailActivity_invalid_email)
            return
        }
        emailLayout.error = null
        AppUtil.hideKeyboard(this)
        // Clears any earlier social profile, so a typed address is never checked together with an
        // older social sign-in.
        viewModel.setSocialUserInfo(null)
        viewModel.setEmail(email)
        // Must come after setEmail and setSocialUserInfo, because the check runs on the values
        // they store.
        viewModel.checkMembership()
    }

    private fun onSocialUserInfo(userInfo: SocialLoginUserInfo) {
        emailField.setText(userInfo.email)
        viewModel.setSocialUserInfo(userInfo)
        viewModel.setEmail(userInfo.email)
        viewModel.checkMembership()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Attached first so that callbacks from the membership check started below reach this
        // screen before onResume runs.
        viewModel.onViewAttached(this)
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled sign-in, or a result for another request, is ignored.
        if (requestCode == OAuthLoginWebviewActivity.linkedIn().first && resultCode == Activity.RESULT_OK) {
            OAuthLoginWebviewActivity.getResultData(data)?.let { onSocialUserInfo(it) }
        }
    }

    /**
     * Called from the new-member sheet to continue signing in.
     */
    fun loginFromNewMemberBottomFragment() {
        viewModel.getNewUserInfoContainer()
    }

    fun openNewMemberInvitedBottomFragment() {
        NewMemberInvitedBottomFragment.newInstance(viewModel.getEmail()).show(supportFragmentManager, "new_member_invited")
    }

    override fun openNewMemberBottomFragment() {
        NewMemberBottomFragment.newInstance(viewModel.getEmail()).show(supportFragmentManager, "new_member")
    }

    override fun showPasswordInputPage(email: String) {
        hideLoadingScreen(false)
        OptixNavUtils.Login.showPasswordInputPage(this, email)
    }

    override fun openNewUserCreate(user: User) {
        hideLoadingScreen(false)
        OptixNavUtils.Login.showLoginOnboardingPage(this, user)
    }

    override fun loadVenueList(venues: List<VenueListItem>, email: String) {
        // A user with no venues is sent to venue selection onboarding; otherwise their own venue
        // list opens for this address.
        if (venues.isEmpty()) {
            OptixNavUtils.Login.showVenueSelectorOnboarding(this, true)
        } else {
            OptixNavUtils.Login.showUserVenueList(this, email)
        }
    }

    override fun showNextActivity(loginUserStatus: LoginUserStatus) {
        // Hands the shared login flow the address, any social profile, the current sign-in state
        // and whether this is a container build.
        showNextLoginFlow(loginUserStatus, viewModel.getEmail(), viewModel.getSocialUserInfo(), authManager.isLoggedIn, venueRepository.isOptixContainer())
    }

    override fun getOnBoardingExtraAssets() {
        viewModel.getOnBoardingExtraAssets()
    }

    override fun loginWithSocial() {
        viewModel.loginWithSocial()
    }

    override fun showError(code: Int, message: String?, detail: String?) {
        hideLoadingScreen(false)
        // The loading screen is hidden in any case, but the dialog only appears while the screen
        // is in the foreground.
        if (!isActivityResumed) return
        ApiErrorDialogUtil(this, code, message, detail, null, ApiErrorDialogButton(getString(R.string.apiError_OK), null))
    }
}
