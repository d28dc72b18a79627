/*
 * Shows the user's purchases in a vertical list with pull-to-refresh, a search filter and a
 * full-size empty-state panel. onCreate builds the views, creates a view model over the injected
 * products repository, attaches itself and starts a load. The view model then reports back through
 * the View callbacks to toggle the refresh spinner, show errors, hand over loaded items or show
 * the empty state. Tapping a row opens that sale's detail screen, and the empty-state button opens
 * the products home screen.
 */
package prilatia.net.optixapp.products.ui

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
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
import prilatia.net.optixapp.products.adapter.ProductsMyPurchasesAdapter
import prilatia.net.optixapp.utilities.OptixViewUtils
import prilatia.net.optixapp.venue.VenueRepository

class ProductsMyPurchasesActivity : GenericActivity(), ProductsMyPurchasesActivityLifecycle.View, ProductsMyPurchasesAdapter.ProductsMyPurchasesAdapterActionListener, EmptyStateFragment.EmptyStateButtonClickListener {

    private lateinit var viewModel: ProductsMyPurchasesActivityViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: ProductsMyPurchasesAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var searchView : SearchView? = null
    private lateinit var messageFragmentLayout : RelativeLayout

    @Inject
    lateinit var app: PrilatiaApplication
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var productsRepository: ProductsRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_my_purchases)
        getAppComponent().inject(this)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        setupDefaultToolbar(getString(R.string.Products_my_purchases_title))

        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        viewModel = ProductsMyPurchasesActivityViewModel(this, productsRepository)
        recyclerViewAdapter = ProductsMyPurchasesAdapter(this, viewModel.displayList, this)

        swipeRefreshLayout = findViewById<View>(R.id.swipeContainer) as SwipeRefreshLayout
        // A pull gesture simply reruns the same load as the first start.
        swipeRefreshLayout.setOnRefreshListener { viewModel.loadData() }

        // The view is attached before the first load, so the view model already has this activity
        // to report to.
        viewModel.onViewAttached(this)
        viewModel.loadData()

        messageFragmentLayout = findViewById<RelativeLayout>(R.id.fullsize_message_fragment)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    /**
     * The search action is added only when the display list has at least one item, so an empty
     * list shows no search. Returning true still displays the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (viewModel.displayList.size > 0){
            menuInflater.inflate(R.menu.action_menu_search, menu)

            val searchItem = menu.findItem(R.id.action_search)
            searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            searchView?.queryHint = "Search"
            searchView?.setOnQueryTextListener(object :
                SearchView.OnQueryTextListener {
                // Returning false leaves the submit to the SearchView's default handling.
                // Filtering already happens on every text change.
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Each keystroke, including clearing the text, filters the list again.
                override fun onQueryTextChange(newText: String): Boolean {
                    viewModel.filterItems(newText)
                    return false
                }
            })

            OptixViewUtils.removeHorizontalLineFromSearchView(searchView)
        }
        return true
    }

    /**
     * The animation flag is ignored, and only the spinner state is set.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }

    override fun showError(t: Throwable, fallbackMessage: String?) {
        hideLoadingScreen(false)
        // A null fallback message is passed on as an empty string.
        showErrorMessage(t, fallbackMessage ?: "")
    }

    override fun dataLoaded(items: ArrayList<ProductsMyPurchasesAdapter.Item>) {
        // Each load builds a new adapter over the given list and attaches it, instead of updating
        // the existing one.
        recyclerViewAdapter = ProductsMyPurchasesAdapter(this, items, this)
        recyclerView.adapter = recyclerViewAdapter
    }

    override fun showEmptyState(show: Boolean) {
        if (show) {

            val fragment = EmptyStateFragment.newInstance(
                getString(R.string.my_purchases_empty_state_title),
                getString(R.string.my_purchases_empty_state_detail),
                R.drawable.empty_products,
                getString(R.string.my_purchases_empty_state_action_button))

            val fTransaction = supportFragmentManager.beginTransaction()
            fTransaction.replace(R.id.fullsize_message_fragment, fragment)
            // Setting the listener routes the fragment's button press to buttonClicked below.
            fragment.itemClickListener = this
            try {
                // commit throws IllegalStateException once the activity has saved its state. That
                // case shows a toast instead, and the container is still made visible.
                fTransaction.commit()
            } catch (e: IllegalStateException) {
                Toast.makeText(
                    this, "Unexpected error occurred. Please restart the app",
                    Toast.LENGTH_LONG
                )
                    .show()
            }

            messageFragmentLayout.visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the panel but keeps its layout space.
            messageFragmentLayout.visibility = View.INVISIBLE
        }

        // Forces onCreateOptionsMenu to run again, so the search action matches the current list
        // size.
        invalidateOptionsMenu()
    }

    override fun onItemClicked(salesNumber: String) {
        val productSale = viewModel.getItemForPurchaseNumber(salesNumber)
        // If no sale matches the number, the tap is silently ignored.
        if (productSale != null){
            val intent = ProductsPurchaseDetailActivity.getStartingIntent(this, productSale)
            startActivity(intent)
        }
    }

    override fun buttonClicked() {
        // Starts the products home screen on top of this one without finishing this activity.
        val intent = ProductsHomeActivity.getStartingIntent(this, "")
        startActivity(intent)
    }
}
