/*
 * List adapter for the line items of one invoice query result. Each row shows the item name, the
 * line total (quantity times price) with the organization's currency symbol, and the item
 * description. isEnabled returns false for every row, so rows cannot be clicked or selected, and
 * getItemId returns 0 for all. A holder stored in the row's tag keeps the three text views, so
 * recycled rows skip findViewById.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil

class InvoiceDetailItemAdapter(
    internal var mContext: Context,
    private val detail: InvoiceDetailQuery.Invoice
) : BaseAdapter() {
    private val SECTION = 0
    private val CELL = 1
    internal var invoiceDetailItemArrayList: List<InvoiceDetailQuery.Item>

    override fun getCount(): Int {
        return invoiceDetailItemArrayList.size
    }

    init {
        // Items are read once at construction; changes to the query result are not seen unless
        // this list is reassigned and the adapter is notified.
        invoiceDetailItemArrayList = detail.items()
    }

    override fun getItem(position: Int): Any {

        return invoiceDetailItemArrayList[position]
    }

    override fun getItemId(position: Int): Long {

        return 0
    }

    override fun isEnabled(position: Int): Boolean {

        return false
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Every position is reported as a CELL row.
     */
    override fun getItemViewType(position: Int): Int {
        return CELL
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var itemViewHolder: ItemViewHolder? = null
        val rowType = this.getItemViewType(position)
        var view: View? = null

        if (convertView == null) {

            itemViewHolder = ItemViewHolder()
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null parent means the layout_ attributes on the row's root element
            // are not applied.
            view = inflater.inflate(R.layout.list_item_w_title_value_subtitle, null)

            itemViewHolder.titleTextView =
                view!!.findViewById<View>(R.id.titleTextView) as TextView
            itemViewHolder.valueTextView =
                view.findViewById<View>(R.id.valueTextView) as TextView
            itemViewHolder.subtitleTextView =
                view.findViewById<View>(R.id.subtitleTextView) as TextView
            // The tag carries the holder so the else branch can retrieve it for recycled rows. A
            // convertView not inflated here would fail that cast.
            view.tag = itemViewHolder
        } else {
            itemViewHolder = convertView.tag as ItemViewHolder
            view = convertView
        }

        if (rowType == CELL) {

            val obj = invoiceDetailItemArrayList[position]

            if (itemViewHolder != null && itemViewHolder.titleTextView != null) {
                // Name and description pass through AppUtil.fromHTML, so markup in them is
                // rendered rather than shown literally.
                itemViewHolder.titleTextView!!.text = AppUtil.fromHTML(obj.name())
            }
            if (itemViewHolder != null && itemViewHolder.valueTextView != null) {
                // The line total is the product converted to Float before formatting. For example,
                // quantity 3 at price 2.5 gives 7.5, shown with two decimals and the
                // organization's currency symbol.
                itemViewHolder.valueTextView!!.text =
                    AppUtil.formatCurrencyTwoDecimal(
                        detail.organization().fragments().organizationFragment()
                            .currency_symbol(),
                        (obj.quantity() * obj.price()).toFloat()
                    )
            }

            if (itemViewHolder != null && itemViewHolder.subtitleTextView != null) {
                itemViewHolder.subtitleTextView!!.text =
                    AppUtil.fromHTML(obj.description())
            }

        }

        return view
    }


    class ItemViewHolder {
        var titleTextView: TextView? = null
        var valueTextView: TextView? = null
        var subtitleTextView: TextView? = null
    }
}
