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
 * optString that gives the fallback instead of "null" for a JSON null; a null fallback (Java
 * callers) gives null.
 */
@Suppress("UNCHECKED_CAST")
fun <T : String?> JSONObject.optText(key: String, fallback: T = "" as T): T =
    (if (isNull(key)) fallback else optString(key, fallback)) as T
