@file:JvmName("JsonFields")

package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/**
 * Reads a flag the server sends as true/false, 0/1 or "1".
 */
fun JSONObject.optFlag(key: String): Boolean = when (val v = opt(key)) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    is String -> v == "1" || v.equals("true", true)
    else -> false
}

/**
 * optString that gives the fallback instead of "null" for a JSON null.
 */
@JvmName("optTextOr")
fun JSONObject.optText(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

/**
 * The same for Java callers, whose fallback may be null.
 */
fun optText(json: JSONObject, key: String, fallback: String?): String? =
    if (json.isNull(key)) fallback else json.optString(key, fallback)
