package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A group of custom properties as shown on another member's profile.
 */
class PropertyDisplayGroup(
    @Expose @SerializedName("group_id") val groupId: Int,
    @Expose val name: String?,
    @Expose val properties: List<Property>?
)
