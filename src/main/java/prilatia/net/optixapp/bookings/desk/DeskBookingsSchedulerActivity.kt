/*
 * Desk variant of the booking scheduler that hides the Next button and shows a Save button, which
 * returns the chosen time range to the caller. Save starts disabled. Only selectionDidChange can
 * enable it: the duration must fit the minimum and maximum limits and the base class must report
 * the selection as OK. Any scheduler warning disables it again. On save, the stored times go into
 * the result intent under "selectedStartTime" and "selectedEndTime", and the activity finishes
 * with RESULT_OK. getDeskStartingIntent builds the launch intent carrying the booking spec id.
 */
package prilatia.net.optixapp.bookings.desk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.utilities.bind
import prilatia.net.optixapp.widgets.WarningMessageLayout

class DeskBookingsSchedulerActivity : BookingSchedulerActivity() {

    private val saveButton by bind<Button>(R.id.action_button_room_save)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<View>(R.id.next_button).visibility = View.GONE
        saveButton.visibility = View.VISIBLE
        enableSaveButton(false)
        saveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                saveSelectedTimeAndFinish()
            }
        })
    }

    override fun initiateScheduler(title: String?, startTimeInSecond: Int, endTimeInSeconds: Int, minimumBookingInMinutes: Int, maximumBookingInMinutes: Int, availableAllday: Boolean) {
        super.initiateScheduler(title, startTimeInSecond, endTimeInSeconds, minimumBookingInMinutes, maximumBookingInMinutes, availableAllday)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_dark)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The base menu is never inflated here and the menu is cleared, so the screen shows no
        // action items.
        menu.clear()

        return true
    }

    override fun selectionDidChange(startTime: Int, endTime: Int, selectionOk: Boolean) {
        // The duration is compared directly with the minute limits. For example, with minimum 30
        // and maximum 0, a duration of 45 passes both checks, because a non-positive maximum turns
        // off the upper check and leaves selectionOk to decide.
        val duration = endTime - startTime

        if (duration < minimumBookingInMinutes) {
            enableSaveButton(false)
        } else if (duration > maximumBookingInMinutes && maximumBookingInMinutes > 0) {
            enableSaveButton(false)
        } else if (selectionOk) {
            enableSaveButton(true)
        } else {
            enableSaveButton(false)
        }
    }

    override fun showSchedulerWarning(messageType: WarningMessageLayout.MessageType) {
        super.showSchedulerWarning(messageType)
        enableSaveButton(false)
    }

    private fun enableSaveButton(enable: Boolean) {
        saveButton.isEnabled = enable
        // Half alpha makes the disabled state visible in addition to isEnabled.
        saveButton.alpha = if (enable) 1.0f else 0.5f
    }

    private fun saveSelectedTimeAndFinish() {
        // Runs first so that any state it updates is in place before selectedStartTime and
        // selectedEndTime are copied into the result.
        saveSelectedTime()
        val intent = Intent()
        intent.putExtra("selectedStartTime", selectedStartTime)
        intent.putExtra("selectedEndTime", selectedEndTime)
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        @JvmStatic
        fun getDeskStartingIntent(context: Context, bookingSpecId: Int): Intent {
            val intent = Intent(context, DeskBookingsSchedulerActivity::class.java)
            intent.putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, bookingSpecId)
            return intent
        }
    }
}
