/*
 * Lets the member pick how long to extend a booking in progress and asks the server what that
 * would cost. Each option shows the resulting end time. The choice is validated as a longer
 * booking through the host ActiveBookingActivity's repository. The first returned cost, paired
 * with the minutes chosen, goes to the host's onUpdateReturn, and errors go to its showError.
 */
package prilatia.net.optixapp.bookings.active

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.model.ExtendedBookingCostInfo
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * Offers to extend a running booking by 15, 30 or 60 minutes. The choice is priced by the server
 * (a booking draft, which also refuses a taken room) and handed to the host.
 */
class ExtendBookingDialogFragment : DialogFragment() {

    interface ExtendBookingDialogInterface {
        fun onUpdateReturn(booking: BookingInfo, extendedBookingCostInfo: ExtendedBookingCostInfo)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val booking = requireArguments().getParcelable<BookingInfo>(ARG_BOOKING)!!
        val labels = EXTENSIONS.map {
            // Labels show the end time after extending: checkoutTime counts seconds, so the
            // 30-minute option adds 1800, and a booking ending at 14:00 shows 14:30.
            getString(R.string.extend_booking_option, it,
                    AppUtil.timeString(requireContext(), AppUtil.getDayMinutes(requireContext(), booking.checkoutTime + it * 60)))
        }.toTypedArray()
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.extend_booking_title)
                .setItems(labels) { _, which -> extend(booking, EXTENSIONS[which]) }
                .setNegativeButton(R.string.apiError_Cancel, null)
                .create()
    }

    private fun extend(booking: BookingInfo, minutes: Int) {
        // Only an ActiveBookingActivity host can run the extension; with any other host the choice
        // does nothing.
        val host = activity as? ActiveBookingActivity ?: return
        val subscription = host.bookingsRepository.validateBooking(
                startInSeconds = booking.checkinTime,
                bookingId = booking.bookingId,
                durationInSecond = booking.durationAs(TimeUnit.SECONDS).toInt() + minutes * 60,
                useBestPlan = false)
                .withDefaultThreading()
                .subscribe({ costs ->
                    costs.first()?.let { host.onUpdateReturn(booking, ExtendedBookingCostInfo(it, minutes)) }
                }, { host.showError(it) })
        // Tied to the host's lifecycle, not the dialog's, because an AlertDialog item list
        // dismisses as soon as an item is picked; destroying the host disposes the request.
        host.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) subscription.dispose()
        })
    }

    companion object {
        private const val ARG_BOOKING = "booking"
        private const val ARG_REQUEST_CODE = "request_code"
        private val EXTENSIONS = intArrayOf(15, 30, 60)

        @JvmStatic
        fun newInstance(booking: BookingInfo, requestCode: Int) = ExtendBookingDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_BOOKING, booking)
                putInt(ARG_REQUEST_CODE, requestCode)
            }
        }
    }
}
