/*
 * Robolectric tests of how a venue location is chosen and shown, run against the stub server
 * started once for the class. Picking a row in VenueLocationSelectionActivity is expected to store
 * its id in PersistenceUtil, post a VenueLocationChangedEvent on the RxBus and finish with
 * RESULT_OK. The profile screen, given a location id, fills in host, address and hours, and its
 * contact button starts ChatActivity. Cancelling the wrong-location sheet turns off the
 * wrong-location check, and HomeActivity switches the selection both from the device's Wi-Fi SSID
 * and from the picker's result.
 */
package prilatia.net.optixapp.venue

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.connect.chat.ChatActivity
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.venue.VenueTestSupport.app
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.venue.VenueTestSupport.signIn
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.venue.venueLocation.VenueLocationChangedEvent
import prilatia.net.optixapp.venue.venueLocation.VenueLocationProfileActivity
import prilatia.net.optixapp.venue.venueLocation.VenueLocationSelectionActivity
import prilatia.net.optixapp.venue.venueLocation.WrongLocationBottomFragment

@RunWith(RobolectricTestRunner::class)
class VenueLocationTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    @Test
    fun choosingALocationSelectsItAndAnnouncesIt() {
        signIn()
        val events = mutableListOf<Any>()
        // The subscription starts before the activity is built, so an event posted during setup or
        // after the click is not missed.
        val subscription = RxBus.instance().observe().subscribe { events.add(it) }
        val activity = Robolectric.buildActivity(VenueLocationSelectionActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        await { list.adapter != null }
        // Two rows are expected; index 1 is the row clicked below, and the checks after the click
        // tie it to location id 302.
        assertEquals(2, list.adapter.count)
        assertTrue((list.adapter.getItem(1) as String).startsWith("Harbourside Market"))

        shadowOf(list).performItemClick(1)
        await { activity.isFinishing }
        // Disposing only after the activity is finishing lets the event posted on selection reach
        // the list first.
        subscription.dispose()
        assertEquals(302, PersistenceUtil.getSelectedVenueLocationId(app))
        assertTrue(events.contains(VenueLocationChangedEvent(302)))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun locationProfileShowsAddressHoursHostAndContactOpensAChat() {
        signIn()
        // The location to show is passed as the venue_location_id extra.
        val activity = Robolectric.buildActivity(VenueLocationProfileActivity::class.java,
            Intent(app, VenueLocationProfileActivity::class.java).putExtra("venue_location_id", 301)).setup().get()
        val host = activity.findViewById<TextView>(R.id.hostNameTextView)
        await { host.text.isNotEmpty() }
        assertEquals("Bob Chen", host.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.addressTextView).text.contains("Toronto"))
        assertEquals(7, activity.findViewById<TextView>(R.id.hoursTextView).text.lines().size)

        activity.findViewById<Button>(R.id.contactHostButton).performClick()
        // Robolectric records started activities instead of running them, so only the target class
        // of the recorded intent is checked.
        assertEquals(ChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun stayingAtTheSelectedLocationPostponesTheWrongLocationCheck() {
        // A bare AppCompatActivity hosts the sheet, so this test shows it without HomeActivity and
        // without signing in.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The check must start enabled for the assertion at the end to prove that the cancel click
        // turned it off.
        assertTrue(PersistenceUtil.shouldCheckWrongLocationRequirement(app))
        // The sheet is given a VenueLocation built straight from JSON holding only location_id and
        // venue_id.
        val sheet = WrongLocationBottomFragment.newInstance(VenueLocation(org.json.JSONObject("{\"location_id\":302,\"venue_id\":18597}")))
        sheet.show(host.supportFragmentManager, "wrong_location")
        // show() commits a fragment transaction, which does not run at once, so the view is looked
        // up only after it exists.
        await { sheet.view != null }

        sheet.requireView().findViewById<Button>(R.id.cancelButton).performClick()
        // The flag is read only once the sheet is no longer added, that is, after the cancel click
        // has dismissed it.
        await { !sheet.isAdded }
        assertFalse(PersistenceUtil.shouldCheckWrongLocationRequirement(app))
    }

    /** Home offers the location whose Wi-Fi the device is on; its app bar opens the location picker. */
    @Test
    fun homeSwitchesToTheLocationOfTheWifiAndToThePickedOne() {
        signIn()
        // Starting at 301 makes the later switch to 302 visible.
        PersistenceUtil.selectVenueLocationId(app, 301)
        // The SSID is set on a shadow WifiInfo that then becomes the WifiManager's connection; the
        // test expects HomeActivity to offer location 302 for it.
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Market-Studios") }
        shadowOf(app.getSystemService(android.net.wifi.WifiManager::class.java)).setConnectionInfo(wifi)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        await { home.supportFragmentManager.findFragmentByTag("wrong_location")?.view != null }
        // The done button of the sheet tagged wrong_location accepts the offered location.
        home.supportFragmentManager.findFragmentByTag("wrong_location")!!.requireView().findViewById<Button>(R.id.doneButton).performClick()
        await { PersistenceUtil.getSelectedVenueLocationId(app) == 302 }

        home.findViewById<android.view.View>(R.id.toolbar).performClick()
        // The toolbar click starts the picker for a result; receiveResult then delivers the
        // picker's answer without running the picker.
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(VenueLocationSelectionActivity::class.java.name, picker.intent.component!!.className)
        // The result carries venue_id and location_id extras; home is expected to store 301 and
        // show its name as the action bar subtitle.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("venue_id", 18597).putExtra("location_id", 301))
        assertEquals(301, PersistenceUtil.getSelectedVenueLocationId(app))
        assertEquals("Harbourside Pier", home.supportActionBar!!.subtitle)
    }
}
