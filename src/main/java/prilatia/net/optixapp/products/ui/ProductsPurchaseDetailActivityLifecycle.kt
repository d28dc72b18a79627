/*
 * Contract for the purchase detail screen. The view model builds displayList with a known title
 * row, and the view receives the rows only through dataLoaded.
 */
package prilatia.net.optixapp.products.ui

import prilatia.net.optixapp.products.adapter.ProductsPurchaseDetailAdapter
import prilatia.net.optixapp.utilities.Lifecycle

interface ProductsPurchaseDetailActivityLifecycle {
    interface View : Lifecycle.View {
        fun dataLoaded(items: ArrayList<ProductsPurchaseDetailAdapter.CellItem>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val displayList: ArrayList<ProductsPurchaseDetailAdapter.CellItem>
        val titlePosition: Int
        fun loadData()
    }
}
