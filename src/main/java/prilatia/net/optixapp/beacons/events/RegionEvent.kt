package prilatia.net.optixapp.beacons.events

/**
 * Entering (inRegion true) or leaving the monitored region; timestamp is in seconds.
 */
data class RegionEvent(val inRegion: Boolean, val timestamp: Int)
