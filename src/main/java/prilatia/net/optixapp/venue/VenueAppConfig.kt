/*
 * Holds a venue's logo URL and network flag. It is filled either by Gson from the annotated fields
 * or by hand from a JSONObject.
 */
package prilatia.net.optixapp.venue

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class VenueAppConfig(
    @SerializedName("logo_url") @Expose val logoUrl: String?,
    @SerializedName("is_network") @Expose val isNetwork: Int?
) {
    /**
     * A missing is_network reads as 0 through optInt, which leaves the flag off.
     */
    constructor(json: JSONObject) : this(
        json.optString("logo_url"),
        json.optInt("is_network")
    )

    /**
     * Only the exact value 1 counts as enabled; null or any other number gives false.
     */
    fun isNetworkEnabled(): Boolean = isNetwork != null && isNetwork == 1
}
