/*
 * Flattens a map of plan-group names to member plans into typed rows and shows them in a
 * RecyclerView. The rows are an optional subscribe row, then a title row per group, then one row
 * per plan. getItemViewType reports each row's type so onCreateViewHolder inflates the matching
 * holder, and the payload-taking onBindViewHolder fills it. Plan rows get cost and date text, plus
 * a usage panel that setUsageLayout builds from usage views made by
 * createProgressMemberPlanItemView. Each usage view sizes its progress bar from a width measured
 * after layout and cached in chipLayoutMaxWidth, which all later rows share.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat
import java.util.Locale

import kotlin.math.min

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Access
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Group order follows HashMap iteration over planMap, which is unspecified, so groups may not
 * appear in the order they were put into the map.
 */
class MemberPlansAdapter(
    val context: Context,
    val planMap: HashMap<String, List<MemberPlan>>,
    canBuyPlan: Boolean,
    val adminTeamList: List<Organization>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Built once in init and never rebuilt here, so later changes to planMap do not show until a
     * new adapter is made.
     */
    private val planItemList = ArrayList<PlanItem>()
    private val inflater: LayoutInflater

    /**
     * View type codes stored in each PlanItem; onCreateViewHolder treats any code other than
     * PLAN_SECTION or SALE_SECTION as a title row.
     */
    private val PLAN_SECTION = 1
    private val TITLE_SECTION = 2
    private val SALE_SECTION = 3

    /**
     * Pixel width of the grey usage track, 0 until a layout pass measures one; once set, new usage
     * views are sized right away with it.
     */
    var chipLayoutMaxWidth = 0

    /**
     * While null, taps on plan and sale rows do nothing.
     */
    var itemClickListener: PlanItemClickListener? = null

    /**
     * The sale row is added first so it sits at position 0. Example: canBuyPlan true and one group
     * "Gold" with two plans gives rows [sale, title Gold, plan, plan], so getItemCount returns 4.
     */
    init {
        if (canBuyPlan) {
            planItemList.add(PlanItem(SALE_SECTION, "Subscribe to a plan"))
        }
        for ((planName, memberPlanList) in planMap) {
            planItemList.add(PlanItem(TITLE_SECTION, planName))


            for (memberPlan in memberPlanList) {
                planItemList.add(PlanItem(PLAN_SECTION, planName, memberPlan))
            }
        }
        // Assigned here because the val is declared without an initializer.
        inflater = LayoutInflater.from(context)
    }

    override fun getItemCount(): Int {
        return planItemList.size
    }

    override fun getItemViewType(position: Int): Int {
        return planItemList[position].itemType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == PLAN_SECTION) {
            return PlanHolder(inflater.inflate(R.layout.plan_list_item, parent, false))
        }
        if (viewType == SALE_SECTION) {
            return SaleHolder(inflater.inflate(R.layout.plan_sale_item, parent, false))
        }
        return TitleHolder(inflater.inflate(R.layout.include_header_title, parent, false))
    }

    /**
     * Passes an empty payload list so full binds and partial binds share one path; payloads are
     * never read.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindViewHolder(holder, position, ArrayList())
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int,
        payloads: MutableList<Any>
    ) {
        // The row and the holder come from the same position, so at most one of the holder type
        // checks below matches.
        val planItem = planItemList[position]
        if (holder is TitleHolder) {
            val titleHolder = holder
            titleHolder.titleTextView.text = planItem.headerTitle
        }
        if (holder is SaleHolder) {
            // Set again on every bind because holders are recycled between positions.
            holder.itemView.setOnClickListener {
                itemClickListener?.onSaleClicked()
            }
        }

        if (holder is PlanHolder) {
            // Takes the currency symbol from the venue held by APIVenueService; it is blank while
            // no venue is loaded.
            val venue: Venue? = APIVenueService.venue
            val currencySymbol = venue?.currencySymbol ?: ""

            val memberPlan = planItem.memberPlan
            if (memberPlan != null) {
                // Becomes true when any organization in adminTeamList has the plan's orgId and an
                // admin flag of "1".
                var isAdmin = false
                for (org in adminTeamList) {
                    if (org.organizationId == memberPlan.orgId && org.admin == "1") {
                        isAdmin = true
                    }
                }
                val planHolder = holder
                planHolder.planNameTextView.text = memberPlan.planNameShort
                // Reset to visible first, because a recycled holder may still have them hidden
                // from an earlier non-admin row.
                planHolder.planCostTextView.visibility = View.VISIBLE
                planHolder.planDateTextView.visibility = View.VISIBLE
                // An orgId above -1 marks an organization plan. Its cost is shown only to admins
                // of that organization, and for everyone else both cost and dates are hidden.
                if (memberPlan.orgId > -1) {
                    if (isAdmin) {
                        var cost = memberPlan.total
                        // Per-subscriber plans multiply the price by the subscriber count.
                        // Example: total 25 with 4 subscribers gives 100, shown as the formatted
                        // amount plus "/" and the short period unless the plan is one-off.
                        if (memberPlan.individualUsage == 1) {
                            cost *= memberPlan.subscriberArrayList.size.toFloat()
                        }
                        // Zero cost is checked before the one-off case, so a free plan never gets
                        // a period suffix.
                        if (cost == 0f) {
                            planHolder.planCostTextView.text = "Free"
                        } else if (memberPlan.isOneOffPlan()) {
                            planHolder.planCostTextView.text =
                                AppUtil.formatCurrency(currencySymbol, cost)
                        } else {
                            planHolder.planCostTextView.text = AppUtil.formatCurrency(
                                currencySymbol,
                                cost
                            ) + "/" + memberPlan.timePeriodShort()
                        }
                    } else {
                        planHolder.planCostTextView.visibility = View.GONE
                        planHolder.planDateTextView.visibility = View.GONE
                    }
                } else if (memberPlan.total == 0f) {
                    planHolder.planCostTextView.text = "Free"
                } else if (memberPlan.isOneOffPlan()) {
                    planHolder.planCostTextView.text =
                        AppUtil.formatCurrency(currencySymbol, memberPlan.total)
                } else {
                    planHolder.planCostTextView.text = AppUtil.formatCurrency(
                        currencySymbol,
                        memberPlan.total
                    ) + "/" + memberPlan.timePeriodShort()
                }
                // The text color is set on every bind because a recycled view may still carry the
                // overdue color from a pending row.
                if (memberPlan.status != MemberPlan.MEMBERPLAN_PENDING) {
                    planHolder.planDateTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
                    // A positive expiryDate gives an "effective - expiry" range, both in UTC; zero
                    // or less gives an open-ended "Since" line.
                    if (memberPlan.expiryDate > 0) {
                        planHolder.planDateTextView.text =
                            AppUtil.dateStringMMMD_YYYY_UTC(context, memberPlan.effectiveDate) + " - " + AppUtil.dateStringMMMD_YYYY_UTC(
                                context,
                                memberPlan.expiryDate
                            )
                    } else {
                        planHolder.planDateTextView.text =
                            "Since " + AppUtil.dateStringMMMD_YYYY_UTC(
                                context,
                                memberPlan.effectiveDate
                            )
                    }
                } else {
                    planHolder.planDateTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_overdue))
                    planHolder.planDateTextView.text = context.getString(R.string.member_plans_requires_acceptance)
                }
                setUsageLayout(
                    planHolder.planUsageLayout,
                    planHolder.noAccessTextView,
                    planHolder.bottomBorder,
                    memberPlan
                )
                // The lambda captures this row's plan, so each tap reports the plan bound at that
                // moment.
                holder.itemView.setOnClickListener { itemClickListener?.onPlanClicked(memberPlan) }
            }
        }
    }

    /**
     * Rebuilds the usage panel for one plan on every bind. The panel, the no-access text and the
     * bottom border are toggled as a set: panel shown when there is access data, the other two
     * shown when there is none.
     */
    private fun setUsageLayout(
        planUsageLayout: LinearLayout,
        noAccessTextView: TextView,
        bottomBorder: View,
        memberPlan: MemberPlan
    ) {
        // Required because a recycled holder still holds the usage views of the plan it showed
        // before.
        planUsageLayout.removeAllViews()

        val venue: Venue? = APIVenueService.venue
        val currencySymbol = venue?.currencySymbol ?: ""

        planUsageLayout.visibility = View.VISIBLE
        noAccessTextView.visibility = View.GONE
        bottomBorder.visibility = View.GONE

        if (memberPlan.accessArrayList != null && memberPlan.accessArrayList.size > 0) {
            for (i in 0 until memberPlan.accessArrayList.size) {
                val access = memberPlan.accessArrayList[i]

                // Null entries are skipped and add no usage view.
                if (access == null) {
                    continue
                }


                val formatter = DecimalFormat("#.##")

                var progress: Int
                var usage: String
                var locationId = -1
                var locationName = ""

                // A credit of -1 or less means unlimited: progress stays 100, the text reads
                // "Unlimited" and no period suffix is added.
                if (access.credit > -1) {
                    progress = (access.credit / access.credit * 100).toInt()
                    // CAD credits are shown as currency amounts; any other unit is shown as a
                    // count followed by the unit name.
                    if (access.unit === Access.CreditUnit.CAD) {
                        AppUtil.formatCurrency(currencySymbol, access.credit)
                        memberPlan.period
                        usage =
                            AppUtil.formatCurrency(currencySymbol, access.credit) + " " + "used"
                    } else {
                        formatter.format(access.credit)
                        access.formattedUnit()
                        memberPlan.period
                        usage =
                            "0 of " + formatter.format(access.credit) + " " + access.formattedUnit() + " " + "used"
                    }
                } else {
                    progress = 100;
                    usage = "Unlimited"
                }

                // Each non-null usage entry overwrites progress and text, so the last entry wins.
                // Progress is the remaining share of credit. Example: credit 10, remaining 4, used
                // 6 gives progress 40 and "6 of 10 <unit> used".
                for (limit in access.usages) {
                    if (limit != null && access.credit > -1) {
                        progress = (limit.remaining / access.credit * 100).toInt()
                        if (access.unit === Access.CreditUnit.CAD) {
                            usage =
                                AppUtil.formatCurrency(currencySymbol, limit.used.toFloat()) + " of " + AppUtil.formatCurrency(
                                    currencySymbol,
                                    access.credit
                                ) + " used"
                        } else {
                            usage =
                                formatter.format(limit.used) + " of " + formatter.format(access.credit) + " " + access.formattedUnit() + " " + "used"
                        }
                    }
                    // The period suffix is added only for limited credit on monthly or yearly
                    // plans.
                    if (access.credit > -1) {
                        if (memberPlan.isMonthlyPlan()) {
                            usage += " this month"
                        }
                        if (memberPlan.isYearlyPlan()) {
                            usage += " this year"
                        }
                    }
                }


                locationId = access.locationId
                // A locationId of -1 means no specific location. Any other id is shown only if
                // VenueLocation knows it, so accesses for unknown locations are left out of the
                // panel.
                if (locationId == -1 || VenueLocation.getVenueLocation(locationId) != null) {
                    locationName = access.getLocationName()
                    val spaceTypeName = access.name
                    planUsageLayout.addView(
                        createProgressMemberPlanItemView(
                            locationName,
                            spaceTypeName,
                            usage,
                            progress
                        )
                    )
                }
            }
        } else {
            // A null or empty access list hides the panel and shows the no-access text and the
            // border instead.
            planUsageLayout.visibility = View.GONE
            noAccessTextView.visibility = View.VISIBLE
            bottomBorder.visibility = View.VISIBLE
        }
    }


    /**
     * Builds one usage view. The filled chip width is (100 - remainingPercentage)% of the grey
     * track, capped at the track width.
     */
    private fun createProgressMemberPlanItemView(
        locationText: String,
        spaceTypeText: String,
        usageText: String,
        remainingPercentage: Int
    ): View {
        val view: View = inflater.inflate(R.layout.plan_list_item_usage, null)
        var shownUsageText = usageText

        // Lowercases the whole text, then uppercases the first character. Example: "6 OF 10 used"
        // becomes "6 of 10 used". Texts of two characters or fewer are left as they are.
        if (shownUsageText.length > 2) {
            shownUsageText =
                shownUsageText.lowercase(Locale.getDefault()).substring(0, 1)
                    .uppercase(Locale.getDefault()) + shownUsageText.lowercase(
                    Locale.getDefault()
                ).substring(1)
        }
        val usTextView = view.findTextView(R.id.creditTextView)
        usTextView.text = shownUsageText
        // A non-empty location gives "<space type> in <location>"; otherwise only the space type
        // is shown.
        if (locationText.length > 0) {
            view.findTextView(R.id.usageLocationTextView).text =
                spaceTypeText + " in " + locationText
        } else {
            view.findTextView(R.id.usageLocationTextView).text = spaceTypeText
        }


        val chipUsageLayout = view.findViewById<ViewGroup>(R.id.chipUsageLayout)


        // The match ignores case, so "Unlimited" after sentence-casing still hides the bar.
        if (shownUsageText.contains("unlimited", true)) {
            chipUsageLayout.visibility = View.GONE
        }


        val greyChipView = view.findViewById<View>(R.id.chip_view_gray)
        val chipView = view.findViewById<View>(R.id.chip_view_progress)
        // The track has no width until it is laid out, so this listener measures it, sizes the
        // filled chip, then removes itself so it runs only once. Example: a 200px track with
        // remainingPercentage 40 gives a 120px fill.
        greyChipView.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Writes the shared field, so this measurement also sizes every usage view
                    // created after it.
                    chipLayoutMaxWidth = greyChipView.getWidth()
                    val chipCreditWidth: Int =
                        min(
                            (((100 - remainingPercentage) / 100.0f) * chipLayoutMaxWidth).toInt(),
                            chipLayoutMaxWidth
                        )
                    chipView.setBackgroundResource(R.drawable.rounded_corner_layout_primary_filled)
                    chipView.setLayoutParams(
                        RelativeLayout.LayoutParams(
                            chipCreditWidth,
                            AppUtil.dpToPixel(6)
                        )
                    )
                    greyChipView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                }
            })

        // When an earlier row has already measured a width, the fill is sized now so it looks
        // right before layout; the listener still runs later and resizes it with this view's own
        // track width.
        if (chipLayoutMaxWidth > 0) {
            val chipCreditWidth: Int =
                min(
                    (((100 - remainingPercentage) / 100.0f) * chipLayoutMaxWidth).toInt(),
                    chipLayoutMaxWidth
                )
            chipView.setBackgroundResource(R.drawable.rounded_corner_layout_primary_filled)
            chipView.setLayoutParams(
                RelativeLayout.LayoutParams(
                    chipCreditWidth,
                    AppUtil.dpToPixel(6)
                )
            )
        }
        return view
    }

    /**
     * headerTitle carries the group name on plan rows as well; memberPlan stays null for title and
     * sale rows.
     */
    class PlanItem(
        val itemType: Int,
        val headerTitle: String,
        var memberPlan: MemberPlan? = null
    )

    /**
     * Each holder looks up its views once, when it is created, so binds can reuse them.
     */
    class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    class SaleHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Holds the views that onBindViewHolder and setUsageLayout fill for one plan row.
     */
    class PlanHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val planNameTextView: TextView = itemView.findViewById(R.id.planNameTextView)
        val planCostTextView: TextView = itemView.findViewById(R.id.planCostTextView)
        val planDateTextView: TextView = itemView.findViewById(R.id.planDateTextView)

        val planUsageLayout: LinearLayout = itemView.findViewById(R.id.usageLayout)
        val noAccessTextView: TextView = itemView.findViewById(R.id.noAccessTextView)
        val bottomBorder = itemView.findViewById<View>(R.id.sectionBottomBorder)
    }

    /**
     * Declares no methods; PlanItemClickListener extends it with the two click callbacks.
     */
    interface PlanActionListener
    interface PlanItemClickListener : PlanActionListener {
        fun onPlanClicked(memberPlan: MemberPlan)
        fun onSaleClicked()
    }
}
