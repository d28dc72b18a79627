/*
 * Keeps the last NotificationSettings loaded from UserRepository. getSettingsInfo serves that
 * cache unless forced. updateNotificationSetting sends one type's new status and patches the cache
 * on success; on failure it pushes the cached states back, so the switch returns to its old
 * position. Views only get flat SettingsInfo values built from the cache.
 */
package prilatia.net.optixapp.activities.more

import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.NotificationSettingItem.NotificationStatus
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Reads and saves the user's push notification settings. A type the server does not offer is
 * shown hidden.
 */
class SettingsViewModel(app: PrilatiaApplication, private val userRepository: UserRepository) : SettingsLifecycle.ViewModel {

    /**
     * One pair per type: whether it is ON, and whether the server has no entry for it.
     */
    data class SettingsInfo(
        val bookingCancellationPushNotification: Boolean,
        val bookingCancellationPushHidden: Boolean,
        val bookingReminderPushNotification: Boolean,
        val bookingReminderHidden: Boolean,
        val postCommentedPushNotification: Boolean,
        val postCommentedPushHidden: Boolean
    )

    companion object {
        const val BOOKING_CANCELLED = 23
        const val BOOKING_REMINDER = 24
        const val POST_COMMENTED = 30
    }

    private var view: SettingsLifecycle.View? = null
    private val disposable = CompositeDisposable()
    private var settings: NotificationSettings? = null

    override fun onViewAttached(view: Lifecycle.View) {
        // Throws ClassCastException for any other view type.
        this.view = view as SettingsLifecycle.View
    }

    override fun onViewDetached() {
        // Uses clear rather than dispose, so the same CompositeDisposable accepts requests again
        // after a later attach.
        disposable.clear()
        view = null
    }

    override fun getSettingsInfo(forceLoading: Boolean) {
        // Copied to a local so the null check smart-casts.
        val cached = settings
        if (cached != null && !forceLoading) {
            view?.triggerSettingSwitches(cached.toInfo())
            return
        }
        view?.showRefreshing(true, true)
        disposable.add(userRepository.getNotificationSettings().subscribe({
            settings = it
            view?.showRefreshing(false, false)
            view?.triggerSettingSwitches(it.toInfo())
        }, ::showError))
    }

    override fun updateNotificationSetting(notificationTypeId: Int, status: NotificationStatus) {
        // Skips the request when the cache already holds this status; with no cache, null never
        // equals status, so the request is sent.
        if (settings?.statusOf(notificationTypeId) == status) return
        disposable.add(userRepository.updateNotificationSettings(notificationTypeId, status).subscribe({
            // A type missing from the cached items is left unchanged.
            settings?.items?.firstOrNull { it.notificationTypeId == notificationTypeId }?.status = status
        }, {
            showError(it)
            settings?.let { s -> view?.triggerSettingSwitches(s.toInfo()) }
        }))
    }

    private fun showError(t: Throwable) {
        view?.showRefreshing(false, false)
        // API errors keep their code and texts; any other error uses code -1 and its own message.
        if (t is ApiRequestException) view?.showError(t.code, t.errorMessage ?: "", t.detail ?: "")
        else view?.showError(-1, t.message ?: "", "")
    }

    /**
     * A null statusOf means hidden and off: an absent BOOKING_REMINDER gives (false, true), while
     * one set to OFF gives (false, false).
     */
    private fun NotificationSettings.toInfo() = SettingsInfo(
        statusOf(BOOKING_CANCELLED) == NotificationStatus.ON, statusOf(BOOKING_CANCELLED) == null,
        statusOf(BOOKING_REMINDER) == NotificationStatus.ON, statusOf(BOOKING_REMINDER) == null,
        statusOf(POST_COMMENTED) == NotificationStatus.ON, statusOf(POST_COMMENTED) == null
    )
}
