package prilatia.net.optixapp.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocationSelectionActivity

/**
 * A venue network (the stub's STUB_NETWORK=1): its second venue is Lakeview Studios (18612). Runs in the
 * sandbox of StartTest, whose start has already enqueued the sync jobs (WorkspacesSyncTest needs the first).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VenueNetworkTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    private fun venues() = PrilatiaApplication.appComponent(app()).venueRepository()

    @Before
    fun network() {
        StubServer.settings("STUB_NETWORK", "1")
        await(venues().getIsNetwork())
    }

    /** The app's venue manager outlives the test: the start's network check puts its flag back. */
    @After
    fun seed() {
        StubServer.settings()
        await(venues().getIsNetwork())
        loadVenue()
    }

    /** A member signs in with the password: the network's venues are listed, and Back offers to log out. */
    @Test
    fun passwordSignInListsTheNetworksVenues() {
        loadVenue()
        val intent = Intent(app(), LoginPasswordActivity::class.java).putExtra("email", "member@example.com")
        val password = Robolectric.buildActivity(LoginPasswordActivity::class.java, intent).setup().get()
        password.findViewById<EditText>(R.id.passwordTextField).setText("password123")
        password.findViewById<View>(R.id.doneButton).tapPrimary()
        val next = awaitStarted()
        assertEquals(VenueListActivity::class.java.name, next.component!!.className)

        val list = Robolectric.buildActivity(VenueListActivity::class.java, next).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        await { rows.adapter!!.itemCount == 2 }
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 1000)
        assertTrue(rows.texts().containsAll(listOf("Harbourside Commons", "Lakeview Studios")))
        list.onBackPressed()
        val dialog = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(dialog.window!!.decorView.texts().contains(app().getString(R.string.VenueListActivity_logout_title)))
    }

    /** A signed-in member's start reads the network before the venue and reaches the home screen. */
    @Test
    fun signedInStartGoesThroughTheNetwork() {
        signIn("member@example.com")
        PersistenceUtil.finishOnboarding(app())
        PersistenceUtil.setOnBoardingDone(app(), true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(HomeActivity::class.java.name, awaitStarted().component!!.className)
        assertTrue(venues().isNetwork)
    }

    /** Switch location lists the other venue's location; a member of this venue only stays in it. */
    @Test
    fun otherVenuesLocationIsListedAndANonMemberStays() {
        signIn("member@example.com")
        loadVenue()
        val activity = Robolectric.buildActivity(VenueLocationSelectionActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        await { list.adapter?.count == 5 }
        assertTrue((list.adapter.getItem(4) as String).startsWith("Lakeview Shore"))

        shadowOf(list).performItemClick(4)
        val dialog = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(dialog.window!!.decorView.texts().contains(app().getString(R.string.venue_location_selection_not_member)))
        assertEquals(18597, venues().venueId)
        assertFalse(activity.isFinishing)
    }

    /** Social sign-in on a network leads to the venue list. */
    @Test
    fun socialSignInListsTheVenues() {
        loadVenue()
        val login = Robolectric.buildActivity(LoginEmailActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.socialLoginButton).performClick()
        val started = awaitStarted()
        val page = Robolectric.buildActivity(OAuthLoginWebviewActivity::class.java, started).setup().get()
        postSocialProfile(page, """{"info":{"user":{"user_id":"li-1","email":"member@example.com","name":"Alice","surname":"Martin"}}}""")
        await { page.isFinishing }
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(page).resultIntent)
        assertEquals(VenueListActivity::class.java.name, awaitStarted().component!!.className)
    }
}
