/*
 * Shows the venue's beacon setup. The header holds the region UUID from BeaconsMachine, or a
 * placeholder string when there is none, and the list is built from the venue's workspaces. The
 * force_refresh extra is passed on to getWorkspaces, and a load error is shown in an alert.
 */
package prilatia.net.optixapp.beacons.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.beacons.BeaconsMachine
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * The venue's beacons: the workspaces that carry one, with its major and minor, under the region
 * monitored for the venue. "force_refresh" reloads the workspaces from the server.
 */
class BeaconsListActivity : GenericActivity() {

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beacons_list)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.drawer_item_beacons)
        findViewById<TextView>(R.id.regionTextView).text =
            getString(R.string.beacons_region, BeaconsMachine.getRegionUUID(this)?.toString() ?: getString(R.string.beacons_no_region))
        val forceRefresh = intent.getBooleanExtra(OptixNavUtils.Misc.INTENT_FORCE_REFRESH, false)
        disposable.add(venueRepository.getWorkspaces(forceRefresh).subscribe({ workspaces ->
            val rows = workspaces.filter { it.hasBeacon() }.sortedBy { it.title }.map {
                // A workspace whose location is not found shows an empty location name instead of
                // failing the row.
                val location = VenueLocation.getVenueLocation(it.locationId)?.name ?: ""
                "${it.title} · $location\n${it.beaconUuid} ${it.beaconMajor}/${it.beaconMinor}"
            }
            findViewById<ListView>(R.id.listView).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        }, { e ->
            Dialogs.with(this).alert(getString(R.string.drawer_item_beacons), e.message ?: "").withOk(null).show()
        }))
    }

    override fun onDestroy() {
        // Disposes the load, so a late result never reaches the views of a destroyed activity.
        disposable.clear()
        super.onDestroy()
    }
}
