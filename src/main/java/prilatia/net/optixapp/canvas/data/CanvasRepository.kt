package prilatia.net.optixapp.canvas.data

import android.net.Uri

import io.reactivex.Single

import java.net.URLEncoder

import org.json.JSONObject

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.utilities.Optional

/**
 * Returns null when the parser yields no pair; otherwise the first canvas matching both values.
 */
fun List<CanvasInfoQuery.AppCanvase>.findAppCanvas(linkUrl: String, linkParser: (String) -> Pair<String, String>?): CanvasInfoQuery.AppCanvase? {
    return linkParser(linkUrl)?.let { (clientId, identification) -> findAppCanvas(clientId, identification) }
}

fun List<CanvasInfoQuery.AppCanvase>.findAppCanvas(clientId: String, identification: String): CanvasInfoQuery.AppCanvase? {
    // Both client id and identification must match; with duplicates, the first in list order wins.
    return firstOrNull { it.app().client_id() == clientId && it.identification() == identification }
}

// Reads the client_id and identification query params of the link
fun String.androidClientIdAndIdentificationParser(): Pair<String, String>? {
    return Uri.parse(this)?.let {
        val clientId = it.getQueryParameter("client_id")
        val identification = it.getQueryParameter("identification")
        if (clientId == null || identification == null) null else clientId to identification
    }
}

fun JSONObject.toCanvasCommand(): CanvasCommand {
    val payload = optJSONObject("payload")

    // Only "setActionLink" is special-cased; any other command value, including a missing one,
    // becomes an open command.
    return if (optString("command") == "setActionLink") {
        CanvasActionLinkCommand(
            command = optString("command"),
            text = payload.optString("text"),
            disabled = payload.optBoolean("disabled")
        )
    } else {
        CanvasOpenCommand(
            command = optString("command"),
            clientId = payload.optString("client_id"),
            identifier = payload.optString("identifier"),
            context = payload.optJSONObject("context")
        )
    }
}

fun parseCommand(json: String?): Single<CanvasCommand> {
    return Single.just(Optional.of(json))
        .map { it.getOrThrow() }
        .map { JSONObject(it) }
        .map { it.toCanvasCommand() }
}

fun JSONObject.canvasFinishLoadingCommand(): Boolean = optString("command") == "canvasFinishLoading"

fun String.appendUri(token: String, locationId: Int, contextJson : JSONObject = JSONObject()): String {
    var uright = this
    var uleft = ""
    // Only the first "?" splits base from query; later ones are rejoined into the query.
    val urquery = ArrayList(uright.split("?"))
    if(urquery.size > 1) {
        uright = urquery[0]
        urquery.removeAt(0)
        uleft = urquery.joinToString("?")
    }
    val urmeta = ArrayList(uright.split("#"))
    var umeta = ""
    if(urmeta.size > 1) {
        uright = urmeta[0]
        urmeta.removeAt(0)
        umeta = urmeta.joinToString("#")
    }
    // A "#" after the "?" lies in the query half, so the fragment is taken from there.
    if(umeta.isEmpty()) {
        val ulmeta = ArrayList(uleft.split("#"))
        if(ulmeta.size > 1) {
            uleft = ulmeta[0]
            ulmeta.removeAt(0)
            umeta = ulmeta.joinToString("#")
        }
    }

    // accumulate turns an existing key of the same name into an array instead of replacing it, and
    // it modifies the passed contextJson.
    contextJson.accumulate("token", token)
    contextJson.accumulate("location_id", locationId)
    for (e in contextJson.keys()) {
        val value = URLEncoder.encode( contextJson.getString(e), "UTF-8")
        var setted = false
        if(uright.contains("{${e}}")) {
            uright = uright.replace("{${e}}", value)
            setted = true
        }
        if(uleft.contains("{${e}}")) {
            uleft = uleft.replace("{${e}}", value)
            setted = true
        }
        if(umeta.contains("{${e}}")) {
            umeta = umeta.replace("{${e}}", value)
            setted = true
        }

        // keys without a placeholder in the url are added as query params
        if(!setted) {
            if(uleft.isEmpty()) {
                uleft = "${e}=${value}"
            } else {
                uleft = "${uleft}&${e}=${value}"
            }
        }

    }
    // Query goes back before the fragment to keep the "?...#..." order.
    if(uleft.isNotEmpty()) {
        uright+= "?${uleft}"
    }
    if(umeta.isNotEmpty()) {
        uright+= "#${umeta}"
    }
    return uright
}
