package prilatia.net.optixapp.activities.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * The server no longer supports this version of the app: the only way on is the store page of a
 * newer one. It replaces the task, and Back leaves the app.
 */
class UpgradePromptActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_prompt)
        setAllowTermsAndConditionsCheck(false)
        loadVenueLogo(R.id.logoImage)

        val updateButton = findViewById<DoneButtonLayout>(R.id.doneButton)
        updateButton.showBlackLine(false)
        updateButton.setPrimaryActionButtonText(getString(R.string.upgradePromptActivity_update))
        updateButton.setPrimaryButtonClickListener(View.OnClickListener {
            OptixNavUtils.openBrowser(this, "https://play.google.com/store/apps/details?id=$packageName")
        })
    }

    override fun onBackPressed() {
        finishAffinity()
    }

    companion object {
        fun getStartingIntent(context: Context): Intent = Intent(context, UpgradePromptActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
