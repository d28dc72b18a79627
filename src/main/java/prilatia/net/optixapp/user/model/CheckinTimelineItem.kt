/*
 * Timeline entry for a check-in, adding a location name marked @Expose for Gson.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose

class CheckinTimelineItem(
        title: String,
        timestamp: Int,
        @Expose
        val locationName: String) : TimelineItem(title, timestamp) {}
