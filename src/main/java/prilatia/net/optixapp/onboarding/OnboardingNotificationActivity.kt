/*
 * Onboarding screen where the user picks which of three push notification kinds to receive, saves
 * the choices and moves on to the sections overview. A SettingsViewModel is attached with this
 * activity as its SettingsLifecycle.View and is asked for the current settings, and the View
 * overrides below apply those settings to the switches. Each switch listener copies its checked
 * state into a NotificationStatus field and refreshes the confirm button label. Pressing confirm
 * either requests ACCESS_NOTIFICATION_POLICY first, resuming in onRequestPermissionsResult, or
 * calls updateNotification directly, which sends the three statuses and, on success, marks
 * onboarding finished and navigates on.
 */
package prilatia.net.optixapp.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.more.SettingsLifecycle
import prilatia.net.optixapp.activities.more.SettingsViewModel
import prilatia.net.optixapp.dataModels.NotificationSettingItem.NotificationStatus
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.widgets.DoneButtonLayout

class OnboardingNotificationActivity : GenericActivity(), SettingsLifecycle.View {

    /**
     * Request code passed to checkPermission and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private val NOTIFICATION_CODE = 4

    @Inject
    lateinit var userRepository: UserRepository

    private val disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Stays null when the starting intent has no assets extra; it is passed unchanged to the
     * sections overview page after a successful save.
     */
    private var onboardingAsset: OnBoardingAssets? = null

    private lateinit var viewModel: SettingsLifecycle.ViewModel

    lateinit var cancellationPushNotificationSwitch: SwitchCompat
    lateinit var bookingReminderPushNotificationSwitch: SwitchCompat
    lateinit var postCommentedPushNotificationSwitch: SwitchCompat
    private lateinit var confirmButton: DoneButtonLayout


    /**
     * Push Notifications
     */
    var cancellationPushNotificationSwitchStatus: NotificationStatus = NotificationStatus.OFF
    /**
     * These statuses, and the cancellation one above, start OFF and are written only by the switch
     * listeners; updateNotification reads them rather than the switches.
     */
    var bookingReminderPushNotificationSwitchStatus: NotificationStatus = NotificationStatus.OFF
    var postCommentedPushNotificationSwitchStatus: NotificationStatus = NotificationStatus.OFF

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false

        super.onCreate(savedInstanceState)
        // Injection fills userRepository, which the view model created below needs, so it has to
        // run first.
        appComponent.inject(this)

        setContentView(R.layout.activity_onboarding_notification)
        allowTermsAndConditionsCheck = false

        setupDefaultToolbar("")


        viewModel = SettingsViewModel(PrilatiaApplication.instance(this), userRepository)
        viewModel.onViewAttached(this)

        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.containsKey(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS)) {
                // The value under this key must be an OnBoardingAssets, or the cast throws.
                onboardingAsset = bundle[OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS] as OnBoardingAssets
            }
        }

        // The three cells reuse the same titleTextView and switchButton ids, so each lookup is
        // scoped to its own cell group.
        val cancellationPushNotificationCellGroup = findViewById<ViewGroup>(R.id.bookingCancelledPushNotificationCell)
        cancellationPushNotificationCellGroup.findTextView(R.id.titleTextView).setText(R.string.bookingCancelledPushNotification)
        cancellationPushNotificationSwitch = cancellationPushNotificationCellGroup.findViewById(R.id.switchButton)
        // The listener fires on user taps and also when triggerSettingSwitches sets isChecked to a
        // different value, keeping the status field in step with the switch.
        cancellationPushNotificationSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            cancellationPushNotificationSwitchStatus = if (isChecked) {
                NotificationStatus.ON
            }
            else {
                NotificationStatus.OFF
            }
            changeNextButtonTitle()
        }

        val bookingReminderPushNotificationCellGroup = findViewById<ViewGroup>(R.id.bookingReminderPushNotificationCell)
        bookingReminderPushNotificationCellGroup.findTextView(R.id.titleTextView).setText(R.string.bookingReminderPushNotification)
        bookingReminderPushNotificationSwitch = bookingReminderPushNotificationCellGroup.findViewById(R.id.switchButton)
        bookingReminderPushNotificationSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            bookingReminderPushNotificationSwitchStatus = if (isChecked) {
                NotificationStatus.ON
            }
            else {
                NotificationStatus.OFF
            }
            changeNextButtonTitle()
        }

        val postCommentedPushNotificationCell = findViewById<ViewGroup>(R.id.postCommentedPushNotificationCell)
        postCommentedPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.postCommentedPushNotification)
        postCommentedPushNotificationSwitch = postCommentedPushNotificationCell.findViewById(R.id.switchButton)
        postCommentedPushNotificationSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            postCommentedPushNotificationSwitchStatus = if (isChecked) {
                NotificationStatus.ON
            }
            else {
                NotificationStatus.OFF
            }
            changeNextButtonTitle()
        }

        confirmButton = findViewById(R.id.doneButton)
        confirmButton.showBlackLine(false)
        confirmButton.setBackgroundColor(ContextCompat.getColor(this, R.color.android_default))

        // On API 23 and up with the permission missing, saving waits for the permission result;
        // otherwise it saves at once, so on API 22 the SDK check is false and updateNotification
        // runs directly.
        confirmButton.setPrimaryButtonClickListener {
            //Ask for Notification Settings Permission if it's New Versions of Android
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission(Manifest.permission.ACCESS_NOTIFICATION_POLICY, NOTIFICATION_CODE)
            }
            else {
                updateNotification()
            }
        }

        // Called last, after the switches and confirm button are bound, since the View callbacks
        // that report the settings touch those views.
        viewModel.getSettingsInfo(true)
    }

    private fun updateNotification() {

        // The three updates run in a fixed order: each flatMap starts the next only after the
        // previous one emits. An error in any of them skips the remaining updates, the onboarding
        // flag and the navigation, and is shown to the user. The first argument pairs with the
        // cancellation, reminder and post-commented statuses, in that order.
        disposable.addAll(userRepository.updateNotificationSettings(23, cancellationPushNotificationSwitchStatus)
            .flatMap { userRepository.updateNotificationSettings(24, bookingReminderPushNotificationSwitchStatus) }
            .flatMap { userRepository.updateNotificationSettings(30, postCommentedPushNotificationSwitchStatus) }
            .withDefaultThreading()
            .subscribe(
            { mapResult ->
                PersistenceUtil.finishOnboardingWelcome(this)
                // Runs only after all three updates succeed; onboarding is marked finished before
                // leaving the screen.
                OptixNavUtils.OnBoarding.openOnBoardingSectionsOverviewPage(this, onboardingAsset)
            },
            { error ->
                error.printStackTrace()
                // Falls back to toString when the error carries no message, so the toast is never
                // empty.
                Toast.makeText(this, error.message ?: error.toString(), Toast.LENGTH_LONG).show()
            }
        ))
    }

    /**
     * Offers to allow notifications when at least one switch is on,
     * otherwise offers to set them up later
     */
    private fun changeNextButtonTitle() {
        val buttonText: String

        // Any single ON switch is enough: with only the reminder switch on, the label reads "Allow
        // notifications"; with all three off, it reads "Set up notifications later". Until a
        // listener first fires, the label is whatever the layout set.
        buttonText = if (cancellationPushNotificationSwitchStatus == NotificationStatus.ON ||
            bookingReminderPushNotificationSwitchStatus == NotificationStatus.ON ||
            postCommentedPushNotificationSwitchStatus == NotificationStatus.ON) {
            "Allow notifications"
        }
        else {
            "Set up notifications later"
        }

        confirmButton.setPrimaryActionButtonText(buttonText)
    }

    /**
     * A hidden flag of true disables and dims its switch. Setting isChecked only notifies the
     * listener when the value changes. For example, if bookingCancellationPushNotification is
     * true, the switch turns on, its status becomes ON and the label becomes "Allow
     * notifications", while a false value leaves an off switch and its OFF status as they are.
     */
    override fun triggerSettingSwitches(settingsInfo: SettingsViewModel.SettingsInfo) {
        setNotificationSwitchEnabled(!settingsInfo.bookingCancellationPushHidden, cancellationPushNotificationSwitch)
        setNotificationSwitchEnabled(!settingsInfo.postCommentedPushHidden, postCommentedPushNotificationSwitch)
        setNotificationSwitchEnabled(!settingsInfo.bookingReminderHidden, bookingReminderPushNotificationSwitch)

        cancellationPushNotificationSwitch.isChecked = settingsInfo.bookingCancellationPushNotification
        postCommentedPushNotificationSwitch.isChecked = settingsInfo.postCommentedPushNotification
        bookingReminderPushNotificationSwitch.isChecked = settingsInfo.bookingReminderPushNotification
    }

    /**
     * Disabled switches are drawn at 0.7 alpha so they read as unavailable, and enabled ones are
     * restored to full opacity.
     */
    private fun setNotificationSwitchEnabled(enable: Boolean, switch: SwitchCompat) {

        if (enable) {
            switch.alpha = 1.0f
        }
        else {
            switch.alpha = 0.7f
        }
        switch.isEnabled = enable
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Disposes any save still in flight so its callbacks cannot toast or navigate from a
        // destroyed activity; clear, unlike dispose, leaves the container reusable.
        disposable.clear()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) {
            // Loading is shown on the confirm button itself, not in a separate indicator.
            confirmButton.showLoadingAnimation()
        }
        else {
            confirmButton.hideLoadingAnimation()
        }
    }

    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }

    protected fun checkPermission(permission: String, permissionCode: Int) {
        // Below API 23 permissions are fixed at install time, so the state is read from the
        // package manager and fed straight into the same result handler, synchronously and in the
        // same one-element shape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val permissionResults = IntArray(1)
            permissionResults[0] = packageManager.checkPermission(permission, packageName)
            onRequestPermissionsResult(permissionCode, arrayOf(permission), permissionResults)
            return
        }
        // On API 23 and up a request is made only when the permission is not yet granted, and its
        // answer arrives later in onRequestPermissionsResult; if it is already granted, nothing
        // happens here.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), permissionCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            NOTIFICATION_CODE -> {
                // An empty result array does nothing. Only the first entry is checked because
                // exactly one permission is requested. On denial nothing is saved, and the user
                // can press confirm again.
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        updateNotification()
                    }
                    else {
                        Toast.makeText(this, "Please grant location permission.", Toast.LENGTH_LONG).show()
                    }
                }
                return
            }
        }
    }


    companion object {
        val ON_BOARDING_ASSETS = "on_boarding_assets"

        val ACTIVE_ON_BOARDING = "active_on_boarding"

        /**
         * The assets extra is added only when non-null, so a null argument yields an intent
         * without it, and the activity then keeps onboardingAsset null.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?): Intent {

            val onBoardingNotificationScreenIntent = Intent(context, OnboardingNotificationActivity::class.java)

            if (onBoardingAssets != null) {
                onBoardingNotificationScreenIntent.putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
            }
            return onBoardingNotificationScreenIntent
        }

    }
}
