package prilatia.net.optixapp.feed.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity

/**
 * Picks the locations a new post goes to; returns them as selected_location_ids.
 */
class LocationSelectionActivity : GenericActivity(), LocationSelectionLifecycle.View {

    companion object {
        private const val EXTRA_SELECTED_LOCATION_IDS = "selected_location_ids"
        private const val EXTRA_ALL_SELECTED = "all_locations_selected"

        @JvmStatic
        fun start(activity: Activity, requestCode: Int, selectedLocationIds: List<Int>, allLocationsSelected: Boolean) =
                activity.startActivityForResult(Intent(activity, LocationSelectionActivity::class.java)
                        .putIntegerArrayListExtra(EXTRA_SELECTED_LOCATION_IDS, ArrayList(selectedLocationIds))
                        .putExtra(EXTRA_ALL_SELECTED, allLocationsSelected), requestCode)

        @JvmStatic
        fun getSelectedLocationIds(data: Intent?): List<Int> = data?.getIntegerArrayListExtra(EXTRA_SELECTED_LOCATION_IDS) ?: emptyList()
    }

    private lateinit var presenter: LocationSelectionLifecycle.Presenter
    private lateinit var listView: ListView
    private var items: List<LocationSelectionLifecycle.VenueLocationItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        setContentView(listView)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.ActivityCreatePost_community_label)
        presenter = LocationSelectionPresenter(intent, venueRepository)
    }

    override fun onResume() {
        super.onResume()
        presenter.onViewAttached(this)
    }

    override fun onPause() {
        presenter.onViewDetached()
        super.onPause()
    }

    override fun showLocationItems(items: List<LocationSelectionLifecycle.VenueLocationItem>) {
        this.items = items
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, items.map { it.name })
        val all = intent.getBooleanExtra(EXTRA_ALL_SELECTED, false)
        items.forEachIndexed { i, item -> listView.setItemChecked(i, all || item.selected) }
    }

    override fun showError(t: Throwable) {
        Toast.makeText(this, t.message, Toast.LENGTH_LONG).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_save_locations, 0, R.string.teams_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_save_locations) return super.onOptionsItemSelected(item)
        val ids = items.filterIndexed { i, _ -> listView.isItemChecked(i) }.map { it.locationId }
        if (ids.isEmpty()) {
            Toast.makeText(this, R.string.feed_pick_location, Toast.LENGTH_SHORT).show()
        } else {
            setResult(Activity.RESULT_OK, Intent().putIntegerArrayListExtra(EXTRA_SELECTED_LOCATION_IDS, ArrayList(ids)))
            finish()
        }
        return true
    }
}
