package prilatia.net.optixapp.teams.model

import com.google.gson.annotations.Expose

/**
 * A skill members list on their profile, with the number of members using it.
 */
data class Skill(@Expose val skill: String, @Expose val count: Int)
