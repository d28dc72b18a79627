/*
 * Renders one mixed list of search headers, FAQ rows, collection cards and product rows in a
 * RecyclerView. Each Item carries an enum whose integer becomes the view type. onCreateViewHolder
 * inflates a layout and holder for that integer, and onBindViewHolder uses the same enum to cast
 * the holder and the item back, fill the views and wire clicks to the listener. The items list is
 * stored as passed and read by position, so changes to it need the usual RecyclerView notify
 * calls.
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
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadCenterCrop

class ProductsHomeAdapter(
    val context: Context,
    val items: ArrayList<Item>,
    val listener: ProductsHomeAdapterActionListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives every row click. Collection clicks pass the card's fields unchanged, including an
     * image URL that was never loaded.
     */
    interface ProductsHomeAdapterActionListener {
        fun onProductItemClicked(product: prilatia.net.optixapp.products.model.ProductItem)
        fun onCollectionItemClicked(
            collectionId: String,
            name: String,
            detail: String,
            imageUrl: String?
        )

        fun onFaqClicked()
    }

    /**
     * The int value is what getItemViewType returns and what onCreateViewHolder matches on, so
     * each value must stay distinct.
     */
    enum class ProductsHomeAdapterItemType(val type: Int) {
        SEARCH_HEADER(1),
        CELL_FAQ(2),
        CELL_COLLECTION(3),
        CELL_PRODUCT_ITEM(4)
    }

    /**
     * The type passed here decides which holder and which cast onBindViewHolder uses. A plain Item
     * built with CELL_COLLECTION, SEARCH_HEADER or CELL_PRODUCT_ITEM would throw when cast to the
     * subclass.
     */
    open class Item(val type: ProductsHomeAdapterItemType)

    class SearchHeaderItem(val title: String) :
        Item(ProductsHomeAdapterItemType.SEARCH_HEADER)

    class FaqItem : Item(ProductsHomeAdapterItemType.CELL_FAQ)

    class CollectionItem(
        val collectionId: String,
        val title: String,
        val detail: String,
        val imageUrl: String?
    ) :
        Item(ProductsHomeAdapterItemType.CELL_COLLECTION)

    class ProductItem(val product: prilatia.net.optixapp.products.model.ProductItem) :
        Item(ProductsHomeAdapterItemType.CELL_PRODUCT_ITEM)

    /**
     * Created once from the adapter's context and reused for every inflation.
     */
    private val inflater = LayoutInflater.from(context)

    /**
     * For example, a ProductItem at position 3 yields 4, so onCreateViewHolder builds a
     * ProductItemViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.type
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        val view: View

        // The else branch covers SEARCH_HEADER (1) and any unknown integer, which all get the
        // header layout.
        when (viewType) {
            ProductsHomeAdapterItemType.CELL_PRODUCT_ITEM.type -> {
                // attachToRoot is false because RecyclerView adds the returned view to the parent
                // itself.
                view = inflater.inflate(R.layout.list_item_w_title_subtitle_subtitle_icon56, parent, false)
                viewHolder = ProductItemViewHolder(view)
            }

            ProductsHomeAdapterItemType.CELL_COLLECTION.type -> {
                view = inflater.inflate(
                    R.layout.list_item_card_img169_title_detail_full_size,
                    parent,
                    false
                )
                viewHolder = CollectionViewHolder(view)
            }

            ProductsHomeAdapterItemType.CELL_FAQ.type -> {
                view = inflater.inflate(R.layout.list_item_products_faq, parent, false)
                viewHolder = FaqViewHolder(view)
            }

            else -> {
                view = inflater.inflate(R.layout.list_section_w_title, parent, false)
                viewHolder = SearchHeaderViewHolder(view)
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = items[position]

        when (item.type) {
            ProductsHomeAdapterItemType.SEARCH_HEADER -> {
                val viewHolder = holder as SearchHeaderViewHolder

                val headerItem = item as SearchHeaderItem

                // The top border is hidden on every header, whatever its position.
                viewHolder.headerTopBorder.visibility = View.INVISIBLE

                viewHolder.titleTextView.text = headerItem.title
            }

            ProductsHomeAdapterItemType.CELL_FAQ -> {
                val viewHolder = holder as FaqViewHolder

                // A click listener is set on every bind, replacing the one left on a recycled
                // view.
                viewHolder.itemView.setOnClickListener { listener.onFaqClicked() }
            }

            ProductsHomeAdapterItemType.CELL_COLLECTION -> {
                val viewHolder = holder as CollectionViewHolder

                val collectionItem = item as CollectionItem

                viewHolder.titleTextView.text = collectionItem.title
                viewHolder.detailTextView.text = collectionItem.detail

                viewHolder.detailTextView.maxLines = 2

                // Clearing first keeps a recycled card from showing its previous image while
                // loading, or when the URL below is skipped.
                viewHolder.imageView.setImageResource(R.color.clear)

                val imageUrl = collectionItem.imageUrl

                if (imageUrl != null && imageUrl.isNotEmpty() && imageUrl != "null") {
                    if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                        viewHolder.imageView.loadCenterCrop(imageUrl)
                    }
                }

                viewHolder.itemView.setOnClickListener {
                    listener.onCollectionItemClicked(
                        collectionItem.collectionId,
                        collectionItem.title,
                        collectionItem.detail,
                        collectionItem.imageUrl
                    )
                }
            }

            ProductsHomeAdapterItemType.CELL_PRODUCT_ITEM -> {
                val viewHolder = holder as ProductItemViewHolder

                val productItem = item as ProductItem

                viewHolder.titleTextView.text = productItem.product.name
                viewHolder.detailTextView.text = productItem.product.description
                // The currency symbol comes from shared venue state and is null when no venue is
                // set. How that prints depends on AppUtil.
                viewHolder.secondDetailTextView.text =
                    AppUtil.formatCurrencyTwoDecimal(
                        APIVenueService.venue?.currencySymbol,
                        productItem.product.cost
                    )
                // Set explicitly on every bind so a recycled row never keeps an earlier
                // visibility.
                viewHolder.secondDetailTextView.visibility = View.VISIBLE

                viewHolder.iconImageView.setImageResource(R.color.clear)

                // Only null hides the icon. An empty or "null" string keeps it visible but blank.
                if (productItem.product.imageUrl == null) {
                    viewHolder.iconImageView.visibility = View.GONE
                } else {
                    viewHolder.iconImageView.visibility = View.VISIBLE

                    productItem.product.imageUrl?.let {
                        if (it.isNotEmpty() && it != "null") {
                            if (it.startsWith("http://") || it.startsWith("https://")) {
                                viewHolder.iconImageView.loadCenterCrop(url = it)
                            }
                        }
                    }
                }

                viewHolder.itemView.setOnClickListener {
                    listener.onProductItemClicked(productItem.product)
                }
            }
        }

    }

    private class SearchHeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        val headerTopBorder = itemView.findViewById<View>(R.id.sectionTopBorder)
        val titleTextView = itemView.findViewById(R.id.titleTextView) as TextView
    }

    private class ProductItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val titleTextView = itemView.findViewById(R.id.titleTextView) as TextView
        val detailTextView = itemView.findViewById(R.id.subtitleTextView) as TextView
        val secondDetailTextView = itemView.findViewById(R.id.secondSubtitleTextView) as TextView
        val iconImageView = itemView.findViewById(R.id.iconImageView) as ImageView
    }

    private class CollectionViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val titleTextView = itemView.findViewById(R.id.titleTextView) as TextView
        val detailTextView = itemView.findViewById(R.id.detailTextView) as TextView
        val imageView = itemView.findViewById(R.id.imageView) as ImageView
    }

    /**
     * Has no fields because the whole row is the click target.
     */
    private class FaqViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
