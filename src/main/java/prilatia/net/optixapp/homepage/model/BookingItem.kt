/*
 * Wraps one BookingInfo; the JSON constructor builds it from the element's "booking" object.
 */
package prilatia.net.optixapp.homepage.model

import org.json.JSONObject
import prilatia.net.optixapp.dataModels.BookingInfo

class BookingItem(val booking: BookingInfo) : GroupItem(){

    constructor(jsonObject: JSONObject) : this(BookingInfo(jsonObject.optJSONObject("booking")))
}
