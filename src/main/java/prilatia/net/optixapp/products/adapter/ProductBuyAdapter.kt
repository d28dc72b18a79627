/*
 * Shows a product detail list in a RecyclerView: a product image, title, description, a quantity
 * stepper, icon rows with a title and detail, and fixed-height spacers. Each CellItem carries a
 * ProductBuyAdapterItemType whose integer becomes the RecyclerView view type. onCreateViewHolder
 * turns that integer back into the enum to pick a layout and holder, and onBindViewHolder casts
 * both holder and item by the same type. Taps on the stepper and on the account or notes rows go
 * to ProductBuyAdapterActionListener. The adapter keeps no quantity of its own, so the caller has
 * to supply a new list to reflect a change.
 */
package prilatia.net.optixapp.products.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadCenterCrop

/**
 * The items list is the only data this adapter holds. Binding casts each item to the subclass that
 * matches its type, so a CellTitleDetailItem must be built with CELL_ACCOUNT, CELL_NOTES or
 * CELL_TITLE_DETAIL.
 */
class ProductBuyAdapter(
    val context: Context,
    private var items: ArrayList<CellItem>,
    val listener: ProductBuyAdapterActionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The inflater is created once from the constructor context and reused for every holder.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only the reference is swapped here and no notify call is made, so the caller must notify the
     * adapter afterwards for rows to redraw.
     */
    fun setItems(items: ArrayList<CellItem>) {
        this.items = items
    }


    /**
     * Returns the enum's integer rather than its ordinal, so CELL_QUANTITY yields 4.
     * onCreateViewHolder maps that number back with fromInt.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.type
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // fromInt uses first, which throws if no constant matches. View types only ever come from
        // getItemViewType, so every value here belongs to the enum.
        val type = ProductBuyAdapterItemType.fromInt(viewType)

        return when (type) {
            ProductBuyAdapterItemType.CELL_PRODUCT_IMAGE -> {
                val view = inflater.inflate(R.layout.list_item_w_image, parent, false)
                ViewHolderProductImage(view)
            }
            ProductBuyAdapterItemType.CELL_PRODUCT_TITLE -> {
                val view = inflater.inflate(R.layout.list_item_w_title24, parent, false)
                val vh = ViewHolderProductTitle(view)
                // Setting the minimum height to zero and removing the bottom padding lets the
                // title row shrink to its text. The description row below gets the same treatment
                // with its top padding, so the two rows sit tightly together.
                vh.itemView.minimumHeight = 0
                vh.itemView.setPadding(
                    vh.itemView.paddingLeft, vh.itemView.paddingTop, vh.itemView.paddingRight, 0
                )
                vh
            }
            ProductBuyAdapterItemType.CELL_PRODUCT_DESCRIPTION -> {
                val view = inflater.inflate(R.layout.list_item_w_subtitle, parent, false)
                val vh = ViewHolderProductDescription(view)
                vh.itemView.minimumHeight = 0
                vh.itemView.setPadding(
                    vh.itemView.paddingLeft, 0, vh.itemView.paddingRight, vh.itemView.paddingBottom
                )
                vh
            }
            ProductBuyAdapterItemType.CELL_QUANTITY -> {
                val view = inflater.inflate(R.layout.list_item_product_buy_quantity, parent, false)
                val vh = ViewHolderQuantity(view)
                // The click listeners are attached once, when the holder is created, not on each
                // bind. They pass no position, so the listener only learns that add or subtract
                // was pressed.
                vh.addButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        listener.quantityAdd()
                    }
                })
                vh.removeButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        listener.quantitySubtract()
                    }
                })
                vh
            }
            // These three types share one layout and holder. The differences between them (click
            // handling) are applied in onBindViewHolder.
            ProductBuyAdapterItemType.CELL_ACCOUNT, ProductBuyAdapterItemType.CELL_NOTES, ProductBuyAdapterItemType.CELL_TITLE_DETAIL -> {
                val view =
                    inflater.inflate(R.layout.list_item_w_icon_title_subtitle, parent, false)
                ViewHolderTitleDetail(view)
            }
            ProductBuyAdapterItemType.CELL_SPACER -> {
                val view =
                    inflater.inflate(R.layout.list_item_blank, parent, false)
                val vh = ViewHolderSpacer(view)
                // Inflating with the parent and attachToRoot false gives the view layout params
                // produced by the RecyclerView, which makes this cast hold. The height is set to
                // the pixel value AppUtil.dpToPixel returns for 24.
                val lp = vh.itemView.layoutParams as RecyclerView.LayoutParams
                lp.height = AppUtil.dpToPixel(24f)
                vh.itemView.layoutParams = lp
                vh
            }
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val type = items.get(position).type
        // This color resource both blanks the image on recycle and serves as the fallback icon
        // background.
        val clearRes = R.color.clear

        when (type) {

            ProductBuyAdapterItemType.CELL_PRODUCT_IMAGE -> {
                val vh = holder as ViewHolderProductImage
                val item = items.get(position) as CellProductImageItem

                val lp =
                    vh.imageView.layoutParams as ConstraintLayout.LayoutParams
                lp.dimensionRatio =
                    "4:3"
                vh.imageView.setLayoutParams(lp)
                // A recycled holder may still show the previous product's image. Clearing it first
                // means a URL that is skipped below leaves the cell blank rather than stale.
                vh.imageView.setImageResource(clearRes)

                // Only load absolute http(s) URLs
                val imageUrl = item.imageUrl
                // The literal text "null" is treated like an empty URL, so no load is attempted
                // for either.
                if (imageUrl.isNotEmpty() && "null" != imageUrl) {
                    if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {

                        vh.imageView.loadCenterCrop(imageUrl)
                    }
                }
            }
            ProductBuyAdapterItemType.CELL_PRODUCT_TITLE -> {
                val vh = holder as ViewHolderProductTitle
                val item = items.get(position) as CellProductTitleItem
                vh.titleTextView.text = item.title
            }
            ProductBuyAdapterItemType.CELL_PRODUCT_DESCRIPTION -> {
                val vh = holder as ViewHolderProductDescription
                val item = items.get(position) as CellProductDescriptionItem
                vh.subtitleTextView.text = item.description
            }
            ProductBuyAdapterItemType.CELL_QUANTITY -> {
                val vh = holder as ViewHolderQuantity
                val item = items.get(position) as CellQuantityItem
                vh.quantityTextView.text = item.quantity.toString()

                // Quantity at or below 1 disables subtract and dims it to half alpha. For example,
                // 1 disables subtract, while 2 enables it. Both branches set the state explicitly
                // because holders are reused across binds.
                if (1 >= item.quantity) {
                    vh.removeButton.setEnabled(false)
                    vh.removeButton.setAlpha(0.5f)
                } else {
                    vh.removeButton.setEnabled(true)
                    vh.removeButton.setAlpha(1.0f)
                }

                // The upper bound works the same way: 1000 or more disables add, while 999 leaves
                // it enabled.
                if (1000 <= item.quantity) {
                    vh.addButton.setEnabled(false)
                    vh.addButton.setAlpha(0.5f)
                } else {
                    vh.addButton.setEnabled(true)
                    vh.addButton.setAlpha(1.0f)
                }
            }
            ProductBuyAdapterItemType.CELL_ACCOUNT,
            ProductBuyAdapterItemType.CELL_NOTES,
            ProductBuyAdapterItemType.CELL_TITLE_DETAIL -> {

                val vh = holder as ViewHolderTitleDetail
                val item = items.get(position) as CellTitleDetailItem

                vh.titleTextView.text = item.title
                // isBlank also matches whitespace-only text. Such a detail hides the subtitle view
                // entirely instead of showing empty space.
                if (item.detail.isBlank()) {
                    vh.detailTextView.visibility = View.GONE
                } else {
                    vh.detailTextView.visibility = View.VISIBLE
                    vh.detailTextView.text = item.detail
                }
                // When imageSrc is null, the clear color is used as the icon background.
                vh.iconImageView.setBackgroundResource(item.imageSrc ?: clearRes)

                // The click listener is reattached on every bind, because holders of these three
                // types are shared. Plain detail rows clear the listener in the last branch, so
                // they don't keep one left over from an account or notes row.
                if (items.get(position).type == ProductBuyAdapterItemType.CELL_ACCOUNT) {
                    vh.itemView.setClickable(true)
                    vh.itemView.setEnabled(true)
                    vh.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            listener.openAccounts()
                        }
                    })
                } else if (items.get(position).type == ProductBuyAdapterItemType.CELL_NOTES) {
                    vh.itemView.setClickable(true)
                    vh.itemView.setEnabled(true)
                    vh.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            listener.openNotes()
                        }
                    })
                } else {

                    vh.itemView.setClickable(false)
                    vh.itemView.setEnabled(false)
                    vh.itemView.setOnClickListener(null)
                }
            }
            else -> {}
        }
    }

    /**
     * Each integer is a view type and must be unique, since fromInt returns the first constant
     * with a matching value.
     */
    enum class ProductBuyAdapterItemType(val type: Int) {
        CELL_PRODUCT_IMAGE(1),
        CELL_PRODUCT_TITLE(2),
        CELL_PRODUCT_DESCRIPTION(3),
        CELL_QUANTITY(4),
        CELL_NOTES(5),
        CELL_ACCOUNT(6),
        CELL_TITLE_DETAIL(7),
        CELL_SPACER(8);

        companion object {
            fun fromInt(value: Int) = ProductBuyAdapterItemType.values()
                .first { it.type == value }
        }
    }


    private class ViewHolderProductImage(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
    }

    private class ViewHolderProductTitle(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    private class ViewHolderProductDescription(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val subtitleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
    }

    private class ViewHolderQuantity(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val addButton: Button = itemView.findViewById(R.id.addButton)
        val removeButton: Button = itemView.findViewById(R.id.removeButton)
        val quantityTextView: TextView = itemView.findViewById(R.id.quantityTextView)
    }

    private class ViewHolderTitleDetail(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val detailTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
    }

    private class ViewHolderSpacer(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    }

    interface ProductBuyAdapterActionListener {
        fun quantityAdd()
        fun quantitySubtract()
        fun openNotes()
        fun openAccounts()
    }

    /**
     * The base type of every row. Its type field alone decides the layout and the cast used in
     * binding.
     */
    open class CellItem(val type: ProductBuyAdapterItemType)

    class CellProductImageItem(val imageUrl: String) :
        CellItem(ProductBuyAdapterItemType.CELL_PRODUCT_IMAGE)

    class CellProductTitleItem(val title: String) :
        CellItem(ProductBuyAdapterItemType.CELL_PRODUCT_TITLE)

    class CellProductDescriptionItem(val description: String) :
        CellItem(ProductBuyAdapterItemType.CELL_PRODUCT_DESCRIPTION)

    class CellQuantityItem(val quantity: Int) :
        CellItem(ProductBuyAdapterItemType.CELL_QUANTITY)

    /**
     * The only item whose type is chosen by the caller. imageSrc is a resource id applied as the
     * icon's background.
     */
    class CellTitleDetailItem(
        type: ProductBuyAdapterItemType, val imageSrc: Int?, val title: String, val detail: String
    ) :
        CellItem(type)

    /**
     * Carries no data; it only reserves a 24dp gap in the list.
     */
    class CellSpacerItem() :
        CellItem(ProductBuyAdapterItemType.CELL_SPACER)
}
