/*
 * Builds the cell list for a single product collection screen: a header from the constructor's
 * image, title and description, then one section per product group that has products.
 * onViewAttached shows the header alone, and loadData fetches the collection for the selected
 * location. dataFetched rebuilds the whole list, the chip entries and the table of section
 * positions that numberOfSections and positionForSection read. The view is held only between
 * attach and detach, and detaching cancels pending fetches so no result reaches a detached view.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.GetProductCollectionDetailQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.fragments.HorizontalChipsBar.HorizontalChipsBarFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductsCollectionAdapter
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class ProductsCollectionActivityViewModel(
    private val context: Context,
    private val collectionId : String,
    private val collectionTitle: String,
    private val collectionDescription: String,
    private val collectionImageUrl: String?,
    private val productsRepository : ProductsRepository,
    private val venueRepository: VenueRepository): ProductsCollectionActivityLifecycle.ViewModel {

    private var view : ProductsCollectionActivityLifecycle.View? = null
    private val disposable = CompositeDisposable()

    override var titlePosition: Int = 0
    override var displayList = ArrayList<ProductsCollectionAdapter.CellItem>()
    override var sectionChips = ArrayList<HorizontalChipsBarFragment.ChipItemData>()
    override var sections = ArrayList<Pair<String, Int>>()
    override var sectionsSelectorPosition = -1

    override fun onViewAttached(callback: Lifecycle.View) {

        // The cast throws if the attached view is not this screen's View type.
        view = callback as ProductsCollectionActivityLifecycle.View

        // Only an empty list gets the default header, so once a list has been built, reattaching
        // does not push it to the view again.
        if(displayList.size == 0) {
            // Build the default header display list
            populateHeader(displayList)
            view?.dataLoaded(displayList)
        }
    }

    override fun onViewDetached() {
        // clear disposes the current subscriptions but leaves the container usable, so a later
        // loadData can still add to it.
        disposable.clear()
        view = null
    }

    override fun loadData() {
        view?.showRefreshing(true, false)
        disposable.addAll(
            productsRepository.getProductCollectionDetail(
                collectionId, venueRepository.selectedLocationId.blockingFirst())
                .withDefaultThreading()
                .subscribe({ result -> dataFetched(result) },
                    {
                        error ->
                        view?.showError(error)
                        // On failure the refresh indicator is turned off and the previous
                        // displayList is left unchanged.
                        view?.showRefreshing(false, false)
                    })
        )
    }

    /**
     * titlePosition records the title cell's index, which is 1 when an image cell comes before it
     * and 0 otherwise.
     */
    private fun populateHeader(displayList: ArrayList<ProductsCollectionAdapter.CellItem>) {
        if(collectionImageUrl != null) {
            displayList.add(ProductsCollectionAdapter.CellCollectionImageItem(collectionImageUrl))
            titlePosition = 1
        } else {
            titlePosition = 0
        }

        displayList.add(ProductsCollectionAdapter.CellCollectionTitleItem(collectionTitle))
        displayList.add(ProductsCollectionAdapter.CellCollectionDescriptionItem(collectionDescription))
    }

    private fun dataFetched(collection: GetProductCollectionDetailQuery.ProductCollection) {
        val newList = ArrayList<ProductsCollectionAdapter.CellItem>()

        collection.product_groups().forEach {
            val productGroupFragment = it.fragments().productGroupFragment()
            // Groups whose product list is null or empty add no cells at all, not even a section
            // title.
            if(productGroupFragment.products()?.isNotEmpty() == true) {
                // A null or blank name falls back to the localized placeholder, so every section
                // title cell has text.
                val nameNotBlank = productGroupFragment.name()?.isNotBlank() ?: false

                if(nameNotBlank) {
                    newList.add(ProductsCollectionAdapter.CellSectionTitleItem(
                        productGroupFragment.name()))
                } else {
                    newList.add(ProductsCollectionAdapter.CellSectionTitleItem(
                        context.getString(R.string.products_collection_empty_group_name)))
                }

                productGroupFragment.products().forEach {
                    newList.add(ProductsCollectionAdapter.CellProductItem(
                            ProductItem.fromQueryProductFragment(it.fragments().productFragment())))
                }
            }
        }

        // Build the section/anchor list for chips
        val buildingSectionChipList = ArrayList<HorizontalChipsBarFragment.ChipItemData>()
        // Chips follow the section titles in order, using the title for both chip fields, and none
        // starts selected.
        newList.forEach {
            if(it.type == ProductsCollectionAdapter.ProductsCollectionAdapterItemType.CELL_SECTION_TITLE) {
                val cast = it as ProductsCollectionAdapter.CellSectionTitleItem
                buildingSectionChipList.add(
                    HorizontalChipsBarFragment.ChipItemData(
                        cast.title,
                        cast.title,
                        false))
            }
        }

        // Start building out the list for the recycler view
        val displayList = ArrayList<ProductsCollectionAdapter.CellItem>()
        var position = 0

        // Add in the header
        populateHeader(displayList)
        // position is the index the next added cell will take. With an image the header holds 3
        // cells, so position starts at 3.
        position = displayList.size

        // Insert the chip bar view, ie cell header
        if(buildingSectionChipList.size > 1) {
            displayList.add(ProductsCollectionAdapter.CellChipsItem())
            sectionsSelectorPosition = position
            position += 1
        } else {
            sectionsSelectorPosition = -1
        }

        // Process the fetched data
        val sectionTitlesPosition = ArrayList<Pair<String, Int>>()
        newList.forEach {
            // Example: an image and two groups with 2 and 1 products give header 0-2, chips 3,
            // title A 4, products 5-6, title B 7, product 8 and a footer spacer at 9, so sections
            // becomes [(A,4),(B,7)].
            var nextPosition = position

            if(it.type == ProductsCollectionAdapter.ProductsCollectionAdapterItemType.CELL_SECTION_TITLE) {
                sectionTitlesPosition.add(Pair(
                    (it as ProductsCollectionAdapter.CellSectionTitleItem).title,
                    nextPosition))
            }

            displayList.add(it)
            position += 1
        }

        // Show empty view
        if(sectionTitlesPosition.size == 0) {
            displayList.add(ProductsCollectionAdapter.CellEmptyStateItem())
        } else if(sectionTitlesPosition.size > 1) {
            // Add footer spacer when there is more than one section
            displayList.add(ProductsCollectionAdapter.CellFooterSpacerItem())
        }

        // The fields are replaced with the new lists rather than edited in place.
        this.displayList = displayList
        this.sectionChips = buildingSectionChipList
        this.sections = sectionTitlesPosition

        view?.showRefreshing(false, false)
        view?.dataLoaded(displayList)
    }

    override fun numberOfSections(): Int {
        return sections.count()
    }

    override fun positionForSection(atIndex: Int): Int {
        // An atIndex outside 0 until numberOfSections() throws.
        return sections[atIndex].second
    }
}
