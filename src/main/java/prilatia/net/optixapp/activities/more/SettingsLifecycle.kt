/*
 * Contract for notification settings. The view model loads the settings, either forcing a reload
 * or using its cache, and saves one type's status at a time. The view receives switch states,
 * loading state and errors.
 */
package prilatia.net.optixapp.activities.more

import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the notification settings screens and SettingsViewModel.
 */
interface SettingsLifecycle {

    interface ViewModel : Lifecycle.ViewModel {
        fun getSettingsInfo(forceLoading: Boolean)
        fun updateNotificationSetting(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus)
    }

    interface View : Lifecycle.View {
        fun triggerSettingSwitches(settingsInfo: SettingsViewModel.SettingsInfo)
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }
}
