/*
 * Shows one product collection in a RecyclerView built by ProductsCollectionActivityViewModel;
 * pulling to refresh reloads it. The chips bar is a fragment in its own container laid over the
 * list. placeChipsBar repositions that container after every scroll and every load, using the
 * position of the bar's placeholder row from the view model. Choosing a chip scrolls to that
 * section, offset so the bar doesn't cover it. Tapping a product opens ProductBuyActivity.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.fragments.HorizontalChipsBar.HorizontalChipsBarFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductsCollectionAdapter
import prilatia.net.optixapp.products.model.ProductItem

/**
 * A product collection: header, a bar of section chips when there are several sections (it sticks
 * to the top once scrolled there), then the sections and their products.
 */
class ProductsCollectionActivity : GenericActivity(), ProductsCollectionActivityLifecycle.View,
    ProductsCollectionAdapter.ProductsCollectionAdapterActionListener {

    @Inject lateinit var productsRepository: ProductsRepository

    private lateinit var viewModel: ProductsCollectionActivityViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var chipsContainer: View
    private val chipsBar = HorizontalChipsBarFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_collection)
        getAppComponent().inject(this)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        setupDefaultToolbar(title)

        recyclerView = findViewById(R.id.recyclerView)
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = placeChipsBar()
        })
        swipeRefreshLayout = findViewById(R.id.swipeContainer)
        swipeRefreshLayout.setOnRefreshListener { viewModel.loadData() }
        chipsContainer = findViewById(R.id.chipsContainer)
        // commitNow attaches the fragment immediately, so the fragment is in place before the
        // first load hands it chips.
        supportFragmentManager.beginTransaction().replace(R.id.chipsContainer, chipsBar).commitNow()
        chipsBar.onChipSelected = { chip ->
            val index = viewModel.sections.indexOfFirst { it.first == chip.id }
            if (index >= 0) layoutManager.scrollToPositionWithOffset(viewModel.positionForSection(index), chipsContainer.height)
        }

        viewModel = ProductsCollectionActivityViewModel(this, intent.getStringExtra(EXTRA_ID) ?: "", title,
            intent.getStringExtra(EXTRA_DETAIL) ?: "", intent.getStringExtra(EXTRA_IMAGE), productsRepository, venueRepository)
        viewModel.onViewAttached(this)
        viewModel.loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    /**
     * The bar lies over its placeholder row and stays at the top once that row has scrolled away.
     */
    private fun placeChipsBar() {
        val position = viewModel.sectionsSelectorPosition
        // A position of -1 means the collection has no bar, so the container is hidden.
        if (position < 0) {
            chipsContainer.visibility = View.GONE
            return
        }
        chipsContainer.visibility = View.VISIBLE
        val row = layoutManager.findViewByPosition(position)
        // While the placeholder row is on screen, the bar sits on top of it. Once the row's top
        // goes above the list's top, the bar holds at 0. For example, a row top of 300 gives 300,
        // and a row top of -40 gives 0.
        chipsContainer.translationY = if (row != null) maxOf(0, row.top).toFloat() else 0f
        // When there is no row view and the first visible position comes before the placeholder,
        // the row is below the screen, so the bar is hidden. A row scrolled off the top leaves the
        // bar visible at 0.
        if (row == null && layoutManager.findFirstVisibleItemPosition() < position) chipsContainer.visibility = View.GONE
    }

    override fun dataLoaded(items: ArrayList<ProductsCollectionAdapter.CellItem>) {
        // A new adapter is set on every load, which returns the list to its top.
        recyclerView.adapter = ProductsCollectionAdapter(this, items, this)
        chipsBar.setChips(viewModel.sectionChips)
        // Posted so the placement runs after the list has laid out the new rows; before that,
        // findViewByPosition finds nothing.
        recyclerView.post { placeChipsBar() }
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }

    override fun showError(t: Throwable, fallbackMessage: String?) {
        ApiErrorDialogUtil.showSimpleFromException(this, t)
    }

    override fun onProductItemClicked(product: ProductItem?) {
        product?.let { startActivity(ProductBuyActivity.getStartingIntent(this, it)) }
    }

    companion object {
        private const val EXTRA_ID = "collection_id"
        private const val EXTRA_TITLE = "collection_title"
        private const val EXTRA_DETAIL = "collection_detail"
        private const val EXTRA_IMAGE = "collection_image"

        @JvmStatic
        fun getStartingIntent(context: Context, collectionId: String, title: String, detail: String, imageUrl: String?): Intent =
            Intent(context, ProductsCollectionActivity::class.java)
                .putExtra(EXTRA_ID, collectionId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DETAIL, detail)
                .putExtra(EXTRA_IMAGE, imageUrl)
    }
}
