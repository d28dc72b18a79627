/*
 * The view model loads the venues and their locations and hands them to showVenueLocations, which
 * flattens them into rows and checks the current selection. A tap on a location row goes to the
 * view model through selectedVenueLocation. The view model answers with locationSelected, which
 * stores the choice, sets the result and closes the screen. showRefreshing and showError turn
 * progress and failures into the loading screen and an alert.
 */
package prilatia.net.optixapp.venue.venueLocation

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * Lists the locations of the venue, or of every venue of the network, under their venue's name.
 * The chosen one becomes the selected location; the result carries "venue_id" and "location_id".
 */
class VenueLocationSelectionActivity : GenericActivity(), VenueLocationSelectionLifecycle.View {

    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var authManager: AuthManager

    private lateinit var viewModel: VenueLocationSelectionLifecycle.ViewModel
    private lateinit var listView: ListView
    /**
     * One entry per list row: the venue id plus the location, or null for a venue header row.
     */
    private var rows: List<Pair<Int, VenueLocation?>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venue_location_selection)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.venue_location_selection_title)
        listView = findViewById(R.id.listView)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.setOnItemClickListener { _, _, position, _ ->
            val (venueId, location) = rows[position]
            // Header rows have no location, so taps on them do nothing.
            location?.let { viewModel.selectedVenueLocation(venueId, it.locationId) }
        }
        viewModel = VenueLocationSelectionViewModel(PrilatiaApplication.instance(this), venueRepository, userRepository, authManager)
        // Attached last, after listView and its click listener exist, since the view callbacks use
        // them.
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun showVenueLocations(list: List<VenueLocationSelectionViewModel.NetworkItem>) {
        val withHeaders = list.size > 1
        // Headers appear only with two or more venues; for example, venues with 2 and 1 locations
        // give 5 rows, with headers at positions 0 and 3.
        rows = list.flatMap { item ->
            (if (withHeaders) listOf(item.venue.venueId to null) else emptyList<Pair<Int, VenueLocation?>>()) +
                item.venueLocations.map { item.venue.venueId to it }
        }
        val names = list.associate { it.venue.venueId to it.venue.name }
        val labels = rows.map { (venueId, location) -> location?.let { "${it.name}\n${it.address}" } ?: names[venueId] ?: "" }
        listView.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels) {
            // Header rows are disabled, so they cannot be checked or tapped.
            override fun isEnabled(position: Int) = rows[position].second != null
        }
        val selected = PersistenceUtil.getSelectedVenueLocationId(this)
        // Both the stored venue id and the stored location id must match; with no match
        // indexOfFirst gives -1 and nothing is checked.
        val selectedRow = rows.indexOfFirst { it.first == venueRepository.venueId && it.second?.locationId == selected }
        if (selectedRow >= 0) listView.setItemChecked(selectedRow, true)
    }

    override fun locationSelected(venueId: Int, locationId: Int) {
        // Another venue's id while the stored venue is unchanged: the view model rolled the switch back (not a member there).
        if (venueId != venueRepository.venueId) return showError(403, getString(R.string.venue_location_selection_not_member), null)
        venueRepository.selectVenueLocation(locationId)
        setResult(RESULT_OK, Intent().putExtra("venue_id", venueId).putExtra("location_id", locationId))
        finish()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen() else hideLoadingScreen(animation)
    }

    override fun showError(code: Int, title: String, message: String?) {
        Dialogs.with(this).alert(title, message ?: "").withOk(null).show()
    }
}
