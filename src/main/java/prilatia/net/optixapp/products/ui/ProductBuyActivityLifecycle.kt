/*
 * Contract between the product purchase screen and its view model. The view model owns the
 * quantity, the notes, the account contracts and the chosen contract, and builds displayList with
 * known title and quantity rows. It reports loading, errors, fresh rows and completion through
 * View.
 */
package prilatia.net.optixapp.products.ui

import prilatia.net.optixapp.products.adapter.ProductBuyAdapter
import prilatia.net.optixapp.user.model.AccountContract
import prilatia.net.optixapp.utilities.Lifecycle

interface ProductBuyActivityLifecycle {
    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(t: Throwable, fallbackMessage: String? = null)

        /**
         * updateMode tells a rebuilt list from the first one; the footer title and value are null
         * when the total is zero.
         */
        fun dataLoaded(items: ArrayList<ProductBuyAdapter.CellItem>, updateMode: Boolean, footerTitle: String?, footerValue: String?)
        /**
         * The spinner calls are separate from showRefreshing, so the view model can show loading
         * without passing an animation flag.
         */
        fun showLoadingSpinner()
        fun stopLoadingSpinner()
        fun purchaseCompleted()
    }

    interface ViewModel : Lifecycle.ViewModel {
        var quantity: Int
        var notes: String
        val accountContracts: ArrayList<AccountContract>
        var selectedContract: AccountContract?
        val displayList: ArrayList<ProductBuyAdapter.CellItem>
        val titlePosition: Int
        val quantityPosition: Int

        fun loadData()
        fun buyProduct()
    }
}
