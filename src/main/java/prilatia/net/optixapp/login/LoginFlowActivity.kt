/*
 * Turns a fetched login status into navigation. showNextLoginFlow asks LoginFlowUtil for the next
 * page code, then shows a no-access toast, opens the request-access, onboarding-user or password
 * page, or hands over to the subclass. Subclasses supply getOnBoardingExtraAssets and
 * loginWithSocial, whose results come back through showOnBoardingResult and showFullRefreshing.
 * Most branches hide the loading screen before leaving, while those that start another request
 * leave it shown.
 */
package prilatia.net.optixapp.login

import android.widget.Toast

import prilatia.net.optixapp.R
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.OptixNavUtils

abstract class LoginFlowActivity : LoginBaseActivity() {

    fun showNextLoginFlow(loginUserStatus: LoginUserStatus?, email: String, socialUserInfo: SocialLoginUserInfo?, isLoggedIn: Boolean, containerApp: Boolean) {
        // A null status does nothing and leaves any loading screen as it is.
        if (loginUserStatus == null) {
            return
        }

        val nextLoginPageFlow = LoginFlowUtil.getNextLoginPageFlow(Specialities.with(this), loginUserStatus.userStatus, containerApp)
        if (nextLoginPageFlow == LoginFlowUtil.SHOW_NO_ACCESS_MESSAGE) {
            Toast.makeText(this, getString(R.string.loginEmailActivity_no_member_request), 1).show()
            hideLoadingScreen(false)

        } else if (nextLoginPageFlow == LoginFlowUtil.SHOW_REQUEST_ACCESS_PAGE) {
            hideLoadingScreen(false)
            if (socialUserInfo == null) {
                OptixNavUtils.Login.showRequestAccessPage(this)
            } else {
                OptixNavUtils.Login.showRequestAccessPage(this)
            }
        } else if (nextLoginPageFlow == LoginFlowUtil.SHOW_CREATE_NEW_USER_PAGE) {
            hideLoadingScreen(false)
            // Social first and last names replace the fetched ones before the user is passed on;
            // without a user, no page opens.
            if (loginUserStatus.user != null) {
                if (socialUserInfo != null) {
                    loginUserStatus.user!!.firstname = socialUserInfo.firstname
                    loginUserStatus.user!!.lastname = socialUserInfo.lastname
                }
                OptixNavUtils.Login.showLoginOnboardingPage(this, loginUserStatus.user!!)
            }
        } else if (nextLoginPageFlow == LoginFlowUtil.SHOW_PASSWORD_PAGE) {
            // A user who is already logged in skips credentials and goes straight to onboarding;
            // otherwise email users get the password page and social users are logged in.
            if (isLoggedIn) {
                getOnBoardingExtraAssets()
            } else {
                if (socialUserInfo == null) {
                    hideLoadingScreen(false)
                    OptixNavUtils.Login.showPasswordInputPage(this, email)
                } else {
                    loginWithSocial()
                }
            }

        } else if (nextLoginPageFlow == LoginFlowUtil.SHOW_SSO_SELECTION_PAGE) {
            if (isLoggedIn) {
                getOnBoardingExtraAssets()
            } else {
                // Without social info, the loading screen is hidden and no page opens.
                if (socialUserInfo == null) {
                    hideLoadingScreen(false)
                } else {
                    loginWithSocial()
                }
            }
        }
    }

    abstract fun getOnBoardingExtraAssets()

    abstract fun loginWithSocial()

    open fun showOnBoardingResult(onBoardingAssets: OnBoardingAssets) {
        hideLoadingScreen(false)
        // Starts the onboarding pages at index 0.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
    }

    open fun showFullRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }
}
