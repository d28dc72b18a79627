package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/**
 * Whether the user gets notifications of one type (e.g. 23 booking cancelled, 24 booking reminder).
 */
class NotificationSettingItem(val notificationTypeId: Int, val name: String, var status: NotificationStatus) {

    /** value is what the server stores for the status. */
    enum class NotificationStatus(val value: Int) { ON(1), OFF(0) }

    constructor(json: JSONObject) : this(json.optInt("notification_type_id", -1), json.optText("name"),
        if (json.optFlag("status")) NotificationStatus.ON else NotificationStatus.OFF)
}
