/*
 * One booking invitee; only userId is required, and thumbnail, name and surname default to empty
 * strings.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose

class BookingTimelineItemInvitee (
        @Expose
        val userId: String,
        @Expose
        val thumbnail: String = "",
        @Expose
        val name: String = "",
        @Expose
        val surname: String = ""
)
