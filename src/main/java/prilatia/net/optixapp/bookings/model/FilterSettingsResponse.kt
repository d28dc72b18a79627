package prilatia.net.optixapp.bookings.model

import com.google.gson.annotations.Expose

/**
 * Wraps the [FilterSettings] returned by the API.
 */
data class FilterSettingsResponse(
    @Expose
    val filters: FilterSettings)
