package prilatia.net.optixapp.homepage.ui.adapters

/**
 * Payloads of the action tiles of a group.
 */
object ActionGroupItemAdapterDelegate {

    /**
     * Only the check-in state of the tile at adapterPosition changed.
     */
    class CheckInChangedPayload(val adapterPosition: Int)
}
