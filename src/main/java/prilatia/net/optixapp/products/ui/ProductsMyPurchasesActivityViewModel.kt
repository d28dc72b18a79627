/*
 * Loads purchases from the products repository page by page, turns them into ProductSale models
 * and builds the sectioned list the purchases screen shows. loadData starts a fetch only when none
 * is running, collecting raw query rows in fetchingItems across pages. When the last page arrives,
 * it replaces fetchedItems and the purchase-number map, then calls filterItems with the current
 * search text. filterItems is also called directly for searches, rebuilds displayList from
 * fetchedItems and pushes it to the attached view. Detaching clears pending subscriptions and
 * drops the view.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.Locale
import prilatia.net.optixapp.GetPurchasesQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductsMyPurchasesAdapter
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.DateYMD
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class ProductsMyPurchasesActivityViewModel(private val context: Context, private val productsRepository: ProductsRepository): ProductsMyPurchasesActivityLifecycle.ViewModel {

    private var view: ProductsMyPurchasesActivityLifecycle.View? = null
    private val disposable = CompositeDisposable()
    private var fetchedItems = ArrayList<ProductSale>()
    /**
     * Keyed by purchase number for detail lookups; if two sales share a number, the later one in
     * the fetched order wins.
     */
    private var fetchedItemsMap = mapOf<String, ProductSale>()
    var searchText = ""
        private set
    var displayList = ArrayList<ProductsMyPurchasesAdapter.Item>()
        private set

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as ProductsMyPurchasesActivityLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun loadData() {
        view?.showRefreshing(true, false)
        // A non-null fetchingItems means a fetch chain is already running, so a repeated call only
        // shows the refresh indicator and does not start a second chain.
        if (fetchingItems == null) {
            fetchingItems = ArrayList()
            loadData(1)
        }
    }

    /**
     * Null while idle; during a fetch it holds the rows gathered from every page received so far.
     */
    private var fetchingItems: ArrayList<GetPurchasesQuery.Data1>? = null

    // Requests pages of 50 until all purchases have been collected, then publishes them.
    private fun loadData(page: Int) {
        disposable.addAll(productsRepository.getPurchases(page, 50).withDefaultThreading().subscribe(Consumer {

            // Rows are only accepted while the fetch is still marked active.
            if (fetchingItems != null) {
                fetchingItems?.addAll(it.data())
                // Example: with a total of 120, pages 1, 2 and 3 bring 50, 50 and 20 rows, and
                // after the third 120 is no longer above 120, so paging stops; an empty page also
                // stops it even if the reported total is higher.
                if (it.total() > fetchingItems!!.size && it.data().size > 0) {
                    loadData(page + 1)
                } else {
                    val arrayFetched = arrayListOf<ProductSale>()
                    val map = mutableMapOf<String, ProductSale>()
                    if (fetchingItems!!.size > 0) {
                        fetchingItems!!.forEach {
                            val basic = ProductSale.fromQueryProductSaleFragment(it.fragments().productSaleFragment())
                            map[basic.purchaseNumber] = basic
                            arrayFetched.add(basic)
                        }
                    }
                    // Marks the fetch as finished so the next loadData call can start a new one.
                    fetchingItems = null
                    fetchedItems = arrayFetched
                    fetchedItemsMap = map
                    filterItems(searchText)

                    // The empty state shows only with no search text and no rows; during a search
                    // an empty result gets the no-results header instead.
                    if (searchText.isNotBlank() || displayList.size != 0) {
                        view?.showEmptyState(false)
                    } else {
                        view?.showEmptyState(true)
                    }

                    view?.showRefreshing(false, false)
                }
            }
        }, Consumer {
            // On failure the partial rows are dropped and the fetch is marked finished.
            if (fetchingItems != null) {
                fetchingItems = null
                view?.showError(it)
                view?.showRefreshing(false, false)
            }
        }))
    }

    // Keeps purchases with a word in the name starting with the query, grouped into day sections.
    override fun filterItems(text: String) {
        searchText = text
        val query = text.lowercase(Locale.getDefault())

        val filteredRowDetailItemList = arrayListOf<ProductSale>()
        if (query.isBlank()) {
            filteredRowDetailItemList.addAll(fetchedItems)
        } else {
            for (item in fetchedItems) {
                // Names are split on runs of whitespace, so for "Yoga Mat" the query "ma" matches
                // the second word but "at" matches nothing.
                val split = item.name!!.lowercase(Locale.getDefault()).split(Regex("\\s+"))
                for (chunk in split) {
                    if (chunk.startsWith(query)) {
                        filteredRowDetailItemList.add(item)
                        break
                    }
                }
            }
        }
        
        val itemsList = arrayListOf<ProductsMyPurchasesAdapter.Item>()

        val timezone = AppUtil.getDeviceTimezone()
        val todayDateYMD = DateYMD(timezone, Date())
        // Serves as the starting value, so the first item compares unequal to it and opens a
        // section.
        var currentDateYMD = DateYMD(0, 0, 0)
        val calendar = AppUtil.getCalendarInstance(timezone)
        // A new section starts whenever the day differs from the previous item's day, so the
        // grouping depends on the order of fetchedItems.
        filteredRowDetailItemList.forEach {
            val dateYMD = DateYMD(calendar, it.createdTimestamp)
            if (!dateYMD.isEqual(currentDateYMD)) {
                // A footer closes the previous section before each new header, but none comes
                // before the first.
                if (itemsList.size > 0) {
                    itemsList.add(ProductsMyPurchasesAdapter.SectionFooterItem())
                }

                if (dateYMD.isEqual(todayDateYMD)) {
                    // The today header formats the current time, not the item's timestamp.
                    // Millisecond times are divided by 1000 into whole seconds.
                    val todayFormatted = String.format(context.getString(R.string.activityMyBookings_TodaySectionDate), AppUtil.dateStringMMMDD(context, (Date().time / 1000).toInt(), timezone))
                    itemsList.add(ProductsMyPurchasesAdapter.SectionHeaderItem(todayFormatted, true))
                } else {
                    // An item with no timestamp on a day other than today gets no header.
                    if (it.createdTimestamp != null) {
                        itemsList.add(ProductsMyPurchasesAdapter.SectionHeaderItem(AppUtil.dateStringDDDMMMDD(context, (it.createdTimestamp!!.time / 1000).toInt(), timezone), false))
                    }
                }

                currentDateYMD = dateYMD
            }

            val quantity = String.format(context.getString(R.string.Products_purchase_quantity), it.quantity.toInt())
            val total = AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol, it.total)
            itemsList.add(ProductsMyPurchasesAdapter.PurchaseItem(it.purchaseNumber, it.name, quantity, total, it.product.imageUrl))
        }

        // With a search that matches nothing, a single header row carries the no-results text.
        if (query.isNotBlank() && itemsList.size == 0) {
            itemsList.add(ProductsMyPurchasesAdapter.SectionHeaderItem(context.getString(R.string.Products_No_Results), true))
        }

        displayList = itemsList
        view?.dataLoaded(displayList)
    }

    /**
     * Answers from the last completed fetch, or null when the number is not in it.
     */
    override fun getItemForPurchaseNumber(num: String): ProductSale? {
        return fetchedItemsMap[num]
    }
}
