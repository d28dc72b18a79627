/*
 * Renders one product collection as a RecyclerView list: header image, title and description, a
 * chips strip, section titles, product rows, a footer spacer and an empty state. The caller fills
 * `items` with CellItem subclasses, and each one carries its enum type. getItemViewType hands that
 * type's int to RecyclerView, onCreateViewHolder turns it back into the enum to inflate and adjust
 * a layout, and onBindViewHolder casts both the holder and the item by the same type to fill the
 * views. `footerHeight` is shared state that is read only at bind time, and product-row taps go
 * out through the listener.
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
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadCenterCrop

/**
 * The adapter keeps the caller's list object itself, so any change the caller makes to `items`
 * must be followed by the matching notify call before RecyclerView asks for positions again.
 */
class ProductsCollectionAdapter(
    val context: Context,
    val items: ArrayList<CellItem>,
    val listener: ProductsCollectionAdapterActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter calls this with the product bound to a tapped row; it always passes a non-null
     * product even though the parameter allows null.
     */
    interface ProductsCollectionAdapterActionListener {
        fun onProductItemClicked(product: ProductItem?)
    }
    /**
     * This is a height in pixels, used by the footer spacer and as a floor for the empty state. It
     * is read only in onBindViewHolder, so rows already on screen keep their old height until they
     * are rebound.
     */
    var footerHeight = 0
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    // vh types
    enum class ProductsCollectionAdapterItemType(val type: Int) {
        // Each int must be unique, because fromInt returns the first constant whose code matches.
        CELL_COLLECTION_IMAGE(1),
        CELL_COLLECTION_TITLE(2),
        CELL_COLLECTION_DESCRIPTION(3),
        CELL_CHIPS(4),
        CELL_SECTION_TITLE(5),
        CELL_PRODUCT_ITEM(6),
        CELL_FOOTER_SPACER(7),
        CELL_EMPTY_STATE(8);

        companion object {
            /**
             * This throws NoSuchElementException for a code no constant has; for example,
             * fromInt(6) returns CELL_PRODUCT_ITEM and fromInt(9) throws.
             */
            fun fromInt(value: Int): ProductsCollectionAdapterItemType =
                values().first { it.type == value }
        }
    }

    // vhs
    private class ViewHolderCollectionImage(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each holder looks up its child views once at creation, so binding does no view searches.
         */
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
    }

    private class ViewHolderCollectionTitle(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    private class ViewHolderCollectionDescription(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val subtitleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
    }

    /**
     * The chips row has no child references because binding leaves it blank; it only reserves a
     * fixed height.
     */
    private class ViewHolderChips(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class ViewHolderSectionTitle(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    private class ViewHolderProductItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val detailTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
        val valueTextView: TextView = itemView.findViewById(R.id.secondSubtitleTextView)
        val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
    }

    private class ViewHolderFooterSpacerItem(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class ViewHolderEmptyState(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The value comes from the item's own enum, so a CellProductItem reports 6, which
     * onCreateViewHolder maps back to CELL_PRODUCT_ITEM.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.type

    override fun getItemCount(): Int = items.size

    // CREATE VIEWHOLDER
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (ProductsCollectionAdapterItemType.fromInt(viewType)) {
            ProductsCollectionAdapterItemType.CELL_COLLECTION_IMAGE -> {
                val cellView = inflater.inflate(R.layout.list_item_w_image, parent, false)
                ViewHolderCollectionImage(cellView)
            }
            ProductsCollectionAdapterItemType.CELL_COLLECTION_TITLE -> {
                val cellView = inflater.inflate(R.layout.list_item_w_title24, parent, false)
                val holder = ViewHolderCollectionTitle(cellView)
                // The title's minimum height and bottom padding are zeroed here, and the
                // description's top padding is zeroed below, so the two cells sit directly against
                // each other.
                holder.itemView.minimumHeight = 0
                holder.itemView.setPadding(
                    holder.itemView.paddingLeft,
                    holder.itemView.paddingTop,
                    holder.itemView.paddingRight,
                    0
                )
                holder
            }
            ProductsCollectionAdapterItemType.CELL_COLLECTION_DESCRIPTION -> {
                val cellView = inflater.inflate(R.layout.list_item_w_subtitle, parent, false)
                val holder = ViewHolderCollectionDescription(cellView)
                holder.itemView.minimumHeight = 0
                holder.itemView.setPadding(
                    holder.itemView.paddingLeft,
                    0,
                    holder.itemView.paddingRight,
                    holder.itemView.paddingBottom
                )
                holder
            }
            ProductsCollectionAdapterItemType.CELL_CHIPS -> {
                val cellView = inflater.inflate(R.layout.list_item_blank, parent, false)
                // Inflating against `parent` with attach=false gives the view layout params from
                // the parent, so they are non-null here. The height is set to 60dp converted to
                // pixels.
                val layout = cellView.layoutParams
                layout.height = AppUtil.dpToPixel(60f)
                layout.width = 0
                cellView.layoutParams = layout
                ViewHolderChips(cellView)
            }
            ProductsCollectionAdapterItemType.CELL_SECTION_TITLE -> {
                val cellView =
                    inflater.inflate(R.layout.list_section_w_bold_title, parent, false)
                val holder = ViewHolderSectionTitle(cellView)
                // Section headers are made non-clickable so they take no touch feedback.
                holder.itemView.isClickable = false
                holder
            }
            ProductsCollectionAdapterItemType.CELL_PRODUCT_ITEM -> {
                val cellView = inflater.inflate(
                    R.layout.list_item_w_title_subtitle_subtitle_icon56,
                    parent, false
                )
                val holder = ViewHolderProductItem(cellView)
                // Descriptions are capped at two lines, and the price view is forced visible
                // whatever the layout declares.
                holder.detailTextView.maxLines = 2
                holder.valueTextView.visibility = View.VISIBLE
                holder
            }
            ProductsCollectionAdapterItemType.CELL_FOOTER_SPACER -> {
                val cellView = inflater.inflate(R.layout.list_item_blank, parent, false)
                val holder = ViewHolderFooterSpacerItem(cellView)
                holder.itemView.isClickable = false
                holder
            }
            ProductsCollectionAdapterItemType.CELL_EMPTY_STATE -> {
                val cellView = inflater.inflate(
                    R.layout.list_item_product_collection_empty_state,
                    parent, false
                )
                val holder = ViewHolderEmptyState(cellView)
                holder.itemView.isClickable = false
                holder
            }
        }

    // BIND VIEWHOLDER
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts `holder` and `items[position]` to the classes that match `item.type`.
        // A plain CellItem built with a type but not as its matching subclass would throw
        // ClassCastException here.
        val item = items[position]
        when (item.type) {
            ProductsCollectionAdapterItemType.CELL_COLLECTION_IMAGE -> {
                val vh = holder as ViewHolderCollectionImage
                val cellItem = items[position] as CellCollectionImageItem
                val lp = vh.imageView.layoutParams as ConstraintLayout.LayoutParams
                lp.dimensionRatio = "16:9"
                vh.imageView.layoutParams = lp
                // The image is cleared first so a recycled view does not show the previous row's
                // picture while loading or when the URL is rejected.
                vh.imageView.setImageResource(R.color.clear)
                cellItem.imageUrl.let { imageUrl ->
                    if (
                        imageUrl.isNotEmpty() &&
                        imageUrl != "null" &&
                        (imageUrl.startsWith("http://") ||
                            imageUrl.startsWith("https://"))
                    ) {
                        vh.imageView.loadCenterCrop(imageUrl)
                    }
                }
            }
            ProductsCollectionAdapterItemType.CELL_COLLECTION_TITLE -> {
                val vh = holder as ViewHolderCollectionTitle
                val cellItem = items[position] as CellCollectionTitleItem
                vh.titleTextView.text = cellItem.title
            }
            ProductsCollectionAdapterItemType.CELL_COLLECTION_DESCRIPTION -> {
                val vh = holder as ViewHolderCollectionDescription
                val cellItem = items[position] as CellCollectionDescriptionItem
                vh.subtitleTextView.text = cellItem.description
            }
            ProductsCollectionAdapterItemType.CELL_CHIPS -> {
                // nothing to do
            }
            ProductsCollectionAdapterItemType.CELL_SECTION_TITLE -> {
                val vh = holder as ViewHolderSectionTitle
                val cellItem = items[position] as CellSectionTitleItem
                vh.titleTextView.text = cellItem.title
            }
            ProductsCollectionAdapterItemType.CELL_PRODUCT_ITEM -> {
                val vh = holder as ViewHolderProductItem
                val cellItem = items[position] as CellProductItem
                val product = cellItem.product
                vh.titleTextView.text = product.name
                vh.detailTextView.text = product.description
                // The venue's currency symbol is read at bind time and may be null if no venue is
                // set; the formatting is delegated to AppUtil.
                vh.valueTextView.text = AppUtil.formatCurrencyTwoDecimal(
                    APIVenueService.venue?.currencySymbol, product.cost
                )
                vh.iconImageView.setImageResource(R.color.clear)
                // A null imageUrl hides the icon entirely. A non-null but rejected one, such as
                // "", keeps the icon visible but clear, so the text stays in the same position.
                product.imageUrl?.let { imageUrl ->
                    vh.iconImageView.visibility = View.VISIBLE
                    if (
                        imageUrl.isNotEmpty() &&
                        imageUrl != "null" &&
                        (imageUrl.startsWith("http://") ||
                            imageUrl.startsWith("https://"))
                    ) {
                        vh.iconImageView.loadCenterCrop(imageUrl)
                    }
                } ?: run {
                    vh.iconImageView.visibility = View.GONE
                }
                // The click listener is replaced on every bind, so a recycled row reports the
                // product it currently shows rather than an earlier one.
                vh.itemView.setOnClickListener {
                    listener.onProductItemClicked(product)
                }
            }
            ProductsCollectionAdapterItemType.CELL_FOOTER_SPACER -> {
                val vh = holder as ViewHolderFooterSpacerItem
                // Fresh layout params replace the inflated ones. Their width copies the view's
                // current width, which is 0 before the view has been laid out, and their height
                // becomes footerHeight.
                val width = vh.itemView.width
                val lp = ViewGroup.LayoutParams(width, footerHeight)
                vh.itemView.layoutParams = lp
            }
            ProductsCollectionAdapterItemType.CELL_EMPTY_STATE -> {
                val vh = holder as ViewHolderEmptyState
                // The height is the larger of the layout's minimum height and footerHeight. For
                // example, with a minimum of 200 and footerHeight of 300 the result is 300, and
                // with footerHeight of 0 it stays 200.
                val minHeightAdj =
                    if (vh.itemView.minimumHeight < footerHeight) footerHeight
                    else vh.itemView.minimumHeight
                val lp = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    minHeightAdj
                )
                vh.itemView.layoutParams = lp
            }
        }
    }

    // cell items
    open class CellItem(val type: ProductsCollectionAdapterItemType)

    /**
     * Each subclass fixes its own type in the super call, which keeps the casts in
     * onBindViewHolder consistent with getItemViewType.
     */
    class CellCollectionImageItem(
        val imageUrl: String
    ) : CellItem(
        type = ProductsCollectionAdapterItemType.CELL_COLLECTION_IMAGE
    )

    class CellCollectionTitleItem(
        val title: String
    ) : CellItem(
        type = ProductsCollectionAdapterItemType.CELL_COLLECTION_TITLE
    )

    class CellCollectionDescriptionItem(
        val description: String
    ) : CellItem(
        type = ProductsCollectionAdapterItemType.CELL_COLLECTION_DESCRIPTION
    )

    /**
     * This item carries no data, because the chips cell is not filled in at bind.
     */
    class CellChipsItem() : CellItem(
        type = ProductsCollectionAdapterItemType.CELL_CHIPS
    )

    class CellSectionTitleItem(
        val title: String
    ) : CellItem(
        type = ProductsCollectionAdapterItemType.CELL_SECTION_TITLE
    )

    class CellProductItem(val product: ProductItem) : CellItem(
        type = ProductsCollectionAdapterItemType.CELL_PRODUCT_ITEM
    )

    /**
     * This item carries no data; its height comes from the adapter's footerHeight when it is
     * bound.
     */
    class CellFooterSpacerItem() : CellItem(
        type = ProductsCollectionAdapterItemType.CELL_FOOTER_SPACER
    )

    /**
     * This item carries no data; the layout supplies its content, and binding only sets its
     * full-width height.
     */
    class CellEmptyStateItem() : CellItem(
        type = ProductsCollectionAdapterItemType.CELL_EMPTY_STATE
    )
}
