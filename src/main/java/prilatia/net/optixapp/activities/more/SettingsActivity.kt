/*
 * Shows three push notification switches, each bound to a notification type id. A switch change
 * goes to the view model's updateNotificationSetting, and the view model answers with
 * triggerSettingSwitches plus loading and error callbacks. onCreate injects, builds the view
 * model, binds the switches, and only then attaches and loads.
 */
package prilatia.net.optixapp.activities.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.NotificationSettingItem.NotificationStatus
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.findTextView

/**
 * The user's push notification settings; each switch is saved on the server when changed.
 */
class SettingsActivity : GenericActivity(), SettingsLifecycle.View {

    @Inject
    lateinit var userRepository: UserRepository

    private lateinit var viewModel: SettingsLifecycle.ViewModel
    /**
     * Switches keyed by notification type id; bindSwitch fills the map and show reads it.
     */
    private val switches = HashMap<Int, SwitchCompat>()

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context) = Intent(context, SettingsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Must run before the view model is built, because that reads the lateinit userRepository.
        appComponent.inject(this)
        setupDefaultToolbar(R.string.drawer_item_settings)
        viewModel = SettingsViewModel(PrilatiaApplication.instance(this), userRepository)
        bindSwitch(R.id.bookingCancelledPushNotificationCell, R.string.bookingCancelledPushNotification, SettingsViewModel.BOOKING_CANCELLED)
        bindSwitch(R.id.bookingReminderPushNotificationCell, R.string.bookingReminderPushNotification, SettingsViewModel.BOOKING_REMINDER)
        bindSwitch(R.id.postCommentedPushNotificationCell, R.string.postCommentedPushNotification, SettingsViewModel.POST_COMMENTED)
        // Attached only after every switch is bound, so the loaded settings find all of them.
        viewModel.onViewAttached(this)
        viewModel.getSettingsInfo(true)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    private fun bindSwitch(cellId: Int, titleRes: Int, notificationTypeId: Int) {
        val cell = findViewById<ViewGroup>(cellId)
        cell.findTextView(R.id.titleTextView).setText(titleRes)
        val switch = cell.findViewById<SwitchCompat>(R.id.switchButton)
        // Also fires when show sets isChecked from code. The view model ignores a status equal to
        // its cached one, so loaded values are not sent back to the server.
        switch.setOnCheckedChangeListener { _, checked ->
            viewModel.updateNotificationSetting(notificationTypeId, if (checked) NotificationStatus.ON else NotificationStatus.OFF)
        }
        switches[notificationTypeId] = switch
    }

    override fun triggerSettingSwitches(settingsInfo: SettingsViewModel.SettingsInfo) {
        show(SettingsViewModel.BOOKING_CANCELLED, settingsInfo.bookingCancellationPushNotification, settingsInfo.bookingCancellationPushHidden)
        show(SettingsViewModel.BOOKING_REMINDER, settingsInfo.bookingReminderPushNotification, settingsInfo.bookingReminderHidden)
        show(SettingsViewModel.POST_COMMENTED, settingsInfo.postCommentedPushNotification, settingsInfo.postCommentedPushHidden)
    }

    private fun show(notificationTypeId: Int, on: Boolean, hidden: Boolean) {
        // An id that was never bound is ignored.
        val switch = switches[notificationTypeId] ?: return
        switch.isChecked = on
        // A type the server lacks stays visible, but disabled and dimmed to 70%.
        switch.isEnabled = !hidden
        switch.alpha = if (hidden) 0.7f else 1f
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        // The instant flag only applies when showing the loading screen; hiding always passes
        // false.
        if (refreshing) showLoadingScreen(instant) else hideLoadingScreen(false)
    }

    override fun showError(code: Int, message: String, detail: String) {
        // One OK button with no action; the code, message and detail come from the view model.
        ApiErrorDialogUtil(this, code, message, detail, null, ApiErrorDialogButton(getString(R.string.apiError_OK), null))
    }
}
