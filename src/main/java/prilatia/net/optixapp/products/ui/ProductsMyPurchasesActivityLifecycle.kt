/*
 * Defines the contract between the purchases screen and its view model. The view model loads and
 * filters data and looks up sales by purchase number, then pushes results back through the View
 * callbacks.
 */
package prilatia.net.optixapp.products.ui

import prilatia.net.optixapp.products.adapter.ProductsMyPurchasesAdapter
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.utilities.Lifecycle

interface ProductsMyPurchasesActivityLifecycle {
    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)

        /**
         * Callers may leave out the fallback message, which then arrives as null.
         */
        fun showError(t: Throwable, fallbackMessage: String? = null)

        fun dataLoaded(items: ArrayList<ProductsMyPurchasesAdapter.Item>)

        fun showEmptyState(show: Boolean)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun loadData()

        fun filterItems(text: String)

        fun getItemForPurchaseNumber(num: String): ProductSale?
    }
}
