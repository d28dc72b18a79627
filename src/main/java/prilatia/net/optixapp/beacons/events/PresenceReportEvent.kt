package prilatia.net.optixapp.beacons.events

/**
 * Posted on the RxBus when sending a presence report failed.
 */
class PresenceReportEvent
