package prilatia.net.optixapp.connect.directory

import android.os.Bundle
import android.view.Menu

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.OptixNavUtils

/**
 * Base class for the directory screens. It holds the selected location ids, skills and search
 * text, passes them to the filter dialogs, and pushes filter results and search text into the list
 * fragment.
 */
class DirectoryActivity : DirectoryFilterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_directory)

        setupDefaultToolbar(R.string.activityCommunity_page_directory)

        // Reuses a DirectoryListFragment already attached to R.id.contentFragment, such as one the
        // fragment manager restored after recreation. A new one is added only when none is found,
        // so two lists are never stacked.
        fragment = supportFragmentManager.findFragmentById(R.id.contentFragment) as? DirectoryListFragment

        if (fragment == null) {
            fragment = DirectoryListFragment.instance()
            supportFragmentManager.beginTransaction().add(R.id.contentFragment, fragment!!).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is inflated before calling super because
        // DirectoryFilterActivity.onCreateOptionsMenu looks up R.id.action_search in this menu to
        // wire the SearchView. Reversing the order would leave that item missing.
        menuInflater.inflate(R.menu.action_menu_search, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onMemberClicked(member: Member) {
        // Opens the tapped member's profile screen.
        OptixNavUtils.Connect.showMemberProfile(this, member)
    }
}
