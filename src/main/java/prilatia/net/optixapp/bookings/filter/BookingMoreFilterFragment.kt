/*
 * The "more" filters dialog. The search title, favourites box and price fields are filled from the
 * spec at once. One checkbox per amenity is added once the venue's workspace filters arrive; if
 * that load fails, none are added. Apply reads every field back and sends them to the listing in
 * one setFilter call.
 */
package prilatia.net.optixapp.bookings.filter

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.resource.ResourceListingFragment

/** Amenities, an hourly price range, a name and favourites only. */
class BookingMoreFilterFragment : BookingFilterDialog() {

    override val title = R.string.filter_more_chip
    private lateinit var view: View
    /**
     * Pairs each amenity id with its checkbox, so apply can send the ids of the ticked boxes.
     */
    private val amenityBoxes = ArrayList<Pair<Int, CheckBox>>()

    override fun createView(): View {
        view = layoutInflater.inflate(R.layout.fragment_booking_more_filter, null)
        // Every field is set from the spec, so reopening the dialog shows the filters already
        // applied.
        view.findViewById<EditText>(R.id.searchEditText).setText(spec.searchTitle)
        view.findViewById<CheckBox>(R.id.favoriteCheckBox).isChecked = spec.onlyFavorite == true
        spec.lowHourlyPrice?.let { view.findViewById<EditText>(R.id.lowPriceEditText).setText(it.toString()) }
        spec.highHourlyPrice?.let { view.findViewById<EditText>(R.id.highPriceEditText).setText(it.toString()) }
        val layout = view.findViewById<LinearLayout>(R.id.amenitiesLayout)
        PrilatiaApplication.appComponent(requireContext()).venueRepository()
                .getWorkspaceFilters(spec.bookingType, false)
                .subscribe({ filters ->
                    layout.removeAllViews()
                    amenityBoxes.clear()
                    for (amenity in filters.amenities) {
                        val box = CheckBox(layout.context).apply {
                            text = amenity.amenityName
                            // A box starts ticked only when the spec's amenity list holds its id.
                            // A null list leaves it unticked.
                            isChecked = spec.amenities?.contains(amenity.amenityId) == true
                        }
                        amenityBoxes.add(amenity.amenityId to box)
                        layout.addView(box)
                    }
                }, { })
        return view
    }

    override fun apply(listing: ResourceListingFragment) {
        // Blank or non-numeric input becomes null, meaning no bound. For example, "abc" gives null
        // and "20" gives 20.
        val low = view.findViewById<EditText>(R.id.lowPriceEditText).text.toString().toIntOrNull()
        val high = view.findViewById<EditText>(R.id.highPriceEditText).text.toString().toIntOrNull()
        val title = view.findViewById<EditText>(R.id.searchEditText).text.toString().trim()
        // The fourth argument is true only when neither price bound was given. A blank title after
        // trimming is sent as null.
        listing.setFilter(ArrayList(amenityBoxes.filter { it.second.isChecked }.map { it.first }), low, high,
                low == null && high == null, title.ifEmpty { null }, view.findViewById<CheckBox>(R.id.favoriteCheckBox).isChecked, true)
    }

    companion object {
        @JvmStatic
        fun newInstance(bookingSpecId: Int) = withSpec(BookingMoreFilterFragment(), bookingSpecId)
    }
}
