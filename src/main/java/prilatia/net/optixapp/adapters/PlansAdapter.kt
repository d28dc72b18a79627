/*
 * Flattens a list of allowances into cells for a ListView. updatePlanList groups them into
 * sections, each a header cell followed by its allowance cells. getView draws either a header
 * title or a radio row, which is checked when it matches the selected allowance. The selection can
 * change without rebuilding the cells.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.Allowance

/**
 * Allowances that can pay for a booking, grouped under "Personal" and each team; the selected one
 * is checked.
 */
class PlansAdapter(context: Context, private var selectedPlan: Allowance?) : BaseAdapter() {

    /**
     * type is TYPE_HEADER, TYPE_MEMBER or TYPE_ORGANIZATION; content is the header title or the
     * Allowance.
     */
    class Cell(val type: Int, val content: Any, val selectable: Boolean)

    private val inflater = LayoutInflater.from(context)
    private val cells = ArrayList<Cell>()

    fun updatePlanList(plans: ArrayList<Allowance>, selected: Allowance?) {
        selectedPlan = selected
        cells.clear()
        /**
         * groupBy keeps keys in first-seen order, so sections follow the incoming list. MEMBER
         * allowances share the Personal section, team ones group by userName, and a blank userName
         * falls under Allowance.TEAM_ALLOWANCE.
         */
        for ((title, group) in plans.groupBy { if (isMember(it)) "Personal" else it.userName.ifBlank { Allowance.TEAM_ALLOWANCE } }) {
            cells.add(Cell(TYPE_HEADER, title, false))
            group.forEach { cells.add(Cell(if (isMember(it)) TYPE_MEMBER else TYPE_ORGANIZATION, it, true)) }
        }
        notifyDataSetChanged()
    }

    fun setSelectedPlan(plan: Allowance) {
        selectedPlan = plan
        notifyDataSetChanged()
    }

    /**
     * The type comparison ignores case, so "member" also counts.
     */
    private fun isMember(allowance: Allowance) = allowance.type.equals("MEMBER", true)

    override fun getCount() = cells.size

    override fun getItem(position: Int) = cells[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 2

    /**
     * Member and organization cells share view type 1 and the radio layout.
     */
    override fun getItemViewType(position: Int) = if (cells[position].type == TYPE_HEADER) 0 else 1

    override fun isEnabled(position: Int) = cells[position].selectable

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val cell = cells[position]
        if (cell.type == TYPE_HEADER) {
            val view = convertView ?: inflater.inflate(R.layout.list_section_dense_w_title, parent, false)
            view.findViewById<TextView>(R.id.titleTextView).text = cell.content as String
            return view
        }
        val plan = cell.content as Allowance
        val view = convertView ?: inflater.inflate(R.layout.list_item_w_radio_title, parent, false)
        // An allowance with an empty name shows the no-plan string.
        view.findViewById<TextView>(R.id.titleTextView).text = plan.name.ifEmpty { parent.context.getString(R.string.activityBookingDetailActivity_no_plan) }
        view.findViewById<RadioButton>(R.id.radioButton).isChecked =
                plan.allowanceId == selectedPlan?.allowanceId && plan.accountId == selectedPlan?.accountId
        return view
    }

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_MEMBER = 2
        const val TYPE_ORGANIZATION = 5
    }
}
