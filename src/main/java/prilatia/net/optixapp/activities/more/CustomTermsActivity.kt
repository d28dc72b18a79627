/*
 * Loads the venue with the custom_terms scope and shows its terms as HTML under their title. The
 * accept button stays hidden until that load succeeds, and pressing it sets RESULT_OK and closes
 * the screen. A failed load shows the error and closes without setting a result.
 */
package prilatia.net.optixapp.activities.more

import android.app.Activity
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
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.widgets.DoneButtonLayout
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The custom terms of the venue ("venueId") that the user must accept before joining it; the
 * result is RESULT_OK only when accepted.
 */
class CustomTermsActivity : GenericActivity() {

    /**
     * Retrofit endpoint created from the app component's Retrofit instance. It returns the raw
     * body, which convertToJson turns into the JSON object read in the subscriber.
     */
    private interface Api {
        @GET("venues/get/{id}/")
        fun getVenue(@Header("access_token") token: String, @Path("id") venueId: Int, @Query("scope") scope: String): Single<ResponseBody>
    }

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so it is already false while the base class's onCreate
        // runs.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_terms)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")

        val acceptButton = findViewById<DoneButtonLayout>(R.id.doneButton)
        acceptButton.setPrimaryActionButtonText(getString(R.string.customTermsActivity_accept))
        // Hidden so the terms cannot be accepted before they are shown.
        acceptButton.visibility = View.GONE
        acceptButton.setPrimaryButtonClickListener(View.OnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        })

        // A missing "venueId" extra is sent as -1.
        disposable.add(getAppComponent().retrofit().create(Api::class.java)
                .getVenue(APIAuthService.getAccessToken(this), intent.getIntExtra("venueId", -1), "custom_terms")
                .convertToJson()
                .withDefaultThreading()
                .subscribe({ venue ->
                    val terms = venue.optJSONObject("custom_terms")
                    // Without a custom_terms object, the title falls back to the venue name; if
                    // the object exists but has no title, optString gives "".
                    supportActionBar?.title = terms?.optString("title") ?: venue.optString("name")
                    findViewById<TextView>(R.id.termsTextView).text = AppUtil.fromHTML(terms?.optString("text") ?: "")
                    acceptButton.visibility = View.VISIBLE
                }, {
                    Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                    finish()
                }))
    }

    override fun onDestroy() {
        // Cancels the request so no callback touches the views after the screen is destroyed.
        disposable.clear()
        super.onDestroy()
    }

    companion object {
        const val CUSTOM_TERMS_RESULT = 4101
    }
}
