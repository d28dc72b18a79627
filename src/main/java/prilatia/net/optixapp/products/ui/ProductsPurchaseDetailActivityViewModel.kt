/*
 * Builds the detail rows for one purchase and hands them to the view. The rows come in a fixed
 * order: an optional image, the title, an optional description, an optional date, the purchase
 * number, the account, a quantity and total pair, optional notes and a closing footer.
 * titlePosition tells the view where the title row sits, so it is 1 when the image row comes first
 * and 0 otherwise.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.products.adapter.ProductsPurchaseDetailAdapter
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle

class ProductsPurchaseDetailActivityViewModel(private val context: Context,private val productSale: ProductSale): ProductsPurchaseDetailActivityLifecycle.ViewModel {

    override var displayList = ArrayList<ProductsPurchaseDetailAdapter.CellItem>()
        private set
    override var titlePosition: Int = 0
        private set
    private var view: ProductsPurchaseDetailActivityLifecycle.View? = null

    /**
     * Attaching rebuilds the rows at once, so the view receives data on every attach.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as ProductsPurchaseDetailActivityLifecycle.View
        loadData()
    }

    override fun onViewDetached() {
        view = null
    }

    override fun loadData() {
        val cellItems = arrayListOf<ProductsPurchaseDetailAdapter.CellItem>()

        // The title row follows the image row when there is an image.
        var titleItem = 0
        if (productSale.product.imageUrl != null) {
            cellItems.add(ProductsPurchaseDetailAdapter.CellProductImageItem(productSale.product.imageUrl!!))
            titleItem = 1
        }
        cellItems.add(ProductsPurchaseDetailAdapter.CellProductTitleItem(productSale.name))
        // Set here because the title's index is only known once the optional image row has been
        // decided.
        titlePosition = titleItem

        if (!productSale.detail.isBlank()) {
            cellItems.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(context.getString(R.string.Products_sale_detail_description_title), productSale.detail))
        }

        if (productSale.createdTimestamp != null) {
            // The timestamp is converted from milliseconds to whole seconds for both the date and
            // the time formatters.
            val date = AppUtil.dateStringMMMD_YYYY(context, (productSale.createdTimestamp!!.time / 1000).toInt())
            val time = AppUtil.timeStringWithDeviceTimezone(context, (productSale.createdTimestamp!!.time / 1000).toInt())
            val dateTime = String.format(context.getString(R.string.mmmdyyyy_hhmm_string), date, time)
            cellItems.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(context.getString(R.string.Products_sale_detail_date_title), dateTime))
        }

        cellItems.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(context.getString(R.string.Products_sale_detail_purchase_number_title), productSale.purchaseNumber))
        cellItems.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(context.getString(R.string.Products_sale_detail_account_title), productSale.account.name))

        // The quantity goes through its full toString text and removeAllTrailingZeros, whereas the
        // purchases list truncates it to an Int.
        val quantity = AppUtil.removeAllTrailingZeros(productSale.quantity.toString())
        // The currency symbol comes from the shared venue and is passed as null when no venue is
        // set.
        val total = AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol, productSale.total)
        cellItems.add(ProductsPurchaseDetailAdapter.CellTitleDetailX2Item(context.getString(R.string.Products_sale_detail_quantity_title), quantity, context.getString(R.string.Products_sale_detail_total_title), total))

        if (!productSale.notes.isBlank()) {
            cellItems.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(context.getString(R.string.Products_sale_detail_notes_title), productSale.notes))
        }

        cellItems.add(ProductsPurchaseDetailAdapter.SectionFooterItem())

        // The list is replaced as a whole rather than changed in place.
        displayList = cellItems
        view?.dataLoaded(displayList)
    }
}
