/*
 * Shows the home page as a list of groups, each with a header and a nested list of items, and
 * forwards taps to navigation or to the view model. The view model is attached while the fragment
 * is started and sends state back through the View methods: loading, errors, groups and check-in
 * status. Item clicks go through a HomepageItemsDelegateFactory that each GroupViewHolder
 * registers on its nested list. Link strings are routed by openSharedDeepLinks. A scroll state
 * passed to instance is restored once, when groups are first shown.
 */
package prilatia.net.optixapp.homepage.ui

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.GroupItem
import prilatia.net.optixapp.homepage.model.GroupLinkList
import prilatia.net.optixapp.homepage.model.LoadingGroup
import prilatia.net.optixapp.homepage.model.LoadingItem
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.model.sections.ActionsSection
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardArticleItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardProductsCollectionItemUIModel
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.handleErrors
import prilatia.net.optixapp.utilities.snackbar.SnackbarAction
import prilatia.net.optixapp.utilities.snackbar.showSnackbar
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * The home page: one row per group of the selected location, each with its items side by side.
 */
class HomepageFragment : MainNavigationFragment(), HomepageLifecycle.View {

    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var bookingsRepository: BookingsRepository
    @Inject lateinit var authManager: AuthManager
    @Inject lateinit var canvasMemoryCache: CanvasMemoryCache

    private lateinit var viewModel: HomepageLifecycle.ViewModel
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private val adapter = GroupsAdapter()
    private var factory: HomepageItemsDelegateFactory? = null
    private var checkIn: CheckIn? = null

    companion object {
        /**
         * Argument key for the layout manager's saved state, which is kept only until it has been
         * restored.
         */
        private const val POSITION = "scroll_y"

        @JvmStatic
        fun instance(scrollState: Parcelable?) = HomepageFragment().apply {
            arguments = Bundle().apply { putParcelable(POSITION, scrollState) }
        }
    }

    override val navigationId: Int
        get() = R.id.navigation_icon_1

    override fun getPageTitleResId() = R.string.main_navigation_item_home_title

    override val currentScrollState: Parcelable?
        get() = if (::recyclerView.isInitialized) recyclerView.layoutManager?.onSaveInstanceState() else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to happen first, because the view model is built from the injected
        // repositories.
        PrilatiaApplication.appComponent(activity).inject(this)
        viewModel = HomepageViewModel(venueRepository, userRepository, bookingsRepository)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_homepage, container, false)
        refreshLayout = v.findViewById(R.id.refreshLayout)
        // A pull to refresh always forces a reload.
        refreshLayout.setOnRefreshListener { refreshContent(true) }
        recyclerView = v.findViewById(R.id.groupsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        return v
    }

    override fun onStart() {
        super.onStart()
        // Attaching in onStart and detaching in onStop limits view callbacks to the started
        // period. By then onCreateView has already set up refreshLayout and recyclerView.
        viewModel.onViewAttached(this)
    }

    override fun onStop() {
        super.onStop()
        viewModel.onViewDetached()
    }

    override fun refreshContent(forceLoading: Boolean) {
        viewModel.getHomepageGroups(forceLoading)
    }

    override fun openSharedDeepLinks(linkUrl: String) {
        // Exact links are compared first, and canvas links are matched by prefix. Anything else
        // falls back to the base class.
        when {
            linkUrl == GroupLinkList.GROUP_LINK_BOOK_ROOM -> viewModel.bookRoom()
            linkUrl == GroupLinkList.GROUP_LINK_BOOK_DESK -> viewModel.bookDesk()
            linkUrl == GroupLinkList.GROUP_LINK_PRODUCTS_HOME || linkUrl == GroupLinkList.GROUP_LINK_PRODUCTS_COLLECTION -> viewModel.openProductsHome()
            linkUrl == GroupLinkList.GROUP_LINK_CHECK_IN -> checkInClicked()
            linkUrl == GroupLinkList.GROUP_LINK_VENUE_PROFILE -> viewModel.showSelectedVenueLocation()
            linkUrl == GroupLinkList.GROUP_LINK_WIFI_CONNECT -> startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            linkUrl.startsWith(GroupLinkList.GROUP_LINK_CANVAS) -> viewModel.openCanvasLink(linkUrl)
            else -> super.openSharedDeepLinks(linkUrl)
        }
    }

    /**
     * Checking in first asks to confirm, with its cost when the server states one.
     */
    private fun checkInClicked() {
        // A confirmation is shown only when a status is known, the user is not checked in, and the
        // status carries a message. Otherwise the check-in is toggled straight away.
        val message = checkIn?.takeUnless { it.checkedIn }?.message
        if (message == null) {
            viewModel.toggleCheckIn()
        } else {
            AlertDialog.Builder(requireContext()).setTitle(R.string.check_in).setMessage(message)
                .setPositiveButton(R.string.check_in) { _, _ -> viewModel.toggleCheckIn() }
                .setNegativeButton(R.string.apiError_Cancel, null)
                .show()
        }
    }

    /**
     * Action items without a target pass an empty string to openSharedDeepLinks. Blank items do
     * nothing.
     */
    private fun actionClicked(item: ActionItemUIModel) = when (item) {
        is ActionItemUIModel.CheckIn -> checkInClicked()
        is ActionItemUIModel.Action -> openSharedDeepLinks(item.linkTarget ?: "")
        is ActionItemUIModel.CanvasAction -> showCanvas(item.canvas)
        ActionItemUIModel.Blank -> Unit
    }

    /**
     * Adapts a lambda to the click listener interface for one item type.
     */
    private fun <T> listener(onClick: (T) -> Unit) = object : GroupItemRecyclerView.OnGroupItemClickListener<T> {
        override fun onItemClicked(item: T) = onClick(item)
    }

    /**
     * Builds the click wiring for every item kind. blockingFirst blocks the calling thread until
     * selectedLocationId emits, so the factory is tied to the location selected when it is
     * created.
     */
    private fun createFactory() = HomepageItemsDelegateFactory(
        object : GroupItemRecyclerView.GroupItemClickListener {
            // Plain item clicks are ignored, and only group links act.
            override fun onGroupItemClicked(item: GroupItem) {}
            override fun onGroupDeepLinkClicked(linkUrl: String) = openSharedDeepLinks(linkUrl)
        },
        listener(::actionClicked),
        listener { item: HomepageCardArticleItemUIModel -> openSharedDeepLinks(item.linkTarget ?: item.url ?: "") },
        listener { item: HomepageCardProductsCollectionItemUIModel ->
            OptixNavUtils.Products.openProductsCollectionHome(context, item.productCollectionId, item.title, item.description, item.image)
        },
        listener { item: WorkspaceItem -> viewModel.prepareBookingScheduler(item) },
        listener { item: BookingItem -> OptixNavUtils.Bookings.showBooking(context, item.booking, item.booking.bookingType) },
        canvasMemoryCache, authManager, venueRepository.selectedLocationId.blockingFirst()
    )

    override fun showFullScreenRefresh(refreshing: Boolean) {
        refreshLayout.isRefreshing = refreshing
        // A placeholder group with three loading items is shown only when nothing is displayed
        // yet, so refreshing over existing content keeps that content.
        if (refreshing && adapter.groups.isEmpty()) showGroups(listOf(LoadingGroup(List(3) { LoadingItem() })))
    }

    override fun showError(e: Throwable) {
        refreshLayout.isRefreshing = false
        // Only the loading placeholder is cleared, so groups already shown stay visible under the
        // error snackbar.
        if (adapter.groups.firstOrNull() is LoadingGroup) showGroups(emptyList())
        showSnackbar(R.string.homepage_load_error, SnackbarAction(R.string.apiError_Retry) { refreshContent(true) })
    }

    override fun showCheckInError(e: Throwable?) {
        val activity = activity as? GenericActivity ?: return
        // A null error is reported as a generic IllegalStateException. Outside a GenericActivity
        // nothing is shown.
        activity.handleErrors(e ?: IllegalStateException(), ApiErrorDialogButton(getString(R.string.apiError_OK), null))
    }

    override fun showHomepageGroups(groups: List<Group>) {
        // The factory is recreated for each result, so it takes the location selected now.
        factory = createFactory()
        showGroups(groups)
        // The saved position is applied after the adapter has data. It is then removed from the
        // arguments, so later reloads keep the user's current position.
        arguments?.getParcelable<Parcelable>(POSITION)?.let {
            recyclerView.layoutManager?.onRestoreInstanceState(it)
            arguments?.remove(POSITION)
        }
        // Reapplies the last known check-in status to the check-in items of the new groups,
        // without animation.
        checkIn?.let { showCheckInStatus(it, false) }
    }

    private fun showGroups(groups: List<Group>) {
        // The loading and error paths can show groups before showHomepageGroups has created a
        // factory.
        if (factory == null) factory = createFactory()
        adapter.groups = groups
        // The whole list is replaced and rebound rather than diffed.
        adapter.notifyDataSetChanged()
    }

    override fun showCheckInStatus(status: CheckIn?, animate: Boolean) {
        checkIn = status
        // Writes the status into every check-in item of every actions group. For a row that is
        // laid out and with animate set, the change is animated inside its nested list. Otherwise
        // the whole group row is rebound.
        adapter.groups.forEachIndexed { index, group ->
            (group as? ActionsSection)?.items?.forEachIndexed { position, item ->
                if (item is ActionItemUIModel.CheckIn) {
                    item.checkIn = status
                    val holder = recyclerView.findViewHolderForAdapterPosition(index) as? GroupViewHolder
                    if (animate && holder != null) holder.items.showCheckInChange(position) else adapter.notifyItemChanged(index)
                }
            }
        }
    }

    override fun openSpacesListing(bookingSpecId: Int, bookingType: String) {
        OptixNavUtils.Bookings.planBooking(context, bookingSpecId, bookingType)
    }

    override fun showCanvas(canvas: Canvas) {
        CanvasWebViewActivity.start(requireContext(), canvas)
    }

    override fun openProductsHome() {
        OptixNavUtils.Products.openProductsHome(context)
    }

    override fun openVenueProfile(venueLocation: VenueLocation) {
        OptixNavUtils.Venue.showVenueLocationProfile(context, venueLocation.locationId)
    }

    override fun openBookingScheduler(bookingSpecId: Int) {
        startActivity(BookingSchedulerActivity.getStartingIntent(context, bookingSpecId))
    }

    /**
     * Each row corresponds to one group, and there is a single view type.
     */
    private inner class GroupsAdapter : RecyclerView.Adapter<GroupViewHolder>() {
        var groups: List<Group> = emptyList()

        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_homepage_group, parent, false))

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) = holder.bind(groups[position])
    }

    private inner class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView = view.findTextView(R.id.titleTextView)
        val descriptionTextView = view.findTextView(R.id.descriptionTextView)
        val linkTextView = view.findTextView(R.id.linkTextView)
        val items: GroupItemRecyclerView = view.findViewById(R.id.groupRecyclerView)

        fun bind(group: Group) {
            show(titleTextView, group.title)
            show(descriptionTextView, group.description)
            val link = group.linkTarget
            // The link line shows the link text, or the target itself when there is no text, and
            // is hidden when the target is blank.
            show(linkTextView, if (link.isNullOrBlank()) null else group.linkText ?: link)
            // factory is read at click time, so the factory set for the current groups handles the
            // link.
            linkTextView.setOnClickListener { link?.let { factory?.itemClickListener?.onGroupDeepLinkClicked(it) } }
            // Each bind registers the current factory again, because a recycled holder may still
            // hold the one from an earlier load.
            items.registerDelegateFactory(factory)
            items.setGroup(group)
        }

        private fun show(textView: android.widget.TextView, text: String?) {
            textView.text = text
            // Null or blank text hides the view entirely, so empty header parts take no space.
            textView.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }
}
