package prilatia.net.optixapp.user.model

/**
 * Stands in for a timeline entry that could not be read; it shows nothing.
 */
class EmptyTimelineKotlin : TimelineItem("", 0)
