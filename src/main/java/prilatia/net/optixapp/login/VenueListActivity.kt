/*
 * Shows the venues a user can enter during login and passes loading and navigation to a
 * VenueSelectorViewModel. The activity attaches itself to the view model in onResume and detaches
 * it in onPause, and the view model reports back through the View callbacks such as showVenues,
 * showNextActivity and showError. Tapping a venue either continues straight away or first opens a
 * custom-terms screen; onActivityResult then continues with the venue remembered in selectedVenue.
 * Back presses go through a fixed order of checks: login state, a persisted switching venue id,
 * whether the full venue is still loading, and network mode.
 */
package prilatia.net.optixapp.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.more.CustomTermsActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.DelayedSwipeRefresh
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

class VenueListActivity : LoginFlowActivity(), VenueSelectorLifecycle.View {

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var venueRepository: VenueRepository

    @Inject
    lateinit var plansRepository: PlansRepository

    @Inject
    lateinit var paymentRepository: PaymentRepository

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var app: PrilatiaApplication


    /**
     * Created in onCreate, so any View callback that arrives before onCreate would hit an
     * uninitialised lateinit.
     */
    lateinit var viewModel: VenueSelectorLifecycle.ViewModel

    lateinit var recyclerView: RecyclerView

    lateinit var nextButton: DoneButtonLayout

    /**
     * Wraps refreshLayout with the arguments 200 and 800, and showRefreshing always goes through
     * this wrapper instead of the raw layout.
     */
    lateinit var swipeToRefresh: DelayedSwipeRefresh

    /**
     * Maps the tapped row to its adapter position and item, and ignores a null item. A venue with
     * requestedTimestamp > 0 goes straight on. Otherwise, requireCustomTerms == 1 routes through
     * the terms screen and any other value goes straight on.
     */
    private val itemClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {

            val viewHolderPositionAdapter = recyclerView.getChildAdapterPosition(view)
            val venueModel = (recyclerView.adapter as VenueListAdapter).getItemFromPosition(viewHolderPositionAdapter)

            if (venueModel != null) {
                if (venueModel.requestedTimestamp > 0) {
                    // This is a pending venue in the list
                    viewModel.openNextActivity(venueModel.venueId)
                } else {
                    // CustomTerms  pre venue activation
                    if (venueModel.membership.requireCustomTerms == 1) {
                        // Kept so onActivityResult can continue with this venue once the terms
                        // screen returns OK.
                        selectedVenue = venueModel
                        OptixNavUtils.Misc.openCustomTerms(this@VenueListActivity, selectedVenue!!.venueId)
                    } else {
                        viewModel.openNextActivity(venueModel.venueId)
                    }
                }
            }
        }
    }

    /**
     * Set only in the custom-terms branch of itemClickListener, and read in onActivityResult.
     */
    private var selectedVenue: VenueListItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the value is already in place while
        // LoginFlowActivity.onCreate runs.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        // Must run before the first read of an @Inject field; authManager is read a few lines
        // below.
        getAppComponent().inject(this)
        setContentView(R.layout.activity_venue_list)

        setAllowTermsAndConditionsCheck(false)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            assert(supportActionBar != null)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            toolbar.setTitle(R.string.VenueListActivity_title)
        }


        // The logout button is made visible only for a logged-in user; otherwise it keeps its
        // layout visibility.
        if (authManager.isLoggedIn) {
            val logout = findViewById<Button>(R.id.logoutButton)
            logout.visibility = View.VISIBLE

            logout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    showLogoutDialog()
                }
            })

        }

        viewModel = VenueSelectorViewModel(app, venueRepository, userRepository, paymentRepository, plansRepository, authManager)
        // Lets the view model read its starting state from the launching intent before any load is
        // started in onResume.
        viewModel.initState(intent)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)

        nextButton = findViewById(R.id.nextButton)
        nextButton.setPrimaryButtonClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                OptixNavUtils.Login.showVenueSelectorOnboarding(this@VenueListActivity, false)
            }
        })
        // The onboarding next button appears only in Optix container mode.
        if (venueRepository.isOptixContainer()) {
            nextButton.visibility = View.VISIBLE
        } else {
            nextButton.visibility = View.GONE
        }

        // Set once here; showVenues casts the adapter back to VenueListAdapter, so replacing it
        // with another type would throw.
        val adapter = VenueListAdapter(this, itemClickListener)
        recyclerView.adapter = adapter

        // Setup refresh listener which triggers new data loading
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshVenues()
            }
        })
        swipeToRefresh = DelayedSwipeRefresh.from(swipeRefresh, 200, 800)
     }

    /**
     * Attaches first so the results of refreshVenues reach this view; the list reloads on every
     * resume.
     */
    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)

        refreshVenues()

     }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Cancel only dismisses the dialog. Confirming opens the next activity for the earlier venue
     * id instead of one chosen from the list.
     */
    private fun showPreviousActivityDialog(previousVenueId: Int) {
        val dialogCreator = Dialogs.DialogCreator(this)
        dialogCreator.alert(getString(R.string.VenueListActivity_next_activity_title), getString(R.string.VenueListActivity_next_activity_description))
        dialogCreator.withCancel(DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        dialogCreator.withPositive(getString(R.string.VenueListActivity_next_activity_ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                viewModel.openNextActivity(previousVenueId)

             }
        })
        dialogCreator.show()
    }

    // Show a nice dialog to confirm logout
    private fun showLogoutDialog() {
        val dialogCreator = Dialogs.DialogCreator(this)
        val dialogTitle = getString(R.string.VenueListActivity_logout_title)
        val dialogContent = getString(R.string.VenueListActivity_logout_description)
        // Puts the cached email address into the format placeholder of the description string.
        val formattedDialogContent = String.format(dialogContent, APIAuthService.getCachedEmailAddress(this))
        dialogCreator.alert(dialogTitle, formattedDialogContent)
        dialogCreator.withCancel(DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        dialogCreator.withPositive(getString(R.string.VenueListActivity_logout_ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                logout()
             }
        })
        dialogCreator.show()
    }

    /**
     * The checks run in order, and the first match wins. Example: with a switching id of 5 and a
     * current venueId of 7, the dialog is shown. With an id of -1, that check is skipped, a
     * full-venue load swallows the press, network mode asks to log out, and the default back
     * action runs otherwise.
     */
    override fun onBackPressed() {
        if (!userRepository.isLoggedIn) {
            super.onBackPressed()
            return
        }

        val previousVenueId = PersistenceUtil.getSwitchingVenueId(this)
        if (previousVenueId > -1 && previousVenueId != venueRepository.venueId) {
            showPreviousActivityDialog(previousVenueId)
            return
        }

        if (viewModel.isLoadingFullVenue()) return

        if (venueRepository.isNetwork) {
            // From venue network
            showLogoutDialog()
        } else {
            super.onBackPressed()
        }
    }


    override fun showRefreshing(refreshing: Boolean) {
        swipeToRefresh.setRefreshing(refreshing)
    }

    /**
     * Adds exactly one separator, VenueListItem(true), before the first venue with
     * requestedTimestamp > 0, keeping the incoming order. Example: [A(0), B(ts), C(0), D(ts)]
     * becomes [A, separator, B, C, D], because the flag stops a second separator.
     */
    override fun showVenues(venues: List<VenueListItem>) {
        showRefreshing(false)

        val finalList: ArrayList<VenueListItem> = ArrayList()

        var availableVenuesSeparatorAdded = false

        venues.forEach { venue ->
            // Show just one separator before the first requested venue
            if (venue.requestedTimestamp > 0 && !availableVenuesSeparatorAdded) {
                finalList.add(VenueListItem(true))
                availableVenuesSeparatorAdded = true
            }
            finalList.add(venue)
        }


        val adapter = recyclerView.adapter as VenueListAdapter
        adapter.setVenues(finalList)
    }

    /**
     * Only a venue network outside the Optix container uses loadVenueNetwork(false). Every other
     * case, including a network inside the container, uses loadVenues.
     */
    private fun refreshVenues() {
         if (venueRepository.isNetwork && !venueRepository.isOptixContainer()) {
            // Venue network outside the Optix container
            viewModel.loadVenueNetwork(false)
         } else {
            viewModel.loadVenues()
        }
    }


    override fun showNextActivity(loginUserStatus: LoginUserStatus) {
        val email = APIAuthService.getCachedEmailAddress(this)
        // Hands the cached email, a null argument, the current logged-in flag and true to the base
        // class's login-flow routing.
        super.showNextLoginFlow(loginUserStatus, email, null, authManager.isLoggedIn, true)
     }

    override fun getOnBoardingExtraAssets() {
        viewModel.getOnBoardingExtraAssets()
     }

    override  fun loginWithSocial() {
        viewModel.loginWithSocial()
    }


    override fun showOnBoardingResult(onBoardingAssets: OnBoardingAssets) {
        // Make sure no spinner is displayed before moving on to onboarding
        showFullRefreshing(false, false)
        // Resetting the id to -1 makes the > -1 check in onBackPressed skip the
        // return-to-previous-venue dialog.
        PersistenceUtil.setSwitchingVenueId(this, -1) // Clear status
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
    }

    override fun showFullRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    /**
     * The loading screen is hidden even when the activity is not resumed, but the toast, shown as
     * "message. detail", appears only while resumed.
     */
    override fun showError(code: Int, message: String, detail: String) {
        showFullRefreshing(false, false)
        if (!isActivityResumed) {
            return
        }
        Toast.makeText(this, message + ". " + detail, Toast.LENGTH_LONG).show()
    }

    /**
     * onPause has already detached the view model, so it is re-attached here so that
     * openNextActivity can report back to this view. It continues only for RESULT_OK on the
     * custom-terms request code with a remembered venue.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        viewModel.onViewAttached(this)
        if (resultCode == Activity.RESULT_OK && CustomTermsActivity.CUSTOM_TERMS_RESULT == requestCode) {
            if (selectedVenue != null) {
                viewModel.openNextActivity(selectedVenue!!.venueId)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
