/*
 * Provides app-wide extension and helper functions: map filters that drop null or blank values, a
 * SharedPreferences edit block with Pair-based setters, string checks that treat null, empty and
 * the literal text "null" as absent, screen and TextView helpers, and functions returning Nothing
 * that throw standard exceptions. They keep no shared state. The Pair setters return the Editor so
 * calls can be chained inside the edit block, whose closing apply() saves them.
 */
package prilatia.net.optixapp.utilities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.DisplayMetrics
import android.widget.TextView
import com.google.android.gms.location.LocationSettingsResponse

const val NO_VALUE = -1

/**
 * Builds a new HashMap, so the source map's iteration order is not kept; keys whose value is null
 * are left out.
 */
inline fun <T, V> Map<T, V?>.filterNonNulls(): Map<T, V> {
    val hashMap = HashMap<T, V>()
    forEach { (k, v) ->
        if (v != null) hashMap[k] = v
    }
    return hashMap
}

/**
 * Drops values that are empty or whitespace only, so "  " is removed while " a " is kept.
 */
inline fun <T> Map<T, String>.filterEmptyOrBlank(): Map<T, String> {
    val hashMap = HashMap<T, String>()
    forEach { (k, v) ->
        if (!v.isNullOrBlank()) hashMap[k] = v
    }
    return hashMap
}

/**
 * When the value is null the map is left untouched, and any entry already under that key stays.
 */
fun HashMap<String, String>.putIfNotNull(pair:Pair<String, String?>){
    if (pair.second!= null) put(pair.first, pair.second!!)
}


/**
 * The no-argument edit() here is the SharedPreferences member, so this is not recursive; the
 * block's changes are committed with apply().
 */
inline fun SharedPreferences.edit(func: SharedPreferences.Editor.() -> Unit) {
    edit().apply {
        func()
        apply()
    }
}

fun SharedPreferences.Editor.setString(pair:Pair<String, String>):SharedPreferences.Editor{
    return putString(pair.first, pair.second)
}

fun SharedPreferences.Editor.setInt(pair: Pair<String, Int>): SharedPreferences.Editor {
    return putInt(pair.first, pair.second)
}

fun SharedPreferences.Editor.setBoolean(pair:Pair<String, Boolean>):SharedPreferences.Editor {
    return putBoolean(pair.first, pair.second)
}


fun String?.isHttpUrl() = if (isNullOrEmpty() || this == "null") false else startsWith("http://") || startsWith("https://")

fun String?.ifHttpUrl(func: (String) -> Unit) {
    if (this?.isHttpUrl() == true) func(this)
}

fun String?.asHttpUrl() = if (isHttpUrl()) {
    this
} else null

fun String?.isNotNull() = !isNullOrEmpty() && this != "null"

fun String.emptyAsNull() = if(isEmpty()) null else this

fun Int?.toStringNullable() = this?.toString()

/**
 * Blank items are dropped before joining, so ["a", " ", "b"] with ", " gives "a, b"; if every item
 * is blank the result is null.
 */
fun Array<String>.separate(separator: String): String? {
    val nonBlanks =
        fold(arrayListOf<String>()) { acc, s -> if (s.isNotBlank()) acc.apply { add(s) } else acc }.toList()
    return if (nonBlanks.isEmpty()) null else nonBlanks.joinToString(separator)
}

fun Activity.dimen(dimenResID: Int): Int {
    return resources.getDimensionPixelSize(dimenResID)
}

fun Activity.getScreenWidth(): Int {
    val wm = windowManager
    val displaymetrics = DisplayMetrics()
    wm.defaultDisplay.getMetrics(displaymetrics)
    return displaymetrics.widthPixels
}

fun Activity.getScreenHeight(): Int {
    val wm = windowManager
    val displaymetrics = DisplayMetrics()
    wm.defaultDisplay.getMetrics(displaymetrics)
    return displaymetrics.heightPixels

}

fun TextView.setText(text: String?, fallback: String) {
    if (text.isNullOrEmpty()) setText(fallback) else setText(text)
}
/**
 * Here the fallback is passed to the Int overload of TextView.setText, which takes a string
 * resource id.
 */
fun TextView.setText(text: String?, fallback: Int) {
    if (text.isNullOrEmpty()) setText(fallback) else setText(text)
}

// Get Location Ready
fun LocationSettingsResponse.isLocationReady(): Boolean =
    locationSettingsStates.isLocationPresent && locationSettingsStates.isLocationUsable


// Exception Boilerplate

fun failNoValue(text:String = "Value must not be empty"): Nothing = throw IllegalArgumentException(text)

fun notSupported(text: String = "Operation is not supported."): Nothing =
    throw UnsupportedOperationException(text)

fun securityException(text:String = "Operation not permitted."): Nothing =
    throw SecurityException(text)

fun illegalState(text:String = "Operation not permitted."): Nothing =
    throw IllegalStateException(text)

/**
 * Formats both times through AppUtil and joins them with " - ".
 */
fun Context.getStartToEndTimeString(startTime: Int, endTime: Int): String {
    return AppUtil.timeString(this, AppUtil.getDayMinutes(this,startTime)) + " - " +
            AppUtil.timeString(this, AppUtil.getDayMinutes(this, endTime))
}

fun invalidArg(message: String = "Invalid argument"): Nothing {
    throw IllegalArgumentException(message)
}

fun unsupported(message: String = "Unsupported operation"): Nothing {
    throw UnsupportedOperationException(message)
}

fun List<String>.trimUnderscore(): List<String> {
    return map { it.trimUnderscore() }.toList()
}

/**
 * Replaces every underscore with a space, e.g. "day_pass" becomes "day pass"; nothing is trimmed
 * from the ends.
 */
fun String.trimUnderscore(): String {
    return replace("_", " ")
}

fun Float?.orZero():Float{
    return this ?: 0.0f
}
