package prilatia.net.optixapp

import android.content.Context
import java.util.TimeZone
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Venue settings kept from the last venue load: payment set-up and time zones.
 */
class VenueSettings private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("venue_settings", Context.MODE_PRIVATE)

    fun writeSettings(venue: Venue) {
        prefs.edit()
                .putBoolean("payment_methods", venue.payoutGateway != null)
                .putString("timezone", venue.timezone)
                .apply()
    }

    fun writeLocationTimezones(locations: List<VenueLocation>) {
        val editor = prefs.edit()
        locations.forEach { editor.putString("timezone_${it.locationId}", it.timezone) }
        editor.apply()
    }

    /**
     * Whether the venue takes payments in the app (it has a payout gateway).
     */
    fun hasAnyPaymentMethods(): Boolean = prefs.getBoolean("payment_methods", false)

    /**
     * The location's time zone, else the venue's, else the device's.
     */
    fun timezone(locationId: Int = -1): TimeZone =
            (prefs.getString("timezone_$locationId", null) ?: prefs.getString("timezone", null))
                    ?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()

    companion object {
        @JvmStatic
        fun with(context: Context?) = VenueSettings(requireNotNull(context).applicationContext)
    }
}
