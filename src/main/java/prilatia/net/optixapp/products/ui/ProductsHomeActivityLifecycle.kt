/*
 * Contract for the products home screen. loadData takes an optional search text and a refresh
 * flag. The view is told the rows, an empty state, the refresh status or an error. displayListFor
 * lets the view check which search the current rows answer.
 */
package prilatia.net.optixapp.products.ui

import prilatia.net.optixapp.products.adapter.ProductsHomeAdapter
import prilatia.net.optixapp.utilities.Lifecycle

interface ProductsHomeActivityLifecycle {
    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(t: Throwable, fallbackMessage: String? = null)
        fun showEmptyState(show: Boolean)
        fun dataLoaded(items: ArrayList<ProductsHomeAdapter.Item>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val displayList: ArrayList<ProductsHomeAdapter.Item>

        /**
         * The search text the displayed list answers; "" for the collections.
         */
        val displayListFor: String

        fun loadData(searchStr: String?, forceRefresh: Boolean)
    }
}
