/*
 * Shows the screen telling a user that no account matches their email and that they need an
 * invitation, filling in the email from the launching intent when one is given; the toolbar's home
 * button just goes back.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.AppUtil

class InvitationOnlyActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is already in place while the base class runs its
        // own setup.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        appComponent.inject(this as GenericActivity)

        setContentView(R.layout.activity_invitation_only)
        setAllowTermsAndConditionsCheck(false)

        setupDefaultToolbar("")

        val textView = findViewById<TextView>(R.id.detailTextView)
        // Without a non-null email extra, the layout's own detail text is left in place.
        if (intent.hasExtra("email") && !AppUtil.isNull(intent.getStringExtra("email"))) {
            textView.text = "There is no account with the email ${intent.getStringExtra("email")}. Please contact the administrator and ask for an invitation."
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
