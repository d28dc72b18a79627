package prilatia.net.optixapp.venue.venueLocation

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Unwraps the location list from the "response" field of the JSON body.
 */
class VenueLocationsResponse(@Expose @SerializedName("response") val venueLocations: List<VenueLocation>)
