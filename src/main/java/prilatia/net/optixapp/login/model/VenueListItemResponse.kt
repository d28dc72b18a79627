package prilatia.net.optixapp.login.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Unwraps the venue list from the "response" field of the JSON body.
 */
class VenueListItemResponse(@Expose @SerializedName("response") val venues: List<VenueListItem>)
