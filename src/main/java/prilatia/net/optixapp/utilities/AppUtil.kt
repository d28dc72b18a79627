/*
 * Gathers stateless helpers in one singleton object, with public functions marked @JvmStatic so
 * Java calls them as statics. Times are whole seconds held in an Int; the calendar paths multiply
 * by 1000L into milliseconds and divide by 1000 on the way back. Most day-based helpers take a
 * TimeZone that defaults to the selected venue's zone. getVenueTimezone resolves that zone through
 * VenueLocation and falls back to the device zone. Image loading goes through Picasso, with blank
 * URLs handled before any request is made.
 */
package prilatia.net.optixapp.utilities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.format.DateFormat
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import java.text.DateFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Shared helpers: unit conversion, dates and times (timestamps are in seconds, days in the venue's
 * time zone unless given), currency formatting, validation and image loading.
 */
object AppUtil {

    /**
     * The pattern reads and writes server times with a numeric zone offset such as +0000.
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    @JvmField
    val SERVER_DATE_FORMATTER: java.text.DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

    /**
     * checkPermission passes this to requestPermissions, so the activity's permission result
     * callback receives the same number.
     */
    private const val PERMISSION_REQUEST_CODE = 123

    // <editor-fold desc="Units and screen">

    @JvmStatic
    fun dpToPixel(dp: Float): Int = Math.round(dpToPixelFloat(dp))

    @JvmStatic
    fun dpToPixel(dp: Int): Int = dpToPixel(dp.toFloat())

    /**
     * Uses the system display density rather than a context's. For example, 10 dp at density 2.75
     * is 27.5 px, which dpToPixel rounds to 28.
     */
    @JvmStatic
    fun dpToPixelFloat(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    @JvmStatic
    fun pixelToDp(px: Int): Float = px / Resources.getSystem().displayMetrics.density

    /**
     * A null context falls back to the system resources' display metrics.
     */
    @JvmStatic
    fun getScreenWidth(context: Context?): Int = (context?.resources ?: Resources.getSystem()).displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context?): Int = (context?.resources ?: Resources.getSystem()).displayMetrics.heightPixels

    @JvmStatic
    fun isOreoAndAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        if (activity == null) return
        // Uses the decor view when nothing has focus and returns if the window is also missing,
        // since hideSoftInputFromWindow needs a window token.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * True when the camera and storage permissions the app declares are granted; otherwise requests
     * the missing ones with request code 123.
     */
    @JvmStatic
    fun checkPermission(activity: Activity): Boolean {
        // A null requestedPermissions counts as nothing declared. Permissions absent from the
        // manifest are filtered out below, so they are never requested.
        val declared = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: emptyArray()
        val missing = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .filter { it in declared && ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        return false
    }

    // </editor-fold>

    // <editor-fold desc="Strings and numbers">

    /**
     * Null, an empty text, the text "null" and empty collections count as null (the models' texts
     * default to "", e.g. the allowance id of a booking charged without a plan).
     */
    @JvmStatic
    fun isNull(value: Any?): Boolean = when (value) {
        // The text check ignores case, so "NULL" also counts. Numbers and other objects are never
        // treated as null.
        null -> true
        is CharSequence -> value.isEmpty() || value.toString().equals("null", true)
        is Collection<*> -> value.isEmpty()
        else -> false
    }

    /**
     * Also rejects whitespace-only text. The !! is reached only after isNull returned false, so
     * value is non-null there.
     */
    @JvmStatic
    fun isNullSupportEmptyString(value: String?): Boolean = isNull(value) || value!!.isBlank()

    /**
     * Surrounding spaces are trimmed first. Text outside the Int range, such as "3000000000", is
     * not parsable.
     */
    @JvmStatic
    fun isNumberParsableInt(value: String?): Boolean = value?.trim()?.toIntOrNull() != null

    /**
     * Returns -1 when the text is not an integer.
     */
    @JvmStatic
    fun parseStringToInt(value: String?): Int = value?.trim()?.toIntOrNull() ?: -1

    @JvmStatic
    fun removeAllTrailingZeros(value: String?): String {
        val text = value ?: return ""
        // Only text containing a decimal point loses zeros, so "100" stays as it is; "12.500"
        // becomes "12.5" and "12.0" becomes "12".
        return if (text.contains('.')) text.trimEnd('0').trimEnd('.') else text
    }

    /**
     * Null or blank text fails before matching. The text is trimmed, so surrounding spaces still
     * pass.
     */
    @JvmStatic
    fun validateEmailStringPattern(value: String?): Boolean = !value.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()

    @JvmStatic
    fun validatePhoneStringPattern(value: String?): Boolean = !value.isNullOrBlank() && Patterns.PHONE.matcher(value.trim()).matches()

    @JvmStatic
    @Suppress("DEPRECATION")
    fun fromHTML(html: String?): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        /**
         * Null input renders as an empty Spanned. FROM_HTML_MODE_LEGACY on API 24 and later
         * matches the parsing of the older one-argument call.
         */
        Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html ?: "")

    /**
     * Whole amounts are shown without decimals, others with two, e.g. "$12" and "$12.50".
     */
    @JvmStatic
    fun formatCurrency(currencySymbol: String?, value: Number?): String {
        val amount = value?.toDouble() ?: 0.0
        // A fractional part of exactly zero selects no decimals: 12.0 uses 0 and 12.5 uses 2. A
        // null value formats as zero.
        return money(currencySymbol, amount, if (amount % 1.0 == 0.0) 0 else 2)
    }

    @JvmStatic
    fun formatCurrency(value: Number?): String = formatCurrency(null, value)

    @JvmStatic
    fun formatCurrencyTwoDecimal(currencySymbol: String?, value: Number?): String = money(currencySymbol, value?.toDouble() ?: 0.0, 2)

    private fun money(symbol: String?, amount: Double, decimals: Int): String {
        // US grouping and decimal signs are fixed regardless of device locale. For example, 1234.5
        // with two decimals gives "1,234.50".
        val format = NumberFormat.getNumberInstance(Locale.US).apply {
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
        }
        // The minus sign goes before the symbol, so -5 with "$" gives "-$5". A null symbol adds
        // nothing.
        return (if (amount < 0) "-" else "") + (symbol ?: "") + format.format(abs(amount))
    }

    @JvmStatic
    fun ordinal(number: Int): String {
        // 11 to 13 within each hundred take "th", so 111 is "111th" while 101 is "101st" and 22 is
        // "22nd".
        val suffix = if (number % 100 in 11..13) "th" else when (number % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
        return "$number$suffix"
    }

    @JvmStatic
    fun ordinalString(number: Int): String = ordinal(number)

    @JvmStatic
    fun getCardImageResource(paymentMethod: PaymentMethod?): Int {
        // Matches substrings of the lower-cased type name in order, so "visa" wins over later
        // checks. A missing payment method or type name gets the generic icon.
        val type = paymentMethod?.typeName?.lowercase(Locale.US) ?: ""
        return when {
            type.contains("visa") -> R.drawable.ic_card_visa
            type.contains("master") -> R.drawable.ic_card_mastercard
            type.contains("american") || type.contains("amex") -> R.drawable.ic_card_amex
            else -> R.drawable.ic_payment_methods
        }
    }

    // </editor-fold>

    // <editor-fold desc="Time zones and calendars">

    @JvmStatic
    fun getDeviceTimezone(): TimeZone = TimeZone.getDefault()

    @JvmStatic
    fun getVenueTimezone(context: Context?): TimeZone =
            getVenueTimezone(context, context?.let { VenueLocation.getSelectedVenueLocation(it) })

    /**
     * The location's time zone, else the device's.
     */
    @JvmStatic
    fun getVenueTimezone(context: Context?, location: VenueLocation?): TimeZone =
            location?.timezone?.takeIf { it.isNotBlank() }?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()

    /**
     * An unknown location falls back to the device's zone when deviceFallback is set, else to the
     * selected location's.
     */
    @JvmStatic
    fun getVenueLocationTimezone(context: Context?, locationId: Int, deviceFallback: Boolean): TimeZone {
        val location = VenueLocation.getVenueLocation(locationId)
        return when {
            location != null -> getVenueTimezone(context, location)
            deviceFallback -> TimeZone.getDefault()
            else -> getVenueTimezone(context)
        }
    }

    @JvmStatic
    fun getCalendarInstance(context: Context?): Calendar = Calendar.getInstance(getVenueTimezone(context))

    @JvmStatic
    fun getCalendarInstance(timeZone: TimeZone?): Calendar = Calendar.getInstance(timeZone ?: TimeZone.getDefault())

    /**
     * Midnight starting the day of the timestamp, plus dayMinutes.
     */
    @JvmStatic
    @JvmOverloads
    fun getCalendarInstance(context: Context?, timestamp: Int, dayMinutes: Int, timeZone: TimeZone = getVenueTimezone(context)): Calendar =
            calendarAt(timestamp, timeZone).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // Adding minutes after zeroing the time lets values of 1440 or more roll into
                // later days; for example, 1500 gives 01:00 the next day.
                add(Calendar.MINUTE, dayMinutes)
            }

    /**
     * Converts seconds to milliseconds in Long arithmetic; the same product in Int would overflow
     * for present-day timestamps.
     */
    private fun calendarAt(timestamp: Int, timeZone: TimeZone): Calendar =
            Calendar.getInstance(timeZone).apply { timeInMillis = timestamp * 1000L }

    @JvmStatic
    fun getDate(context: Context?, timestamp: Int): Date = Date(timestamp * 1000L)

    @JvmStatic
    fun getCurrentTimeInterval(): Int = (System.currentTimeMillis() / 1000L).toInt()

    @JvmStatic
    fun getTimestamp(context: Context?, timeZone: TimeZone, year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Int =
            (Calendar.getInstance(timeZone).apply {
                // clear() zeroes milliseconds and any fields the set call leaves alone, so the
                // result falls exactly on the second. The month is 0-based, as in Calendar.
                clear()
                set(year, month, day, hour, minute, second)
            }.timeInMillis / 1000L).toInt()

    @JvmStatic
    fun getPlanStartTimeStamp(context: Context?, year: Int, month: Int, day: Int): Int =
            getTimestamp(context, getVenueTimezone(context), year, month, day, 0, 0, 0)

    /**
     * The last second before the start day plus duration units of the given Calendar field.
     */
    @JvmStatic
    fun getPlanEndTimeStamp(context: Context?, year: Int, month: Int, day: Int, duration: Int, calendarField: Int): Int {
        val calendar = Calendar.getInstance(getVenueTimezone(context)).apply {
            clear()
            set(year, month, day)
            // The end is reached by adding the duration and then stepping back one second. For
            // example, day 15 of month 0 with duration 1 of Calendar.MONTH ends at 23:59:59 on day
            // 14 of month 1.
            add(calendarField, duration)
            add(Calendar.SECOND, -1)
        }
        return (calendar.timeInMillis / 1000L).toInt()
    }

    /**
     * Rounds up to the next quarter hour.
     */
    @JvmStatic
    fun roundUpUnixTimestamp(timestamp: Int): Int {
        val quarter = TimeUnit.MINUTES.toSeconds(15).toInt()
        // For example, 1000 s divided by 900 is 1.11, which ceils to 2 and gives 1800. An exact
        // multiple of 900 stays unchanged.
        return ceil(timestamp / quarter.toDouble()).toInt() * quarter
    }

    @JvmStatic
    @JvmOverloads
    fun getDayMinutes(context: Context?, timestamp: Int, timeZone: TimeZone = getVenueTimezone(context)): Int =
            calendarAt(timestamp, timeZone).let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    /**
     * Like getDayMinutes, with hour 0 read as 24 so that an end at midnight gives 1440.
     */
    @JvmStatic
    @JvmOverloads
    fun getDayMinutesWithHour0As24(context: Context?, timestamp: Int, timeZone: TimeZone = getVenueTimezone(context)): Int {
        val calendar = calendarAt(timestamp, timeZone)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Only the hour is remapped, so 00:30 gives 1470 rather than 30.
        return (if (hour == 0) 24 else hour) * 60 + calendar.get(Calendar.MINUTE)
    }

    /**
     * Calendar.DAY_OF_WEEK of the timestamp, 1 (Sunday) to 7.
     */
    @JvmStatic
    @JvmOverloads
    fun getDayOfWeek(context: Context?, timestamp: Int, timeZone: TimeZone = getVenueTimezone(context)): Int =
            calendarAt(timestamp, timeZone).get(Calendar.DAY_OF_WEEK)

    /**
     * Compares local day counts from dayNumber, so two instants match when they fall on the same
     * calendar day in that zone, not within 24 hours.
     */
    @JvmStatic
    @JvmOverloads
    fun isToday(context: Context?, timestamp: Int, timeZone: TimeZone = getVenueTimezone(context)): Boolean =
            dayNumber(timestamp * 1000L, timeZone) == dayNumber(System.currentTimeMillis(), timeZone)

    /**
     * Whole days between today and the timestamp's day, either way.
     */
    @JvmStatic
    fun daysSinceToday(context: Context?, timestamp: Int): Int {
        val timeZone = getVenueTimezone(context)
        // The absolute value makes past and future count alike: yesterday and tomorrow both give
        // 1.
        return abs(dayNumber(System.currentTimeMillis(), timeZone) - dayNumber(timestamp * 1000L, timeZone)).toInt()
    }

    /**
     * Adds the zone's offset at that instant, including daylight saving, before truncating to
     * whole days.
     */
    private fun dayNumber(millis: Long, timeZone: TimeZone): Long =
            TimeUnit.MILLISECONDS.toDays(millis + timeZone.getOffset(millis))

    // </editor-fold>

    // <editor-fold desc="Formatting">

    /**
     * Minutes of the day as a clock time in the device's 12 or 24 hour format; 1440 is midnight.
     */
    @JvmStatic
    fun timeString(context: Context?, dayMinutes: Int): String {
        // floorMod keeps both parts in range for inputs of a day or more. For example, 1500 gives
        // hour 1 and minute 0, printed as "1:00 AM" or "01:00".
        val hour = Math.floorMod(dayMinutes / 60, 24)
        val minute = Math.floorMod(dayMinutes, 60)
        // A null context always gets the 12-hour form.
        if (context != null && DateFormat.is24HourFormat(context)) return String.format(Locale.US, "%02d:%02d", hour, minute)
        // Hours 0 and 12 print as 12. For example, 780 minutes gives hour 13, printed as "1:00
        // PM".
        return String.format(Locale.US, "%d:%02d %s", if (hour % 12 == 0) 12 else hour % 12, minute, if (hour < 12) "AM" else "PM")
    }

    /**
     * Goes through day minutes, so the seconds of the timestamp are dropped.
     */
    @JvmStatic
    fun timeStringWithTimezone(context: Context?, timestamp: Int, timeZone: TimeZone): String =
            timeString(context, getDayMinutes(context, timestamp, timeZone))

    @JvmStatic
    fun timeStringWithDeviceTimezone(context: Context?, timestamp: Int): String =
            timeStringWithTimezone(context, timestamp, TimeZone.getDefault())

    @JvmStatic
    fun durationLongString(context: Context?, minutes: Int): String = duration(minutes, " hour", " hours", " minute", " minutes")

    @JvmStatic
    fun durationToMidString(context: Context?, minutes: Int): String = duration(minutes, " hr", " hrs", " min", " min")

    /**
     * Durations of two hours or more read "2+ hrs".
     */
    @JvmStatic
    fun durationToMidStringMaxTo2Hr(context: Context?, minutes: Int): String =
            if (minutes >= 120) "2+ hrs" else durationToMidString(context, minutes)

    private fun duration(minutes: Int, hour: String, hours: String, minute: String, mins: String): String {
        val h = minutes / 60
        val m = minutes % 60
        val parts = ArrayList<String>()
        // Minutes are dropped when zero unless there are no hours. For example, 60 gives "1 hour",
        // 90 gives "1 hour 30 minutes" and 0 gives "0 minutes".
        if (h > 0) parts.add("$h${if (h == 1) hour else hours}")
        if (m > 0 || h == 0) parts.add("$m${if (m == 1) minute else mins}")
        return parts.joinToString(" ")
    }

    @JvmStatic
    fun month3Letters(context: Context?, month: Int): String = DateFormatSymbols.getInstance().shortMonths[Math.floorMod(month, 12)]

    @JvmStatic
    fun dayOfWeekString(context: Context?, dayOfWeek: Int): String = DateFormatSymbols.getInstance().weekdays[dayOfWeek]

    /**
     * Builds a new formatter on each call in the default locale, so month and day names follow the
     * device language.
     */
    private fun format(pattern: String, timestamp: Int, timeZone: TimeZone): String =
            SimpleDateFormat(pattern, Locale.getDefault()).apply { this.timeZone = timeZone }.format(Date(timestamp * 1000L))

    @JvmStatic
    @JvmOverloads
    fun dateStringMMMD(context: Context?, timestamp: Int, timeZone: TimeZone = getVenueTimezone(context)): String = format("MMM d", timestamp, timeZone)

    @JvmStatic
    fun dateStringMMMDD(context: Context?, timestamp: Int, timeZone: TimeZone): String = format("MMM dd", timestamp, timeZone)

    @JvmStatic
    @JvmOverloads
    fun dateStringMMMD_YYYY(context: Context?, timestamp: Int, timeZone: TimeZone = getVenueTimezone(context)): String = format("MMM d, yyyy", timestamp, timeZone)

    /**
     * Fixed to UTC, so the printed day depends on neither the venue zone nor the device zone.
     */
    @JvmStatic
    fun dateStringMMMD_YYYY_UTC(context: Context?, timestamp: Int): String = format("MMM d, yyyy", timestamp, TimeZone.getTimeZone("UTC"))

    @JvmStatic
    fun dateStringLongMMMD_YYYY(context: Context?, timestamp: Int): String = format("MMMM d, yyyy", timestamp, getVenueTimezone(context))

    @JvmStatic
    fun dateStringYYYYMMDD(context: Context?, timestamp: Int): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = getVenueTimezone(context) }.format(Date(timestamp * 1000L))

    @JvmStatic
    fun dateStringMMMMYYYY(context: Context?, timestamp: Int, timeZone: TimeZone): String = format("MMMM yyyy", timestamp, timeZone)

    @JvmStatic
    @JvmOverloads
    fun dateStringEEEMMMd(context: Context?, timestamp: Int, timeZone: TimeZone = getVenueTimezone(context)): String = format("EEE, MMM d", timestamp, timeZone)

    @JvmStatic
    fun dateStringDDDMMMDD(context: Context?, timestamp: Int, timeZone: TimeZone): String = format("EEE, MMM dd", timestamp, timeZone)

    @JvmStatic
    fun dateStringDDDDMMMMDDYY(context: Context?, timestamp: Int): String = format("EEEE, MMMM dd, yyyy", timestamp, getVenueTimezone(context))

    // </editor-fold>

    // <editor-fold desc="Images">

    @JvmStatic
    fun loadImage(context: Context?, imageView: ImageView, url: String?, placeholderRes: Int, callback: Callback?) =
            loadImage(context, imageView, url, placeholderRes, null, callback)

    /**
     * Loads the URL with Picasso; a blank URL shows the placeholder (0 for none).
     */
    @JvmStatic
    fun loadImage(context: Context?, imageView: ImageView, url: String?, placeholderRes: Int, transformation: Transformation?, callback: Callback?) {
        // Uses the view's own context when none is given.
        val picasso = Picasso.with(context ?: imageView.context)
        // The text "null" also counts as blank, through isNull. Cancelling first stops an earlier
        // request from later filling a view that now shows the placeholder.
        if (url.isNullOrBlank() || isNull(url)) {
            picasso.cancelRequest(imageView)
            if (placeholderRes != 0) imageView.setImageResource(placeholderRes) else imageView.setImageDrawable(null)
            return
        }
        var request = picasso.load(url)
        // The same resource shows both while loading and when the load fails.
        if (placeholderRes != 0) request = request.placeholder(placeholderRes).error(placeholderRes)
        if (transformation != null) request = request.transform(transformation)
        request.into(imageView, callback)
    }

    @JvmStatic
    fun cancelImage(context: Context?, imageView: ImageView) = Picasso.with(context ?: imageView.context).cancelRequest(imageView)

    // </editor-fold>
}
