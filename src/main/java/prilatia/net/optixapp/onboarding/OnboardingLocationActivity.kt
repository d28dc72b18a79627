/*
 * Shows the onboarding step that asks for location access, then moves on to the notification step.
 * The location button takes at most one action per tap. If location permission is missing, it asks
 * for it. If location services are off, it opens the system location settings. Otherwise it
 * navigates onward. The permission result re-enters the same decision in
 * onRequestPermissionsResult. The manual text link skips all checks. The onboarding assets
 * received in the intent are passed through unchanged to the next screen, or null when absent.
 */
package prilatia.net.optixapp.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.beacons.monitoring.DeviceMetrics
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.RxLocationProvider

class OnboardingLocationActivity : GenericActivity() {
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult, so
     * results for other requests are ignored.
     */
    private val FINE_LOCATION_CODE = 3

    var onboardingAsset: OnBoardingAssets? = null
    private var locationProvider: RxLocationProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so it is already in place when the base class's onCreate runs.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_onboarding_location)

        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")

        val intent = intent
        val bundle = intent!!.extras
        // When the extra is missing, onboardingAsset stays null, and that null is what later
        // navigation forwards.
        if (bundle != null && bundle!!.containsKey(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS)) {
            onboardingAsset =
                bundle!!.get(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS) as OnBoardingAssets
        }


        val locationButton = findViewById<View>(R.id.locationButton) as Button
        locationButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Example: permission granted but location services off opens the settings screen;
                // the user must tap again after returning to move on.
                if (!DeviceMetrics.checkAllLocationPermission(this@OnboardingLocationActivity)) {
                    checkPermission(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        FINE_LOCATION_CODE
                    )
                }
                else if (!APIAuthService.isLocationEnabled(this@OnboardingLocationActivity)) {
                    val intent = Intent()
                    intent.action = android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    this@OnboardingLocationActivity.startActivity(intent)
                }
                else {
                    OptixNavUtils.OnBoarding.openOnBoardingNotification(this@OnboardingLocationActivity, onboardingAsset)
                }
            }
        })
        // Lets the user continue without granting permission or enabling location, still
        // forwarding the assets.
        val manualTextView = findViewById<View>(R.id.manualTextView) as TextView
        manualTextView.setOnClickListener { OptixNavUtils.OnBoarding.openOnBoardingNotification(this@OnboardingLocationActivity, onboardingAsset) }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        // The toolbar's home arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Feeds the location button's permission check; the outcome is handled in
     * onRequestPermissionsResult.
     */
    protected fun checkPermission(permission: String, permissionCode: Int) {

        // Below API 23, permissions are granted at install time, so the current status is read
        // from the package manager and passed straight into onRequestPermissionsResult, following
        // the same path as a runtime dialog answer.
        if (Build.VERSION.SDK_INT < 23) {
            var permissionCheck =
                this.packageManager.checkPermission(permission, this.packageName)
            this.onRequestPermissionsResult(
                permissionCode,
                arrayOf(permission),
                intArrayOf(permissionCheck)
            )
        } else {

            val permissionCheck =
                ContextCompat.checkSelfPermission(
                    this,
                    permission
                )

            // On API 23 and above, the request is made only when the permission is not yet
            // granted; the system dialog's answer arrives later in onRequestPermissionsResult.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(permission),
                    permissionCode
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == FINE_LOCATION_CODE) {

            // An empty result array, as when the request is interrupted, does nothing. Only the
            // first entry is read, since exactly one permission is requested.
            if (grantResults.isNotEmpty()) {
                // Granted repeats the button's checks: open location settings if services are off,
                // otherwise continue. Denied shows a toast and stays on this screen.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!APIAuthService.isLocationEnabled(this)) {
                        val intent = Intent()
                        intent.action = android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
                        startActivity(intent)
                    } else
                        OptixNavUtils.OnBoarding.openOnBoardingNotification(this, onboardingAsset)
                } else
                    Toast.makeText(
                        this,
                        "Please grant location permission.",
                        Toast.LENGTH_LONG
                    ).show()
            }
        }
    }

    companion object {

        /**
         * Key under which getStartingIntent stores the assets extra.
         */
        val ON_BOARDING_ASSETS = "on_boarding_assets"

        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?): Intent {
            val intent = Intent(context, OnboardingLocationActivity::class.java)
            if (onBoardingAssets != null) {
                intent.putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
            }
            return intent
        }
    }
}
