/*
 * Resolves canvas entries and bridge commands and builds canvas URLs. A link is split into a
 * client id and identification pair, and that pair selects the first matching canvas in a list.
 * JSON from the page becomes a Single of either an action-link or an open command. appendUri
 * splits a URL template into base, query and fragment, fills {key} placeholders and rejoins the
 * pieces.
 */
package prilatia.net.optixapp.canvas.data

import android.net.Uri

import io.reactivex.Single

import java.net.URLEncoder

import org.json.JSONObject

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.utilities.Optional

/**
 * Returns null both when the parser cannot extract the pair and when no canvas matches it.
 */
fun List<CanvasInfoQuery.AppCanvase>.findAppCanvas(linkUrl: String, linkParser: (String) -> Pair<String, String>?): CanvasInfoQuery.AppCanvase? {
    return linkParser(linkUrl)?.let { (clientId, identification) -> findAppCanvas(clientId, identification) }
}

fun List<CanvasInfoQuery.AppCanvase>.findAppCanvas(clientId: String, identification: String): CanvasInfoQuery.AppCanvase? {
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

    // Only the exact command setActionLink gives an action-link command; every other value,
    // including an absent command read as an empty string, becomes an open command.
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
    // Each step runs inside map, so an exception thrown by getOrThrow or by invalid JSON reaches
    // the subscriber as an error instead of escaping.
    return Single.just(Optional.of(json))
        .map { it.getOrThrow() }
        .map { JSONObject(it) }
        .map { it.toCanvasCommand() }
}

fun JSONObject.canvasFinishLoadingCommand(): Boolean = optString("command") == "canvasFinishLoading"

fun String.appendUri(token: String, locationId: Int, contextJson : JSONObject = JSONObject()): String {
    var base = this
    var query = ""
    val queryParts = ArrayList(base.split("?"))
    if(queryParts.size > 1) {
        base = queryParts[0]
        queryParts.removeAt(0)
        query = queryParts.joinToString("?")
    }
    val fragmentParts = ArrayList(base.split("#"))
    var fragment = ""
    if(fragmentParts.size > 1) {
        base = fragmentParts[0]
        fragmentParts.removeAt(0)
        fragment = fragmentParts.joinToString("#")
    }
    if(fragment.isEmpty()) {
        val queryFragmentParts = ArrayList(query.split("#"))
        if(queryFragmentParts.size > 1) {
            query = queryFragmentParts[0]
            queryFragmentParts.removeAt(0)
            fragment = queryFragmentParts.joinToString("#")
        }
    }

    // The passed context is mutated; if it already holds token or location_id, accumulate turns
    // that entry into an array whose JSON text is then encoded.
    contextJson.accumulate("token", token)
    contextJson.accumulate("location_id", locationId)
    for (e in contextJson.keys()) {
        val value = URLEncoder.encode( contextJson.getString(e), "UTF-8")
        var replaced = false
        if(base.contains("{${e}}")) {
            base = base.replace("{${e}}", value)
            replaced = true
        }
        if(query.contains("{${e}}")) {
            query = query.replace("{${e}}", value)
            replaced = true
        }
        if(fragment.contains("{${e}}")) {
            fragment = fragment.replace("{${e}}", value)
            replaced = true
        }

        // keys without a placeholder in the url are added as query params
        if(!replaced) {
            if(query.isEmpty()) {
                query = "${e}=${value}"
            } else {
                query = "${query}&${e}=${value}"
            }
        }

    }
    if(query.isNotEmpty()) {
        base+= "?${query}"
    }
    if(fragment.isNotEmpty()) {
        base+= "#${fragment}"
    }
    return base
}
