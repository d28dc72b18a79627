/*
 * Shows the venue logo and one button that starts SearchCityActivity. Back works normally unless
 * the launching intent sets showDialogOnBack. In that case it opens a confirmation dialog whose
 * cancel button only dismisses it and whose positive button calls logout.
 */
package prilatia.net.optixapp.login

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * Shown to a signed-in user without venues: leads to the city search to find one. With
 * "showDialogOnBack", Back offers to log out instead of leaving.
 */
class VenueSelectorOnboardingActivity : LoginBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_venue_selector_onboarding)
        setAllowTermsAndConditionsCheck(false)
        loadVenueLogo(R.id.logoImage)

        val searchButton = findViewById<DoneButtonLayout>(R.id.doneButton)
        searchButton.showBlackLine(false)
        searchButton.setPrimaryActionButtonText(getString(R.string.VenueSelectorOnboardingActivity_search))
        // The city search opens on top, so this screen stays below it and returning from the
        // search comes back here.
        searchButton.setPrimaryButtonClickListener(View.OnClickListener { startActivity(Intent(this, SearchCityActivity::class.java)) })
    }

    override fun onBackPressed() {
        // A missing extra counts as false, which gives the normal Back.
        if (!intent.getBooleanExtra("showDialogOnBack", false)) {
            super.onBackPressed()
            return
        }
        // The cached e-mail is formatted into the description so the user sees which account would
        // be logged out.
        Dialogs.DialogCreator(this)
                .alert(getString(R.string.VenueListActivity_logout_title),
                        String.format(getString(R.string.VenueListActivity_logout_description), APIAuthService.getCachedEmailAddress(this)))
                .withCancel(DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .withPositive(getString(R.string.VenueListActivity_logout_ok), DialogInterface.OnClickListener { _, _ -> logout() })
                .show()
    }
}
