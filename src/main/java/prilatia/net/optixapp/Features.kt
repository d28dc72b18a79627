/*
 * Keeps the venue's on/off feature switches in the private "venue_features" preferences.
 * writeFeatures turns each membership setting into one boolean flag, and hasFeature reads a flag
 * back. Every instance comes from with() on the application context, so all instances share the
 * same preferences file.
 */
package prilatia.net.optixapp

import android.content.Context
import prilatia.net.optixapp.venue.Membership

/**
 * The venue's feature switches ("feature.room", "feature.beacons", ...), as last loaded with the
 * venue's membership settings.
 */
class Features private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("venue_features", Context.MODE_PRIVATE)

    /**
     * A key that was never written, or is unknown, reads as false.
     */
    fun hasFeature(feature: String): Boolean = prefs.getBoolean(feature, false)

    fun writeFeatures(membership: Membership) {
        // A flag is true only when its setting is exactly 1. For example, 1 gives true, while 0, 2
        // or -1 give false.
        membership.run {
            prefs.edit()
                    .putBoolean("feature.room", roomReservations == 1)
                    .putBoolean("feature.desk", deskReservations == 1)
                    .putBoolean("feature.beacons", enableBeacons == 1)
                    .putBoolean("feature.location_reporting", locationServices == 1)
                    .putBoolean("feature.products", enableProducts == 1)
                    .putBoolean("feature.teams", enableOrganizations == 1)
                    .putBoolean("feature.plans", enablePlans == 1)
                    .putBoolean("feature.plan_subscription", enablePlanSubscriptions == 1)
                    .putBoolean("feature.report_issues", enableIssues == 1)
                    .putBoolean("feature.enable_skip_required", enableSkipRequired == 1)
                    .apply()
        }
    }

    companion object {
        /**
         * requireNotNull throws IllegalArgumentException when the context is null.
         */
        @JvmStatic
        fun with(context: Context?) = Features(requireNotNull(context).applicationContext)
    }
}
