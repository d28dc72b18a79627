package prilatia.net.optixapp.api

import com.apollographql.apollo.api.Error
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.GraphqlException

/**
 * Reads a response body by hand: the envelope's payload, or a GraphQL body's data.
 */
class PlainJsonResponseConverter(private val body: ResponseBody) {

    private val json: JSONObject by lazy { body.use { JSONObject(it.string()) } }

    /**
     * The payload, after an unsuccessful status has been thrown as ApiRequestException.
     */
    private fun payload(): Any? {
        val status = json.optJSONObject("status") ?: throw ApiRequestException(500, "Unexpected response", json.toString())
        val code = status.optInt("code", 500)
        if (code !in 200..299) throw ApiRequestException(code, status.optString("message"), status.optString("detail"))
        return json.opt("response")
    }

    fun convert(): JSONObject = payload() as? JSONObject ?: JSONObject()

    fun convertAsArray(): JSONArray = payload() as? JSONArray ?: JSONArray()

    fun convertAsBoolean(): Boolean = when (val value = payload()) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> false
    }

    /**
     * The `data` object; the first entry of `errors` is thrown as GraphqlException.
     */
    fun convertGraphql(): JSONObject {
        json.optJSONArray("errors")?.optJSONObject(0)?.let { error ->
            val extensions = LinkedHashMap<String, Any?>()
            error.optJSONObject("extensions")?.let { ext -> ext.keys().forEach { extensions[it] = ext.opt(it) } }
            throw GraphqlException.parseError(Error(error.optString("message"), emptyList(), mapOf("extensions" to extensions)))
        }
        return json.optJSONObject("data") ?: JSONObject()
    }
}
