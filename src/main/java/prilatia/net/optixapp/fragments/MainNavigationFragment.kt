/*
 * Base for fragments shown as pages of the main navigation. Each subclass gives its navigation id
 * and title resource, may override content refresh and scroll state, and can reuse a helper that
 * smooth-scrolls a list. Shared deep-link paths are turned into navigation calls, with a browser
 * tab as the fallback for web links and a toast for anything else.
 */
package prilatia.net.optixapp.fragments

import android.os.Parcelable
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.activities.more.SettingsActivity
import prilatia.net.optixapp.connect.directory.DirectoryPickerActivity
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.venue.feedback.WorkspaceSelectorActivity

abstract class MainNavigationFragment : Fragment() {

    abstract val navigationId: Int

    @StringRes
    abstract fun getPageTitleResId(): Int

    open fun refreshContent(forceLoading: Boolean) {}

    open fun openSharedDeepLinks(linkUrl: String) {
        // Returns quietly when the fragment has no context, since every branch needs one; the
        // context!! below relies on this check.
        if (context == null) {
            return
        }

        // Matching is exact string equality, so a path with a trailing slash or a query string
        // falls through to the else branch. The past and future booking paths make the same call,
        // and only room versus desk changes between them.
        when (linkUrl) {
            "user/edit" -> startActivity(SettingsActivity.getStartingIntent(context!!))
            "user/profile" -> OptixNavUtils.Connect
                    .showMyProfileForResult(activity, 6)
            "user/payment-methods" -> OptixNavUtils.Payments.showAllPaymentMethods(context)
            "invoices" -> OptixNavUtils.Payments.showInvoices(context)
            "plans" -> OptixNavUtils.Organizations.showPlans(context)
            "teams" -> OptixNavUtils.Organizations.showTeamsOverView(context)
            "community/directory" -> OptixNavUtils.Connect.openDirectory(context)
            "community/directory/teams" -> OptixNavUtils.Organizations.showTeamDirectoryList(context)
            "bookings/room/future" ->
                OptixNavUtils.Bookings.showMyBookings(context, Workspace.BOOKING_TYPE_ROOM)
            "bookings/room/past" ->
                OptixNavUtils.Bookings.showMyBookings(context, Workspace.BOOKING_TYPE_ROOM)
            "bookings/desk/future" ->
                OptixNavUtils.Bookings.showMyBookings(context, Workspace.BOOKING_TYPE_DESK)
            "bookings/desk/past" ->
                OptixNavUtils.Bookings.showMyBookings(context, Workspace.BOOKING_TYPE_DESK)
            "messages" -> OptixNavUtils.Connect.openChatHistory(context)
            "messages/create" -> DirectoryPickerActivity.pick(activity!!, 5)
            "issues/create" -> OptixNavUtils.ReportIssue.selectIssue(context,
                    WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE)
            else -> if (linkUrl.isHttpUrl()) {
                OptixNavUtils.openChromeTab(activity, linkUrl)
            } else {
                // Reached for any unmatched path that isHttpUrl rejects, for example "invoice"
                // written without the s.
                Toast.makeText(context,
                        "Incorrect deep link url. Please contact the admin.",
                        Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Null by default; subclasses override it to expose their list's scroll state.
     */
    open val currentScrollState: Parcelable?
        get() = null

    protected fun smoothScrollTo(recyclerView: RecyclerView, position: Int) {
        // Throws ClassCastException if the list uses any other layout manager.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val smoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                // Snapping to start puts the target item at the top of the list instead of
                // scrolling only far enough to reveal it.
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
        smoothScroller.targetPosition = position
        layoutManager.startSmoothScroll(smoothScroller)
    }
}
