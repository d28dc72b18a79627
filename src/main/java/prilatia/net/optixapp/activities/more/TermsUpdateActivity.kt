/*
 * Holds the user on a screen until they accept new terms. The user may read the terms, then
 * accept, which posts the venue's current terms version. On success the version is stored locally
 * and the screen closes. On failure the loading animation stops and the error is shown, so the
 * user can try again. shouldDisplayUpdate compares a stored version with the venue's.
 */
package prilatia.net.optixapp.activities.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.widgets.DoneButtonLayout
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The terms changed since the user accepted them: the app goes on only after the user accepts the
 * current version, which the server records. Back leaves the app.
 */
class TermsUpdateActivity : GenericActivity() {

    private interface Api {
        @FormUrlEncoded
        @POST("users/acceptTerms/")
        fun acceptTerms(@Header("access_token") token: String, @Field("terms_version") version: String): Single<ResponseBody>
    }

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so it is already false while the base class's onCreate
        // runs.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_update)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar(getString(R.string.termsUpdateActivity_toolbar))
        // No Up arrow, so accepting is the only way forward.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        findViewById<TextView>(R.id.readTermsTextView).setOnClickListener { startActivity(Intent(this, TermsOfServiceActivity::class.java)) }
        val acceptButton = findViewById<DoneButtonLayout>(R.id.doneButton)
        acceptButton.setPrimaryActionButtonText(getString(R.string.termsUpdateActivity_accept))
        acceptButton.setPrimaryButtonClickListener(View.OnClickListener {
            // Without a loaded venue or terms version, the click does nothing.
            val version = APIVenueService.venue?.termsVersion ?: return@OnClickListener
            acceptButton.showLoadingAnimation()
            disposable.add(getAppComponent().retrofit().create(Api::class.java)
                    .acceptTerms(APIAuthService.getAccessToken(this), version)
                    .convertToBoolean()
                    .withDefaultThreading()
                    .subscribe({
                        // Storing the version just accepted makes shouldDisplayUpdate return false
                        // for it, because equal numbers are not less.
                        PersistenceUtil.setAcceptedTermsAndConditionsVersion(this, version)
                        finish()
                    }, {
                        acceptButton.hideLoadingAnimation()
                        Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                    }))
        })
    }

    override fun onBackPressed() {
        // finishAffinity closes this activity and every activity below it in the task with the
        // same affinity, so no screen underneath is reached.
        finishAffinity()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    companion object {
        /** True when the given accepted version is older than the venue's current terms. */
        @JvmStatic
        fun shouldDisplayUpdate(termsVersion: String?): Boolean {
            // With no venue, or a current version that is not an integer after trimming, this
            // never asks for an update.
            val current = APIVenueService.venue?.termsVersion?.trim()?.toIntOrNull() ?: return false
            // A missing or non-numeric stored version counts as 0. Stored null with current "1"
            // gives true; stored "3" with current " 3 " gives false.
            return (termsVersion?.trim()?.toIntOrNull() ?: 0) < current
        }

        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, TermsUpdateActivity::class.java)
    }
}
