/*
 * Robolectric tests of HomeActivity against a stub server. They cover its bottom navigation, home
 * page tiles, check-in, the menu, settings, and the terms and privacy pages. The companion helpers
 * walk the view tree: texts collects the shown texts, find gets a view by exact text, and tap
 * clicks the nearest clickable ancestor of that text. started waits for the next intent the
 * activity launched. Most tests call home(), which signs in and builds the activity, then wait on
 * homeTexts until the home page has loaded.
 */
package prilatia.net.optixapp.homepage

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import prilatia.net.optixapp.connect.chat.ChatActivity
import prilatia.net.optixapp.connect.directory.DirectoryPickerActivity
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity
import prilatia.net.optixapp.activities.bookings.MyBookingsActivity
import prilatia.net.optixapp.activities.bookings.RoomBookingDetailActivity
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.activities.more.PrivacyPolicyActivity
import prilatia.net.optixapp.activities.more.SettingsActivity
import prilatia.net.optixapp.activities.more.TermsOfServiceActivity
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity
import prilatia.net.optixapp.dataModels.NotificationSettingItem.NotificationStatus
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.homepage.ui.HomepageFragment
import prilatia.net.optixapp.menu.MenuFragment
import prilatia.net.optixapp.products.ui.ProductsCollectionActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4800dp")
class HomeTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Started once for the class; its base URL is not needed here.
            StubServer.start()
        }

        /**
         * Depth-first, in child order; hidden TextViews are skipped, and buttons count too because
         * they are TextViews.
         */
        fun texts(v: View): List<String> = when (v) {
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
            else -> emptyList()
        }

        /**
         * Exact match on a shown TextView; the first match in depth-first order wins.
         */
        fun find(v: View, text: String): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
            else -> null
        }

        /** Clicks the clickable view around the text, as a tap on it would. */
        fun tap(activity: Activity, text: String) {
            // Waits until the text is on screen, then climbs parents to the first view with a
            // click listener; if no ancestor has one, v ends null and the !! throws.
            var v: View? = await { find(activity.window.decorView, text) }
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            v!!.performClick()
        }

        /**
         * Each call takes the next recorded intent, so successive taps and started calls pair up
         * in order.
         */
        fun started(activity: Activity): Intent = await { shadowOf(activity).nextStartedActivity }
    }

    /**
     * Signs in as the given user (member by default) before building the activity, so the home
     * page loads for that user.
     */
    private fun home(email: String = "member@example.com"): HomeActivity {
        SignedIn.start(email)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun page(activity: HomeActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * "Quick actions" marks that the home page content has loaded; the returned list holds every
     * shown text on it.
     */
    private fun homeTexts(activity: HomeActivity) = await {
        (page(activity) as? HomepageFragment)?.view?.let { texts(it) }?.takeIf { "Quick actions" in it }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun navigationShowsEachPageAndKeepsItsScrollState() {
        val activity = home()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        assertEquals(listOf("Home", "Explore", "Menu"), (0 until navigation.menu.size()).map { navigation.menu.getItem(it).title.toString() })
        await { page(activity) as? HomepageFragment }
        navigation.selectedItemId = R.id.navigation_icon_4
        val menu = await { (page(activity) as? MenuFragment)?.view as? RecyclerView }
        (menu.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(8, 0)
        await { menu.takeIf { (it.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 8 } }
        navigation.selectedItemId = R.id.navigation_icon_1
        await { page(activity) as? HomepageFragment }
        navigation.selectedItemId = R.id.navigation_icon_4
        // The list must be a new RecyclerView instance, so the view was rebuilt; finding item 8
        // first again shows the scroll state survived the switch.
        val again = await { ((page(activity) as? MenuFragment)?.view as? RecyclerView)?.takeIf { it !== menu } }
        await { again.takeIf { (it.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 8 } }
    }

    @Test
    fun homePageShowsTheGroupsOfTheSelectedLocationAndReloadsOnRefresh() {
        val activity = home()
        val shown = homeTexts(activity)
        // Groups for location 301 show; "At the Market" belongs to location 302 and must appear
        // only after 302 is selected and the page refreshes.
        assertTrue(shown.containsAll(listOf("Book a room", "Check in", "At the Pier", "Friday lunch", "Free soon", "Your bookings", "Shop")))
        assertFalse("At the Market" in shown)
        PrilatiaApplication.appComponent(activity).venueRepository().selectVenueLocation(302)
        (page(activity) as HomepageFragment).refreshContent(true)
        await { texts(page(activity)!!.view!!).takeIf { "At the Market" in it } }
    }

    @Test
    fun tapsOnTheHomePageOpenTheirScreens() {
        val activity = home()
        homeTexts(activity)
        // Each tap is followed by started, so the intents line up with these texts in order.
        val opened = listOf("Book a room", "Welcome pack", "Snacks & drinks", "Lighthouse", "Client call", "All bookings").map {
            tap(activity, it)
            started(activity)
        }
        assertEquals(listOf(RoomListingActivity::class.java.name, CanvasWebViewActivity::class.java.name,
            ProductsCollectionActivity::class.java.name, BookingSchedulerActivity::class.java.name,
            RoomBookingDetailActivity::class.java.name, MyBookingsActivity::class.java.name), opened.map { it.component!!.className })
        tap(activity, "Friday lunch")
        // A news item opens an intent whose data URL ends with the page path.
        assertTrue(started(activity).dataString!!.endsWith("/static/news/lunch.html"))
        tap(activity, "Write to someone")
        val picker = started(activity)
        assertEquals(DirectoryPickerActivity::class.java.name, picker.component!!.className)
        val bob = Member(7002, 502, "Bob", "Chen", null, null, null, null, null, null, null, null)
        // Delivers Bob back to the activity as the picker's result, which should then open a chat.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(DirectoryPickerActivity.EXTRA_PICKED_MEMBER, bob))
        assertEquals(ChatActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun checkInTileChecksInOnTheServer() {
        val activity = home()
        homeTexts(activity)
        tap(activity, "Check in")
        await { find(activity.window.decorView, "Checked in") }
        // Reads the check-in status for location 301 from the server to confirm the tap reached
        // it.
        assertTrue(await((page(activity) as HomepageFragment).userRepository.checkInStatus(301)).checkedIn)
    }

    @Test
    fun checkInWithACostAsksFirstWithTheCost() {
        // Bob's check-in has a cost, so a confirmation dialog is expected before checking in.
        val activity = home("bob@example.com")
        homeTexts(activity)
        tap(activity, "Check in")
        // Bob's survey question may show over the home page too: the check-in dialog is the one with a message.
        val dialog = await { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message) != null } }
        assertEquals("Checking in will add $15.00 to your invoice.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // button1 is the dialog's positive button.
        dialog.findViewById<View>(android.R.id.button1).performClick()
        await { find(activity.window.decorView, "Checked in") }
    }

    @Test
    fun homePageErrorOffersRetry() {
        // Location 999 makes the home page fail to load; after selecting 301, Retry must load the
        // page.
        SignedIn.start(locationId = 999)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        await { find(activity.window.decorView, "Could not load the home page") }
        PrilatiaApplication.appComponent(activity).venueRepository().selectVenueLocation(301)
        tap(activity, "Retry")
        homeTexts(activity)
    }

    @Test
    fun menuRowsOpenTheirScreens() {
        val activity = home()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_icon_4
        await { (page(activity) as? MenuFragment)?.view?.let { texts(it) }?.takeIf { "Perks" in it } }
        tap(activity, "Desks")
        val desk = started(activity)
        assertEquals(RoomListingActivity::class.java.name, desk.component!!.className)
        // Some extra of the intent must hold the value "desk".
        assertTrue(desk.extras!!.keySet().any { desk.extras!!.get(it) == "desk" })
        tap(activity, "Perks")
        assertEquals("Perks", started(activity).getStringExtra("title"))
        // The user name row is tapped before each of the rows reached through it.
        tap(activity, "Alice Martin")
        tap(activity, "Your profile")
        val user = APIAuthService.getAuthenticatedUser(activity) as Parcelable
        // Returns the signed-in user as the profile screen's result.
        shadowOf(activity).receiveResult(started(activity), Activity.RESULT_OK, Intent().putExtra("user", user))
        tap(activity, "Alice Martin")
        tap(activity, "Settings")
        assertEquals(SettingsActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun settingsShowAndSaveTheServerSettings() {
        SignedIn.start("carla@example.com")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Finds the switch inside one settings cell.
        fun switch(cell: Int) = activity.findViewById<View>(cell).findViewById<SwitchCompat>(R.id.switchButton)
        await { switch(R.id.bookingCancelledPushNotificationCell).takeIf { it.isChecked } }
        assertFalse(switch(R.id.postCommentedPushNotificationCell).isChecked)
        switch(R.id.postCommentedPushNotificationCell).performClick()
        // After the click, the server settings must report status 30 as ON.
        await { await(activity.userRepository.getNotificationSettings()).takeIf { it.statusOf(30) == NotificationStatus.ON } }
    }

    @Test
    fun termsAndPrivacyShowTheirPages() {
        SignedIn.start()
        val terms = Robolectric.buildActivity(TermsOfServiceActivity::class.java).setup().get()
        // The terms page shows its two tabs in this order.
        assertEquals(listOf("Organization Terms", "Software Terms"), texts(terms.findViewById(R.id.tabLayout)))
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        // Waits until the privacy fragment holds a WebView.
        val web = await { (privacy.findViewById<ViewGroup>(R.id.fragment_container)).let { firstWebView(it) } }
        assertTrue(shadowOf(web).lastLoadedUrl.contains("/privacy"))
    }

    /**
     * Returns the first WebView in depth-first order, whatever page it loaded.
     */
    private fun firstWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstWebView(v.getChildAt(it)) }
        else -> null
    }
}
