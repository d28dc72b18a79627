package prilatia.net.optixapp.plans.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A plan the venue offers, as listed by plans/.
 */
data class PlanKotlin(
    @Expose @SerializedName("plan_id") val planId: Int,
    @Expose @SerializedName("venue_id") val venueId: Int,
    @Expose val name: String?,
    @Expose @SerializedName("plan_name") val planName: String?,
    @Expose val description: String?,
    @Expose val price: Double,
    @Expose val period: String?,
    @Expose @SerializedName("private") val privatePlan: Int,
    @Expose @SerializedName("setup_fee") val setupFee: String?,
    @Expose val deposit: String?,
    @Expose val credit: String?,
    @Expose val unit: String?,
    @Expose @SerializedName("workspace_type") val workspaceType: String?,
    @Expose val terms: String?
)
