/*
 * Extension helpers used across screens: dp and sp to pixel conversion, dimension and color
 * lookups, typed and lazy view lookups, fade animations, Bundle and Intent argument readers, and
 * error dialogs for GenericActivity. They keep no state and mostly wrap framework calls, AppUtil
 * or ApiErrorDialogUtil. The throwing argument readers call the fallback readers and pass to
 * invalidArg when a value is absent.
 */
package prilatia.net.optixapp.utilities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException

import timber.log.Timber

// DP to px

fun Activity.dpToPx(dp: Float) = AppUtil.dpToPixel(dp)

/**
 * Like the Activity overload, this returns AppUtil.dpToPixel's result as is; the Context and View
 * overloads convert it to Float.
 */
fun Fragment.dpToPx(dp: Float) = AppUtil.dpToPixel(dp)

fun Context.dpToPx(dp: Float): Float = AppUtil.dpToPixel(dp).toFloat()

fun View.dpToPx(dp: Float): Float = AppUtil.dpToPixel(dp).toFloat()

// SP to PX

fun Context.spToPx(sp: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_SP,
    sp,
    resources.displayMetrics
)

// Dimen resources

fun Fragment.dimen(@DimenRes dimenResID: Int): Int =
    resources.getDimensionPixelSize(dimenResID)

/**
 * Returns the unrounded Float from getDimension, whereas the Fragment and View versions return
 * getDimensionPixelSize's whole-pixel Int; a dimen of 10.4px gives 10.4f here and 10 there.
 */
fun Context.dimen(@DimenRes dimenResID: Int): Float =
    resources.getDimension(dimenResID)

fun View.dimen(@DimenRes dimenResID: Int): Int =
    resources.getDimensionPixelSize(dimenResID)

// Typed findViewById

fun View.findTextView(@IdRes resId: Int) =
    findViewById<View>(resId) as TextView

/**
 * The cast throws when the id is not found or names a view of another type.
 */
fun View.findImageView(@IdRes resId: Int) =
    findViewById<View>(resId) as ImageView

// Get the height of the current action bar.

val Context.actionBarHeight: Int
    get() {
        val styledAttributes =
            obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
        // -1 comes back when the theme does not define actionBarSize.
        val actionBarSize = styledAttributes.getDimensionPixelSize(0, -1)
        // Recycling must follow the read, since the TypedArray may not be used afterward.
        styledAttributes.recycle()
        return actionBarSize
    }

// Shared element helpers

fun elevateViews(elevation: Float, vararg views: View) {
    views.forEach { ViewCompat.setElevation(it, elevation) }
}

// ContextCompat color

fun Context.getColorCompat(@ColorRes id: Int) = ContextCompat.getColor(this, id)

// View visibility

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

// Animator callback

fun Animator.withStartAction(func: () -> Unit) {
    // Each call adds another listener, so calling twice runs both actions; the listener stays
    // attached after it fires.
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            func()
        }
    })
}

fun Animator.withEndAction(func: () -> Unit) {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            func()
        }
    })
}

// View fade in

fun View.fadeInAnim(duration: Long = 100): ViewPropertyAnimator {
    // The view is made visible and fully transparent first so a hidden view fades in from nothing;
    // the returned ViewPropertyAnimator starts on its own without start().
    visibility = View.VISIBLE
    alpha = 0f
    return animate()
        .alpha(1f)
        .setDuration(duration)
        .setInterpolator(FastOutSlowInInterpolator())
}

// View fade out

fun View.fadeOutAnim(duration: Long = 100): ViewPropertyAnimator {
    alpha = 1f

    return animate().apply {
        alpha(0f)
        // INVISIBLE rather than GONE keeps the view's layout space; this action runs only when the
        // fade ends without being canceled.
        withEndAction {
            visibility = View.INVISIBLE
        }
        setDuration(duration)
        interpolator = FastOutSlowInInterpolator()
    }
}

// View Binding

fun <T : View> View.bind(@IdRes id : Int): Lazy<T> {
    // The lookup runs on first access and is cached, so first access must come after the layout
    // containing the id is set; NONE gives no cross-thread safety.
    return lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }
}

fun <T : View> Activity.bind(@IdRes id: Int): Lazy<T> {
    return lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }
}

// Bundle helpers
/**
 * Gets the value of [key], or [fallback] if nothing was passed.
 */
fun Bundle?.getIntOr(key: String, fallback: Int) =
    this?.takeIf { it.containsKey(key) }?.getInt(key) ?: fallback

/**
 * Gets the value of [key], or throws an error if nothing was passed.
 */
fun Bundle?.getIntOrThrow(key: String, error: String = "You must pass $key as a integer argument.") =
    getIntOr(key, -1).takeIf { it != -1 } ?: invalidArg(error)

/**
 * Gets the value of [key], or [fallback] if nothing was passed.
 */
fun <T : Parcelable> Bundle?.getParcelableOr(key: String, fallback: T? = null): T? =
    if (this != null && containsKey(key)) getParcelable<T>(key) else fallback

/**
 * Gets the value of [key], or throws an error if nothing was passed.
 */
fun <T : Parcelable> Bundle?.getParcelableOrThrow(key: String, error: String = "You must pass $key as a argument."): T =
    getParcelableOr<T>(key, null) ?: invalidArg(error)

/**
 * Gets the value of [key], or throws an error if nothing was passed.
 */
fun <T : Parcelable> Intent?.getParcelableOrThrow(key: String, error: String = "You must pass $key as a argument."): T =
    (this ?: invalidArg(error)).extras.getParcelableOrThrow<T>(key, error)

fun GenericActivity.handleErrors(t : Throwable, btn : ApiErrorDialogButton?,  fallbackMsg : String = "Oops! The app ran into an unexpected error."){

    // API and GraphQL errors supply their own code, message and detail; anything else shows code
    // 999 with fallbackMsg.
    when (t){
        is ApiRequestException -> ApiErrorDialogUtil(this, t.code, t.errorMessage, t.detail, null, btn)
        is GraphqlException -> ApiErrorDialogUtil(this, t.code, t.errorMessage, t.detail, null, btn)
        else -> ApiErrorDialogUtil(this, 999, "Unknown error", fallbackMsg, null, btn)
    }
}

fun GenericActivity.handleBookingSpecError(t : Throwable){
    Timber.e(t, "Booking session expired")
    forceActivityResume()

    val button = ApiErrorDialogButton(getString(R.string.apiError_OK),
        Runnable {
            // The OK button returns to the home screen, clearing the screens above it.
            OptixNavUtils.navigateBackToHomeAndClearTop(this)
        })

    ApiErrorDialogUtil(this, 999, getString(R.string.bookincPlanner_spec_expired_title), getString(R.string.bookincPlanner_spec_expired_description), "", button)
}

fun CheckBox.checkSilent(listener : CompoundButton.OnCheckedChangeListener, checked : Boolean){
    // Detaching the listener keeps it from firing for this programmatic change; the passed
    // listener then replaces whatever was attached before.
    setOnCheckedChangeListener (null)
    isChecked = checked
    setOnCheckedChangeListener(listener)
}

/**
 * Shows Android system Application details settings.
 * For {@link Fragment}.
 */
fun Fragment.showApplicationDetailsSettings() {

    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    // The package name is fixed here, so this always opens that package's settings page whichever
    // build is running.
    intent.data = Uri.fromParts("package", "prilatia.net.optixapp.western", null)
    // NEW_TASK starts the settings screen in its own task.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}
