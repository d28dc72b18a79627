/*
 * Shows the venue's public plans in a list and hands the plan the user picks back to whoever
 * launched this screen. onCreate injects the repositories, builds the view model, attaches itself
 * as the view, loads state from the launch intent and asks for the public plan list; the view
 * model reports back through showPlanList, showRefreshing and showError. Tapping a plan opens the
 * plan detail screen. When that screen returns RESULT_OK with a "plan" extra, this activity passes
 * the plan on as its own result and finishes. The view is attached in onCreate and on each
 * onResume, and detached on each onPause.
 */
package prilatia.net.optixapp.plans

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.plans.PlanDetailActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.dpToPx
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.SpaceItemDecoration

class PlanSaleSelectionActivity : GenericActivity(), PlanSaleSelectionLifecycle.View {
    lateinit var viewModel: PlanSaleSelectionLifecycle.ViewModel
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var paymentRepository: PaymentRepository
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var plansRepository: PlansRepository

    lateinit var layoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_plan_sale_selection)

        // Injection has to run before the view model is built, because its constructor reads the
        // lateinit repositories, and reading one before injection throws
        // UninitializedPropertyAccessException.
        this.getAppComponent().inject(this)

        viewModel = PlanSaleSelectionViewModel(PrilatiaApplication.instance(this), venueRepository, plansRepository)

        // The view is attached before state is loaded and plans are requested, so the view model
        // already has a view to report to.
        viewModel.onViewAttached(this)

        viewModel.initState(intent)
        viewModel.getPublicPlanList()
        setupDefaultToolbar(getString(R.string.OnBoardingOverview_plan_title))
    }

    /**
     * Binds each MemberPlan to a plan_sale_list_item row. Taps on a row's action button go to
     * itemClickListener, which stays null until showPlanList sets it, so taps before then do
     * nothing.
     */
    class PlanListAdapter(val context:Context, val planList: List<MemberPlan>): RecyclerView.Adapter<PlanListAdapter.PlanItemHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * An empty marker interface that PlanItemClickListener extends.
         */
        interface PlanActionListener

        interface PlanItemClickListener: PlanActionListener {
            fun onPlanClicked(memberPlan: MemberPlan)
        }

        var itemClickListener: PlanItemClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanItemHolder {
            val view = inflater.inflate(R.layout.plan_sale_list_item, parent, false)
            return PlanItemHolder(view)
        }

        override fun getItemCount(): Int {
            return planList.size
        }

        /**
         * Delegates with an empty payload list; the payload overload never reads payloads, so
         * every bind redraws the whole row.
         */
        override fun onBindViewHolder(holder: PlanItemHolder, position: Int) {
            onBindViewHolder(holder, position, ArrayList())
        }

        override fun onBindViewHolder(holder: PlanItemHolder, position: Int, payloads: MutableList<Any>) {
            val planItem = planList[position]
            val venue = APIVenueService.venue
            val currencySymbol = venue?.currencySymbol ?: ""
            // "#.##" prints at most two decimals and drops trailing zeros, so 25.0 shows as "25",
            // 9.5 as "9.5" and 19.999 as "20".
            val format = DecimalFormat("#.##")

            holder.planNameTextView.text = planItem.planName
            // Cleared up front so a recycled holder never keeps the period suffix from a plan it
            // showed earlier.
            holder.priceDurationTextView.text = ""
            val priceText = currencySymbol + format.format(planItem.price)
            // A price of zero or below shows "Free". A positive yearly or monthly plan gets "/"
            // plus timePeriodShort() as a separate suffix, and any other positive plan shows only
            // the price. The symbol is empty when no venue is loaded.
            if (planItem.price > 0) {
                if (planItem.isYearlyPlan() || planItem.isMonthlyPlan()) {
                    holder.priceTextView.text = priceText
                    holder.priceDurationTextView.text = "/" + planItem.timePeriodShort()
                } else {
                    holder.priceTextView.text = priceText
                }
            } else {
                holder.priceTextView.text = "Free"
            }

            holder.aboutTextView.text = planItem.description
            // A new listener is set on every bind, capturing this position's plan and replacing
            // the one from the holder's earlier bind.
            holder.actionButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    itemClickListener?.onPlanClicked(planItem)
                }
            })
        }

        class PlanItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val planNameTextView: TextView = itemView.findViewById(R.id.nameTextView)
            val priceTextView: TextView = itemView.findViewById(R.id.priceTextView)
            val priceDurationTextView: TextView = itemView.findViewById(R.id.priceDurationTextView)
            val aboutTextView: TextView = itemView.findViewById(R.id.aboutTextView)
            val actionButton: Button = itemView.findViewById(R.id.actionButton)
        }

    }

    /**
     * Each call builds a fresh adapter over the given list and wires it to the RecyclerView with
     * 32dp item spacing.
     */
    override fun showPlanList(planArrayList: ArrayList<MemberPlan>) {
        val context = this
        val adapter = PlanListAdapter(context, planArrayList)
        adapter.itemClickListener = object: PlanListAdapter.PlanItemClickListener {
            override fun onPlanClicked(memberPlan: MemberPlan) {
                // The third argument is true only when the view model holds onboarding assets.
                PlanDetailActivity.start(this@PlanSaleSelectionActivity, memberPlan, viewModel.getOnBoardingAssets() != null, true)
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.plans_list_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(SpaceItemDecoration(dpToPx(32f), 0))
        recyclerView.isNestedScrollingEnabled = false
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    /**
     * Lets the view model write its state into the bundle before the framework saves it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        viewModel.saveState(outState)
        super.onSaveInstanceState(outState)
    }


    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing)
            showLoadingScreen(animation)
        else
            hideLoadingScreen(animation)
    }

    /**
     * The OK button closes the activity, so an error while loading plans ends this screen.
     */
    override fun showError(code: Int, message: String, detail: String) {
        ApiErrorDialogUtil(this, code, message, detail, getString(R.string.OnBoardingPlan_fail),
            ApiErrorDialogButton(getString(R.string.apiError_OK), Runnable {
                close()
            }), null, null)
    }

    fun close() {
        finish()
    }

    /**
     * Only a RESULT_OK from the plan detail request that carries a non-null "plan" extra is
     * forwarded. In every other case this screen stays open and sets no result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PlanDetailActivity.PLAN_DETAIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val memberPlan = data?.extras?.getParcelable<MemberPlan>("plan")

            if (memberPlan != null) {
                val resultIntent = Intent().apply {
                    putExtra("plan", memberPlan)
                }

                setResult(Activity.RESULT_OK, resultIntent)

                finish()
            }
        }
    }


    /**
     * Both builders add onBoardingAssets under "on_boarding_assets" only when it is non-null.
     * getStartingIntent leaves launching to the caller, while start launches for a result with
     * request code 5761.
     */
    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?): Intent {
            return Intent(context, PlanSaleSelectionActivity::class.java).apply {
                if (onBoardingAssets != null) {
                    putExtra("on_boarding_assets", onBoardingAssets)
                }
            }
        }

        fun start(activity: Activity, onBoardingAssets: OnBoardingAssets?) {
            val intent = Intent(activity, PlanSaleSelectionActivity::class.java).apply {
                if (onBoardingAssets != null) {
                    putExtra("on_boarding_assets", onBoardingAssets)
                }
            }

            activity.startActivityForResult(intent, 5761)
        }
    }
}
