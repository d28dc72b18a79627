package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/**
 * The venue's settings for one built-in profile field. key is the speciality prefix that
 * ProfileOptions.Companion.ProfileItemType.toSpecialty() reads, e.g. "profile.primary_location".
 */
class ProfileField(json: JSONObject?) {
    val field: String = json?.optString("field", "") ?: ""
    val isEditable: Boolean = json?.optInt("is_editable", 0) == 1
    val isRequired: Boolean = json?.optInt("is_required", 0) == 1
    val displayOnboarding: Boolean = json?.optInt("display_onboarding", 0) == 1
    val displayProfile: Boolean = json?.optInt("display_profile", 0) == 1
    val orderNumber: Int = json?.optInt("order_number", 0) ?: 0
    val key: String = "profile." + if (field == "home_location") "primary_location" else field
}
