/*
 * Builds and shows the app's menu page in one RecyclerView. It keeps two row lists: an account
 * list, and a sectioned navigation list with a user header and a version footer. Taps are routed
 * by row type and title to activities, navigation helpers or the view model. Dependencies are
 * injected in onCreate, and onCreateView creates the view model, the list and the first menu.
 * onStart/onStop attach and detach this view so the view model can call back into the
 * MenuLifecycle.View methods here. The header row swaps between the two lists, tracked by
 * isShowingNavItems, and scroll position comes in through the "scroll_y" argument and goes out
 * through currentScrollState.
 */
package prilatia.net.optixapp.menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.more.PrivacyPolicyActivity
import prilatia.net.optixapp.activities.more.SettingsActivity
import prilatia.net.optixapp.activities.more.TermsOfServiceActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.beacons.BeaconsRepository
import prilatia.net.optixapp.beacons.monitoring.PresenceSettingsActivityDelegate
import prilatia.net.optixapp.beacons.ui.BeaconsTestingActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity
import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity
import prilatia.net.optixapp.connect.UserProfileViewActivity
import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.dataModels.ExtensionLink
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.menu.adapter.DrawerRecyclerViewAdapter
import prilatia.net.optixapp.menu.adapter.NavigationItem
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.ui.MyPrivateDetailActivity
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.feedback.WorkspaceSelectorActivity
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class MenuFragment : MainNavigationFragment(), MenuLifecycle.View {

    /**
     * Filled by the inject call in onCreate and first read in onCreateView, so none of these
     * repositories may be touched before onCreate has run.
     */
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var bookingRepository: BookingsRepository
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var beaconsRepository: BeaconsRepository
    @Inject lateinit var connectRepository: ConnectRepository
    @Inject lateinit var paymentRepository: PaymentRepository
    @Inject lateinit var plansRepository: PlansRepository

    /**
     * Created in onCreateView, not onCreate, so any call that reaches it before the view exists
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: MenuLifecycle.ViewModel

    /**
     * Created in onCreateView, attached in onResume only when an authenticated user exists, and
     * detached in onPause.
     */
    private lateinit var settingsDelegate: PresenceSettingsActivityDelegate

    private lateinit var menuRecyclerView: RecyclerView
    /**
     * Holds the header, the flattened sections, the footer and an optional active-booking row. The
     * same instance is handed to each new adapter and to swapItems, so it is cleared and refilled
     * rather than replaced.
     */
    private var mNavItems = ArrayList<NavigationItem>()
    /**
     * Account rows shown after the header is tapped: header, profile, private detail, settings,
     * optional switch venue, then logout.
     */
    private var mUserItems = ArrayList<NavigationItem>()
    private var adapter: DrawerRecyclerViewAdapter? = null

    /**
     * True while the adapter shows mNavItems. profileButtonClicked flips it, and
     * buildNavigationMenu resets it because it always installs an adapter over mNavItems.
     */
    private var isShowingNavItems = true
    private var user: User? = null
    /**
     * Set by buildDrawerMenu before buildNavigationMenu puts it in the footer; it keeps its
     * previous value (empty on first build) if the package lookup throws.
     */
    private var versionName = ""

    /**
     * Request code used both for the profile screen and the private detail screen;
     * onActivityResult reacts only to this code.
     */
    val RESULT_CODE_PROFILE: Int = 1
    val RESULT_CODE_MAKE_ROOM_BOOKING: Int = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // dagger injection
        PrilatiaApplication.appComponent(activity).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_menu, container, false)
        val app = PrilatiaApplication.instance(activity)

        // Built from the injected repositories, which is why injection must already have happened
        // in onCreate.
        viewModel = MenuViewModel(app, connectRepository, bookingRepository, userRepository, venueRepository, paymentRepository, plansRepository)

        // The list's layout manager is what saves and restores scroll state here and in
        // buildNavigationMenu.
        menuRecyclerView = fragmentView.findViewById<RecyclerView>(R.id.navList)
        menuRecyclerView.layoutManager = LinearLayoutManager(activity)
        // Colour for the spacing decoration between rows; context!! throws if the fragment is not
        // attached, which cannot happen during onCreateView.
        val whiteSmoke = ContextCompat.getColor(context!!, R.color.white_smoke)
        menuRecyclerView.addItemDecoration(DrawerRecyclerViewAdapter.SpaceDecorator(whiteSmoke))

        if (activity is HomeActivity) {
            (activity as HomeActivity).displayFragmentSeparatorView(true)
        }

        // Read before buildDrawerMenu so the header row has the user's id, name, email and image;
        // with no user it falls back to -1 and empty strings.
        user = APIAuthService.getAuthenticatedUser(context)
        settingsDelegate = PresenceSettingsActivityDelegate()

        buildDrawerMenu()
        // The menu above is built from the extensions and canvases the view model holds at that
        // moment; anything it obtains later appears only after buildNavigationMenu runs again.
        viewModel.getExtensionsFromServer()

        return fragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (activity != null && activity is HomeActivity) {
            // Scroll state passed in through instance(); it is read here but applied only in the
            // posted block below.
            val state = arguments?.getParcelable<Parcelable>("scroll_y")

            // Posting defers the app bar change and the scroll restore until after the list has
            // been set up. activity is checked again inside because the fragment may have been
            // detached before the block runs.
            menuRecyclerView.post {
                if (activity != null){
                    (activity as HomeActivity).changeAppBarLayout()

                    val layoutManager = menuRecyclerView.layoutManager
                    layoutManager?.onRestoreInstanceState(state)
                }
            }
        }

    }

    override fun onStart() {
        super.onStart()

        // Attaching in onStart and detaching in onStop limits view model callbacks to the started
        // period of the fragment.
        viewModel.onViewAttached(this)
    }

    override fun onStop() {
        super.onStop()

        viewModel.onViewDetached()
    }

    override fun onResume() {
        super.onResume()

        // Re-read on every resume so changes made in the profile or settings screens show up. With
        // no authenticated user, the delegate is not attached and the stored user is kept.
        val authUser: User? = APIAuthService.getAuthenticatedUser(context)
        authUser?.let {
            user = authUser

            // Either callback recomputes the presence warning count, but only when the beacons
            // feature is on and the delegate is still attached.
            settingsDelegate.onAttach(activity, object : PresenceSettingsActivityDelegate.Callback {

                override fun onLocationStateChanged(locationEnabled: Boolean) {
                    if (Features.with(context).hasFeature("feature.beacons") && settingsDelegate.isAttached()) showPresenceSettingsCount(settingsDelegate.getDeviceSettingsProblemsCount())
                }

                override fun onBluetoothStateChanged(isOn: Boolean) {
                    if (Features.with(context).hasFeature("feature.beacons") && settingsDelegate.isAttached()) showPresenceSettingsCount(settingsDelegate.getDeviceSettingsProblemsCount())
                }
            })
            settingsDelegate.getLocationServicesStatus()
        }
    }

    override fun onPause() {
        super.onPause()
        settingsDelegate.onDetach(activity)
    }

    /**
     * Saved from outside to restore this page later; it throws if read before onCreateView assigns
     * menuRecyclerView.
     */
    override val currentScrollState: Parcelable? get() {
        return menuRecyclerView.layoutManager?.onSaveInstanceState()
    }

    /**
     * Rebuilds the account list from the current user, refreshes versionName, then rebuilds the
     * navigation list, so both lists always show the same user.
     */
    private fun buildDrawerMenu() {
        // Header item showing the user (first)
        mUserItems.clear()
        // Type 2 marks the header; navigationItemClicked turns a type 2 tap into a list swap, so
        // this row toggles back to the navigation list.
        mUserItems.add(
                NavigationItem(
                        2,
                        "",
                        -1,
                        true,
                        true,
                        true,
                        user?.userId ?: -1,
                        user?.firstname ?: "",
                        user?.lastname ?: "",
                        user?.email ?: "",
                        user?.imageLgPath ?: ""
                ))

        // Titles double as click keys: navigationItemClicked(title) compares them with the same
        // string resources, so a row's text and its action stay tied together.
        mUserItems.add(NavigationItem(1, getString(R.string.drawer_item_your_profile), R.drawable.ic_profile, true, false, false))
        mUserItems.add(NavigationItem(1, getString(R.string.drawer_item_your_private_detail), R.drawable.ic_invitees, false, false, false))
        mUserItems.add(NavigationItem(1, getString(R.string.drawer_item_settings), R.drawable.ic_settings, false, false, false))
        // Only container-enabled apps get this row; tapping it calls GenericActivity.switchVenue.
        if (venueRepository.isOptixContainer()) {
            // If app is container-enabled Add switch venue button.
            mUserItems.add(NavigationItem(1, getString(R.string.drawer_item_switch_venue), R.drawable.ic_settings1, false, false, false))
        }
        mUserItems.add(NavigationItem(1, getString(R.string.drawer_item_logout), R.drawable.ic_logout, false, true, true))

        // Version lookup for the footer; any exception is only logged. If packageInfo were null,
        // the template would still give "Version: null".
        try {
            val packageManager = context?.packageManager
            val packageInfo = packageManager?.getPackageInfo(context?.packageName, 0)
            versionName = "Version: ${packageInfo?.versionName}"
        } catch (e: Exception) {
            Log.d("Exception: ", e.toString())
        }

        buildNavigationMenu()
    }

    /**
     * Builds five sections, flattens them between a header and a footer, and installs a new
     * adapter while keeping the scroll position.
     */
    override fun buildNavigationMenu() {
        // An anonymous ArrayList subclass whose init block fills the sections as soon as it is
        // constructed.
        val dataList = object : ArrayList<ArrayList<NavigationItem>>() {

            // Initializer block
            init {
                // Menu item
                val spaceItems = ArrayList<NavigationItem>()
                val moreCanvasItems = ArrayList<NavigationItem>()
                val usersItems = ArrayList<NavigationItem>()
                val helpItems = ArrayList<NavigationItem>()
                val legalItems = ArrayList<NavigationItem>()

                // Each row appears only when the venue has the matching feature; room and desk
                // each add a booking row and a "my bookings" row.
                if (Features.with(context).hasFeature("feature.room"))
                    spaceItems.add(NavigationItem(1, getString(R.string.drawer_item_book_a_room), R.drawable.ic_room, false, false, false))

                if (Features.with(context).hasFeature("feature.desk"))
                    spaceItems.add(NavigationItem(1, getString(R.string.drawer_item_desk), R.drawable.ic_desk, false, false, false))

                if (Features.with(context).hasFeature("feature.room"))
                    spaceItems.add(NavigationItem(1, getString(R.string.drawer_item_my_room_bookings), R.drawable.ic_room_bookings, false, false, false))

                if (Features.with(context).hasFeature("feature.desk"))
                    spaceItems.add(NavigationItem(1, getString(R.string.drawer_item_my_desk_bookings), R.drawable.ic_list, false, false, false))

                if (Features.with(context).hasFeature("feature.products"))
                    spaceItems.add(NavigationItem(1, getString(R.string.drawer_item_purchases), R.drawable.ic_room_bookings, false, false, false))

                // One row per canvas, titled by title() or "" when it is null; a click finds the
                // canvas again by comparing titles.
                val iterator: Iterator<CanvasInfoQuery.AppCanvase> = viewModel.getMoreCanvasList().iterator()
                while (iterator.hasNext()) {
                    val canvas = iterator.next()
                    moreCanvasItems.add(NavigationItem(1, canvas.title() ?: "", R.drawable.ic_link, false, false, false))
                }

                // Extension rows share the canvas section and the same link icon; they follow the
                // canvases.
                val extensions: List<ExtensionLink> = viewModel.getExtensions()
                for (i in 0 until extensions.size) {
                    val extension = extensions.get(i)
                    moreCanvasItems.add(NavigationItem(1, extension.title, R.drawable.ic_link, false, false, false))
                }

                if (Features.with(context).hasFeature("feature.teams"))
                    usersItems.add(NavigationItem(1, getString(R.string.drawer_item_team), R.drawable.ic_dark_capacity, false, false, false))

                if (Features.with(context).hasFeature("feature.plans"))
                    usersItems.add(NavigationItem(1, getString(R.string.drawer_item_plans), R.drawable.ic_plan, false, false, false))

                // The speciality hides both payment rows. Otherwise invoices are always shown and
                // payment methods only if the venue has any. For example, a venue with no payment
                // methods gets just the invoices row.
                if (!Specialities.with(context).hasSpeciality("speciality.payment_methods_disabled")) {
                    if (VenueSettings.with(context).hasAnyPaymentMethods())
                        usersItems.add(NavigationItem(1, getString(R.string.drawer_item_payment_methods), R.drawable.ic_payment_methods, false, false, false))
                    usersItems.add(NavigationItem(1, getString(R.string.drawer_item_invoices), R.drawable.ic_invoices, false, false, false))
                }

                if (Features.with(context).hasFeature("feature.report_issues"))
                    helpItems.add(NavigationItem(1, getString(R.string.drawer_item_report_issue), R.drawable.ic_report_issue, false, false, false))

                helpItems.add(NavigationItem(1, getString(R.string.drawer_item_faq), R.drawable.ic_faq, false, false, false))

                // Comparing with false shows contact host only for a non-null user who is not an
                // admin of the current venue; a null user gives null and hides it.
                if (user?.isVenueAdmin(APIVenueService.venue) == false)
                    helpItems.add(NavigationItem(1, getString(R.string.drawer_item_contact_host), R.drawable.ic_contact_host, false, false, false))

                legalItems.add(NavigationItem(1, getString(R.string.drawer_item_terms_of_service), R.drawable.ic_terms, false, false, false))
                legalItems.add(NavigationItem(1, getString(R.string.drawer_item_privacy_policy), R.drawable.ic_locked, false, false, false))

                if (Features.with(context).hasFeature("feature.beacons"))
                    legalItems.add(NavigationItem(1, getString(R.string.drawer_item_beacons), R.drawable.ic_bluetooth_menu, false, false, false))

                // Insertion order fixes display order; an empty section contributes no rows and no
                // borders.
                add(spaceItems)
                add(moreCanvasItems)
                add(usersItems)
                add(helpItems)
                add(legalItems)
            }
        }

        mNavItems.clear()

        // Same header as in mUserItems, so a header tap works from either list.
        mNavItems.add(
                NavigationItem(
                        2,
                        "",
                        -1,
                        true,
                        true,
                        true,
                        user?.userId ?: -1,
                        user?.firstname ?: "",
                        user?.lastname ?: "",
                        user?.email ?: "",
                        user?.imageLgPath ?: ""

                ))

        // Marks the first and last row of each section for the adapter's styling. In a three-row
        // section, index 0 is first and index 2 is last with a bottom border; a one-row section
        // gets both flags on the same item.
        for (row in dataList) {
            for ((index, navItem) in row.withIndex()) {
                if (index == 0) navItem.isFirstSectionRow = true

                if (index == row.size - 1) {
                    navItem.isLastSectionRow = true
                    navItem.showSectionBottomBorder = true
                }

                mNavItems.add(navItem)
            }
        }

        // Footer item showing the app version
        mNavItems.add(NavigationItem(3, versionName, -1, false, false, false))

        // Add extra view if user having Active Booking
        if (activity is ActiveBookingActivity && activity is HomeActivity) {
            // The extra type 4 row is added only when the activity is both an
            // ActiveBookingActivity and a HomeActivity and reports an active booking.
            if ((activity as ActiveBookingActivity).hasActiveBooking()) {
                mNavItems.add(NavigationItem(4, versionName, -1, false, false, false))
            }
        }

        // context!! requires the fragment to be attached whenever this rebuild runs, including
        // rebuilds started from the view model.
        adapter = DrawerRecyclerViewAdapter(context!!, mNavItems)
        adapter?.setMenuItemClickListener(object : DrawerRecyclerViewAdapter.MenuItemClickListener {
            override fun onItemClick(item: NavigationItem) {
                navigationItemClicked(item)
            }
        })

        val scrollState = menuRecyclerView.layoutManager?.onSaveInstanceState() // a new adapter would reset the scroll state
        menuRecyclerView.adapter = adapter
        isShowingNavItems = true
        // Restored after the adapter is set, because setting the adapter is what would lose the
        // position.
        menuRecyclerView.layoutManager?.onRestoreInstanceState(scrollState)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Routes by row type: 2 swaps lists, 3 is the version footer, and 1 is matched by title. Any
     * other type, such as the active-booking row, does nothing here.
     */
    private fun navigationItemClicked(navModel: NavigationItem) {
        if (navModel.type == 2)
            profileButtonClicked()
        else if (navModel.type == 3) {
            val email = APIAuthService.getCachedEmailAddress(context)
            // A footer tap opens the beacon testing screen only for accounts whose cached email
            // ends with this suffix; for anyone else it does nothing.
            if (email.endsWith("staff.example"))
                startActivity(Intent(context, BeaconsTestingActivity::class.java))
        } else if (navModel.type == 1) {
            navigationItemClicked(navModel.title)
        }

    }

    /**
     * Swaps the adapter's rows in place. For example, with the navigation list showing, the first
     * tap shows mUserItems and sets the flag to false, and the next tap swaps back.
     */
    private fun profileButtonClicked() {
        adapter?.swapItems(if (isShowingNavItems) mUserItems else mNavItems)
        adapter?.notifyDataSetChanged()

        if (adapter != null) {
            menuRecyclerView.adapter = adapter
            menuRecyclerView.refreshDrawableState()
        }

        isShowingNavItems = !isShowingNavItems
    }

    /**
     * Compares the tapped title with localized strings, and the first matching branch wins. A
     * canvas or extension whose title equals a built-in item's text therefore triggers the
     * built-in action.
     */
    private fun navigationItemClicked(title: String) {
        when {
            title == getString(R.string.drawer_item_faq) -> pushFaqActivity()
            title == getString(R.string.drawer_item_terms_of_service) -> pushTermsActivity()
            title == getString(R.string.drawer_item_privacy_policy) -> pushPrivacyActivity()
            title == getString(R.string.drawer_item_beacons) -> OptixNavUtils.Misc.showPresenceStatus(context)
            title == getString(R.string.drawer_item_report_issue) -> OptixNavUtils.ReportIssue.selectIssue(context, WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE)
            title == getString(R.string.drawer_item_my_room_bookings) -> OptixNavUtils.Bookings.showMyBookings(context, Workspace.BOOKING_TYPE_ROOM)
            title == getString(R.string.drawer_item_my_desk_bookings) -> OptixNavUtils.Bookings.showMyBookings(context, Workspace.BOOKING_TYPE_DESK)
            title == getString(R.string.drawer_item_purchases) -> OptixNavUtils.Products.showPurchases(context)
            title == getString(R.string.drawer_item_payment_methods) -> OptixNavUtils.Payments.showAllPaymentMethods(context)
            title == getString(R.string.drawer_item_invoices) -> OptixNavUtils.Payments.showInvoices(context)
            // Does nothing without a selected venue location; shows a toast when the location has
            // no host, otherwise opens a chat with the host.
            title == getString(R.string.drawer_item_contact_host) -> {
                val venueLocation = VenueLocation.getSelectedVenueLocation(context)
                venueLocation?.let {
                    val host = venueLocation.host
                    when (host) {
                        null -> Toast.makeText(context, "This organization has not set their venue host", Toast.LENGTH_LONG).show()
                        else -> OptixNavUtils.Connect.openChat(context, host.userId, host.fullName, host.roundImage, true)
                    }
                }
            }
            title == getString(R.string.drawer_item_team) -> OptixNavUtils.Organizations.showTeamsOverView(context)
            title == getString(R.string.drawer_item_plans) -> OptixNavUtils.Organizations.showPlans(context)
            title == getString(R.string.drawer_item_desk) -> bookDesk()
            title == getString(R.string.drawer_item_book_a_room) -> bookRoom()
            title == getString(R.string.drawer_item_logout) -> if (activity is GenericActivity) (activity as GenericActivity).logout()
            title == getString(R.string.drawer_item_your_profile) -> pushProfileActivity()
            title == getString(R.string.drawer_item_your_private_detail) -> pushPrivateDetailActivity()
            title == getString(R.string.drawer_item_settings) -> pushSettingsActivity()
            title == getString(R.string.drawer_item_switch_venue) -> if (activity is GenericActivity) (activity as GenericActivity).switchVenue()
            else -> {
                // Remaining titles come from canvases or extensions. Every entry with a matching
                // title is opened, so duplicate titles open several screens.
                if (viewModel.getExtensions().isEmpty() && viewModel.getMoreCanvasList().isEmpty()) return

                val extensions: List<ExtensionLink> = viewModel.getExtensions()
                for (extension in extensions) {
                    if (title == extension.title) {
                        OptixNavUtils.Misc.openCustomExtensions(context, extension.url, extension.title)
                    }
                }

                val iterator: Iterator<CanvasInfoQuery.AppCanvase> = viewModel.getMoreCanvasList().iterator()
                while (iterator.hasNext()) {
                    val canvas = iterator.next()
                    if (title == canvas.title()) {
                        val url = canvas.url()
                        val canvasTitle = canvas.title()
                        // A null native_loading flag is treated as false.
                        val nativeLoading = canvas.native_loading() ?: false
                        val token = canvas.personal_token()

                        // Each canvas opens in its web view screen with its url, title, loading
                        // flag and personal token.
                        CanvasWebViewActivity.start(context!!, Canvas(url, canvasTitle, nativeLoading, token))
                    }
                }
            }
        }
    }

    /**
     * Reloads the user from the auth service and rebuilds both lists. If no user is returned, the
     * previous user and menu stay as they are.
     */
    override fun showProfileAvatar() {
        val user = APIAuthService.getAuthenticatedUser(context)
        user?.let {
            this.user = it
            buildDrawerMenu()
        }
    }

    /**
     * Stores every badge count on the adapter, recomputes the presence warning count from the
     * device settings, then refreshes the list once more.
     */
    override fun updateWarningBadgesCount(unreadMessages: Int, overdueInvoices: Int, pendingPlans: Int, unverifiedPayment: Boolean) {
        adapter?.unreadMessagesCount = (unreadMessages)
        adapter?.overdueInvoicesCount = (overdueInvoices)
        adapter?.pendingPlansCount = (pendingPlans)
        adapter?.unverifiedItemWarning = (unverifiedPayment)
        showPresenceSettingsCount(settingsDelegate.getDeviceSettingsProblemsCount(context))
        adapter?.notifyDataSetChanged()
    }

    /**
     * Public so the settings delegate callbacks in onResume can update the presence item's warning
     * count.
     */
    fun showPresenceSettingsCount(presenceSettingsWarnings: Int) {
        adapter?.setPresenceItemCount(presenceSettingsWarnings)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Room and desk booking are handled by the view model; this view only opens listings when
     * openSpacesListing is called.
     */
    fun bookRoom() {
        viewModel.bookRoom()
    }

    fun bookDesk() {
        viewModel.bookDesk()
    }

    private fun pushFaqActivity() {
        OptixNavUtils.Misc.openCustomExtensions(context, "https://help.example/app-faqs", "FAQ")
    }

    private fun pushTermsActivity() {
        startActivity(Intent(context, TermsOfServiceActivity::class.java))
    }

    private fun pushPrivacyActivity() {
        startActivity(Intent(context, PrivacyPolicyActivity::class.java))
    }

    /**
     * Opens the profile screen with both a User and a Member built from it; the three nulls are
     * Member fields the user does not supply. It does nothing when there is no user.
     */
    private fun pushProfileActivity() {
        user?.let {
            val member: Member = Member(
                    it.memberId, it.userId, it.firstname, it.lastname, it.email, it.imageLgPath,
                    null, null, null, it.company, it.title, it.city
            )
            val intent = Intent(context, UserProfileViewActivity::class.java)
            intent.putExtra("User", it as Parcelable)
            intent.putExtra("Member", member as Parcelable)
            startActivityForResult(intent, RESULT_CODE_PROFILE)
        }
    }

    private fun pushPrivateDetailActivity() {
        startActivityForResult(Intent(context, MyPrivateDetailActivity::class.java), RESULT_CODE_PROFILE)
    }

    private fun pushSettingsActivity() {
        val intent = Intent(context, SettingsActivity::class.java)
        // When there is no user, the nullable cast passes a null "User" extra instead of throwing.
        intent.putExtra("User", user as Parcelable?)
        startActivity(intent)
    }

    override fun openSpacesListing(bookingSpecId: Int, bookingType: String) {
        OptixNavUtils.Bookings.planBooking(context, bookingSpecId, bookingType)
    }

    /**
     * Reacts only to an OK result from the profile request code carrying a "user" extra.
     * showProfileAvatar then reloads the user from the auth service, which replaces the value just
     * read whenever that service returns a user.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RESULT_CODE_PROFILE && resultCode == Activity.RESULT_OK) {
            data?.let {
                if (it.hasExtra("user")) {
                    user = it.getParcelableExtra("user") as User?
                    showProfileAvatar()
                }
            }
        }
    }

    /**
     * Identifies this page's navigation icon to the base navigation fragment.
     */
    override val navigationId: Int get() {
        return R.id.navigation_icon_4
    }

    override fun getPageTitleResId(): Int {
        return R.string.main_navigation_item_menu_title
    }

    companion object {

        /**
         * Factory that stores an optional scroll state under "scroll_y"; onActivityCreated
         * restores it once the list is laid out.
         */
        @JvmStatic
        fun instance(scrollY: Parcelable?): MenuFragment {

            val args = Bundle()
            args.putParcelable("scroll_y", scrollY)

            val fragment = MenuFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
