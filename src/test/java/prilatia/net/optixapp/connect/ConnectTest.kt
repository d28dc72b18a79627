/*
 * Robolectric tests for chat, the conversation list, the member directory, member profiles,
 * connect groups and feed posting. Each test signs in as a stub user with signIn, then builds one
 * screen with Robolectric and drives it through clicks, text input or menu items. Results are read
 * from the screen's RecyclerView rows, from toasts and dialogs, or straight back from the connect
 * repository or the server. await polls until the asynchronous loads and sends have landed.
 */
package prilatia.net.optixapp.connect

import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.connect.chat.ChatActivity
import prilatia.net.optixapp.connect.chat.ConversationsActivity
import prilatia.net.optixapp.connect.directory.DirectoryActivity
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.feed.ui.CreatePostActivity
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.login.serverGet
import prilatia.net.optixapp.user.PeopleTestSession.signIn

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    /**
     * The connect repository taken from the app's dependency component, so tests can read server
     * state without going through the UI.
     */
    private fun connect(app: PrilatiaApplication) = PrilatiaApplication.appComponent(app).connectRepository()

    /**
     * Returns the title text of each laid-out row that has a titleTextView; rows without one are
     * dropped by mapNotNull.
     */
    private fun texts(list: RecyclerView): List<String> {
        // A RecyclerView only creates child views once it is measured and laid out, so childCount
        // would otherwise stay zero; the fixed 1080 by 4000 box sets how many rows get created.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.titleTextView)?.text?.toString() }
    }

    @Test
    fun chatShowsTheConversationAndSendsAMessage() {
        val app = signIn("member@example.com")
        val intent = ChatActivity.getStartingIntent(app, 503, "Carla Diaz", null, false)
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until at least two messages of the conversation have loaded before the count is
        // taken.
        await { list.adapter!!.itemCount >= 2 }
        assertEquals("Carla Diaz", activity.findViewById<TextView>(R.id.nameTextView).text.toString())
        val before = list.adapter!!.itemCount

        // Whitespace-only input is clicked first, then the real message is typed and sent.
        activity.findViewById<EditText>(R.id.formEditText).setText("   ")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        activity.findViewById<EditText>(R.id.formEditText).setText("Bring it by at noon")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()

        // Re-reads the conversations from the server, converting the observable to a Flowable with
        // LATEST backpressure, until the one with user 503 shows the sent text as its last
        // message.
        await { await(connect(app).chatConversationsRestObservable().toFlowable(io.reactivex.BackpressureStrategy.LATEST))
                .any { it.chatPersonUserId == 503 && it.lastMessage == "Bring it by at noon" } }
        // The list must also grow past the count taken before sending.
        await { list.adapter!!.itemCount > before }
    }

    @Test
    fun aMessageTheServerRefusesIsToldAsNotSent() {
        val app = signIn("member@example.com")
        // User id 9999 is one the stub rejects, so the send fails and the chat_send_failed toast
        // is expected.
        val intent = ChatActivity.getStartingIntent(app, 9999, "Former Member", null, false) // no longer a member
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.formEditText).setText("Are you still around?")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.chat_send_failed) }
    }

    @Test
    fun conversationsListThePeopleAndFilterByName() {
        signIn("member@example.com")
        val activity = Robolectric.buildActivity(ConversationsActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until both people appear, since the conversations load asynchronously.
        await { texts(list).containsAll(listOf("Bob Chen", "Carla Diaz")) }

        (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as prilatia.net.optixapp.connect.chat.ChatConversationsListFragment)
                .filterResultsWithString("car")

        // Checked without await: filtering by "car" must narrow the list to Carla Diaz straight
        // away.
        assertEquals(listOf("Carla Diaz"), texts(list))
    }

    @Test
    fun directoryListsMembersAndPresenceFilters() {
        val app = signIn("member@example.com")
        val activity = Robolectric.buildActivity(DirectoryActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        await { texts(list).containsAll(listOf("Bob Chen", "Carla Diaz")) }

        // Members at location 301 only, with an empty second filter; the list is then preloaded
        // with that result, and only Bob Chen is expected.
        val atPier = await(connect(app).listMembers(listOf(301), emptyList()).toFlowable(io.reactivex.BackpressureStrategy.LATEST))
        activity.preloadListFragment(ArrayList(atPier), listOf(301))

        assertEquals(listOf("Bob Chen"), texts(list))
    }

    @Test
    fun memberProfileShowsTheMemberAndOpensAChat() {
        signIn("member@example.com")
        // Positional Member fields; the second value, 503, is the user id the chat intent must
        // carry.
        val carla = Member(7003, 503, "Carla", "Diaz", "carla@example.com", null, "in_venue", "member", null, "Chen Labs", "Engineer", "Mississauga")
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), UserProfileViewActivity::class.java).putExtra("Member", carla)
        val activity = Robolectric.buildActivity(UserProfileViewActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.options_recycler_view)
        // Waits until the profile has bound its adapter before clicking.
        await { list.adapter != null }

        activity.findViewById<android.view.View>(R.id.start_chat_button).performClick()

        // nextStartedActivity returns the intent the click recorded, since Robolectric does not
        // launch it.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        assertEquals(503, next.getIntExtra(ChatActivity.EXTRA_MEMBER_USER_ID, -1))
    }

    @Test
    fun aMembersCustomPropertiesShowTheirTitleAndValue() {
        // Signed in as Bob while viewing Alice, so her custom property rows come from the server;
        // the title "Favourite drink" must show, and no row may show the raw "ClassName@hash" form
        // of an object.
        signIn("bob@example.com")
        val alice = Member(7001, 501, "Alice", "Martin", "member@example.com", null, "in_venue", "member", null, "Martin Design", "Designer", "Toronto")
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), UserProfileViewActivity::class.java).putExtra("Member", alice)
        val list = Robolectric.buildActivity(UserProfileViewActivity::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.options_recycler_view)
        await { list.adapter != null && "Favourite drink" in texts(list) }
        assertTrue(texts(list).none { "Property@" in it })
    }

    @Test
    fun connectGroupsAreReadAndKeptForTheLocation() {
        val app = signIn("member@example.com")
        // Groups for location 301 are read twice; the second read must equal the first and the
        // list must not be empty.
        val groups = await(connect(app).getConnectGroups(301).toFlowable())
        assertTrue(groups.isNotEmpty())
        assertEquals(groups, await(connect(app).getConnectGroups(301).toFlowable()))
    }

    @Test
    fun aPostIsSentAndAnEmptyOneIsRefused() {
        signIn("member@example.com")
        val activity = Robolectric.buildActivity(CreatePostActivity::class.java).setup().get()
        // Posting with an empty message is refused locally with a toast.
        shadowOf(activity).clickMenuItem(R.id.menu_item_feed_post)
        assertEquals("Your new post cannot be empty. Please include a message.", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.messageEditText).setText("Coffee on the roof at four")
        shadowOf(activity).clickMenuItem(R.id.menu_item_feed_post)

        // The activity finishes once the server accepts the post.
        await { activity.isFinishing }
        // Reads the feed back with the stored access token; the new post is expected as the last
        // element of posts.
        val posts = serverGet("feed/posts/", APIAuthService.getAccessToken(activity)).getJSONArray("posts")
        assertEquals("Coffee on the roof at four", posts.getJSONObject(posts.length() - 1).getString("message"))
    }

    @Test
    fun aPhotoWithoutAMessageIsRefusedByTheServerWith601() {
        val app = signIn("member@example.com")
        val activity = Robolectric.buildActivity(CreatePostActivity::class.java).setup().get()
        val file = java.io.File(app.cacheDir, "post.jpg")
        // Writes a 64 by 48 JPEG to the cache and attaches it without any message text.
        file.outputStream().use { android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) }
        activity.showAttachedPicture(android.net.Uri.fromFile(file))

        shadowOf(activity).clickMenuItem(R.id.menu_item_feed_post)

        // The server refuses this post with code 601, so a dialog must show its "cannot be empty"
        // message and the activity must stay open.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.contains("cannot be empty"))
        assertTrue(!activity.isFinishing)
    }
}
