/*
 * Keeps the venue's finer settings in the private "venue_specialities" preferences. One writer
 * stores booleans from the membership settings. The other writer stores, for each profile field,
 * four booleans and an order number under "profile.<field>.". hasSpeciality and getSpecialityInt
 * read these values back.
 */
package prilatia.net.optixapp

import android.content.Context
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.venue.Membership

/**
 * The venue's finer settings: "speciality.*" flags from the membership settings and
 * "profile.<field>.*" settings of the profile fields.
 */
class Specialities private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("venue_specialities", Context.MODE_PRIVATE)

    fun hasSpeciality(speciality: String): Boolean = prefs.getBoolean(speciality, false)

    /**
     * Keys that were never written read as 0, the same value that an order number of 0 would give.
     */
    fun getSpecialityInt(speciality: String): Int = prefs.getInt(speciality, 0)

    fun writeSpecialities(membership: Membership) {
        prefs.edit()
                .putBoolean("speciality.request_membership", membership.requestMembership == 1)
                .putBoolean("speciality.payment_methods_disabled", membership.disablePayments == 1)
                .putBoolean("speciality.enable_checkins_cancel", membership.enableCheckinsCancel == 1)
                .apply()
    }

    /**
     * The server's "home_location" field is the app's "primary_location".
     */
    fun writeSpecialities(options: ProfileOptions) {
        val editor = prefs.edit()
        // If the options hold no fields, the editor is applied with nothing changed. Two fields
        // that map to the same key overwrite each other, and the later one wins.
        for (field in options.profileFields) {
            // For example, field "home_location" writes "profile.primary_location.is_required",
            // and field "phone" writes "profile.phone.is_required".
            val key = "profile." + if (field.field == "home_location") "primary_location" else field.field
            editor.putBoolean("$key.is_editable", field.isEditable)
                    .putBoolean("$key.is_required", field.isRequired)
                    .putBoolean("$key.display_onboarding", field.displayOnboarding)
                    .putBoolean("$key.display_profile", field.displayProfile)
                    .putInt("$key.order_number", field.orderNumber)
        }
        // A single apply saves every field's keys together, and readers see them in memory at
        // once.
        editor.apply()
    }

    companion object {
        @JvmStatic
        fun with(context: Context?) = Specialities(requireNotNull(context).applicationContext)
    }
}
