/*
 * Lets the user choose how a repeating booking ends and returns that choice to the calling
 * activity as a result Intent. The companion's start launches it for a result, passing a booking
 * spec id that onCreate reads back. setupLayout labels three rows and wires their clicks: one
 * returns at once, one opens a date picker answered through onDateSet, and one opens a number
 * picker answered through onReturnNumber. Each path sets RESULT_OK with either an "until" or an
 * "occurrences" extra and then finishes.
 */
package prilatia.net.optixapp.activities.bookings

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.fragments.Dialogs.CustomDatePickerDialog
import prilatia.net.optixapp.fragments.Dialogs.NumberPickerDialogFragment
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView
import java.util.Calendar

class RecurrenceEndActivity : GenericActivity(), DatePickerDialog.OnDateSetListener, NumberPickerDialogFragment.NumberPickerDialogInterface {

    /**
     * Remains -1 when the launching Intent carries no booking spec id extra.
     */
    var bookingSpecId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recurrence_end)
        setupDefaultToolbar("Repeating")
        bookingSpecId = intent.getIntExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, -1)
        setupLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun setupLayout() {
        // All three rows reuse one row layout with a title TextView and a bottom border, and the
        // border is hidden on each of them.
        var v = findViewById<ViewGroup>(R.id.recurrence_does_not_end)
        v.findTextView(R.id.titleTextView).text = "Never"
        var b = v.findViewById<View>(R.id.sectionBottomBorder)
        b.visibility = View.GONE
        // Choosing Never opens no picker and returns until = -1 at once.
        v.setOnClickListener { finishSetup() }

        v = findViewById(R.id.recurrence_on_date)
        v.findTextView(R.id.titleTextView).text = "On a date"
        b = v.findViewById(R.id.sectionBottomBorder)
        b.visibility = View.GONE

        v.setOnClickListener {
            // The picker opens on today's date as given by the AppUtil calendar.
            val calendar = AppUtil.getCalendarInstance(this)
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            // This activity is passed as the OnDateSetListener, so the chosen date comes back
            // through onDateSet.
            val datePickerDialog = CustomDatePickerDialog(this, this, R.style.DatePickerDialogTheme, year, month, day, "Select date", 1)
            datePickerDialog.show()
        }

        v = findViewById(R.id.recurrence_set_number)
        v.findTextView(R.id.titleTextView).text = "After number of occurrences"
        b = v.findViewById(R.id.sectionBottomBorder)
        b.visibility = View.GONE
        v.setOnClickListener { showNumberPicker() }
    }

    private fun showNumberPicker() {
        // The list offers the values 1 through 100, so 100 entries in all.
        val numbers = ArrayList<Int>()
        for (i in 1..100)
            numbers.add(i)

        // The picked value comes back through onReturnNumber, which this activity implements.
        val dialog = NumberPickerDialogFragment.newInstance("Number of occurrences", numbers, 0, 123)
        dialog.show(supportFragmentManager, "numberPicker")
    }

    private fun finishSetup() {
        val result = Intent()
        // An until value of -1 marks a recurrence with no end date.
        result.putExtra("until", -1)

        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val calendar = AppUtil.getCalendarInstance(this)
        // The time is set to 23:59:59 so that the chosen day itself stays inside the range.
        calendar.set(year, month, day, 23,59,59)

        val result = Intent()
        // Milliseconds become whole epoch seconds stored as an Int. For example, 1,700,000,000,123
        // ms becomes 1,700,000,000.
        result.putExtra("until", (calendar.timeInMillis / 1000L).toInt())

        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onReturnNumber(dialog: NumberPickerDialogFragment, selectedValue: Int, index: Int, fragmentId: Int) {
        val result = Intent()
        // This uses a different extra key from the date path, so the two kinds of end can be told
        // apart in the result.
        result.putExtra("occurrences", selectedValue)

        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        /**
         * Request code that callers can pass to start and then match when the result arrives.
         */
        const val RECURRENCE_END_REQUEST_CODE = 21

        /**
         * Launching for a result lets the caller receive the Intent built by one of the three
         * result paths.
         */
        @JvmStatic
        fun start(activity: Activity, requestCode: Int, bookingSpecId: Int) {
            val intent = Intent(activity, RecurrenceEndActivity::class.java)
            intent.putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, bookingSpecId)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
