package prilatia.net.optixapp.canvas.ui

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the canvas tab and its view model.
 */
interface CanvasTabLifecycle {

    interface ViewModel : Lifecycle.ViewModel

    interface View : Lifecycle.View {
        fun showError(e: Throwable)
        fun showFullScreenRefresh(refreshing: Boolean)
        fun showCanvas(canvas: CanvasInfoQuery.AppCanvase)
    }
}
