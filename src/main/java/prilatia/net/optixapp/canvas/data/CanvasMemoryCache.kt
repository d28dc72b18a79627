package prilatia.net.optixapp.canvas.data

import io.reactivex.Maybe
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.persistence.MemoryCache

/**
 * The venue's app canvases as last loaded.
 */
class CanvasMemoryCache(private val cache: MemoryCache) {

    /**
     * Read when accessed; empty until canvases were put.
     */
    val canvases: Maybe<List<CanvasInfoQuery.AppCanvase>>
        get() = cache.get(KEY)

    fun putCanvases(canvases: List<CanvasInfoQuery.AppCanvase>) = cache.put(KEY, canvases)

    private companion object {
        const val KEY = "app_canvases"
    }
}
