/*
 * Holds one selectable venue, filled either by Gson from server JSON using the SerializedName keys
 * or by the secondary constructors. Every parameter has a default, so Kotlin also generates a
 * no-argument constructor. Missing keys therefore leave -1 ids, a zero timestamp, an empty
 * membership and no locations. isSeparator has no Expose annotation and is set through the
 * separator constructor.
 */
package prilatia.net.optixapp.login.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import org.json.JSONObject
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.venue.Membership
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * A venue the user can pick; isSeparator marks the header row before requested venues.
 */
open class VenueListItem(
    @Expose @SerializedName("venue_id") val venueId: Int = -1,
    @Expose @SerializedName("name") val venueName: String? = null,
    @Expose @SerializedName("logo_url") val logoUrl: String? = null,
    @Expose @SerializedName("member_id") val memberId: Int = -1,
    @Expose @SerializedName("member_status") val memberStatus: Int = -1,
    @Expose @SerializedName("requested_timestamp") val requestedTimestamp: Long = 0,
    @Expose val distance: Double = 0.0,
    @Expose @JsonAdapter(MembershipDeserializer::class) val membership: Membership = Membership(JSONObject()),
    @Expose val locations: List<VenueLocation> = emptyList(),
    val isSeparator: Boolean = false
) {
    /**
     * A separator row keeps venueId -1 and every other default.
     */
    constructor(isSeparator: Boolean) : this(venueId = -1, isSeparator = isSeparator)

    /**
     * Built from a full Venue: memberId, memberStatus, requestedTimestamp and distance keep their
     * defaults, and a null membership becomes an empty one.
     */
    constructor(venue: Venue, locations: List<VenueLocation>) : this(venue.venueId, venue.name, venue.logoImageUrl,
        membership = venue.membership ?: Membership(JSONObject()), locations = locations)

    /** Reads the server's snake_case membership object through Membership's own parser. */
    class MembershipDeserializer : JsonDeserializer<Membership> {
        // A non-object value, such as a string or number, gives a Membership parsed from an empty
        // JSONObject instead of failing.
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Membership =
            Membership(if (json.isJsonObject) JSONObject(json.toString()) else JSONObject())
    }
}
