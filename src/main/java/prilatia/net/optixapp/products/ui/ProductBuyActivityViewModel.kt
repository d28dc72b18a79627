/*
 * Backs the product purchase screen. It builds the list of cells the view renders: the product
 * header, quantity, notes, the chosen account and the pricing rows, plus an optional invoice
 * footer. Setting quantity, notes or selectedContract rebuilds the whole list through dataFetched
 * and pushes it to the view. loadData fetches the user's account contracts and preselects the
 * first one, and buyProduct submits the sale for that contract. onViewAttached must run first so
 * results have a view to go to; onViewDetached drops the view and cancels any pending requests.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellProductDescriptionItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellProductImageItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellProductTitleItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellQuantityItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellSpacerItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellTitleDetailItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.Account
import prilatia.net.optixapp.user.model.AccountContract
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class ProductBuyActivityViewModel(private val context: Context,
                                  private val product: ProductItem,
                                  private val productsRepository: ProductsRepository,
                                  private val userRepository: UserRepository,
                                  private val venueRepository: VenueRepository):
        ProductBuyActivityLifecycle.ViewModel {

    /**
     * Set only while a view is attached. Every callback uses a safe call, so work that finishes
     * with no view does nothing.
     */
    private var view: ProductBuyActivityLifecycle.View? = null

    /**
     * Holds the fetch and purchase subscriptions so onViewDetached can cancel them together.
     */
    private val disposable = CompositeDisposable()

    private var _quantity: Int = 1
    /**
     * The setter keeps the value between 1 and 1000: 0 becomes 1 and 1500 becomes 1000. It then
     * rebuilds the list in update mode.
     */
    override var quantity: Int
        get() = _quantity
        set(value) {
            var quantity = value
            if (quantity < 1) {
                quantity = 1
            } else if (quantity > 1000) {
                quantity = 1000
            }

            _quantity = quantity
            dataFetched()
        }

    private var _notes: String = ""
    override var notes: String
        get() = _notes
        set(value) {
            _notes = value
            dataFetched()
        }

    override var accountContracts: ArrayList<AccountContract> = arrayListOf()
    private var _selectedContract: AccountContract? = null
    /**
     * loadData writes the backing field directly and then calls dataFetched(false) itself. This
     * avoids a second rebuild in update mode.
     */
    override var selectedContract: AccountContract?
        get() = _selectedContract
        set(value) {
            _selectedContract = value
            dataFetched()
        }

    override var displayList: ArrayList<CellItem> = arrayListOf()

    /* Lifecycle
    -------------------------------------------------------- */

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws if the attached view does not implement this screen's View interface.
        view = callback as ProductBuyActivityLifecycle.View

        //Initial Data Population
        if (this.displayList.size == 0) {
            populateHeader(displayList)
            view?.dataLoaded(displayList, true, null, null)
        }
    }

    override fun onViewDetached() {
        // clear cancels the pending requests but leaves the container usable for the next attach.
        disposable.clear()
        view = null
    }

    override fun loadData() {
        view?.showRefreshing(true, false)
        // On success, the first contract is preselected and the list is rebuilt with updateMode
        // false. On error, the previous contracts and selection stay as they were.
        disposable.addAll(userRepository.getAccountContracts()
                .withDefaultThreading()
                .subscribe({ accountContracts ->
                    this.accountContracts = accountContracts
                    if (accountContracts.size > 0) {
                        _selectedContract = accountContracts[0]
                    }
                    dataFetched(false)
                }, { error ->
                    view?.showError(error)
                    view?.showRefreshing(false, false)
                }))
    }

    /* Purchase Helpers
    -------------------------------------------------------- */

    override fun buyProduct() {
        // With no account chosen, this throws if a view is attached and returns quietly if none
        // is.
        if (selectedContract == null) {
            if (view != null) {
                throw IllegalStateException("No account specified")
            } else {
                return
            }
        }

        view?.showLoadingSpinner()

        // blockingFirst holds the calling thread until the selected location id stream emits a
        // value.
        val venueId = venueRepository.selectedLocationId.blockingFirst()
        val productId = product.id

        // The current quantity and notes are sent with the contract's account id. On success the
        // view is told the purchase is done; the spinner is stopped only on error.
        disposable.addAll(productsRepository.buyProduct(venueId, productId,
                selectedContract!!.account.accountId, quantity, notes)
                .withDefaultThreading()
                .subscribe({ sale ->
                    view?.purchaseCompleted()
                }, { error ->
                    view?.showError(error)
                    view?.stopLoadingSpinner()
                }))
    }

    /* Data Helpers
    -------------------------------------------------------- */

    override var titlePosition = 0
    override var quantityPosition = 0

    /**
     * Adds the optional image, then the title and description. titlePosition records the title's
     * index: 1 when an image cell comes before it, otherwise 0.
     */
    private fun populateHeader(displayList: ArrayList<CellItem>) {
        if (product.imageUrl != null) {
            displayList.add(CellProductImageItem(product.imageUrl!!))
            titlePosition = 1
        } else {
            titlePosition = 0
        }

        displayList.add(CellProductTitleItem(product.name))
        displayList.add(CellProductDescriptionItem(product.description))
    }

    /**
     * Builds a new list on every call, in this order: header, quantity, spacer, notes, account,
     * then the optional tax rows and a final spacer. The view receives updateMode along with the
     * list.
     */
    private fun dataFetched(updateMode: Boolean = true) {
        val displayList = arrayListOf<CellItem>()

        //Header
        populateHeader(displayList)

        //Quantity
        displayList.add(CellQuantityItem(_quantity))
        displayList.add(CellSpacerItem())

        //Notes
        displayList.add(CellTitleDetailItem(ProductBuyAdapterItemType.CELL_NOTES,
                R.drawable.ic_notes, "Add a note", _notes))

        //Selected Account
        val selectedAccountName = selectedContract?.account?.name ?: ""
        displayList.add(CellTitleDetailItem(ProductBuyAdapterItemType.CELL_ACCOUNT,
                R.drawable.ic_plan, "Account", selectedAccountName))

        //Pricing
        var totalPrice = product.cost * _quantity
        val taxRate = product.taxRate

        // Subtotal and tax rows appear only when the tax rate is nonzero, and the rate is read as
        // a percentage. For example, cost 10 and quantity 3 give 30; a 13 rate gives tax 3.9, so
        // the footer shows 33.9.
        if (taxRate != 0.0f) {
            displayList.add(CellSpacerItem())

            //Subtotal
            val subtotalString = AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol, totalPrice)
            displayList.add(CellTitleDetailItem(ProductBuyAdapterItemType.CELL_TITLE_DETAIL,
                    null, "Subtotal", subtotalString))

            //Tax
            val taxValue = ((product.taxRate / 100) * totalPrice)
            val taxLabel = context.getString(R.string.Products_tax_percentage_label)
                    .format(AppUtil.removeAllTrailingZeros(product.taxRate.toString()))
            val taxString = AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol, taxValue)

            displayList.add(CellTitleDetailItem(ProductBuyAdapterItemType.CELL_TITLE_DETAIL,
                    null, taxLabel, taxString))

            //New Cost
            totalPrice += taxValue
        }

        displayList.add(CellSpacerItem())
        // The field is replaced before the view is notified, so anything that reads displayList
        // afterwards sees the list just sent.
        this.displayList = displayList

        var footerTitle: String? = null
        var footerValue: String? = null

        // A zero total sends a null footer title and value. Otherwise the label depends on the
        // account type, with a generic invoice label when no contract is chosen.
        if (totalPrice != 0.0f) {
            footerTitle = if (selectedContract?.account?.type === Account.AccountType.TEAM) {
                context.getString(R.string.Products_add_to_team_invoice) + " "

            } else if (selectedContract?.account?.type === Account.AccountType.MEMBER) {
                context.getString(R.string.Products_add_to_personal_invoice) + " "

            } else {
                context.getString(R.string.Products_add_to_invoice) + " "
            }
            footerValue = AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol, totalPrice)
        }

        view?.showRefreshing(false, false)
        view?.dataLoaded(displayList, updateMode, footerTitle, footerValue)
    }
}
