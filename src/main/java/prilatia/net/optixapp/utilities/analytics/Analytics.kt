/*
 * Sends app usage to Crashlytics, Answers and Firebase Analytics through one object obtained from
 * the companion's getInstance(context). Construction tags the Firebase user with the app name.
 * Each track method then reports the same fact to both Answers and Firebase, and screen tracking
 * also stores the last screen as a Crashlytics key.
 */
package prilatia.net.optixapp.utilities.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.SignUpEvent
import com.google.firebase.analytics.FirebaseAnalytics

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.SingletonHolder

class Analytics private constructor(context: Context) {

    /**
     * Always true, so init enables collection and the early returns below never fire.
     */
    private val isTrackingEnabled: Boolean get() = true

    private val appName: String = context.getString(R.string.app_name)
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * The constructor reference lets SingletonHolder build the instance from a Context; callers
     * reach it through Analytics.getInstance.
     */
    companion object : SingletonHolder<Analytics, Context>(::Analytics)

    init {
        firebaseAnalytics.setUserProperty("venue_name", appName)
        firebaseAnalytics.setAnalyticsCollectionEnabled(isTrackingEnabled)
    }

    fun trackScreen(activity: Activity, screen: Screen) {
        if (!isTrackingEnabled) return

        // An empty title falls back to the fallback name, so Screen("", "Foo Bar") is logged as
        // "Foo Bar". Firebase always gets the fallback as its screen class.
        val name = if (!TextUtils.isEmpty(screen.title)) screen.title else screen.fallback
        Crashlytics.setString("last_visited_screen", name)

        Answers.getInstance().logContentView(ContentViewEvent().putContentName(name))
        firebaseAnalytics.setCurrentScreen(activity, name, screen.fallback)
    }

    fun trackSignup(method: String) {
        if (!isTrackingEnabled) return

        Answers.getInstance().logSignUp(SignUpEvent().putMethod(method).putSuccess(true).putCustomAttribute("venue", appName))

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, method)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)
    }

    fun trackLogin(method: String) {
        if (!isTrackingEnabled) return

        Answers.getInstance().logLogin(LoginEvent().putMethod(method).putSuccess(true).putCustomAttribute("venue", appName))

        val bundle = Bundle()
        bundle.putString("login_method", method)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
    }

    fun trackEvent(name: String) {
        this.trackEvent(name, null)
    }

    fun trackEvent(name: String, values: Map<String, String>?) {
        if (!isTrackingEnabled) return

        // Without values the bundle stays null, so Firebase gets the event with no parameters and
        // the Answers event carries no attributes; otherwise each map entry is copied into both.
        var bundle: Bundle? = null
        val firstCountEvent = CustomEvent(name)
        if (values != null) {
            bundle = Bundle()
            values.entries.forEach {
                bundle.putString(it.key, it.value)
                firstCountEvent.putCustomAttribute(it.key, it.value)
            }
        }

        Answers.getInstance().logCustom(firstCountEvent)
        firebaseAnalytics.logEvent(name, bundle)
    }
}
