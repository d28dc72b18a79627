/*
 * Contract for a product collection screen. The view model builds the rows, together with the chip
 * and section data derived from them. The view receives the rows through dataLoaded, plus refresh
 * and error calls.
 */
package prilatia.net.optixapp.products.ui

import prilatia.net.optixapp.fragments.HorizontalChipsBar.HorizontalChipsBarFragment
import prilatia.net.optixapp.products.adapter.ProductsCollectionAdapter
import prilatia.net.optixapp.utilities.Lifecycle

interface ProductsCollectionActivityLifecycle {
    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(t: Throwable, fallbackMessage: String? = null)
        fun dataLoaded(items: ArrayList<ProductsCollectionAdapter.CellItem>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val titlePosition: Int
        val displayList: ArrayList<ProductsCollectionAdapter.CellItem>
        val sectionChips: ArrayList<HorizontalChipsBarFragment.ChipItemData>
        /**
         * The first value of each pair is the id that chip ids are compared with when a chip is
         * chosen.
         */
        val sections: ArrayList<Pair<String, Int>>

        /**
         * Row of the chips bar in displayList, or -1 when there is no bar.
         */
        val sectionsSelectorPosition: Int

        fun loadData()
        fun numberOfSections(): Int
        fun positionForSection(atIndex: Int): Int
    }
}
