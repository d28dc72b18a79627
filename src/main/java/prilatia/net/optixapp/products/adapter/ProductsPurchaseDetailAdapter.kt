/*
 * Shows a product's purchase details as a RecyclerView list built from the caller's list of typed
 * cell items. Each CellItem subclass fixes one enum type. getItemViewType hands that type's int to
 * RecyclerView, onCreateViewHolder maps the int back through fromInt to choose a layout and
 * holder, and onBindViewHolder casts both the holder and the item by the item's type to fill the
 * views. The adapter keeps the caller's items list itself and reads it by position, so the list
 * must not change without RecyclerView being notified.
 */
package prilatia.net.optixapp.products.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadCenterCrop

class ProductsPurchaseDetailAdapter(val context: Context, val items: ArrayList<CellItem>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each constant's int is the RecyclerView view-type id for one kind of row, so the ints must
     * stay distinct for fromInt to find the right constant.
     */
    enum class ProductsPurchaseDetailAdapterItemType(val type: Int) {
        CELL_PRODUCT_IMAGE(1),
        CELL_PRODUCT_TITLE(2),
        CELL_TITLE_DETAIL(3),
        CELL_TITLE_DETAIL_2X(4),
        SECTION_FOOTER(5);

        companion object {
            /**
             * Returns the first constant whose int matches, so 4 gives CELL_TITLE_DETAIL_2X; an
             * int with no match makes first throw NoSuchElementException.
             */
            fun fromInt(value: Int): ProductsPurchaseDetailAdapterItemType = values().first { it.type == value }
        }
    }

    /**
     * Binding casts each item to the subclass that matches its type, so an item's type and its
     * class must agree.
     */
    open class CellItem(val type: ProductsPurchaseDetailAdapterItemType) {
    }

    class CellProductImageItem(val imageUrl: String) :
        ProductsPurchaseDetailAdapter.CellItem(ProductsPurchaseDetailAdapter.ProductsPurchaseDetailAdapterItemType.CELL_PRODUCT_IMAGE)

    class CellProductTitleItem(val title: String) :
        ProductsPurchaseDetailAdapter.CellItem(ProductsPurchaseDetailAdapter.ProductsPurchaseDetailAdapterItemType.CELL_PRODUCT_TITLE)

    class CellTitleDetailItem(val title: String, val detail: String) :
        ProductsPurchaseDetailAdapter.CellItem(ProductsPurchaseDetailAdapter.ProductsPurchaseDetailAdapterItemType.CELL_TITLE_DETAIL)

    class CellTitleDetailX2Item(val title: String, val detail: String, val title2: String, val detail2: String) : CellItem(
        ProductsPurchaseDetailAdapterItemType.CELL_TITLE_DETAIL_2X)

    /**
     * Carries no data and only produces a blank spacer row.
     */
    class SectionFooterItem :
        ProductsPurchaseDetailAdapter.CellItem(ProductsPurchaseDetailAdapter.ProductsPurchaseDetailAdapterItemType.SECTION_FOOTER)


    /**
     * Created once from the adapter's context and reused for every row layout.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The item's enum int is the view type, so a CellTitleDetailItem reports 3 and only shares
     * recycled holders with other type-3 rows.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.type
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (ProductsPurchaseDetailAdapterItemType.fromInt(viewType)) {
            ProductsPurchaseDetailAdapterItemType.CELL_PRODUCT_IMAGE -> ViewHolderProductImage(
                inflater.inflate(R.layout.list_item_w_image, parent, false)
            )
            ProductsPurchaseDetailAdapterItemType.CELL_PRODUCT_TITLE -> {
                val vh = ViewHolderProductTitle(inflater.inflate(R.layout.list_item_w_title24, parent, false))
                // Clears the title row's minimum height, and the next line clears its bottom
                // padding, so the row is only as tall as its text and top padding; the return
                // inside the branch hands back the adjusted holder.
                vh.itemView.minimumHeight = 0
                vh.itemView.setPadding(vh.itemView.paddingLeft, vh.itemView.paddingTop, vh.itemView.paddingRight, 0)
                return vh
            }
            ProductsPurchaseDetailAdapterItemType.CELL_TITLE_DETAIL -> ViewHolderTitleDetail(
                inflater.inflate(R.layout.list_item_w_title_subtitle_primary, parent, false)
            )

            ProductsPurchaseDetailAdapterItemType.CELL_TITLE_DETAIL_2X -> ViewHolderTitleDetailX2(
                inflater.inflate(R.layout.list_item_w_title_subtitle_primary_x2, parent, false)
            )
            ProductsPurchaseDetailAdapterItemType.SECTION_FOOTER -> {
                val vh = SectionFooterViewHolder(inflater.inflate(R.layout.list_item_blank, parent, false))
                val layoutParams = vh.itemView.layoutParams
                // The blank row's height is set to 16 dp converted to pixels; the params are
                // assigned back so the view picks up the new height.
                layoutParams.height = AppUtil.dpToPixel(16f)
                vh.itemView.layoutParams = layoutParams
                return vh
            }
        }
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Chooses the branch by the item's type, which matches the holder because RecyclerView
        // made the holder from the same position's view type; a footer reaches the empty else
        // branch because it has nothing to bind.
        when (items[position].type) {
            ProductsPurchaseDetailAdapterItemType.CELL_PRODUCT_IMAGE ->
            {
                (holder as ViewHolderProductImage).let { vh ->
                    (items[position] as CellProductImageItem).also { item ->
                        val layoutParams = vh.imageView.layoutParams as ConstraintLayout.LayoutParams
                        // Fixes the image at a 4:3 ratio inside its ConstraintLayout, so a 400 px
                        // wide image is 300 px tall when the ratio sets the height.
                        layoutParams.dimensionRatio = "4:3"
                        vh.imageView.layoutParams = layoutParams
                        // Clearing first keeps a recycled holder from showing the previous row's
                        // picture while a new one loads or when this URL is skipped.
                        vh.imageView.setImageResource(R.color.clear)
                        item.imageUrl.let { imageUrl ->
                            // Only absolute http(s) URLs are loaded; otherwise the image stays clear
                            if (imageUrl.isNotEmpty() && imageUrl != "null" && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
                                vh.imageView.loadCenterCrop(imageUrl)
                            }
                        }
                    }
                }
            }
            ProductsPurchaseDetailAdapterItemType.CELL_TITLE_DETAIL ->
            {
                (holder as ViewHolderTitleDetail).let { vh ->
                    (items[position] as CellTitleDetailItem).also { item ->
                        vh.titleTextView.text = item.title
                        vh.subtitleTextView.text = item.detail
                    }
                }
            }
            ProductsPurchaseDetailAdapterItemType.CELL_TITLE_DETAIL_2X ->
            {
                (holder as ViewHolderTitleDetailX2).let { vh ->
                    (items[position] as CellTitleDetailX2Item).also { item ->
                        vh.titleTextView.text = item.title
                        vh.subtitleTextView.text = item.detail
                        // The second title and detail pair fills the second column of the x2
                        // layout in the same way as the first.
                        vh.titleTextView2.text = item.title2
                        vh.subtitleTextView2.text = item.detail2
                    }
                }
            }
            ProductsPurchaseDetailAdapterItemType.CELL_PRODUCT_TITLE ->
            {
                (holder as ViewHolderProductTitle).let { vh ->
                    (items[position] as CellProductTitleItem).also { item ->
                        vh.titleTextView.text = item.title
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Each holder looks up its views once, when it is created, so binding only sets their
     * contents.
     */
    private class ViewHolderProductImage(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
    }

    private class ViewHolderProductTitle(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    private class ViewHolderTitleDetail(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val subtitleTextView = itemView.findViewById<TextView>(R.id.subtitleTextView)
    }
    private class ViewHolderTitleDetailX2(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val subtitleTextView = itemView.findViewById<TextView>(R.id.subtitleTextView)
        val titleTextView2: TextView = itemView.findViewById(R.id.titleTextView2)
        val subtitleTextView2 = itemView.findViewById<TextView>(R.id.subtitleTextView2)
    }

    /**
     * Holds no view references because footer rows are never bound.
     */
    private class SectionFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

}
