/*
 * A time filter with two pickers. Index 0 of each picker means no choice: "any" for the start, and
 * "end of day" or "any" for the second picker. Every other index maps to a quarter-hour of the
 * day, or to a preset duration for rooms. createView sets both pickers from the spec, and apply
 * turns their positions back into a start timestamp and a duration in minutes for the listing.
 */
package prilatia.net.optixapp.bookings.filter

import android.view.View
import android.widget.NumberPicker
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.resource.ResourceListingFragment
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.AppUtil

/** From when, and for how long (rooms) or until when (desks), the listed spaces must be free. */
class BookingTimeFilterFragment : BookingFilterDialog() {

    override val title = R.string.filter_time_chip
    private lateinit var startPicker: NumberPicker
    private lateinit var secondPicker: NumberPicker
    private val desk get() = spec.bookingType == Workspace.BOOKING_TYPE_DESK
    /**
     * 96 quarter-hour marks in minutes from midnight, from 0 to 1425.
     */
    private val quarters = (0 until 96).map { it * 15 }

    override fun createView(): View {
        val view = layoutInflater.inflate(R.layout.fragment_booking_time_filter, null)
        val ctx = requireContext()
        val times = quarters.map { AppUtil.timeString(ctx, it) }
        startPicker = view.findViewById(R.id.startPicker)
        startPicker.setup(listOf(getString(R.string.filter_time_any)) + times)
        // The +1 skips the "any" entry. For example, 09:30 is minute 570, 570 / 15 = 38, so the
        // index is 39. A time between marks rounds down.
        if (spec.defaultStartTime == false) startPicker.value = 1 + AppUtil.getDayMinutes(ctx, spec.startTimeInSeconds) / 15
        secondPicker = view.findViewById(R.id.secondPicker)
        if (desk) {
            secondPicker.setup(listOf(getString(R.string.filter_time_end_of_day)) + times)
            val end = spec.endTimeInSeconds
            // The end is shown only when the spec has one and it was chosen by the user rather
            // than left as default.
            if (spec.defaultEndTime == false && end != null) secondPicker.value = 1 + AppUtil.getDayMinutes(ctx, end) / 15
        } else {
            secondPicker.setup(listOf(getString(R.string.filter_time_any)) + DURATIONS.map { AppUtil.durationToMidStringMaxTo2Hr(ctx, it) })
            val minutes = spec.durationInSeconds?.div(60)
            // A duration that is not a preset gives indexOf -1, which is coerced to 0 and shows
            // the first preset, 30 min. For example, 90 min is at index 2, so the value is 3.
            if (spec.defaultEndTime == false && minutes != null) secondPicker.value = 1 + DURATIONS.indexOf(minutes).coerceAtLeast(0)
        }
        return view
    }

    private fun NumberPicker.setup(labels: List<String>) {
        minValue = 0
        maxValue = labels.size - 1
        displayedValues = labels.toTypedArray()
        wrapSelectorWheel = false
    }

    override fun apply(listing: ResourceListingFragment) {
        val ctx = requireContext()
        val tabStart = host.tabStart()
        val anyStart = startPicker.value == 0
        val start = if (anyStart) tabStart
        else (AppUtil.getCalendarInstance(ctx, tabStart, quarters[startPicker.value - 1]).timeInMillis / 1000).toInt()
        val anyEnd = secondPicker.value == 0
        val duration = when {
            anyEnd -> ResourceListingFragment.DEFAULT_DURATION
            // For a desk, the duration is the end mark minus the start's minute of the day, and a
            // result of zero or less wraps by a day. For example, start 22:00 (1320) and end 01:00
            // (60) give -1260 + 1440 = 180. Equal times give 1440.
            desk -> (quarters[secondPicker.value - 1] - AppUtil.getDayMinutes(ctx, start)).let { if (it <= 0) it + 1440 else it }
            else -> DURATIONS[secondPicker.value - 1]
        }
        // The capacity is carried over from the spec, or the listing's default when the spec has
        // none.
        listing.setFilter(start, duration, spec.capacity ?: ResourceListingFragment.DEFAULT_CAPACITY, true, anyStart, anyEnd)
    }

    companion object {
        /**
         * Room duration presets in minutes, in the order they appear after "any".
         */
        private val DURATIONS = listOf(30, 60, 90, 120, 180, 240, 480)

        @JvmStatic
        fun newInstance(bookingSpecId: Int) = withSpec(BookingTimeFilterFragment(), bookingSpecId)
    }
}
