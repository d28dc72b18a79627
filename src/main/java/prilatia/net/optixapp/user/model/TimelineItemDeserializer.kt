/*
 * Chooses the concrete timeline class from each JSON object's "type" string, then hands the same
 * JSON back to Gson's context to fill that class. A null input, a null result or an exception
 * during deserialization gives an EmptyTimelineKotlin, so deserialize never returns null.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

import timber.log.Timber

class TimelineItemDeserializer : JsonDeserializer<TimelineItem> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TimelineItem {
        // Created once, before any work, so every early return and the final fallback share this
        // one instance.
        val emptyTimeline = EmptyTimelineKotlin()

        if (json == null || json.asJsonObject == null) return emptyTimeline

        var item: TimelineItem? = null

        try {
            // A missing "type" key yields null through the safe call and falls to the else branch;
            // a value that cannot be read as a string throws and is caught below.
            when (json.asJsonObject.get("type")?.asString) {
                "systemMessage" -> {
                    item = context?.deserialize(json, SystemMessageTimelineItem::class.java)  ?: return emptyTimeline
                }
                "booking" -> {
                    item = context?.deserialize(json, BookingTimelineItem::class.java) ?: return emptyTimeline
                }
                "issue" -> {
                    item = context?.deserialize(json, ReportedIssueTimelineItem::class.java) ?: return emptyTimeline
                }
                "checkin" -> {
                    item = context?.deserialize(json, CheckinTimelineItem::class.java) ?: return emptyTimeline
                }
                "invoice" -> {
                    item = context?.deserialize(json, InvoiceTimelineItem::class.java) ?: return emptyTimeline
                }
                else -> {
                    // Unknown types use BasicTimelineKotlin; a null result here skips the early
                    // return and reaches the fallback at the end.
                    item = context?.deserialize(json, BasicTimelineKotlin::class.java) as TimelineItem?
                }
            }
        } catch (e: Exception) {
            // The exception is logged and item is still null, so the empty fallback is returned.
            Timber.e(e, "Corrupted timeline item. Skipping.")
        }

        return item ?: emptyTimeline
    }
}
