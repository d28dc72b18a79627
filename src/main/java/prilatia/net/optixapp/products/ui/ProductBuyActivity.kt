/*
 * Screen for buying one product. onCreate reads the ProductItem from the intent, builds
 * ProductBuyActivityViewModel and attaches itself as its view. The view model then pushes rows and
 * footer text back through dataLoaded. Adapter callbacks for quantity, notes and account go
 * straight to the view model's properties. The account picker is a separate activity whose result
 * selects the matching contract. The buy button is enabled only while a contract is selected, and
 * purchaseCompleted closes the screen with RESULT_OK.
 */
package prilatia.net.optixapp.products.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.user.UserRepository

/**
 * Buys a product onto the invoice of the chosen account: quantity, a note, the account, the
 * subtotal and tax, and a footer naming the invoice and the total.
 */
class ProductBuyActivity : GenericActivity(), ProductBuyActivityLifecycle.View,
    ProductBuyAdapter.ProductBuyAdapterActionListener, TextInputDialogFragment.TextInputDialogInterface {

    @Inject lateinit var productsRepository: ProductsRepository
    @Inject lateinit var userRepository: UserRepository

    private lateinit var viewModel: ProductBuyActivityViewModel
    private lateinit var recyclerView: RecyclerView
    private var adapter: ProductBuyAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_buy)
        getAppComponent().inject(this)
        // The product extra must be set, which getStartingIntent does; without it this cast
        // throws.
        val product = intent.getSerializableExtra(EXTRA_PRODUCT) as ProductItem
        setupDefaultToolbar(product.name)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The click listener can refer to viewModel before its assignment below, because it only
        // runs on a click, after onCreate has finished.
        findViewById<Button>(R.id.buyButton).setOnClickListener { viewModel.buyProduct() }
        viewModel = ProductBuyActivityViewModel(this, product, productsRepository, userRepository, venueRepository)
        viewModel.onViewAttached(this)
        viewModel.loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    override fun dataLoaded(items: ArrayList<ProductBuyAdapter.CellItem>, updateMode: Boolean, footerTitle: String?, footerValue: String?) {
        val current = adapter
        // The first load creates the adapter. Later loads reuse it and redraw every row, which
        // keeps the list's scroll position instead of resetting it as a new adapter would.
        if (current == null) {
            adapter = ProductBuyAdapter(this, items, this)
            recyclerView.adapter = adapter
        } else {
            current.setItems(items)
            current.notifyDataSetChanged()
        }
        findViewById<TextView>(R.id.footerTitleTextView).text = footerTitle ?: ""
        findViewById<TextView>(R.id.footerValueTextView).text = footerValue ?: ""
        // Checked on every load, because with no selected contract there is no account to charge.
        findViewById<View>(R.id.buyButton).isEnabled = viewModel.selectedContract != null
    }

    override fun quantityAdd() {
        viewModel.quantity = viewModel.quantity + 1
    }

    override fun quantitySubtract() {
        // No bounds are checked here, so a quantity of 1 minus one is passed on as 0.
        viewModel.quantity = viewModel.quantity - 1
    }

    override fun openNotes() {
        // The dialog opens prefilled with the current notes and tagged DIALOG_NOTES. The entered
        // text comes back through onReturnText.
        TextInputDialogFragment.newInstance(getString(R.string.product_buy_note_title), "", viewModel.notes, DIALOG_NOTES,
            InputType.TYPE_CLASS_TEXT, true, false, false).show(fragmentManager, "dialog")
    }

    override fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String) {
        // dialogType isn't checked because the notes dialog is the only text dialog this screen
        // opens.
        viewModel.notes = text
    }

    override fun openAccounts() {
        // The picker is not opened without a selected contract, because it needs the current
        // account id to mark.
        val selected = viewModel.selectedContract ?: return
        startActivityForResult(ProductBuyAccountSelectionActivity.getStartingIntent(this, viewModel.accountContracts,
            selected.account.accountId), REQUEST_ACCOUNT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val accountId = ProductBuyAccountSelectionActivity.getSelectedAccountId(data)
        // The selection stays as it was when the account id is null, or when the request or result
        // code doesn't match.
        if (requestCode == REQUEST_ACCOUNT && resultCode == Activity.RESULT_OK && accountId != null) {
            // An id that matches no contract sets the selection to null, which disables the buy
            // button on the next dataLoaded.
            viewModel.selectedContract = viewModel.accountContracts.firstOrNull { it.account.accountId == accountId }
        }
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showError(t: Throwable, fallbackMessage: String?) {
        hideLoadingScreen(false)
        ApiErrorDialogUtil.showSimpleFromException(this, t)
    }

    override fun showLoadingSpinner() = showLoadingScreen()

    override fun stopLoadingSpinner() = hideLoadingScreen(false)

    override fun purchaseCompleted() {
        hideLoadingScreen(false)
        Toast.makeText(this, R.string.product_buy_done, Toast.LENGTH_LONG).show()
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        private const val EXTRA_PRODUCT = "product"
        private const val REQUEST_ACCOUNT = 4101
        private const val DIALOG_NOTES = 1

        @JvmStatic
        fun getStartingIntent(context: Context, product: ProductItem): Intent =
            Intent(context, ProductBuyActivity::class.java).putExtra(EXTRA_PRODUCT, product)
    }
}
