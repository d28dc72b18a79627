package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/**
 * The user's notification settings, one item per notification type.
 */
class NotificationSettings(val items: List<NotificationSettingItem>) {

    constructor(json: JSONObject) : this(json.optJSONArray("notifications")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::NotificationSettingItem) }
    } ?: emptyList())

    fun statusOf(notificationTypeId: Int): NotificationSettingItem.NotificationStatus? =
        items.firstOrNull { it.notificationTypeId == notificationTypeId }?.status
}
