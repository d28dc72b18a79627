/*
 * Builds the active-booking tray from an ActiveBookings parcel in its arguments. The tray has a
 * peek header with the booking count and one inflated row per booking, each with end, extend and
 * optional report buttons. Every click is forwarded to the host activity when it implements
 * Callback. The host can toggle the progress bar through showSpinner.
 */
package prilatia.net.optixapp.bookings.active

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Workspace

/** The active-booking tray: a peek row and one row per booking in progress with its actions. */
class ActiveBookingBottomSheetFragment : Fragment() {

    /**
     * Implemented by the host activity; each method gets the booking of the row that was tapped.
     */
    interface Callback {
        fun onEndBookingClicked(bookingInfo: BookingInfo)
        fun onReportRoomClicked(bookingInfo: BookingInfo)
        fun onExtendBookingClicked(bookingInfo: BookingInfo)
        fun onBookingClicked(bookingInfo: BookingInfo, workspace: Workspace?)
        fun onPeekLayoutClicked()
    }

    /**
     * Null until onCreateView has run, so an earlier showSpinner call does nothing.
     */
    private var spinner: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_active_booking_tray, container, false)
        // The fragment must be created through instance(), which puts the bookings there; without
        // them this line throws.
        val bookings = requireArguments().getParcelable<ActiveBookings>(ARG_BOOKINGS)!!
        // A host that does not implement Callback gets a tray whose taps do nothing.
        val callback = activity as? Callback
        spinner = view.findViewById(R.id.progressBar)
        val count = bookings.numberOfBookings()
        view.findViewById<TextView>(R.id.peekTitleTextView).text =
                resources.getQuantityString(R.plurals.active_booking_peek_title, count, count)
        view.findViewById<View>(R.id.peekLayout).setOnClickListener { callback?.onPeekLayoutClicked() }
        // Read once per view creation; a flag change shows only when the tray is rebuilt.
        val reportIssues = Features.with(context).hasFeature("feature.report_issues")
        val list = view.findViewById<LinearLayout>(R.id.activeBookingsLayout)
        for ((info, workspace) in bookings.bookings) {
            // Inflated with the list as parent for its layout params but not attached; it is added
            // explicitly below.
            val row = inflater.inflate(R.layout.list_item_active_booking, list, false)
            // The booking's own workspace name wins; the workspace title is used when wsName is
            // null.
            row.findViewById<TextView>(R.id.titleTextView).text = info.wsName ?: workspace.title
            row.findViewById<TextView>(R.id.subtitleTextView).text = info.getBookingTimeString(row.context)
            row.setOnClickListener { callback?.onBookingClicked(info, workspace) }
            row.findViewById<View>(R.id.endButton).setOnClickListener { callback?.onEndBookingClicked(info) }
            row.findViewById<View>(R.id.extendButton).setOnClickListener { callback?.onExtendBookingClicked(info) }
            row.findViewById<View>(R.id.reportButton).apply {
                // Gone rather than disabled, so the row lays out as if the button were absent.
                visibility = if (reportIssues) View.VISIBLE else View.GONE
                setOnClickListener { callback?.onReportRoomClicked(info) }
            }
            list.addView(row)
        }
        return view
    }

    fun showSpinner(show: Boolean) {
        spinner?.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private const val ARG_BOOKINGS = "active_bookings"

        @JvmStatic
        val TAG = "active_booking_tray"

        /**
         * onCreateView requires the ARG_BOOKINGS argument that this factory puts into the
         * fragment's arguments.
         */
        @JvmStatic
        fun instance(bookings: ActiveBookings) = ActiveBookingBottomSheetFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_BOOKINGS, bookings) }
        }
    }
}
