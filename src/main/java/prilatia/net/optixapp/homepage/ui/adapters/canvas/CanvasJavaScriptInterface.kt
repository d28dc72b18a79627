/*
 * Routes JSON commands posted by page JavaScript. A finish-loading command only runs the native
 * loading callback. Every other command goes to the shared canvas executor, along with the context
 * and memory cache.
 */
package prilatia.net.optixapp.homepage.ui.adapters.canvas

import android.content.Context
import android.webkit.JavascriptInterface

import org.json.JSONObject

import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.canvasFinishLoadingCommand
import prilatia.net.optixapp.canvas.ui.executeCanvasCommand

class CanvasJavaScriptInterface(
    internal var context: Context,
    val canvasMemoryCache: CanvasMemoryCache,
    val nativeLoading: () -> Unit
) {
    @JavascriptInterface
    fun canvasCommand(json: String) {
        // Input that is not a JSON object makes the JSONObject constructor throw JSONException.
        val commandJson = JSONObject(json)
        if (commandJson.canvasFinishLoadingCommand()) {
            nativeLoading()
        } else {
            executeCanvasCommand(context, canvasMemoryCache, json)
        }
    }
}
