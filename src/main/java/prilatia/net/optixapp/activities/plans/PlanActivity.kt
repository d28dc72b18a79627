/*
 * Lists the signed-in member's plan subscriptions, or shows a full-size empty-state panel when
 * there are none. When the "feature.plan_subscription" flag is on and a public plan exists, it
 * also offers buying a personal or team plan. onCreate injects the repositories, builds the view
 * model, attaches this activity as its view and asks it for plans. The view model answers through
 * showMemberPlans, showRefreshing and showError. A result of RESULT_OK for request code 5761
 * reloads the list.
 */
package prilatia.net.optixapp.activities.plans

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.HashMap

import javax.inject.Inject

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.MemberPlansAdapter
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.fragments.EmptyStateFragment
import prilatia.net.optixapp.plans.PlanSaleSelectionActivity
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.plans.TeamPlanSaleBottomFragment
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.SpaceItemDecoration

class PlanActivity : GenericActivity(), PlanLifecycle.View {

    @Inject
    lateinit var plansRepository: PlansRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var teamRepository: TeamRepository

    private lateinit var messageFragmentLayout: RelativeLayout
    private lateinit var plansListView: RecyclerView
    private lateinit var viewModel: PlanLifecycle.ViewModel
    /**
     * Set in onCreate from the authenticated session.
     */
    var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan)

        // Must run before the view model is built: the lateinit repositories are read on the next
        // line and would throw UninitializedPropertyAccessException if still unset.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel = PlanViewModel(intent, venueRepository, userRepository, plansRepository, teamRepository)
        // Attached before refreshPlansList so the view model already has a view to report back to.
        viewModel.onViewAttached(this)

        user = APIAuthService.getAuthenticatedUser(this)

        plansListView = findViewById(R.id.plans_list_view)
        plansListView.setLayoutManager(LinearLayoutManager(this))
        // Puts 24dp of spacing, converted to pixels, between plan rows.
        plansListView.addItemDecoration(SpaceItemDecoration(AppUtil.dpToPixel(24f)))

        messageFragmentLayout = findViewById(R.id.fullsize_message_fragment)

        setupDefaultToolbar(getString(R.string.Plan_toolbar))

        refreshPlansList()
    }

    /**
     * Nothing is returned here; the list is drawn when the view model calls showMemberPlans.
     */
    private fun refreshPlansList() {
        viewModel.getMemberPlans()
    }

    override fun showMemberPlans(planMap: HashMap<String, List<MemberPlan>>, publicPlanExists: Boolean,
                                 adminTeamList: List<Organization>) {

        val planSubscriptionFeatureEnabled = Features.with(this).hasFeature("feature.plan_subscription")
        // Both conditions are needed: with the flag on but no public plan, this is false, so no
        // sale button or sale row appears.
        val shouldDisplaySaleOption = planSubscriptionFeatureEnabled && publicPlanExists

        // An empty map means no subscriptions: the empty-state panel replaces the list.
        if (planMap.size == 0) {
            val emptyStateButtonText = if (shouldDisplaySaleOption) "Select a plan" else ""
            val fragment = EmptyStateFragment.newInstance("You don\u2019t have any plan subscriptions",
                "Plans can give you access and/or discounts to bookings and check-ins.", R.drawable.plans_placeholder,
                emptyStateButtonText)

            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fullsize_message_fragment, fragment)

            // commit throws IllegalStateException if the activity's state has already been saved;
            // a toast replaces the crash, and the visibility changes below still run.
            try {
                transaction.commit()
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "Unexpected error occurred. Please restart the app", Toast.LENGTH_LONG).show()
            }

            // The listener is set on the fragment object itself, so it applies even though the
            // transaction was committed just above.
            if (shouldDisplaySaleOption) {
                fragment.setEmptyStateButtonClickListener(object : EmptyStateFragment.EmptyStateButtonClickListener {
                    override fun buttonClicked() {
                        planSalePicker()
                    }
                })
            }

            messageFragmentLayout.visibility = View.VISIBLE
            plansListView.visibility = View.GONE
        } else {
            messageFragmentLayout.visibility = View.GONE
            plansListView.visibility = View.VISIBLE

            // A new adapter is built on every call, replacing any earlier one along with its click
            // listener.
            val adapter = MemberPlansAdapter(this, planMap, shouldDisplaySaleOption, adminTeamList)
            adapter.itemClickListener = (object : MemberPlansAdapter.PlanItemClickListener {
                override fun onSaleClicked() {
                    planSalePicker()
                }

                override fun onPlanClicked(memberPlan: MemberPlan) {
                    PlanDetailActivity.start(this@PlanActivity, memberPlan, false, false)
                }
            })
            plansListView.adapter = adapter
        }
    }

    /**
     * Asks for a plan type. Index 0 (Personal) opens PlanSaleSelectionActivity with no preset.
     * Index 1 (Team) shows the team plan bottom sheet.
     */
    fun planSalePicker() {
        val types = arrayOf<String>("Personal", "Team")
        val planTypePicker = AlertDialog.Builder(this)
        planTypePicker.setTitle("Select a type of plan")
        planTypePicker.setItems(types, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == 0) {
                    PlanSaleSelectionActivity.start(this@PlanActivity, null)
                } else if (which == 1) {
                    val teamPlanPickerFragment = TeamPlanSaleBottomFragment.newInstance()
                    // Skips showing the sheet if one with this tag is already attached, so
                    // repeated taps don't stack copies.
                    if (supportFragmentManager.findFragmentByTag("team_plan_sale_fragment") == null) {
                        teamPlanPickerFragment.show(supportFragmentManager, "team_plan_sale_fragment")
                    }
                }
            }
        })
        planTypePicker.show()
    }

    /**
     * The animation flag is passed through unchanged to both showing and hiding the loading
     * screen.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    /**
     * The code is ignored; message and detail are joined with one space, so "Failed" and "timeout"
     * show as "Failed timeout".
     */
    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }

    /**
     * Only request code 5761 returning RESULT_OK reloads the plans; every other result is ignored
     * here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 5761) {
            if (resultCode == RESULT_OK) {
                refreshPlansList()
            }
        }
    }

    companion object {

        /**
         * Builds the intent to open this screen; it carries no extras.
         */
        fun getStartingIntent(context: Context): Intent {
            return Intent(context, PlanActivity::class.java)
        }
    }
}
