/*
 * A variant of the booking scheduler screen that hides the next button and shows a save button
 * instead. Save is enabled only while the selected span lies within the minimum and maximum and
 * the scheduler reports the selection as valid; any scheduler warning disables it again. Pressing
 * save returns the chosen start and end times to the caller with RESULT_OK and closes the screen.
 * getStartingIntent packs the booking, workspace and time bounds under the keys the screen reads.
 */
package prilatia.net.optixapp.activities.bookings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.bind
import prilatia.net.optixapp.widgets.WarningMessageLayout

class MyRoomBookingsSchedulerActivity: BookingSchedulerActivity() {
    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context, info: BookingInfo, workspace: Workspace, startTime: Int, endTime: Int, slotsFromTime: Int, slotsToEndTime: Int): Intent {
            val intent = Intent(context, MyRoomBookingsSchedulerActivity::class.java)
            intent.putExtra("bookingInfo", info)
            intent.putExtra("workspace", workspace)
            intent.putExtra("startTime", startTime)
            intent.putExtra("endTime", endTime)
            intent.putExtra("enableSlotsFromStartTime", slotsFromTime)
            intent.putExtra("enableSlotsToEndTime", slotsToEndTime)
            return intent
        }
    }

    private val saveButton by bind<Button>(R.id.action_button_room_save)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.next_button).visibility = View.GONE
        saveButton.visibility = View.VISIBLE
        // Save stays disabled until selectionDidChange reports an acceptable selection.
        enableSaveButton(false)

        saveButton.setOnClickListener { saveSelectedTimeAndFinish() }
    }

    override fun initiateScheduler(title: String, startTimeInSecond: Int, endTimeInSeconds: Int, minimumBookingInMinutes: Int, maximumBookingInMinutes: Int, availableAllday: Boolean) {
        super.initiateScheduler(title, startTimeInSecond, endTimeInSeconds, minimumBookingInMinutes, maximumBookingInMinutes, availableAllday)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_dark)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Clears any items the superclass added; returning true still shows the menu, which is now
        // empty.
        menu.clear()
        return true
    }

    override fun selectionDidChange(startTime: Int, endTime: Int, selectionOk: Boolean) {
        // With a minimum of 30 and a maximum of 120, a span of 20 or 150 disables save, while 60
        // enables it only if selectionOk is true; a maximum of 0 means no upper limit.
        val selectionTime = endTime - startTime
        when {
            selectionTime < minimumBookingInMinutes -> enableSaveButton(false)
            maximumBookingInMinutes > 0 && selectionTime > maximumBookingInMinutes -> enableSaveButton(false)
            selectionOk -> enableSaveButton(true)
            else -> enableSaveButton(false)
        }
    }

    override fun showSchedulerWarning(messageType: WarningMessageLayout.MessageType) {
        super.showSchedulerWarning(messageType)
        enableSaveButton(false)
    }


    private fun enableSaveButton(enable: Boolean) {
        saveButton.isEnabled = enable
        // A disabled button is also drawn at half opacity.
        saveButton.alpha = if (enable) 1f else 0.5f
    }

    private fun saveSelectedTimeAndFinish() {
        // Runs before selectedStartTime and selectedEndTime are put into the result intent.
        saveSelectedTime()

        val intent = Intent()
        intent.putExtra("selectedStartTime", selectedStartTime)
        intent.putExtra("selectedEndTime", selectedEndTime)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
