/*
 * Builds a booking Group by reading a JSONObject by hand; unlike the other groups, its items field
 * lacks @Expose.
 */
package prilatia.net.optixapp.homepage.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BookingGroup(
    type: String,
    title: String?,
    description: String?,
    linkTarget: String?,
    linkText: String?,
    pinned: Boolean?,
    val items: List<BookingItem>
) : Group(type, title, description, linkTarget, linkText, pinned){

    companion object {
        /**
         * Missing keys fall back to an empty string for the text fields and to false for pinned.
         */
        @Throws(JSONException::class)
        fun parseManually(jsonObject: JSONObject): BookingGroup{
            val type = jsonObject.optString("type", "")

            var title = jsonObject.optString("title", "")
            // optString returns the text "null" for a JSON null, so that text becomes an empty
            // string; title, description, linkTarget and linkText each get this check, but type
            // does not.
            if(title == "null"){
                title = ""
            }

            var description = jsonObject.optString("description", "")
            if(description == "null"){
                description = ""
            }

            var linkTarget = jsonObject.optString("link_target", "")
            if(linkTarget == "null"){
                linkTarget = ""
            }

            var linkText = jsonObject.optString("link_text", "")
            if(linkText == "null"){
                linkText = ""
            }

            val pinned = jsonObject.optBoolean("pinned", false)

            val items = mutableListOf<BookingItem>()
            // A missing or non-array items key gives an empty list.
            val itemsArray = jsonObject.optJSONArray("items") ?: JSONArray()
            val itemsLength = itemsArray.length()
            for (i in 0 until itemsLength){
                // getJSONObject throws JSONException when an element is not an object, which ends
                // the whole parse.
                val loopObject = itemsArray.getJSONObject(i)
                items.add(BookingItem(loopObject))
            }

            return BookingGroup(
                type,
                title,
                description,
                linkTarget,
                linkText,
                pinned,
                items
            )
        }
    }
}
