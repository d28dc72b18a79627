package prilatia.net.optixapp.payments.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The venue's card processor, needed to add a card.
 */
data class PayoutGateway(
    @Expose val gateway: String,
    @Expose @SerializedName("environment_key") val environmentKey: String,
    @Expose val type: String
)
