/*
 * Lets the user pick one member from the directory and hands it back to the caller as a Parcelable
 * extra under EXTRA_PICKED_MEMBER with RESULT_OK. It reuses the filter activity base with a list
 * that hides the filter chips, and finishes on the first member tap.
 */
package prilatia.net.optixapp.connect.directory

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu

import prilatia.net.optixapp.R

/**
 * Picks a member from the directory; the member comes back under EXTRA_PICKED_MEMBER.
 */
class DirectoryPickerActivity : DirectoryFilterActivity() {

    companion object {
        const val EXTRA_PICKED_MEMBER = "picked_member"

        @JvmStatic
        fun pick(activity: Activity, requestCode: Int) =
                activity.startActivityForResult(Intent(activity, DirectoryPickerActivity::class.java), requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_directory)
        setupDefaultToolbar(R.string.directory_pick_member_title)
        // Adding only on first creation avoids laying a second list over the one the fragment
        // manager restores.
        if (savedInstanceState == null) {
            fragment = DirectoryListFragment.instance(false)
            supportFragmentManager.beginTransaction().add(R.id.contentFragment, fragment!!).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_menu_search, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onMemberClicked(member: Member) {
        // Member is Parcelable, which lets it ride in the result intent.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PICKED_MEMBER, member))
        finish()
    }
}
