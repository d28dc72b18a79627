/*
 * Staff view for watching the ranging pipeline live. It shows the monitored region's UUID, starts
 * a ranging pass through BeaconsMachine when the button is tapped, and subscribes to the app-wide
 * RxBus. RangingEvent and PresenceReportEvent items are formatted into text rows on the main
 * thread and prepended to the list the adapter shows.
 */
package prilatia.net.optixapp.beacons.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.text.DateFormat
import java.util.Date
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.beacons.BeaconsMachine
import prilatia.net.optixapp.beacons.events.PresenceReportEvent
import prilatia.net.optixapp.beacons.events.RangingEvent
import prilatia.net.optixapp.beacons.monitoring.EstimoteConfiguration
import prilatia.net.optixapp.utilities.rx.RxBus

/**
 * Staff screen: starts a ranging on demand and lists the live ranging results and failed
 * presence reports, newest first.
 */
class BeaconsTestingActivity : GenericActivity() {

    private val disposable = CompositeDisposable()
    private val rows = mutableListOf<String>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beacons_testing)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.beacons_testing_title)
        // The Estimote region is rebuilt from the venue's current UUID on each access and is null
        // when the venue has none.
        val region = EstimoteConfiguration.getInstance(this).region
        findViewById<TextView>(R.id.regionTextView).text =
            getString(R.string.beacons_region, region?.proximityUUID?.toString() ?: getString(R.string.beacons_no_region))
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        findViewById<ListView>(R.id.listView).adapter = adapter
        findViewById<Button>(R.id.rangeButton).setOnClickListener { BeaconsMachine.startBeaconRanging(this) }
        // Events arrive on whatever thread sent them, so they are moved to the main thread before
        // the list is touched. Only these two event types become rows.
        disposable.add(RxBus.instance().observe()
            .filter { it is RangingEvent || it is PresenceReportEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                val time = DateFormat.getTimeInstance().format(Date())
                // Inserting at index 0 keeps the newest row first. A ranging row adds one line per
                // beacon, for example "3/7 rssi -68 2.4 m". Because of the filter, the else branch
                // only ever receives a PresenceReportEvent, shown as a failed report.
                rows.add(0, when (event) {
                    is RangingEvent -> time + " · " + getString(R.string.beacons_testing_ranged, event.beaconInfos.size) +
                        event.beaconInfos.joinToString("") { "\n${it.major}/${it.minor} rssi ${it.rssi} ${"%.1f".format(it.distance)} m" }
                    else -> time + " · " + getString(R.string.beacons_testing_report_failed)
                })
                // The adapter shares the rows list, so it must be told after each change to
                // redraw.
                adapter.notifyDataSetChanged()
            })
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }
}
