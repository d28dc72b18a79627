package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The sizes a picture is served in; any may be null.
 */
data class Image(
    @Expose @SerializedName("xlarge_2x") val xlarge2x: String?,
    @Expose val xlarge: String?,
    @Expose @SerializedName("large_2x") val large2x: String?,
    @Expose val large: String?,
    @Expose val thumb: String?
)
