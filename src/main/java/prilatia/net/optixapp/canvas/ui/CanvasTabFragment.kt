/*
 * Shows a web canvas inside a main navigation tab. Dependencies are injected in onCreate. Each new
 * view gets a fresh CanvasTabViewModel, which is attached in onStart and detached in onStop. The
 * view model calls showCanvas for each tab-bar canvas. That builds an authenticated URL and adds a
 * web fragment tagged "webview". Pull-to-refresh removes those fragments and asks the view model
 * to reload. Commands the page sends through its JavaScript bridge go to executeCanvasCommand
 * along with the shared canvas memory cache.
 */
package prilatia.net.optixapp.canvas.ui

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import javax.inject.Inject

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.appendUri
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.OptixWebViewFragment

class CanvasTabFragment : MainNavigationFragment(), CanvasTabLifecycle.View,
        OptixWebViewFragment.JavascriptFuncCallback {

    @Inject lateinit var authManager: AuthManager
    @Inject lateinit var userRepo: UserRepository
    @Inject lateinit var venueRepo: VenueRepository
    @Inject lateinit var bookingRepo: BookingsRepository
    @Inject lateinit var canvasMemoryCache: CanvasMemoryCache

    private lateinit var viewModel: CanvasTabLifecycle.ViewModel
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    companion object {
        private const val POSITION = "scroll_y"

        /**
         * Builds the fragment with the given scroll state stored in its arguments under POSITION.
         */
        @JvmStatic
        fun instance(scrollState: Parcelable?) =
                CanvasTabFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(POSITION, scrollState)
                    }
                }
    }

    override fun getPageTitleResId() = R.string.main_navigation_item_canvas_title
    override val navigationId: Int
        get() = 7890300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateView, which hands venueRepo to the view model and reads the
        // other injected fields later.
        PrilatiaApplication.appComponent(activity).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_canvas_tab, container, false)
        swipeRefreshLayout = v.findViewById(R.id.refreshLayout)
        swipeRefreshLayout.setOnRefreshListener { refreshContent(false) }
        val app = PrilatiaApplication.instance(activity)
        // Passing false as disableInitialLoading means this view model fetches the canvas list on
        // its first onStart.
        viewModel = CanvasTabViewModel(app, venueRepo, false)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Pairing attach with onStart and detach with onStop clears the view model's subscriptions
        // while stopped. An in-flight canvas fetch is cancelled rather than delivered to a hidden
        // fragment.
        viewModel.onViewAttached(this)
    }

    override fun onStop() {
        super.onStop()
        viewModel.onViewDetached()
    }

    override fun showError(e: Throwable) {
        swipeRefreshLayout.isRefreshing = false
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
    }

    override fun showFullScreenRefresh(refreshing: Boolean) {
        if (activity != null) {
            if (refreshing) {
                (activity as GenericActivity).showLoadingScreen()
            } else {
                (activity as GenericActivity).hideLoadingScreen(false)
            }
        }
    }

    override fun showCanvas(canvas: CanvasInfoQuery.AppCanvase) {
        // A null native_loading flag is treated as false.
        showWebFragment(canvas.url(), canvas.native_loading() ?: false)
    }

    private fun showWebFragment(url: String, nativeLoading: Boolean) {
        swipeRefreshLayout.isRefreshing = false
        if (url.isHttpUrl()) {
            val token = authManager.accessToken()
            // blockingFirst holds the calling thread until selectedLocationId emits its first
            // value.
            val locationId = venueRepo.selectedLocationId.blockingFirst()
            val fragment = OptixWebViewFragment
                    .canvasInstance(url.appendUri(token, locationId), nativeLoading)
            fragment.setCallback(this)
            // When the fragment is not attached to a manager, fragmentManager is null and nothing
            // is added.
            fragmentManager?.beginTransaction()
                    ?.add(R.id.fragment_container, fragment, "webview")
                    ?.commit()
        } else {
            Toast.makeText(context, R.string.CustomExtension_invalid_url, Toast.LENGTH_LONG).show()
        }
    }

    override fun onJavascriptFuncInvoked(json: String?) {
        // Requires an attached fragment, since context!! throws when context is null.
        executeCanvasCommand(context!!, canvasMemoryCache, json)
    }

    override fun onJavascriptFuncInvocationError() {
        Toast.makeText(context, R.string.action_cannot_be_performed, Toast.LENGTH_LONG).show()
    }

    override fun refreshContent(forceLoading: Boolean) {
        // commitNow removes the old web views synchronously, so they are gone before getTabCanvas
        // can add a new one. The cast is needed because getTabCanvas is not part of the ViewModel
        // interface.
        fragmentManager?.let { fm -> fm.fragments.filter { it.tag == "webview" }.forEach { fm.beginTransaction().remove(it).commitNow() } }
        (viewModel as? CanvasTabViewModel)?.getTabCanvas()
    }
}
