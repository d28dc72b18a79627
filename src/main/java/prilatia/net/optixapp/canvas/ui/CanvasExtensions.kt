/*
 * Carries out commands sent from a canvas web page. executeCanvasCommand zips the cached canvas
 * list with the parsed command, then either opens a matching modal canvas in CanvasWebViewActivity
 * or updates that activity's action link button. A failure in either source shows a toast.
 * customCloseFromServer ends the current screen, first bringing up MainActivity when nothing sits
 * beneath it in the task.
 */
package prilatia.net.optixapp.canvas.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import org.json.JSONObject

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.canvas.data.CanvasActionLinkCommand
import prilatia.net.optixapp.canvas.data.CanvasCommand
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.CanvasOpenCommand
import prilatia.net.optixapp.canvas.data.findAppCanvas
import prilatia.net.optixapp.canvas.data.parseCommand
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

private val MOBILE_MODAL_TYPE = "MOBILE_MODAL"

fun Activity.customCloseFromServer() {
    if (isTaskRoot) {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
    finish()
}

fun executeCanvasCommand(context: Context, canvasMemoryCache: CanvasMemoryCache, json: String?) {
    Single.zip(
        canvasMemoryCache.canvases.toSingle(), parseCommand(json),
        BiFunction<List<CanvasInfoQuery.AppCanvase>, CanvasCommand, Unit> { canvases, command ->
            when (command) {
                is CanvasOpenCommand -> {
                    // An open command naming no known canvas is dropped silently, returning Unit
                    // without an error or toast.
                    val matchingCanvas = canvases.findAppCanvas(
                        clientId = command.clientId,
                        identification = command.identifier
                    ) ?: return@BiFunction
                    // Canvases of any other type are matched but not opened here; a missing
                    // native_loading flag counts as false and a missing command context as an
                    // empty object.
                    if (MOBILE_MODAL_TYPE == matchingCanvas.type()) {
                        CanvasWebViewActivity.start(
                            context,
                            Canvas(
                                matchingCanvas.url(),
                                matchingCanvas.title(),
                                matchingCanvas.native_loading() ?: false,
                                matchingCanvas.personal_token()),
                            command.context ?: JSONObject()
                        )
                    }
                }
                is CanvasActionLinkCommand -> {
                    // The button can only be set when the given context is itself the canvas
                    // activity; otherwise the command has no effect.
                    if (context is CanvasWebViewActivity) {
                        context.setActionLinkButton(
                            command.text,
                            command.disabled
                        )
                    }
                }
            }
        }).withDefaultThreading()
        .logErrors()
        .subscribe({ }) {
            Toast.makeText(context, R.string.action_cannot_be_performed, Toast.LENGTH_LONG).show()
        }
}
