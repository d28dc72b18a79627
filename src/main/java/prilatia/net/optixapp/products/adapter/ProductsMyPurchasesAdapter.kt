/*
 * Shows a sectioned list of purchases in a RecyclerView, built from a flat list of Item objects
 * that the caller owns and that the adapter reads in place. getItemViewType turns each item's enum
 * into an int, onCreateViewHolder turns that int back into the enum to pick a layout and holder,
 * and onBindViewHolder fills the holder by casting both holder and item to the matching class.
 * Tapping a purchase row passes its sales number to the listener. Because the list is read in
 * place, the caller must notify the adapter after changing it.
 */
package prilatia.net.optixapp.products.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadCenterCrop

class ProductsMyPurchasesAdapter(
    val context: Context,
    val items: ArrayList<Item>,
    val listener: ProductsMyPurchasesAdapterActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ProductsMyPurchasesAdapterActionListener {
        fun onItemClicked(salesNumber: String)
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    enum class ProductsMyPurchasesAdapterItemType(val type: Int) {
        SECTION_HEADER(1),
        CELL_PURCHASE(2),
        SECTION_FOOTER(3);

        companion object {
            /**
             * first throws if no constant has the value, but the only ints passed in come from
             * getItemViewType, so a match is always found.
             */
            fun fromInt(value: Int) = ProductsMyPurchasesAdapterItemType.values().first { it.type == value }
        }
    }

    /**
     * Each subclass fixes its own type, so an item's class and its view type cannot disagree; the
     * casts in onBindViewHolder rely on this pairing.
     */
    open class Item(val type: ProductsMyPurchasesAdapterItemType)
    class SectionHeaderItem(val title: String, val bold: Boolean) : Item(ProductsMyPurchasesAdapterItemType.SECTION_HEADER)
    class PurchaseItem(
        val salesNumber: String,
        val title: String,
        val subtitle: String,
        val cost: String,
        val imageUrl: String?
    ) : Item(ProductsMyPurchasesAdapterItemType.CELL_PURCHASE)
    class SectionFooterItem : Item(ProductsMyPurchasesAdapterItemType.SECTION_FOOTER)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val itemType = ProductsMyPurchasesAdapterItemType.fromInt(viewType)

        when (itemType) {

            ProductsMyPurchasesAdapterItemType.SECTION_HEADER -> {

                val view = inflater.inflate(R.layout.list_section_dense_w_title, parent, false)

                return SectionHeaderViewHolder(
                    view
                )

            }

            ProductsMyPurchasesAdapterItemType.CELL_PURCHASE -> {

                val view = inflater.inflate(R.layout.list_item_w_title_subtitle_subtitle_icon56, parent, false)

                val holder = PurchaseViewHolder(
                    view
                )

                // These settings are the same for every purchase row, so they are applied once at
                // creation and kept when the holder is recycled.
                holder.detailTextView.maxLines = 2
                holder.valueTextView.visibility = View.VISIBLE

                holder.itemView.isClickable = true

                return holder

            }

            ProductsMyPurchasesAdapterItemType.SECTION_FOOTER -> {

                val view = inflater.inflate(R.layout.list_item_blank, parent, false)

                val holder = SectionFooterViewHolder(
                    view
                )

                // Inflating with the parent and attachToRoot false gives the view layout params
                // from the parent, so they can be changed here; the footer becomes a fixed 8 dp
                // spacer converted to pixels.
                var layoutParams: ViewGroup.LayoutParams = holder.itemView.layoutParams
                layoutParams.height = AppUtil.dpToPixel(8F)

                holder.itemView.layoutParams = layoutParams

                return holder
            }

        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Switching on the item's type is consistent with the holder, because RecyclerView only
        // binds a holder created for that same view type.
        when (items[position].type) {

            ProductsMyPurchasesAdapterItemType.SECTION_HEADER -> {

                holder as SectionHeaderViewHolder

                val item = items[position] as SectionHeaderItem

                holder.sectionTopPadding.visibility = View.VISIBLE

                // Only the header at position 0 hides its top line, and INVISIBLE keeps its space
                // so every header has the same height; later headers show the line as a divider
                // between sections.
                if (position == 0) {
                    holder.sectionGridLine.visibility = View.INVISIBLE
                } else {
                    holder.sectionGridLine.visibility = View.VISIBLE
                }

                holder.titleTextView.text = item.title

            }

            ProductsMyPurchasesAdapterItemType.CELL_PURCHASE -> {

                holder as PurchaseViewHolder

                val item = items[position] as PurchaseItem

                holder.titleTextView.text = item.title
                holder.detailTextView.text = item.subtitle
                holder.valueTextView.text = item.cost

                // The icon is cleared first so a recycled row does not keep another row's image,
                // including when no URL is loaded below.
                holder.iconImageView.setImageResource(R.color.clear)

                // A null URL removes the icon slot entirely, while an empty, "null", or
                // non-http(s) URL keeps the slot visible but blank.
                if (item.imageUrl == null) {
                    holder.iconImageView.visibility = View.GONE
                } else {
                    holder.iconImageView.visibility = View.VISIBLE
                    if (item.imageUrl.isNotEmpty() && "null" != item.imageUrl &&
                        (item.imageUrl.startsWith("http://") || item.imageUrl.startsWith("https://"))) {
                        holder.iconImageView.loadCenterCrop(item.imageUrl)
                    }
                }

                // The listener is set on every bind so a recycled view reports the sales number of
                // the row it now shows.
                holder.itemView.setOnClickListener {
                    listener.onItemClicked(item.salesNumber)
                }

            }

            // Footers carry no data; their spacing is fixed in onCreateViewHolder.
            ProductsMyPurchasesAdapterItemType.SECTION_FOOTER -> {

            }

        }

    }

    private class SectionHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val titleTextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
        val sectionTopPadding = itemView.findViewById<View>(R.id.sectionTopPadding)
        /**
         * sectionGridLine is the view with id sectionTopBorder.
         */
        val sectionGridLine = itemView.findViewById<View>(R.id.sectionTopBorder)
    }

    private class PurchaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val titleTextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
        val detailTextView = itemView.findViewById<View>(R.id.subtitleTextView) as TextView
        /**
         * The second subtitle view shows the cost.
         */
        val valueTextView = itemView.findViewById<View>(R.id.secondSubtitleTextView) as TextView
        val iconImageView = itemView.findViewById<View>(R.id.iconImageView) as ImageView
    }

    private class SectionFooterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

}
