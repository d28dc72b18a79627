package prilatia.net.optixapp.canvas.data

import org.json.JSONObject

/**
 * A command a canvas page sends through the JavaScript bridge.
 */
sealed class CanvasCommand(val command: String)

/**
 * Opens the canvas of the app clientId with the identification identifier.
 */
class CanvasOpenCommand(command: String, val clientId: String, val identifier: String, val context: JSONObject?) : CanvasCommand(command)

/**
 * Sets the text and state of the hosting screen's action link button.
 */
class CanvasActionLinkCommand(command: String, val text: String, val disabled: Boolean) : CanvasCommand(command)
