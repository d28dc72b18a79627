/*
 * Robolectric tests of the member's profile screens, the skills picker, the survey dialog and the
 * timeline, each run after signing a seed member in through PeopleTestSession. Screens are driven
 * by calling their callbacks directly, such as onReturnText, onDateSet or onOptionItemClicked.
 * Results are checked in the adapter's items, on the server through the user repository, stored or
 * serverGet, and in the activity's result intent.
 */
package prilatia.net.optixapp.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.io.File

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.adapters.CustomPropertyItem
import prilatia.net.optixapp.adapters.ProfileOptionsAdapter
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.login.serverGet
import prilatia.net.optixapp.teams.ui.FlexSearchActivity
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.user.PeopleTestSession.signIn
import prilatia.net.optixapp.user.model.BookingTimelineItem
import prilatia.net.optixapp.user.model.CheckinTimelineItem
import prilatia.net.optixapp.user.model.InvoiceTimelineItem
import prilatia.net.optixapp.user.model.ReportedIssueTimelineItem
import prilatia.net.optixapp.user.model.SystemMessageTimelineItem
import prilatia.net.optixapp.user.survey.NPSActivityDelegate
import prilatia.net.optixapp.user.survey.NPSDialogFragment
import prilatia.net.optixapp.user.ui.MyPrivateDetailActivity
import prilatia.net.optixapp.user.ui.MyProfileActivity

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun users(app: PrilatiaApplication) = PrilatiaApplication.appComponent(app).userRepository()

    /**
     * Reads the adapter's items rather than row views, so no layout is needed; it throws if the
     * list has no adapter yet, which is why callers wait for one first.
     */
    private fun rows(list: RecyclerView): List<Any> = (0 until list.adapter!!.itemCount).map { (list.adapter as ProfileOptionsAdapter).getItemAt(it) }

    @Test
    fun myPublicProfileShowsTheMemberAndSavesAnEditedCity() {
        val app = signIn("member@example.com")
        val activity = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.profileOptionsListView)
        await { list.adapter != null }
        val nameCell = activity.findViewById<android.view.ViewGroup>(R.id.profileUserNameCell)
        assertEquals("Alice Martin", nameCell.findViewById<TextView>(R.id.titleTextView).text.toString())

        // Calls the dialog callback directly with the city tag, as if the text input dialog had
        // returned Kingston.
        activity.onReturnText(TextInputDialogFragment(), MyProfileActivity.DETAIL_CITY_DIALOG_FRAGMENT, "Kingston")

        await { rows(list).any { it is PropertyItem && it.selectedValuesAsString == "Kingston" } }
        // The city is read back from the server for the signed-in user's id.
        assertEquals("Kingston", await(users(app).getUserDetail(APIAuthService.getUserId(app))).city)
        assertEquals("Kingston", APIAuthService.getAuthenticatedUser(app).city) // the user kept on the device too
        activity.onBackPressed()
        // Leaving the screen after a change returns RESULT_OK with HasChanged set to true.
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(result.getBooleanExtra("HasChanged", false))
    }

    @Test
    fun aPickedPhotoIsUploadedAsTheProfilePicture() {
        val app = signIn("carla@example.com")
        // User 503 starts without an image, so the wait below can only pass after an upload.
        assertTrue(await(users(app).getUserDetail(503)).image.isEmpty())
        val activity = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        val file = File(app.cacheDir, "photo.jpg")
        // Writes a real 2000 by 1500 JPEG at quality 80 into the cache, so the activity has an
        // image file to read from the URI.
        file.outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }

        activity.showAttachedPicture(Uri.fromFile(file))

        // Polls the server, fetching the user detail each time, until the image field is set.
        await { await(users(app).getUserDetail(503)).image.isNotEmpty() }
    }

    /** The row of the custom property with that label, once the list has it. */
    private fun row(list: RecyclerView, label: String) =
        await { list.adapter?.let { rows(list).indexOfFirst { it is CustomPropertyItem && it.property.label == label }.takeIf { i -> i >= 0 } } }

    /** Taps the option at index in the shown list dialog, then its OK button when it has one. */
    private fun pick(index: Int) {
        // Runs pending main-thread work so the dialog opened by the preceding click is created.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // The lambda yields null until the latest dialog is a framework AlertDialog.
        val dialog = await { ShadowDialog.getLatestDialog() as? android.app.AlertDialog }
        dialog.listView.performItemClick(null, index, index.toLong())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.takeIf { it.isShown }?.performClick()
    }

    /**
     * The member's stored property values, public or private according to isPublic, as raw JSON
     * text so callers can search it for substrings.
     */
    private fun stored(isPublic: Int) = prilatia.net.optixapp.onboarding.NewMember.call("GET", "properties/values/", "venue_id" to 18597,
        "reference_type" to "venues_members", "reference_id" to 7001, "is_public" to isPublic).toString()

    @Test
    fun profileKeepsSeveralChoicesAndADateAndPrivateDetailsAChoice() {
        signIn("member@example.com")
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        val list = profile.findViewById<RecyclerView>(R.id.profileOptionsListView)
        // row waits until the property is in the list and passes its index to the click handler;
        // pick(1) then taps the second option.
        profile.onOptionItemClicked("", row(list, "Interests"))
        pick(1)
        profile.onOptionItemClicked("", row(list, "Birthday"))
        // Months are zero-based here: month 3 is April, so the stored date is 1990-04-12.
        profile.onDateSet(null, 1990, 3, 12)
        // takeIf gives null until the public values hold both option 5 and the date, so the wait
        // lasts until both are saved.
        await { stored(1).takeIf { "\"property_option_id\":5" in it && "1990-04-12" in it } }

        val details = Robolectric.buildActivity(MyPrivateDetailActivity::class.java).setup().get()
        details.onOptionItemClicked("", row(details.findViewById(R.id.profileOptionsListView), "Relationship"))
        pick(1)
        // The relationship choice lands among the private values, which are checked for option 8.
        await { stored(0).takeIf { "\"property_option_id\":8" in it } }
    }

    @Test
    fun myPrivateDetailsListThePrivatePropertyGroup() {
        signIn("member@example.com")
        val activity = Robolectric.buildActivity(MyPrivateDetailActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.profileOptionsListView)
        await { list.adapter != null }
        // The Emergency contact header shows that the screen lists the private group, and the
        // title holds the member's name.
        assertTrue(rows(list).any { it is prilatia.net.optixapp.adapters.HeaderItem && it.title == "Emergency contact" })
        assertEquals("Alice Martin", activity.findViewById<TextView>(R.id.titleTextView).text.toString())
    }

    @Test
    fun skillsPickerOffersTheTypedTextFirstAndReturnsTheChips() {
        signIn("member@example.com")
        // Starts the picker with Design already chosen and flex_search_type 1.
        val intent = Intent(RuntimeEnvironment.getApplication(), FlexSearchActivity::class.java)
                .putExtra("current_chips", arrayListOf("Design")).putExtra("flex_search_type", 1)
        val activity = Robolectric.buildActivity(FlexSearchActivity::class.java, intent).setup().get()
        val list = activity.findViewById<android.widget.ListView>(R.id.suggestionsListView)
        fun suggestions() = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        await { suggestions().isNotEmpty() }
        // A chip that is already chosen is left out of the suggestions.
        assertFalse("Design" in suggestions())

        activity.findViewById<android.widget.EditText>(R.id.searchEditText).setText("Rob")
        // Typing Rob gives the typed text first and then the matches: Rob, then Robotics.
        await { suggestions() == listOf("Rob", "Robotics") }
        shadowOf(list).performItemClick(1)
        shadowOf(activity).clickMenuItem(R.id.action_save_chips)

        // Tapping position 1 picked Robotics, and saving returns it after the existing chip, in
        // that order.
        assertEquals(arrayListOf("Design", "Robotics"), shadowOf(activity).resultIntent.getStringArrayListExtra("saved_chips"))
    }

    @Test
    fun npsQuestionShowsAndAHighScoreIsSentAndOffersTheStore() {
        val app = signIn("bob@example.com")
        val host = Robolectric.buildActivity(TeamDirectoryActivity::class.java).setup().get()
        val delegate = NPSActivityDelegate()
        delegate.onAttach(host)
        // Attaching the delegate to a host leads to the score dialog, found by its tag npsScore.
        await { host.supportFragmentManager.findFragmentByTag("npsScore") != null }

        val nps = host.supportFragmentManager.findFragmentByTag("npsScore") as NPSDialogFragment
        delegate.onAnswer(nps, 9, "Friendly hosts")

        // Waits for a second dialog, one that is not the score dialog, to be showing.
        await { ShadowDialog.getLatestDialog()?.let { it.isShowing && it !== nps.dialog } == true }
        val answer = serverGet("surveys/answers/", APIAuthService.getAccessToken(app)).getJSONArray("answers").getJSONObject(0)
        // The first stored answer holds the score, the text and declined false.
        assertEquals(listOf(9, "Friendly hosts", false), listOf(answer.getInt("answer1"), answer.getString("answer2"), answer.getBoolean("declined")))
    }

    @Test
    fun timelineHoldsEachKindOfItem() {
        val app = signIn("member@example.com")
        val items = await(users(app).getTimelineItems())
        // Each of the five kinds must occur at least once; a missing one fails with its class name
        // as the message.
        listOf(BookingTimelineItem::class, InvoiceTimelineItem::class, CheckinTimelineItem::class,
                ReportedIssueTimelineItem::class, SystemMessageTimelineItem::class).forEach { kind ->
            assertNotNull(kind.simpleName, items.firstOrNull { kind.isInstance(it) })
        }
    }

    @Test
    fun dismissingTheSurveySendsItAsDeclined() {
        val app = signIn("carla@example.com")
        val host = Robolectric.buildActivity(TeamDirectoryActivity::class.java).setup().get()
        val delegate = NPSActivityDelegate()
        delegate.onAttach(host)
        await { host.supportFragmentManager.findFragmentByTag("npsScore") != null }

        delegate.onDismiss(host.supportFragmentManager.findFragmentByTag("npsScore") as NPSDialogFragment)

        // optJSONObject gives null while no answer is stored, so the wait lasts until the first
        // answer exists and is declined.
        await { serverGet("surveys/answers/", APIAuthService.getAccessToken(app)).getJSONArray("answers").optJSONObject(0)?.getBoolean("declined") }
    }
}
