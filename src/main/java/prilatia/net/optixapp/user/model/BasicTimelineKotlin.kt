/*
 * Timeline item holding only the title and timestamp passed to TimelineItem.
 */
package prilatia.net.optixapp.user.model

class BasicTimelineKotlin(
    title: String, timestamp: Int
) : TimelineItem(title, timestamp)
