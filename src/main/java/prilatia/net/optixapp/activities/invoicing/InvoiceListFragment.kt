/*
 * Shows a paged, pull-to-refresh list of invoices filtered as unpaid or paid, handing the loading
 * to a view model that calls back showInvoice for a full load and showExtraInvoice for each
 * further page. onCreate injects the dependencies, builds the view model, reads the filter mode
 * from the arguments and starts an invoice sync. onResume and swipe refresh both start a full
 * load, which replaces the adapter and resets paging. Scrolling near the end asks for the next
 * page through the endless scroll listener. The loading flag and currentPage are shared between
 * that listener and showExtraInvoice, so only one extra page request runs at a time.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import javax.inject.Inject

import prilatia.net.optixapp.InvoiceQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity
import prilatia.net.optixapp.feed.ui.EndlessRecyclerViewScrollListener
import prilatia.net.optixapp.fragments.FullsizeMessageFragment
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.services.InvoiceService
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.WarningMessageLayout

class InvoiceListFragment : Fragment(), InvoiceListLifecycle.View {

    @Inject
    lateinit var app: PrilatiaApplication

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    @Inject
    lateinit var paymentRepository: PaymentRepository

    private var fullsizeMessage: FullsizeMessageFragment? = null

    private lateinit var viewModel: InvoiceListLifecycle.ViewModel
    private lateinit var recyclerView: RecyclerView
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Set true once an extra page is requested and cleared in showExtraInvoice; while true,
     * onLoadMore does nothing.
     */
    var loading = false

    private var mode: InvoiceFilterMode = InvoiceFilterMode.Unpaid

    val initialLimit = 20
    val limit = 10
    /**
     * (20 / 10) + 1 = 3, so the first extra request asks for page 3 with limit 10.
     */
    val initialPage = (initialLimit / limit) + 1
    /**
     * Reset to initialPage on each full load and incremented once per appended page.
     */
    var currentPage:Int = initialPage

    /**
     * Lazy because the listener needs the layout manager, which is set just before the first
     * access in onCreateView; an earlier access would fail the cast.
     */
    private val endlessScrollListener: EndlessRecyclerViewScrollListener by lazy {
        object : EndlessRecyclerViewScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
            /**
             * The page argument is ignored; currentPage decides which page is requested.
             */
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Skip while a refresh or a previous page load is still running
                if ((swipeRefreshLayout != null && swipeRefreshLayout!!.isRefreshing) || loading) {
                    return
                }
                // Any mode other than Paid, including All, loads unpaid extras.
                if(mode == InvoiceFilterMode.Paid) {
                    viewModel.loadPaidExtraInvoice(limit, currentPage)
                } else {
                    viewModel.loadUnpaidExtraInvoice(limit, currentPage)
                }
                loading = true
            }
        }
    }

    enum class InvoiceFilterMode {
        Unpaid,
        Paid,
        All
    }

    companion object {
        val INVOICE_DETAIL_CODE:Int = 4029
        /**
         * Argument key whose value must be a serialized InvoiceFilterMode.
         */
        val INVOICE_TYPE = "invoice_type"
        fun newInstance() : InvoiceListFragment {
            return InvoiceListFragment()
        }
    }

    //region Activity Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the view model is built, since that reads the injected lateinit fields.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel = InvoiceListViewModel(app, userRepository, venueRepository, paymentRepository)
        viewModel.onViewAttached(this)
        // Without arguments the mode stays Unpaid; if arguments exist, a missing or wrong-typed
        // value makes the cast throw.
        if(arguments != null) {
            mode = arguments!!.getSerializable(INVOICE_TYPE) as InvoiceFilterMode
        }
        InvoiceService.sync(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_invoice_list, container, false)

        recyclerView = rootView.findViewById(R.id.invoiceListView)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        recyclerView.addOnScrollListener(endlessScrollListener)
        swipeRefreshLayout = rootView.findViewById<View>(R.id.invoiceSwipeRefresh) as SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener { loadInvoice() }
        // The spinner stays on until showInvoice turns it off.
        showRefresh(true)
        // The empty-state message stays hidden until showInvoice decides whether to show it.
        fullsizeMessage = childFragmentManager.findFragmentById(R.id.fullsize_message_fragment) as FullsizeMessageFragment?
        fullsizeMessage?.getView()?.setVisibility(View.GONE)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if(activity is ActiveBookingActivity) {
            val bottomSheetDelegate = (activity as ActiveBookingActivity).bottomSheetDelegate
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list is fresh after returning from a detail screen.
        loadInvoice()
    }

    //endregion

    private fun showRefresh(show: Boolean) {
        swipeRefreshLayout?.setRefreshing(show)
    }

    //region Load Invoices
    private fun loadInvoice() {
        // Only Unpaid and Paid start a load; All requests nothing here.
        if(mode == InvoiceFilterMode.Unpaid) {
            viewModel.loadUnpaidInvoice()
        } else if(mode == InvoiceFilterMode.Paid) {
            viewModel.loadPaidInvoice()
        }
    }
    //endregion


    //region View Lifecycle handlers

    override fun showInvoice(invoices: List<InvoiceQuery.Data1>) {
        showRefresh(false)
        // A detached fragment or an empty list shows the empty-state message; in All mode no
        // message type is set, but the view is still made visible.
        if (context != null && !invoices.isEmpty()) {
            fullsizeMessage?.getView()?.setVisibility(View.GONE)
        } else {
            when {
                mode == InvoiceFilterMode.Unpaid -> fullsizeMessage?.setType(WarningMessageLayout.MessageType.NO_UNPAID_INVOICES)
                mode == InvoiceFilterMode.Paid -> fullsizeMessage?.setType(WarningMessageLayout.MessageType.NO_PAID_INVOICES)
            }
            fullsizeMessage?.getView()?.setVisibility(View.VISIBLE)
        }
        // Stops here when detached, before any adapter is built.
        val ctx = context ?: return
        val adapter = InvoicesAdapter(ctx, ArrayList(invoices))
        adapter.itemClickListener = (object : InvoicesAdapter.InvoiceItemClickListener {
            override fun onInvoiceClicked(invoice: InvoiceQuery.Data1) {
                // Upcoming invoices have no id yet, so the detail is opened by team or member
                if((invoice.invoice_id().toIntOrNull() == 0) && invoice.is_upcoming()) {
                    // For example, team_id "15" opens detail(15, 2); with no team, member 7 opens
                    // detail(7, 1); with neither, nothing opens.
                    if((invoice.team()?.team_id()?.length ?: 0 ) > 0) {
                        OptixNavUtils.Payments.showInvoiceDetail(context, invoice.team()?.team_id()?.toIntOrNull() ?: 0, 2)
                    } else {
                        val memberId = invoice.member()?.fragments()?.memberFragment()?.member_id() ?: 0
                        if(memberId > 0) {
                            OptixNavUtils.Payments.showInvoiceDetail(context, memberId, 1)
                        }
                    }
                } else {
                    val invoiceId = invoice.invoice_id().toIntOrNull() ?: 0
                    // The last argument is 0 for an invoice id, 1 for a member id and 2 for a team
                    // id.
                    OptixNavUtils.Payments.showInvoiceDetail(context, invoiceId, 0)
                }
            }
        })
        recyclerView.setAdapter(adapter)
        // A new adapter drops the earlier pages, so paging and the listener's counters start over.
        currentPage = initialPage
        endlessScrollListener.resetState()
        adapter.notifyDataSetChanged()
    }

    override fun showExtraInvoice(invoices: List<InvoiceQuery.Data1>) {
        // Moves to the next page before appending, so after page 3 arrives the next request asks
        // for page 4.
        currentPage++
        loading = false
        // Assumes showInvoice has already set an InvoicesAdapter.
        val adapter = recyclerView.adapter as InvoicesAdapter
        adapter.invoicesList.addAll(invoices)
        // Rebuilds the adapter's item list from the enlarged invoice list before the redraw.
        adapter.convertInvoiceListToInvoiceItem()
        recyclerView.adapter?.notifyDataSetChanged()
    }
    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // No request code is handled here; every result goes to the superclass.
        when(requestCode) {
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
