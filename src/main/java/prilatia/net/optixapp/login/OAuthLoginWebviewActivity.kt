/*
 * Runs a server-side social sign-in inside a web view and hands the signed-in user's profile back
 * to the caller as an activity result. Callers launch it with start, passing a pair of an int code
 * and a provider string. onCreate builds the sign-in URL from the venue and the provider string,
 * then adds the web view fragment. The fragment reports back through the JavaScript callback,
 * which is registered only between onStart and onStop. A JSON payload is parsed into a
 * SocialLoginUserInfo and returned with RESULT_OK, any failure ends with RESULT_CANCELED, and
 * callers read the result through getResultData.
 */
package prilatia.net.optixapp.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import org.json.JSONObject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.OptixServer
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.getIntOr
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.OptixWebViewFragment
import timber.log.Timber

class OAuthLoginWebviewActivity : GenericActivity(), OptixWebViewFragment.JavascriptFuncCallback {

	@Inject lateinit var venueRepo: VenueRepository

	private val disposable = CompositeDisposable()


	override fun onCreate(savedInstanceState: Bundle?) {
		requireVenueInfo = false
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_fragment_container)
		setAllowTermsAndConditionsCheck(false)
		PrilatiaApplication.appComponent(this).inject(this)

		// The int defaults to -1 and the text to empty, but only the text is checked, so an intent
		// built without start is rejected here.
		val requestCode = intent.extras.getIntOr("request_code_int", -1) to intent.extras.getString("request_code_txt", "")

		if (requestCode.second.isEmpty()) {
			Timber.e("Unable to show web view. Wrong request code. Use activity starter methods.")
			finish()
			return
		}

		val url = if (venueRepo.isOptixContainer() || venueRepo.isNetwork) {
			// Container and network apps pass a fixed venue id in the state
			OAUTH_URL + "18597:" + requestCode.second
		} else {
			// With venueId 42 and linkedIn(), the state becomes "42:linkedin" appended to
			// OAUTH_URL.
			OAUTH_URL + venueRepo.venueId + ":" + requestCode.second
		}

		// After recreation, the fragment manager restores the fragment under the "webview" tag, so
		// adding it again would create a duplicate.
		if (savedInstanceState == null) {
			supportFragmentManager.beginTransaction()
				.add(R.id.fragment_container, OptixWebViewFragment.instance(url), "webview")
				.commit()
		}

		setupDefaultToolbar(
			if (requestCode.first == linkedIn().first) getString(R.string.LoginOAuthWebviewActivity_title_linkedin) else ""
		)
	}


	override fun onStart() {
		super.onStart()
		(supportFragmentManager.findFragmentByTag("webview") as? OptixWebViewFragment)?.setCallback(this)
	}


	override fun onStop() {
		super.onStop()
		// Disposing here drops any parse still in flight, so no result is set after the activity
		// has stopped.
		disposable.clear()
		(supportFragmentManager.findFragmentByTag("webview") as? OptixWebViewFragment)?.setCallback(null)
	}


	override fun onJavascriptFuncInvocationError() {
		setResult(Activity.RESULT_CANCELED)
		finish()
	}


	override fun onJavascriptFuncInvoked(json: String) {
		// A missing "info" or "user" object, or invalid JSON, throws inside the chain and reaches
		// the error handler, which cancels.
		val userInfo = Single.just(Optional.of(json))
			.map { it.getOrThrow() }
			.map { JSONObject(it) }
			.map { it.optJSONObject("info").optJSONObject("user") }
			.map { mapJsonToSocialInfo(it) }

		disposable.add(
			userInfo.withDefaultThreading().subscribe(
				{ setResultAndClose(it) },
				{ onJavascriptFuncInvocationError() }
			)
		)
	}


	private fun setResultAndClose(userInfo: SocialLoginUserInfo) {
		val data = Intent().apply {
			putExtra("user_info", userInfo)
		}

		setResult(Activity.RESULT_OK, data)
		finish()
	}


	/**
	 * optString yields an empty string for absent keys. The provider is always LINKEDIN, whatever
	 * request code started the activity.
	 */
	private fun mapJsonToSocialInfo(user: JSONObject): SocialLoginUserInfo {
		val userId = user.optString("user_id")
		val email = user.optString("email")
		val name = user.optString("name")
		val surname = user.optString("surname")
		val bio = user.optString("bio")
		val image = user.optString("image")
		val city = user.optString("city")
		val country = user.optString("country")

		return SocialLoginUserInfo(SocialLoginUserInfo.ProviderId.LINKEDIN, userId, email, name, surname, city, country, bio, image)

	}


	companion object {
		private val OAUTH_URL = OptixServer.api + "auth/web/social?state="


		@JvmStatic
		fun linkedIn(): Pair<Int, String> = Pair(1, "linkedin")


		@JvmStatic
		@Suppress("unused")
		fun facebook(): Pair<Int, String> = Pair(2, "facebook")


		@JvmStatic
		fun start(activity: Activity, requestCode: Pair<Int, String>) {
			Intent(activity, OAuthLoginWebviewActivity::class.java).apply {
				putExtra("request_code_int", requestCode.first)
				putExtra("request_code_txt", requestCode.second)
				// The pair's int is reused as the startActivityForResult request code.
				activity.startActivityForResult(this, requestCode.first)
			}
		}


		@JvmStatic
		fun getResultData(data: Intent?): SocialLoginUserInfo? {
			// Returns null when data is null or carries no "user_info" extra.
			return data?.getParcelableExtra("user_info")
		}
	}
}
