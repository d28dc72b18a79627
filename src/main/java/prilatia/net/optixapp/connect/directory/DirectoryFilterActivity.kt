package prilatia.net.optixapp.connect.directory

import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.OptixViewUtils

abstract class DirectoryFilterActivity : GenericActivity(), DirectoryListFragment.DirectoryClickListener {

    /**
     * Subclasses assign this in onCreate. While it is null, preloadListFragment silently drops
     * results.
     */
    var fragment: DirectoryListFragment? = null
    private var selectedLocationIds: List<Int> = emptyList()
    private var selectedSkills: List<String> = emptyList()
    private var searchString = ""

    override fun onPresenceChipClicked() {
        // Passes copies of the current selections and search text so the dialog opens with them
        // preselected and cannot change the activity's lists.
        PresenceFilterFragment.newInstance(ArrayList(selectedLocationIds), ArrayList(selectedSkills), searchString).show(supportFragmentManager, "presence_filter_dialog_fragment")
    }

    override fun onSkillChipClicked() {
        SkillsFilterFragment.newInstance(ArrayList(selectedLocationIds), ArrayList(selectedSkills), searchString).show(supportFragmentManager, "skills_filter_dialog_fragment")
    }

    /**
     * Only the two filter selections are reset. searchString is kept, so the next dialog still
     * receives the current query.
     */
    override fun onClearChipClicked() {
        selectedLocationIds = emptyList()
        selectedSkills = emptyList()
    }

    /**
     * Filter results come in here. The selections are stored so the next dialog opens with them,
     * then the list and selections go to the fragment, which uses them for chip state. Empty
     * defaults mean "no filter".
     */
    fun preloadListFragment(memberList: ArrayList<Member>, locationIds: List<Int> = emptyList(), skills: List<String> = emptyList()) {
        selectedLocationIds = locationIds
        selectedSkills = skills
        fragment?.showFilteredListOfMembers(memberList, locationIds, skills)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val searchItem = menu.findItem(R.id.action_search)
        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Returning false suppresses the collapse. Leaving the search box runs
                // onBackPressed instead, so closing search leaves the screen.
                onBackPressed()
                return false
            }
        })

        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView

        searchView.queryHint = "Search"

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false lets the SearchView handle submit itself. Filtering already
                // happens on every keystroke below.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The fragment is looked up again on every change. The text is recorded in
                // searchString so filter dialogs opened later receive it, then forwarded for
                // filtering.
                fragment = supportFragmentManager.findFragmentById(R.id.contentFragment) as DirectoryListFragment
                return if (fragment != null) {
                    searchString = newText
                    fragment?.filterResultsWithString(newText)
                    true
                } else {
                    false
                }
            }
        })

        OptixViewUtils.removeHorizontalLineFromSearchView(searchView)

        return true
    }

    override fun onMemberClicked(member: Member) {
        OptixNavUtils.Connect.showMemberProfile(this, member)
    }
}
