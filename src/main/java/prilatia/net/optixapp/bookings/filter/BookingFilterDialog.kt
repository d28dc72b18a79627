package prilatia.net.optixapp.bookings.filter

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.resource.ResourceListingFragment

/**
 * Base of the listing's filter dialogs: each starts from a copy of the listed spec and applies
 * its choice to the list on screen.
 */
abstract class BookingFilterDialog : DialogFragment() {

    protected val host get() = activity as RoomListingActivity

    protected val spec: BookingPlanner.BookingSpec by lazy {
        host.bookingsRepo.planner.getSpec(requireArguments().getInt(RoomListingActivity.EXTRA_BOOKING_SPEC_ID))
    }

    protected abstract val title: Int
    protected abstract fun createView(): View
    protected abstract fun apply(listing: ResourceListingFragment)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(createView())
            .setPositiveButton(R.string.filter_apply) { _, _ -> host.currentListing()?.let { apply(it) } }
            .setNegativeButton(R.string.apiError_Cancel, null)
            .create()

    /** The time filter as it stands on the spec, for the dialogs that change something else. */
    protected fun applyTime(listing: ResourceListingFragment, capacity: Int) = listing.setFilter(
            spec.startTimeInSeconds, spec.durationInSeconds?.div(60) ?: ResourceListingFragment.DEFAULT_DURATION,
            capacity, true, spec.defaultStartTime ?: true, spec.defaultEndTime ?: true)

    companion object {
        fun <T : BookingFilterDialog> withSpec(dialog: T, bookingSpecId: Int): T = dialog.apply {
            arguments = Bundle().apply { putInt(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, bookingSpecId) }
        }
    }
}
