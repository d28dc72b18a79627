/*
 * Gson model for a system message in the timeline. Only fields marked Expose are listed, and
 * isVideo separates video messages from image or text ones.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SystemMessageTimelineItem(
    title: String,
    timestamp: Int,
    @field:Expose
    val message: String = "",
    @field:Expose @field:SerializedName("imagePath")
    val imagePath: String?,
    @field:Expose @field:SerializedName("videoURL")
    val videoURL: String?,
    @field:Expose @field:SerializedName("videoURL_android")
    val videoURL_android: String?
) : TimelineItem(title, timestamp) {

    fun isVideo(): Boolean {
        // Either video URL being non-null counts as video, and imagePath is not checked, so an
        // item with an image and a video URL returns true.
        return videoURL != null || videoURL_android != null
    }
}
