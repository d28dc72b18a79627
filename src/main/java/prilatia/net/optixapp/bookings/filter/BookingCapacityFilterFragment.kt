/*
 * A capacity dialog with a picker from 1 to 50 that starts at the spec's capacity, or 1 when none
 * is set. When the venue's workspace filters arrive, the maximum is narrowed to the largest size
 * they list. Apply sends the picked value together with the spec's unchanged time filter through
 * applyTime.
 */
package prilatia.net.optixapp.bookings.filter

import android.view.View
import android.widget.NumberPicker
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.resource.ResourceListingFragment
import prilatia.net.optixapp.dataModels.Workspace

/** How many people a room must hold, or how many desks of an area must be free together. */
class BookingCapacityFilterFragment : BookingFilterDialog() {

    override val title = R.string.filter_capacity_title
    private lateinit var picker: NumberPicker

    override fun createView(): View {
        picker = NumberPicker(requireContext()).apply {
            minValue = 1
            maxValue = MAX_CAPACITY
            value = spec.capacity ?: 1
            wrapSelectorWheel = false
        }
        // A failure is ignored and leaves the maximum at 50.
        PrilatiaApplication.appComponent(requireContext()).venueRepository()
                .getWorkspaceFilters(spec.bookingType, false)
                .subscribe({ filters ->
                    val sizes = if (spec.bookingType == Workspace.BOOKING_TYPE_DESK) filters.groupCapacity else filters.capacity
                    // Desks use groupCapacity and rooms use capacity. For example, sizes [2, 8, 4]
                    // give a maximum of 8. An empty list, or a largest size of 0 or less, keeps
                    // 50.
                    sizes.maxOrNull()?.takeIf { it > 0 }?.let { picker.maxValue = it }
                }, { })
        return picker
    }

    /**
     * Only the capacity changes; the start, duration and default flags are taken from the spec.
     */
    override fun apply(listing: ResourceListingFragment) = applyTime(listing, picker.value)

    companion object {
        private const val MAX_CAPACITY = 50

        @JvmStatic
        fun newInstance(bookingSpecId: Int) = withSpec(BookingCapacityFilterFragment(), bookingSpecId)
    }
}
