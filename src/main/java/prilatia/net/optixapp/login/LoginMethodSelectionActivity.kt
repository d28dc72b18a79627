/*
 * Lets the user choose how to sign in. The e-mail button opens LoginEmailActivity straight away.
 * The social button opens the OAuth web view, and an accepted profile is passed on to
 * LoginEmailActivity under the "user_info" extra, which that screen reads when it is created.
 */
package prilatia.net.optixapp.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import prilatia.net.optixapp.R

/**
 * Sign-in choice of a venue with single sign-on: e-mail, or a social account whose profile the
 * e-mail step then signs in with.
 */
class LoginMethodSelectionActivity : LoginBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_login_method_selection)
        setAllowTermsAndConditionsCheck(false)
        loadVenueLogo(R.id.logoImage)

        findViewById<Button>(R.id.emailLoginButton).setOnClickListener { startActivity(Intent(this, LoginEmailActivity::class.java)) }
        // The result comes back through onActivityResult with the request code linkedIn().first.
        findViewById<Button>(R.id.socialLoginButton).setOnClickListener { OAuthLoginWebviewActivity.start(this, OAuthLoginWebviewActivity.linkedIn()) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val userInfo = OAuthLoginWebviewActivity.getResultData(data)
        // All three must hold: a cancelled sign-in, a result for another request or a result with
        // no profile leaves the user on this screen.
        if (requestCode == OAuthLoginWebviewActivity.linkedIn().first && resultCode == Activity.RESULT_OK && userInfo != null) {
            startActivity(Intent(this, LoginEmailActivity::class.java).putExtra("user_info", userInfo))
        }
    }
}
