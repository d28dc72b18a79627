/*
 * Drives the products home screen. A blank search shows product collections and any other text
 * shows matching products; each is fetched page by page and cached. Requests go through a one-slot
 * queue: fetchingFor holds the key in flight ('' for collections, the search text otherwise, null
 * when idle) and needFetch holds the next key to run. loadData routes to loadCollections or
 * loadSearch, which either serve the cache or queue a key. nextFetchInQueueIfNeeded starts the
 * queued request once 400 ms have passed since the last action, and dataFetched stores results,
 * shows them only if nothing is queued, then runs the queue again.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.Date
import java.util.Timer
import kotlin.concurrent.timerTask

import prilatia.net.optixapp.GetProductCollectionsQuery
import prilatia.net.optixapp.GetProductsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductsHomeAdapter
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class ProductsHomeActivityViewModel(
        private val context: Context,
        private val productsRepository: ProductsRepository,
        private val venueRepository: VenueRepository
    ): ProductsHomeActivityLifecycle.ViewModel {
    /**
     * Holds every network subscription so onViewDetached can drop them all at once.
     */
    private val disposable = CompositeDisposable()

    private var view: ProductsHomeActivityLifecycle.View? = null

    /**
     * Items last handed to the view; displayListFor is the key they belong to, '' for collections.
     * It starts with one FAQ row, added in init.
     */
    override var displayList = ArrayList<ProductsHomeAdapter.Item>()
        private set
    override var displayListFor: String = ""
        private set

    /**
     * Key of the request in flight: '' means collections, any other text a search, null means
     * idle. Page callbacks whose key no longer matches are ignored.
     */
    private var fetchingFor: String? = null
    /**
     * At most one waiting request; a newer call overwrites it, so only the latest key runs.
     */
    private var needFetch: String? = null

    private var collections: ArrayList<ProductsHomeAdapter.Item>? = null
    /**
     * Accumulates pages of the current collections fetch; it is reset before each new fetch and
     * after a complete one.
     */
    private var fetchingCollectionsData: ArrayList<GetProductCollectionsQuery.Data1> = ArrayList()

    private var searchResults: ArrayList<ProductsHomeAdapter.Item>? = null
    private var fetchingSearchResultsData: ArrayList<GetProductsQuery.Data1> = ArrayList()
    /**
     * Search text that the cached searchResults belong to; only the latest search is cached.
     */
    private var searchResultsFor: String? = null

    /**
     * Time of the latest load call, in ms; the debounce is measured from it.
     */
    private var lastActionTimestamp = 0L
    private var timer: Timer? = null
    /**
     * Timer tasks run on a background thread, so they post back through this handler to touch
     * state on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())



    init {
        val faq = ProductsHomeAdapter.FaqItem()
        displayList.add(faq)
    }

    /**
     * Resumes a request that was queued while no view was attached.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as ProductsHomeActivityLifecycle.View
        if (needFetch != null)
            nextFetchInQueueIfNeeded()
    }
    /**
     * Cancelling the timer and posted callbacks stops queued work from restarting, and clearing
     * the disposables drops requests still in flight.
     */
    override fun onViewDetached() {
        timer?.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        disposable.clear()
        view = null
    }

    override fun loadData(searchStr: String?, forceRefresh: Boolean) {
        if (searchStr.isNullOrBlank()) {
            loadCollections(forceRefresh)
        } else {
            // Forgetting the cached key makes loadSearch miss its cache and fetch again.
            if (forceRefresh)
                searchResultsFor = null
            loadSearch(searchStr!!)
        }
    }

    private fun loadCollections(forceRefresh: Boolean) {

        lastActionTimestamp = Date().time
        timer?.cancel()

        // On a cache hit, marking collections as in flight lets dataFetched accept the list.
        // Clearing needFetch drops any queued search and lets the list be displayed.
        if (!forceRefresh && collections != null) {
            fetchingFor = ""
            needFetch = null
            dataFetched(collections!!, "")
            return
        }
        view?.showRefreshing(true, false)

        // What are we currently fetching?
        if (fetchingFor.equals("")) {
            // We're currently fetching this.
            // Clear any pending queued actions and wait for fetch to complete
            needFetch = null
        } else {
            // Another key is in flight. Its result will be cached but not shown, and this key runs
            // next.
            if (fetchingFor != null) {
                // We're currently fetching something else. Queue this fetch
                needFetch = ""
            } else {
                // We're currently doing nothing. Queue this fetch and start now
                needFetch = ""
                nextFetchInQueueIfNeeded()
            }
        }
    }
    /**
     * Fetches one page of 50 collections and recurses for the next page, adding each page to
     * fetchingCollectionsData. Paging stops when the accumulated count reaches total or a page
     * comes back empty; e.g. total 120 takes pages 1 to 3 (50, 100, 120 items).
     */
    private fun loadCollectionsNow(page: Int) {
        fetchingFor = ""

        val finalList = ArrayList<ProductsHomeAdapter.Item>()

        lastActionTimestamp = Date().time
        timer?.cancel()

        // blockingFirst blocks the calling thread until the selected location stream emits its
        // first value.
        disposable.addAll(productsRepository
            .getProductCollections(venueRepository.selectedLocationId.blockingFirst(), 50, page)
            .withDefaultThreading()
            .subscribe({
                    // Drops the page if a search has become the request in flight.
                    if (!fetchingFor.isNullOrBlank())
                        return@subscribe

                    fetchingCollectionsData.addAll(it.data())
                if (!(it.total() > fetchingCollectionsData.size && it.data().size > 0)) {
                    // Now we have all the Collections. We can display them.

                    if (fetchingCollectionsData.size > 0) {
                        // The FAQ row leads the list only when there is at least one collection.
                        // With none, the list stays empty and nextFetchInQueueIfNeeded shows the
                        // empty state.
                        finalList.add(ProductsHomeAdapter.FaqItem())
                        // add all collections
                        fetchingCollectionsData.forEach {
                            val item = ProductsHomeAdapter.CollectionItem(
                                it.fragments().productCollectionFragment().product_collection_id(),
                                it.fragments().productCollectionFragment().name(),
                                it.fragments().productCollectionFragment().description(),
                                it.fragments().productCollectionFragment().image()?.fragments()?.imageFragment()?.url())
                            finalList.add(item)
                        }
                    }

                    dataFetched(finalList, "")
                } else {
                    // There are more collections. Move to the next page
                    loadCollectionsNow(page + 1)
                }
            }, {
                // Reports the error only if the collections fetch is still in flight, then marks
                // the state idle and drops the queue.
                if (fetchingFor.isNullOrBlank()) {
                    fetchingFor = null
                    needFetch = null
                    view?.showError(it)
                    view?.showRefreshing(false, false)
                }
            }))
    }

    private fun loadSearch(searchStr: String) {

        lastActionTimestamp = Date().time
        timer?.cancel()

        // Works like loadCollections, but the cache matches only the last search text.
        if (searchResultsFor.equals(searchStr)
            && searchResults != null) {
            fetchingFor = searchStr
            needFetch = null
            dataFetched(searchResults!!, searchStr)
            return
        }
        view?.showRefreshing(true, false)

        // What are we currently fetching?
        if (fetchingFor.equals(searchStr)) {
            // We're currently fetching this.
            // Clear any pending queued actions and wait for fetch to complete
            needFetch = null
        } else {
            if (fetchingFor != null) {
                // We're currently fetching something else. Queue this fetch
                needFetch = searchStr
            } else {
                // We're currently doing nothing. Queue this fetch and start now
                needFetch = searchStr
                nextFetchInQueueIfNeeded()
            }
        }
    }
    /**
     * Uses the same paging as loadCollectionsNow with 5 products per page; e.g. total 12 takes
     * pages 1 to 3 (5, 10, 12 items). The finished list starts with a header row counting the
     * results.
     */
    private fun loadSearchNow(searchStr: String, page: Int) {
        fetchingFor = searchStr

        val finalList = ArrayList<ProductsHomeAdapter.Item>()

        lastActionTimestamp = Date().time
        timer?.cancel()

        disposable.addAll(productsRepository
            .getProducts(venueRepository.selectedLocationId.blockingFirst(), searchStr, 5, page)
            .withDefaultThreading()
            .subscribe({
                // Ignores pages from a search that is no longer in flight.
                if (fetchingFor != searchStr)
                    return@subscribe
                fetchingSearchResultsData.addAll(it.data())
                if (!(it.total() > fetchingSearchResultsData.size && it.data().size > 0)) {
                    // Now we have all the Search Results. We can display them.

                    // Add the header "x results"
                    if (fetchingSearchResultsData.size == 0)
                        // Counts of 0 and 1 use fixed strings; larger counts are formatted into
                        // Products_n_results.
                        finalList.add(ProductsHomeAdapter.SearchHeaderItem(context.getString(R.string.Products_No_Results)))
                    else if (fetchingSearchResultsData.size == 1)
                        finalList.add(ProductsHomeAdapter.SearchHeaderItem(context.getString(R.string.Products_1_Result)))
                    else
                        finalList.add(ProductsHomeAdapter.SearchHeaderItem(String.format(context.getString(R.string.Products_n_results), fetchingSearchResultsData.size)))


                    if (fetchingSearchResultsData.size > 0) {
                        // add all products
                        fetchingSearchResultsData.forEach {
                            val item = ProductItem.fromQueryProductFragment(it.fragments().productFragment())
                            finalList.add(ProductsHomeAdapter.ProductItem(item))
                        }
                    }

                    dataFetched(finalList, searchStr)
                } else {
                    // There are more search results. Move to the next page
                    loadSearchNow(searchStr, page + 1)
                }
            }, {
                if (fetchingFor == searchStr) {
                    fetchingFor = null
                    needFetch = null
                    view?.showError(it)
                    view?.showRefreshing(false, false)
                }
            }))
    }

    /**
     * Stores results only if they belong to the key in flight, so stale results are dropped, and
     * always continues with the queue afterward. A blank key means collections.
     */
    private fun dataFetched(items: ArrayList<ProductsHomeAdapter.Item>, resultsFor: String) {
        if (resultsFor == fetchingFor) {
            // Set the fetched data
            if (resultsFor.isBlank()) {
                fetchingCollectionsData = ArrayList()
                collections = items
            } else {
                fetchingSearchResultsData = ArrayList()
                searchResults = items
                searchResultsFor = resultsFor
            }

            // When another key is queued, the results are cached but not shown, so the display
            // moves straight to the queued key's results.
            if (needFetch == null) {
                // We can set this as the current displayed items
                displayList = items
                displayListFor = resultsFor
            }
            fetchingFor = null
        }
        nextFetchInQueueIfNeeded()
    }
    /**
     * With nothing queued, it ends refreshing and pushes displayList to the view. Otherwise it
     * starts the queued fetch, delayed until 400 ms after the last action.
     */
    fun nextFetchInQueueIfNeeded() {
        if (needFetch == null) {
            view?.showRefreshing(false, false)

            // The empty state appears only for an empty collections list; a search list always
            // holds at least its header row.
            if (displayList.size == 0 && displayListFor == "")
                view?.showEmptyState(true)
            else
                view?.showEmptyState(false)

            view?.dataLoaded(displayList)
        } else {

            // Schedule the request to run right away, or later
            // measured from lastActionTimestamp if the user has been typing
            timer?.cancel()
            val MIN_DELAY = 400L

            // Example: a last action 150 ms ago gives delayMs 150, so the timer waits 250 ms and
            // then tries again.
            val delayMs = Date().time - lastActionTimestamp
            if (delayMs >= MIN_DELAY) {
                if (needFetch!!.isBlank()) {
                    // Clears leftovers from an earlier fetch, such as one that failed partway,
                    // before paging restarts at 1.
                    fetchingCollectionsData = ArrayList()
                    needFetch = null
                    loadCollectionsNow(1)
                } else {
                    fetchingSearchResultsData = ArrayList()
                    val searchStr = needFetch
                    // needFetch is cleared before the fetch starts so a later call can queue a new
                    // key.
                    needFetch = null
                    loadSearchNow(searchStr!!, 1)
                }
            } else {

                // Wait until at least MIN_DELAY ms have passed since the last action
                timer = Timer()
                timer!!.schedule(timerTask {
                    mainHandler.post {
                        // By the time this runs, the queue may already have been served or
                        // cleared.
                        if (needFetch != null)
                            nextFetchInQueueIfNeeded()
                    }
                }, MIN_DELAY - delayMs)
            }
        }
    }

}
