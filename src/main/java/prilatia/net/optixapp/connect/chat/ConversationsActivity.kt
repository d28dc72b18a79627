/*
 * Hosts the chat conversation list fragment, lets the user start a new chat by picking a member
 * from the directory, and filters the list from a toolbar search box. The floating button launches
 * the picker with a request code. onActivityResult checks that code, an OK result and the picked
 * member before opening a chat with the member's user id, full name and image. The fragment is
 * reused if the fragment manager already holds one and is otherwise created and added, so it is
 * assigned on both paths before search text reaches it.
 */
package prilatia.net.optixapp.connect.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.connect.directory.DirectoryPickerActivity
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.OptixViewUtils

class ConversationsActivity : GenericActivity(), ChatConversationsListFragment.ConversationClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set ahead of super.onCreate, so any use during the base class's create step
        // already sees false.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_conversations)
        setupDefaultToolbar(R.string.activityCommunity_page_chat)

        fab = findViewById(R.id.fab) as FloatingActionButton
        fab.setOnClickListener {
            DirectoryPickerActivity.pick(this@ConversationsActivity, REQUEST_CODE_PICK_MEMBER_TO_CHAT_WITH)
        }

        // After a configuration change the fragment manager restores the fragment, so it is reused
        // rather than adding a second copy to the container.
        val restored = supportFragmentManager.findFragmentById(R.id.fragment_container) as? ChatConversationsListFragment
        if (restored != null) {
            fragment = restored
        } else {
            fragment = ChatConversationsListFragment.instance()
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // All four checks must pass. A cancelled pick or a missing extra leads only to the super
        // call.
        if (requestCode == REQUEST_CODE_PICK_MEMBER_TO_CHAT_WITH
                && resultCode == Activity.RESULT_OK
                && data != null
                && data.hasExtra(DirectoryPickerActivity.EXTRA_PICKED_MEMBER)) {

            val member = data.getParcelableExtra<Member>(DirectoryPickerActivity.EXTRA_PICKED_MEMBER)

            member?.let {

                val memberUserId = it.userId
                // For example, a name of "First" and a surname of "Last" give "First Last", and a
                // null part is written as "null".
                val memberFullName = java.lang.String.format("%s %s", it.name, it.surname)
                OptixNavUtils.Connect.openChat(this, memberUserId, memberFullName, it.imageUrl)
            }
        }
        // This runs after local handling, so the base class still receives every result.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_menu_search, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        setupSearchView(searchItem, searchView)
        return true
    }

    private fun setupSearchView(searchItem: MenuItem, searchView: SearchView) {
        this.searchView = searchView
        this.searchItem = searchItem

        //Remove the horizontal line at the bottom of the searchView
        OptixViewUtils.removeHorizontalLineFromSearchView(searchView)

        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves a submit to the SearchView's default handling, because
                // filtering already happens on each text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Filters on every keystroke. The lateinit fragment is assigned in onCreate, which
                // runs before the options menu is created.
                fragment.filterResultsWithString(newText)
                return true
            }
        })

        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Both callbacks return true so the item may expand and collapse, and nothing
                // resets the filter on collapse.
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })
    }

    override fun onChatConversationClicked(chatConversation: ChatConversation) {
        OptixNavUtils.Connect.openChat(this, chatConversation)
    }

    private lateinit var fab: FloatingActionButton
    private lateinit var fragment: ChatConversationsListFragment
    private var searchItem: MenuItem? = null
    private var searchView: SearchView? = null

    companion object {
        /**
         * onActivityResult matches this code to recognise the directory picker's result.
         */
        const val REQUEST_CODE_PICK_MEMBER_TO_CHAT_WITH = 5
    }
}
