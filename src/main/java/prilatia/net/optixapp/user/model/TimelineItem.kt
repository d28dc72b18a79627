/*
 * Base timeline entry holding the title and integer timestamp that subtypes inherit.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose

open class TimelineItem(
     @field:Expose
    val title: String,
     @field:Expose
    val timestamp: Int
)
