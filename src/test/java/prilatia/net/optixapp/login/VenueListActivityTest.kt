/*
 * Checks the venue list shown to a signed-in member. Picking the venue with custom terms goes
 * through the terms screen before home. Logging out from the list clears the session and returns
 * to the start.
 */
package prilatia.net.optixapp.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.activities.more.CustomTermsActivity
import prilatia.net.optixapp.api.APIAuthService

@RunWith(RobolectricTestRunner::class)
class VenueListActivityTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    private lateinit var activity: VenueListActivity

    @Before
    fun start() {
        // signIn skips loading the venue, so the venue is loaded next, before the list activity is
        // built.
        signIn("member@example.com")
        loadVenue()
        val intent = Intent(app(), VenueListActivity::class.java).putExtra("email", "member@example.com")
        activity = Robolectric.buildActivity(VenueListActivity::class.java, intent).setup().get()
    }

    /** The venue asks for its custom terms first; only their acceptance lets the choice go on. */
    @Test
    fun pickingAVenueWithCustomTermsOpensTheTermsFirst() {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list comes from the server, so the looper runs until its single row is there.
        await { list.adapter!!.itemCount == 1 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).performClick()
        val terms = awaitStarted()
        assertEquals(CustomTermsActivity::class.java.name, terms.component!!.className)
        // Using -1 as the default makes a missing venueId extra fail the check rather than pass as
        // zero.
        assertEquals(18597, terms.getIntExtra("venueId", -1))

        val termsActivity = Robolectric.buildActivity(CustomTermsActivity::class.java, terms).setup().get()
        // The terms text arrives asynchronously, so the looper runs until it matches.
        await { termsActivity.findViewById<TextView>(R.id.termsTextView).text.toString() == "Be kind, keep it tidy." }
        termsActivity.findViewById<android.view.View>(R.id.doneButton).tapPrimary()
        // Tapping done only sets RESULT_OK; the result reaches the list through receiveResult
        // below.
        assertEquals(Activity.RESULT_OK, shadowOf(termsActivity).resultCode)

        // Robolectric does not pass results between separately built activities, so the list
        // receives the acceptance here, with no data intent.
        shadowOf(activity).receiveResult(terms, Activity.RESULT_OK, null)
        assertEquals("prilatia.net.optixapp.activities.HomeActivity", awaitStarted().component!!.className)
    }

    @Test
    fun logoutFromTheListClearsTheSession() {
        activity.findViewById<Button>(R.id.logoutButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, awaitStarted().component!!.className)
        // The stored user is gone by the time the start screen has been launched.
        assertNull(APIAuthService.getAuthenticatedUser(app()))
    }
}
