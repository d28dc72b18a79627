/*
 * Lists the venues found for the chosen place through a VenueSelectorViewModel built here from
 * injected repositories. The view model is attached in onResume and detached in onPause. A search
 * runs on every resume and on pull-to-refresh, and results come back through showVenues. Tapping a
 * venue either opens its custom terms first or asks the view model for the next step, which
 * arrives in showNextActivity and is handed to the shared login flow.
 */
package prilatia.net.optixapp.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.more.CustomTermsActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Venues near the city picked in the city search ("longitude", "latitude" extras) that the user
 * has not joined yet; picking one goes on as in the venue list.
 */
class SearchVenueActivity : LoginFlowActivity(), VenueSelectorLifecycle.View {

    @Inject lateinit var app: PrilatiaApplication
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var paymentRepository: PaymentRepository
    @Inject lateinit var plansRepository: PlansRepository
    @Inject lateinit var authManager: AuthManager

    private lateinit var viewModel: VenueSelectorLifecycle.ViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    /**
     * Holds the venue whose custom terms screen is open, so that onActivityResult can continue
     * with it once the terms are accepted.
     */
    private var selectedVenue: VenueListItem? = null

    /**
     * The adapter returns null for the separator row or a stale position (getChildAdapterPosition
     * gives -1), so those taps do nothing.
     */
    private val itemClickListener = View.OnClickListener { view ->
        val venue = (recyclerView.adapter as VenueListAdapter).getItemFromPosition(recyclerView.getChildAdapterPosition(view))
                ?: return@OnClickListener
        // Terms come first only for a venue with no request yet (timestamp 0 or less) whose
        // membership has requireCustomTerms equal to 1. A venue with any positive timestamp goes
        // straight to the next step.
        if (venue.requestedTimestamp <= 0 && venue.membership.requireCustomTerms == 1) {
            selectedVenue = venue
            OptixNavUtils.Misc.openCustomTerms(this, venue.venueId)
        } else {
            viewModel.openNextActivity(venue.venueId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_venue_list)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar(getString(R.string.SearchVenueActivity_title))

        // The view model is created by hand from the injected fields, so inject must run first.
        // Reading an unset lateinit field throws.
        viewModel = VenueSelectorViewModel(app, venueRepository, userRepository, paymentRepository, plansRepository, authManager)
        viewModel.initState(intent)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = VenueListAdapter(this, itemClickListener)
        refreshLayout = findViewById(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener { viewModel.searchVenues() }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        viewModel.searchVenues()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onBackPressed() {
        // Back is ignored while the view model is loading a full venue.
        if (!viewModel.isLoadingFullVenue()) super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // onActivityResult runs before onResume, while the view is still detached from onPause.
        // Attaching here lets openNextActivity's callbacks reach this activity.
        viewModel.onViewAttached(this)
        if (resultCode == Activity.RESULT_OK && requestCode == CustomTermsActivity.CUSTOM_TERMS_RESULT) {
            // If no terms screen was opened from this list, selectedVenue is null and nothing
            // happens.
            selectedVenue?.let { viewModel.openNextActivity(it.venueId) }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showRefreshing(refreshing: Boolean) {
        refreshLayout.isRefreshing = refreshing
    }

    override fun showVenues(venues: List<VenueListItem>) {
        showRefreshing(false)
        (recyclerView.adapter as VenueListAdapter).setVenues(venues)
        // An empty result still clears the old rows, and a toast explains why.
        if (venues.isEmpty()) Toast.makeText(this, R.string.SearchVenueActivity_no_venues, Toast.LENGTH_LONG).show()
    }

    override fun showNextActivity(loginUserStatus: LoginUserStatus) {
        // The e-mail comes from the cache, or is empty if none is cached. The logged-in state is
        // read from AuthManager at this moment.
        showNextLoginFlow(loginUserStatus, APIAuthService.getCachedEmailAddress(this) ?: "", null, authManager.isLoggedIn, true)
    }

    override fun getOnBoardingExtraAssets() {
        viewModel.getOnBoardingExtraAssets()
    }

    override fun loginWithSocial() {
        viewModel.loginWithSocial()
    }

    override fun showError(code: Int, message: String?, detail: String?) {
        showRefreshing(false)
        // The spinner and loading screen are cleared even when the toast is skipped because the
        // activity is not resumed.
        hideLoadingScreen(false)
        if (isActivityResumed) Toast.makeText(this, "$message. $detail", Toast.LENGTH_LONG).show()
    }
}
