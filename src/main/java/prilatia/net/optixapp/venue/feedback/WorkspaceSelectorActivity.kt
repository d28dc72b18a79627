/*
 * Shows a single-choice list: first a row meaning no particular workspace, then the workspaces of
 * one location (or of all locations), sorted by title. A caller opens it through start, which puts
 * the current pick, the location and the all-locations flag into the intent. loadWorkspaces reads
 * these back, fills the list from the venue repository and checks the current pick. A tap returns
 * the chosen id under EXTRA_WORKSPACE_ID with RESULT_OK and closes the screen.
 */
package prilatia.net.optixapp.venue.feedback

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * Picks one workspace of a location for an issue report; the pick returns as "workspace_id".
 * The first row, "No specific workspace", returns DEFAULT_SELECTED_WORKSPACE.
 */
class WorkspaceSelectorActivity : GenericActivity() {

    companion object {
        const val DEFAULT_SELECTED_WORKSPACE = -2
        const val REQUEST_CODE = 3
        const val EXTRA_WORKSPACE_ID = "workspace_id"
        private const val EXTRA_LOCATION_ID = "location_id"
        private const val EXTRA_ALL_LOCATIONS = "all_locations"

        /** locationId null means the selected location; allLocations lists every location's workspaces. */
        @JvmStatic
        fun start(activity: Activity, selectedWorkspaceId: Int, locationId: Int?, allLocations: Boolean) {
            val intent = Intent(activity, WorkspaceSelectorActivity::class.java)
                .putExtra(EXTRA_WORKSPACE_ID, selectedWorkspaceId)
                .putExtra(EXTRA_LOCATION_ID, locationId ?: PersistenceUtil.getSelectedVenueLocationId(activity))
                .putExtra(EXTRA_ALL_LOCATIONS, allLocations)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    private val disposable = CompositeDisposable()
    private lateinit var listView: ListView
    /**
     * Kept in the same order as the list rows after row 0, so row n maps to workspaces[n - 1].
     */
    private var workspaces: List<Workspace> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workspace_selector)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.workspace_selector_title)
        listView = findViewById(R.id.listView)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.setOnItemClickListener { _, _, position, _ ->
            val id = if (position == 0) DEFAULT_SELECTED_WORKSPACE else workspaces[position - 1].wsId
            setResult(RESULT_OK, Intent().putExtra(EXTRA_WORKSPACE_ID, id))
            finish()
        }
        loadWorkspaces()
    }

    private fun loadWorkspaces() {
        val locationId = intent.getIntExtra(EXTRA_LOCATION_ID, -1)
        val allLocations = intent.getBooleanExtra(EXTRA_ALL_LOCATIONS, false)
        val selected = intent.getIntExtra(EXTRA_WORKSPACE_ID, DEFAULT_SELECTED_WORKSPACE)
        disposable.add(venueRepository.getWorkspaces(false).subscribe({ list ->
            workspaces = list.filter { allLocations || it.locationId == locationId }.sortedBy { it.title }
            val rows = listOf(getString(R.string.workspace_selector_none)) + workspaces.map { it.title }
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, rows)
            // indexOfFirst gives -1 when the selected id is not in the filtered list, so row 0
            // gets checked; a match at index 4 checks row 5.
            listView.setItemChecked(workspaces.indexOfFirst { it.wsId == selected } + 1, true)
        }, { e ->
            Dialogs.with(this).alert(getString(R.string.workspace_selector_title), e.message ?: "").withOk(null).show()
        }))
    }

    override fun onDestroy() {
        // Disposes the running load, so its callbacks no longer reach this activity's list view or
        // dialogs.
        disposable.clear()
        super.onDestroy()
    }
}
