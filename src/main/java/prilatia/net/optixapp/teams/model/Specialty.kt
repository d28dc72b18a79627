package prilatia.net.optixapp.teams.model

import com.google.gson.annotations.Expose

/**
 * A specialty teams list on their profile, with the number of teams using it.
 */
data class Specialty(@Expose val specialty: String, @Expose val count: Int)
