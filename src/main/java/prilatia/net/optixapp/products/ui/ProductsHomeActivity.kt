/*
 * Shows a searchable, pull-to-refresh list of products for a marketplace and routes taps to
 * collection, purchase or help screens. onCreate injects the repositories, builds a
 * ProductsHomeActivityViewModel from them, attaches this activity as its view and starts the first
 * load. The view model calls back through showRefreshing, showError, showEmptyState and
 * dataLoaded. The search box appears only once the options menu is created, and every text change
 * there triggers a new load.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.fragments.EmptyStateFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductsHomeAdapter
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.OptixViewUtils
import prilatia.net.optixapp.venue.VenueRepository

class ProductsHomeActivity : GenericActivity(), ProductsHomeActivityLifecycle.View, ProductsHomeAdapter.ProductsHomeAdapterActionListener {




    companion object {
        /**
         * Intent extra key that carries the marketplace name shown in the toolbar title.
         */
        val EXTRA_MARKETPLACE_NAME = "marketplace_name"

        @JvmStatic
        fun getStartingIntent(context: Context, marketplaceName: String): Intent {
            val intent = Intent(context, ProductsHomeActivity::class.java);
            intent.putExtra(EXTRA_MARKETPLACE_NAME, marketplaceName)
            return intent
        }
    }

    /**
     * Filled by the inject call in onCreate, so they must not be read before it.
     */
    @Inject lateinit var productsRepository: ProductsRepository
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var app: PrilatiaApplication

    private lateinit var viewModel: ProductsHomeActivityViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: ProductsHomeAdapter
    private lateinit var messageFragmentLayout: RelativeLayout
    /**
     * Null until onCreateOptionsMenu runs, so any read is null-safe.
     */
    private var searchView: SearchView? = null

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        // Must run before the view model is built, because the view model takes the injected
        // repositories.
        PrilatiaApplication.appComponent(this).inject(this)
        // A missing extra falls back to the default screen title string.
        val marketplaceName: String = intent.getStringExtra(EXTRA_MARKETPLACE_NAME) ?: getString(R.string.activity_products_home_title)

        setContentView(R.layout.activity_products_home)
        setupDefaultToolbar(marketplaceName)

        recyclerView = findViewById(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        viewModel = ProductsHomeActivityViewModel(context, productsRepository, venueRepository)

        // This adapter is not set on the RecyclerView; the list shows items only after dataLoaded
        // installs an adapter.
        recyclerViewAdapter = ProductsHomeAdapter(context, viewModel.displayList, this)
        swipeRefreshLayout = findViewById(R.id.swipeContainer)
        swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull-to-refresh reloads using the current search text, with true as the second
                // argument, as the first load does.
                viewModel.loadData(searchView?.query.toString(),true)
            }
        })

        // The view is attached before the first load and detached in onDestroy.
        viewModel.onViewAttached(this)
        // searchView is assigned only in onCreateOptionsMenu, so this first load gets a null query
        // when the menu is not yet built.
        viewModel.loadData(searchView?.toString(), true)

        messageFragmentLayout = findViewById(R.id.fullsize_message_fragment)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_menu_search, menu)
        val searchItem: MenuItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView?.queryHint = "Search"
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke reloads with false as the second argument, unlike the refresh and
                // initial loads. Returning false leaves the default SearchView handling in place.
                viewModel.loadData(newText, false)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting adds no extra action, because the list already follows every text
                // change.
                return false
            }

        })

        OptixViewUtils.removeHorizontalLineFromSearchView(searchView)

        // Returning true makes the inflated search menu visible.
        return true
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }

    override fun showError(t: Throwable, fallbackMessage: String?) {
        hideLoadingScreen(false)
        // A null fallback message is passed on as an empty string.
        showErrorMessage(t, fallbackMessage ?: "")
    }

    override fun showEmptyState(show: Boolean) {
        if (show) {
            val fragment = EmptyStateFragment.newInstance("No products", "There are no products available for purchase at the moment.",
                    R.drawable.empty_products,
                    "")
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fullsize_message_fragment, fragment)
            // commit throws IllegalStateException when called after the activity state is saved.
            // The user then sees a toast, and the container is still made visible below.
            try {
                fragmentTransaction.commit()
            } catch (e : IllegalStateException) {
                Toast.makeText(this, "Unexpected error occurred. Please restart the app", Toast.LENGTH_LONG).show()
            }
            messageFragmentLayout.visibility = View.VISIBLE
        } else {
            // Hides the message fragment layout
            messageFragmentLayout.visibility = View.INVISIBLE
        }
    }

    override fun dataLoaded(items: ArrayList<ProductsHomeAdapter.Item>) {
        // Each load builds a new adapter over the given items and swaps it in, replacing the
        // earlier one.
        recyclerViewAdapter = ProductsHomeAdapter(this, items, this)
        recyclerView.adapter = recyclerViewAdapter
    }

    override fun onCollectionItemClicked(collectionId: String,
                                         name: String,
                                         detail: String,
                                         imageUrl: String?) {

        // Passes the collection's details straight to the collection screen. imageUrl may be null.
        startActivity(ProductsCollectionActivity.getStartingIntent(this, collectionId, name, detail, imageUrl))
    }

    override fun onProductItemClicked(product: ProductItem) {
        startActivity(ProductBuyActivity.getStartingIntent(this, product))
    }

    override fun onFaqClicked() {
        val articleLink = "https://help.example/articles/purchasing-products"
        val title = getString(R.string.Products_faq_title)
        // Opens the purchasing help article under the localized FAQ title.
        OptixNavUtils.Misc.openCustomExtensions(this, articleLink, title)
    }

}
