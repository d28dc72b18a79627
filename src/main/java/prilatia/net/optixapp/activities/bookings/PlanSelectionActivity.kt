/*
 * Lets the user pick a booking plan from a list and returns the choice to the caller as an
 * activity result. A caller launches it with start, passing a booking spec id and an optional plan
 * to preselect. onCreate reads that plan, builds the list adapter and attaches the view model,
 * which calls back into showRefreshing, showMemberPlans or showError. Tapping a selectable row
 * stores the plan, packs it with an invoice type into the result intent and finishes. The caller
 * then reads the result with getSelectedPlan and getSelectedInvoiceType.
 */
package prilatia.net.optixapp.activities.bookings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.PlansAdapter
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil

class PlanSelectionActivity : GenericActivity(), BookingPlanSelectionLifecycle.View {

    companion object {
        @JvmStatic
        fun start(activity: Activity, requestCode: Int, bookingSpecId: Int, preselectedPlan: Allowance? = null) {
            val intent = Intent(activity, PlanSelectionActivity::class.java).apply {
                // The spec id uses RoomListingActivity's extra key, and the whole intent is later
                // handed to the view model.
                putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, bookingSpecId)
                // A null preselectedPlan stores a null extra, so reading it back in onCreate
                // yields null.
                putExtra(PARAM_SELECTED_PLAN, preselectedPlan)
            }
            activity.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        fun getSelectedPlan(resultIntent: Intent?): Allowance? =
                resultIntent?.getParcelableExtra<Allowance>(RESULT_PLAN_SELECTION)

        /**
         * Returns null when there is no result or no invoice type string; otherwise it maps the
         * stringValue written in onItemCellClicked back through ofStringValue.
         */
        @JvmStatic
        fun getSelectedInvoiceType(resultIntent: Intent?): Invoice.Type? =
                resultIntent?.getStringExtra(RESULT_INVOICE_TYPE)?.let(Invoice.Type::ofStringValue)

        private const val PARAM_SELECTED_PLAN = "selectedPlan"
        private const val RESULT_PLAN_SELECTION = "plan_selection"
        private const val RESULT_INVOICE_TYPE = "invoice_type"
    }

    @Inject lateinit var teamRepository: TeamRepository
    @Inject lateinit var bookingsRepository: BookingsRepository

    /**
     * Lazy so construction waits until first use in onCreate, after injection has filled both
     * lateinit repositories; building it earlier would read them uninitialized.
     */
    private val viewModel: BookingPlanSelectionLifecycle.ViewModel by lazy {
        BookingPlanSelectionViewModel(intent, teamRepository, bookingsRepository)
    }

    private lateinit var plansAdapter: PlansAdapter
    private var selectedPlan : Allowance? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_selection)
        // Must run before viewModel is first touched, because creating the view model reads the
        // injected repositories.
        getAppComponent().inject(this)

        selectedPlan = intent?.getParcelableExtra<Allowance>(PARAM_SELECTED_PLAN)

        plansAdapter = PlansAdapter(this, selectedPlan)
        setupDefaultToolbar(R.string.activityPlanSelection_title)
        val listView = findViewById<ListView>(R.id.selectionListView)
        listView.adapter = plansAdapter
        listView.setOnItemClickListener {_, _, position, _ -> onItemCellClicked(position) }

        // Attached last so any callback such as showMemberPlans finds plansAdapter already
        // initialized.
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    /* INTERFACE */

    override fun showMemberPlans(plans: List<Allowance>) {
        // Passes a copy of the list together with the current selectedPlan.
        plansAdapter.updatePlanList(ArrayList(plans), selectedPlan)
    }

    /* UTIL & UI */

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) showLoadingScreen(instant) else hideLoadingScreen(instant)
    }

    override fun showError(error: Throwable) {
        hideLoadingScreen(false)
        // Cancel finishes without calling setResult, while Retry shows the loading screen and asks
        // the view model to load the plans again.
        val cancel = ApiErrorDialogButton(getString(R.string.apiError_Cancel), Runnable {
            finish()
        })
        val retry = ApiErrorDialogButton(getString(R.string.apiError_Retry), Runnable {
            showLoadingScreen(true)
            viewModel.loadMemberPlans()
        })
        if (error is ApiRequestException) {
            ApiErrorDialogUtil(this, error.code, error.errorMessage, error.detail, getString(R.string.errorPlanSelectionLoad), null, cancel, retry)
        } else {
            // Errors that are not ApiRequestException are shown with code 999 and the throwable's
            // message as the detail.
            ApiErrorDialogUtil(this, 999, null, error.message, getString(R.string.errorPlanSelectionLoad), null, cancel, retry)
        }
    }

    private fun onItemCellClicked(position: Int) {
        val cellData = plansAdapter.getItem(position)
        // Unselectable rows are ignored, so the screen stays open and the selection is unchanged.
        if (!cellData.selectable) {
            return
        }
        // Selectable cells are cast to Allowance; any other content type throws
        // ClassCastException.
        val plan = (cellData.content as Allowance)
        selectedPlan = plan
        plansAdapter.setSelectedPlan(plan)
        val intent = Intent()
        intent.putExtra(RESULT_PLAN_SELECTION, selectedPlan)

        // Member rows add the member invoice type and organization rows add the organization type;
        // any other row type returns only the plan, so getSelectedInvoiceType yields null.
        when (cellData.type) {
            PlansAdapter.TYPE_MEMBER -> {
                intent.putExtra(RESULT_PLAN_SELECTION, selectedPlan)
                intent.putExtra(RESULT_INVOICE_TYPE, Invoice.Type.INVOICE_TYPE_MEMBER.stringValue)
            }
            PlansAdapter.TYPE_ORGANIZATION -> {
                intent.putExtra(RESULT_PLAN_SELECTION, selectedPlan)
                intent.putExtra(RESULT_INVOICE_TYPE, Invoice.Type.INVOICE_TYPE_ORGANIZATION.stringValue)
            }
        }

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
