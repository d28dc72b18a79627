/*
 * Lets a person who is not signed in ask to join the venue currently held by APIVenueService.
 * Tapping the button shows a loading state and sends the intent's e-mail and name extras to
 * APIAuthService, with this activity as the callback. On success an animation plays, a toast
 * appears and the button becomes an OK that closes the screen. On failure the loading state ends
 * and a toast shows the server message or a fallback.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * Request access to the current venue for someone not signed in, with the "email", "firstname"
 * and "lastname" extras.
 */
class LoginRequestAccessActivity : LoginBaseActivity(), APIAuthService.APIAuthService_RequestAccess {

    private lateinit var confirmButton: DoneButtonLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_request_access)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")

        // When no venue is loaded, the title is still formatted, with an empty name.
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.requestAccess_title, APIVenueService.venue?.name ?: "")
        findViewById<View>(R.id.cityTextView).visibility = View.GONE
        confirmButton = findViewById(R.id.requestAccess)
        confirmButton.showBlackLine(false)
        confirmButton.setBackgroundColor(ContextCompat.getColor(this, R.color.android_default))
        confirmButton.setPrimaryActionButtonText(getString(R.string.requestAccess_button))
        confirmButton.setPrimaryButtonClickListener(View.OnClickListener {
            confirmButton.showLoadingAnimation()
            // getStringExtra returns null for a missing extra, and requestAccess receives those
            // nulls unchanged.
            APIAuthService(this).requestAccess(intent.getStringExtra("email"), intent.getStringExtra("firstname"),
                    intent.getStringExtra("lastname"), this)
        })
    }

    override fun apiAuthService_RequestAccessSuccess() {
        confirmButton.hideLoadingAnimation()
        findViewById<LottieAnimationView>(R.id.animatedImageView).playAnimation()
        Toast.makeText(this, R.string.requestAccess_sent, Toast.LENGTH_LONG).show()
        // The same button is reused. After success its label and listener are replaced, so a
        // second tap closes the activity instead of sending another request.
        confirmButton.setPrimaryActionButtonText(getString(R.string.apiError_OK))
        confirmButton.setPrimaryButtonClickListener(View.OnClickListener { finish() })
    }

    override fun apiAuthService_RequestAccessFailed(code: Int, message: String?, detail: String?) {
        confirmButton.hideLoadingAnimation()
        // The button keeps its request listener, so tapping it again retries.
        Toast.makeText(this, message ?: getString(R.string.requestAccess_failed), Toast.LENGTH_LONG).show()
    }
}
