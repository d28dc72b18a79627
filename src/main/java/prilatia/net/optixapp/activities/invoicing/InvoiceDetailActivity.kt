/*
 * Displays one invoice or draft and lets the member pay it, email a copy or report an issue.
 * onCreate injects the two repositories, builds InvoiceDetailViewModel, seeds it with initState
 * and starts loadInvoice. The view model talks back through the InvoiceDetailLifecycle.View
 * methods (showRefreshing, showInvoice, close) only while attached, between onResume and onPause.
 * showInvoice rebuilds the list header and footer, status, title, tax, totals, notes and pay
 * button on every load. A confirmed payment comes back through onActivityResult, which clears the
 * appended rows and reloads, and dialog text comes back through onReturnText keyed by dialog type
 * 1 or 2.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.Serializable
import java.util.Locale
import java.util.TimeZone

import javax.inject.Inject

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.InvoiceDetailItemAdapter
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.ui.ConfirmPaymentActivity
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Implements TextInputDialogInterface so the shared email and report dialogs hand their text back
 * to onReturnText.
 */
class InvoiceDetailActivity : GenericActivity(), InvoiceDetailLifecycle.View,
    TextInputDialogFragment.TextInputDialogInterface {

    companion object {

        /**
         * Keys written by getStartingIntent and read back by the view model's initState, either
         * from the launch intent or from the saved Bundle wrapped in an Intent.
         */
        const val EXTRA_ID = "extra:id"
        const val EXTRA_ACCESS_TOKEN = "extra:access_token"
        const val EXTRA_INVOICE_TYPE = "extra:invoice_type"
        const val EXTRA_INVOICE = "extra:invoice"

        /**
         * Only INVOICE_TYPE_NORMAL_INVOICE is tested for directly. The draft and access-token
         * types all count as "not normal" in onCreateOptionsMenu and onActivityResult.
         */
        const val INVOICE_TYPE_NORMAL_INVOICE = 0
        const val INVOICE_TYPE_MEMBER_DRAFT = 1
        const val INVOICE_TYPE_TEAM_DRAFT = 2
        const val INVOICE_TYPE_ACCESS_TOKEN = 3

        /**
         * Used as the request code for startActivityForResult in setupFab, and matched against
         * requestCode in onActivityResult.
         */
        const val CONFIRM_PAYMENT_RESULT_CODE = 2

        /**
         * Opens an invoice or draft by numeric id, with the caller choosing one of the
         * INVOICE_TYPE_ constants.
         */
        fun getStartingIntent(context: Context, id: Int, type: Int): Intent {
            val result = Intent(context, InvoiceDetailActivity::class.java)
            result.putExtra(EXTRA_ID, id)
            result.putExtra(EXTRA_INVOICE_TYPE, type)
            return result
        }

        /**
         * Opens an invoice by access token alone: no id extra is written, and the type is always
         * INVOICE_TYPE_ACCESS_TOKEN.
         */
        fun getStartingIntent(context: Context, accessToken: String): Intent {
            val result = Intent(context, InvoiceDetailActivity::class.java)
            result.putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            result.putExtra(EXTRA_INVOICE_TYPE, INVOICE_TYPE_ACCESS_TOKEN)
            return result
        }
    }

    /**
     * Assigned once in onCreate. Later callbacks use ?. so they do nothing if it is still null.
     */
    private var viewModel: InvoiceDetailLifecycle.ViewModel? = null

    /**
     * Kept between loads so showInvoice can remove the previous header and footer first; otherwise
     * each reload would stack another pair onto the list.
     */
    private var itemsListFooterView: View? = null
    private var itemsListHeaderView: View? = null

    /**
     * Bound in onCreate, except payFloatingActionButton, which is bound in setupFab on the first
     * showInvoice.
     */
    private lateinit var itemsListView: ListView
    private lateinit var dueDateTextView: TextView
    private lateinit var titleTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var invoiceNumTextView: TextView
    private lateinit var invoiceDateLayout: View
    private lateinit var payFloatingActionButton: FloatingActionButton

    /**
     * Filled by appComponent.inject in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var paymentRepository: PaymentRepository

    @Inject lateinit var venueRepository: VenueRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_detail)
        // Must run before the view model is built, because the constructor reads both lateinit
        // repositories.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel = InvoiceDetailViewModel(
            PrilatiaApplication.instance(this),
            paymentRepository = paymentRepository,
            venueRepository = venueRepository
        )
        // initState reads the id, type or access token from the intent, or from the saved state
        // when the screen is recreated. It must run before loadInvoice, and before
        // onCreateOptionsMenu reads invoiceType.
        viewModel!!.initState(savedInstanceState?.let { Intent().putExtras(it) } ?: intent)

        setupDefaultToolbar(R.string.invoiceDetailTitle)
        itemsListView = findViewById(R.id.itemsListView)
        
        dueDateTextView = findViewById(R.id.dueDateTextView)
        titleTextView = findViewById(R.id.detailTitleTextView)
        statusTextView = findViewById(R.id.statusTextView)
        invoiceNumTextView = findViewById(R.id.invoiceNumberTextView)
        invoiceDateLayout = findViewById(R.id.invoiceDateLayout)
        // Hidden until showInvoice knows whether the invoice has a number, so a pending draft
        // never shows an empty date row.
        invoiceDateLayout.visibility = View.GONE
        // Starts one load per creation. Results reach the screen through the view that is attached
        // in onResume.
        viewModel!!.loadInvoice()

    }


    override fun onResume() {
        super.onResume()
        // Paired with onViewDetached in onPause so the view model never calls into a paused
        // activity.
        viewModel?.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel?.onViewDetached()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed payment from ConfirmPaymentActivity triggers a refresh; a cancel or an
        // unrelated request leaves the screen as it was.
        if (requestCode != CONFIRM_PAYMENT_RESULT_CODE || resultCode != RESULT_OK) return
        // buildTaxLayout and buildTransactionSummary append rows to these activity-level layouts
        // without clearing them, so without this step a reload would duplicate every tax and
        // transaction row.
        for (id in intArrayOf(R.id.taxTitleLayout, R.id.taxNumberLayout, R.id.transactionTitleLayout, R.id.transactionLayout)) findViewById<ViewGroup>(id).removeAllViews()
        // A paid draft became a numbered invoice: show that one, not the account's new draft.
        val paidId = data?.getIntExtra("extra:invoice:id", 0) ?: 0
        if (viewModel?.invoiceType != INVOICE_TYPE_NORMAL_INVOICE && paidId > 0) {
            // Example: a paid member draft returns invoice id 123, so the view model is reseeded
            // with id 123 and the normal type, and later loads fetch that invoice.
            viewModel?.initState(getStartingIntent(this, paidId, INVOICE_TYPE_NORMAL_INVOICE))
            statusTextView.visibility = View.VISIBLE // a pending draft had hidden it
            // Makes onCreateOptionsMenu run again with the new normal type, so the send item
            // appears.
            invalidateOptionsMenu()
        }
        viewModel?.loadInvoice()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the state is in the Bundle that onCreate later passes to
        // initState on recreation.
        viewModel?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Normal invoices inflate one of two menus depending on the report_issues feature flag.
        // Other types inflate a menu only when that flag is on, and otherwise add no items of
        // their own.
        if(viewModel?.invoiceType == INVOICE_TYPE_NORMAL_INVOICE) {
            if (Features.with(this).hasFeature("feature.report_issues"))
                menuInflater.inflate(R.menu.action_menu_invoice_detail, menu)
            else
                menuInflater.inflate(R.menu.action_menu_invoice_detail_no_report, menu)
        }else {
            if (Features.with(this).hasFeature("feature.report_issues"))
                menuInflater.inflate(R.menu.action_menu_invoice_detail_no_send, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The toolbar's home arrow behaves like the back key.
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        // Both menu items only open a text dialog; the actual request runs later from
        // onReturnText.
        if (menuItem.itemId == R.id.invoice_detail_menu_send_invoice) {
            setupEmailButton()
            return true
        }

        // The item with id invoice_detail_menu_cancel opens the report-issue dialog.
        if (menuItem.itemId == R.id.invoice_detail_menu_cancel) {
            setupReportIssue()
            return true
        }

        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Runs on every showInvoice. The new click listener captures the invoice just loaded and
     * replaces the one from the previous load.
     */
    private fun setupFab(detailInvoice: InvoiceDetailQuery.Invoice) {
        payFloatingActionButton = findViewById(R.id.payFloatingButton)
        payFloatingActionButton.setOnClickListener {
            //The invoice can only be paid from within its own organization
            val currentOrganizationId = AppUtil.parseStringToInt(detailInvoice.organization().fragments().organizationFragment().organization_id())
            if (currentOrganizationId != venueRepository.venueId) {
                // The OK action is an empty Runnable, so the dialog only informs and the payment
                // screen is not opened.
                val okButton = ApiErrorDialogButton(this.getString(R.string.apiError_OK), Runnable { })
                ApiErrorDialogUtil(this@InvoiceDetailActivity, 999, "Incorrect Organization",
                    "Please switch to the corresponding organization and try again.", null, okButton)
                return@setOnClickListener
            }
            //If the invoice doesn't belong to current member
            val memberId = APIAuthService.getMemberId(this)
            // Payment is blocked only when the member does not match AND there is no team. A null
            // team() or team_id() falls back to -1 and matches; any non-null team id does not, so
            // team invoices skip the member test.
            if( (detailInvoice.member()?.fragments()?.memberFragment() == null || detailInvoice.member()?.fragments()?.memberFragment()?.member_id() != memberId) && ((detailInvoice.team()?.team_id() ?: -1) == -1)) {
                val okButton = ApiErrorDialogButton(this.getString(R.string.apiError_OK), Runnable { })
                ApiErrorDialogUtil(this@InvoiceDetailActivity, 999, "Incorrect User",
                    "Please log in using the corresponding user and try again.", null, okButton)
                return@setOnClickListener
            }
            val intent = Intent(this@InvoiceDetailActivity, ConfirmPaymentActivity::class.java)
            // Ids that are missing or do not parse are sent as -1.
            intent.putExtra("extra:invoice:id", detailInvoice.invoice_id().toIntOrNull() ?: -1)
            intent.putExtra("extra:invoice:memberId", detailInvoice.member()?.fragments()?.memberFragment()?.member_id() ?: -1)
            intent.putExtra("extra:invoice:teamId", detailInvoice.team()?.team_id()?.toIntOrNull() ?: -1)
            intent.putExtra("extra:invoice:amount", detailInvoice.balance() as Serializable?)
            intent.putExtra("extra:invoice:currencySymbol", detailInvoice.organization().fragments().organizationFragment().currency_symbol() ?: "")
            // isPending uses the same test that shows PENDING in showInvoice: the invoice is
            // upcoming and has no number.
            intent.putExtra("extra:invoice:isPending", detailInvoice.is_upcoming() && AppUtil.isNullSupportEmptyString(detailInvoice.number()))
            // The outcome returns to onActivityResult with this request code.
            startActivityForResult(intent, CONFIRM_PAYMENT_RESULT_CODE)
        }

        // The button is hidden when the invoice is paid, processing or void, when the venue has no
        // payment methods, or when the total is zero or below; a null total counts as 0.0.
        // Otherwise it is shown only if is_payable is true. For example, a total of 0.00 always
        // hides it.
        if (detailInvoice.is_paid() ||
            detailInvoice.is_processing() ||
            detailInvoice.is_void() ||
            !VenueSettings.with(this).hasAnyPaymentMethods() ||
            detailInvoice.total()?.toDouble() ?: 0.0 <= 0) {
            payFloatingActionButton.hide()
        } else {
            // Each showInvoice call sets visibility explicitly, so a reload after payment can hide
            // a button that was showing before.
            if(detailInvoice.is_payable()) {
                payFloatingActionButton.show()
            } else {
                payFloatingActionButton.hide()
            }

        }
    }

    private fun setupEmailButton() {
        // In one transaction, any fragment tagged "dialog" is removed and the step is put on the
        // back stack; show() then adds the new dialog in the same transaction.
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        val user = APIAuthService.getAuthenticatedUser(this)
        // Prefills the recipient with the signed-in user's email, or an empty field when there is
        // no user or no email.
        val email = user?.email ?: ""
        // Dialog type 1 makes onReturnText call sendEmail.
        TextInputDialogFragment.newInstance("Email a print-ready invoice", "Please enter the recipient's email address below", email, 1, android.text.InputType.TYPE_CLASS_TEXT, false, false, true).show(ft, "dialog")
    }

    private fun setupReportIssue() {
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        APIAuthService.getAuthenticatedUser(this)
        // Dialog type 2 starts with an empty field; onReturnText sends every type other than 1 to
        // reportIssue.
        TextInputDialogFragment.newInstance("Report invoice issue", "Please enter the issue detail below", "", 2, android.text.InputType.TYPE_CLASS_TEXT, false, false, true).show(ft, "dialog")
    }

    override fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String) {
        // Only type 1 is matched exactly; any other dialog type becomes an issue report.
        if (dialogType == 1) {
            viewModel?.sendEmail(text)
        } else {
            viewModel?.reportIssue(text)
        }
    }

    override fun close() {
        // Called by the view model when the screen should end.
        this.finish()
    }

    override fun showRefreshing(refreshing: Boolean) {
        if(refreshing) {
            showLoadingScreen()
        } else {
            hideLoadingScreen(false)
        }
    }

    /**
     * Called by the view model for each completed load, including the reload after a payment, so
     * every step here must replace or reset what the previous call built.
     */
    override fun showInvoice(detailInvoice: InvoiceDetailQuery.Invoice) {
        val context = this

        if (itemsListHeaderView != null) {
            itemsListView.removeHeaderView(itemsListHeaderView)
        }
        if (itemsListFooterView != null) {
            itemsListView.removeFooterView(itemsListFooterView)
        }

        val itemAdapter = InvoiceDetailItemAdapter(context, detailInvoice)

        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The header appears only when there are items, and is added as non-selectable. If a
        // reload has no items, no header is added after the old one is removed.
        if (detailInvoice.items().size > 0) {
            itemsListHeaderView = inflater.inflate(R.layout.list_section_dense_w_title, itemsListView, false)
            val textView = itemsListHeaderView?.findViewById<View>(R.id.titleTextView) as TextView
            textView.text = getString(R.string.invoice_detail_items)
            val border = itemsListHeaderView?.findViewById<View>(R.id.sectionTopBorder)
            border?.visibility = View.INVISIBLE
            itemsListView.addHeaderView(itemsListHeaderView, null, false)
        }

        // A new footer is inflated on every load and filled in below; buildTotalLayout also looks
        // its views up through this footer.
        itemsListFooterView = inflater.inflate(R.layout.invoice_footer_layout, itemsListView, false)


        // The first matching flag wins, in the order paid, processing, void, overdue, due,
        // pending, upcoming. An invoice flagged both paid and overdue shows PAID. If no flag
        // matches, the text from the previous load stays. A null paid_timestamp is passed to the
        // date formatter as 0.
        if (detailInvoice.is_paid()) {
            val status = "PAID " + AppUtil.dateStringMMMD_YYYY(context, detailInvoice.paid_timestamp() ?: 0, TimeZone.getDefault())
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_paid))
            statusTextView.text = status.toUpperCase()
        } else if (detailInvoice.is_processing()) {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_paid))
            statusTextView.text = "PROCESSING"
        } else if(detailInvoice.is_void()) {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_void))
            statusTextView.text = "VOID"
        } else if (detailInvoice.is_overdue()) {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_overdue))
            statusTextView.text = "OVERDUE"
        } else if (detailInvoice.is_due()) {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_due))
            statusTextView.text = "DUE"
        } else if (detailInvoice.is_upcoming() && AppUtil.isNullSupportEmptyString(detailInvoice.number())) {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
            statusTextView.text = "PENDING"
            // Nothing else in showInvoice sets the status visible again; only onActivityResult
            // restores it.
            statusTextView.visibility = View.GONE
        } else if(detailInvoice.is_upcoming() && !AppUtil.isNullSupportEmptyString(detailInvoice.number())) {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
            statusTextView.text = "UPCOMING"
        }

        // A member invoice shows the member's full name, or the signed-in user's full name when
        // the invoice has none. A team invoice shows the team name.
        if(detailInvoice.team() == null) {
            var username = detailInvoice.member()?.user()?.fragments()?.userFragment()?.fullname()
            if (username == null) {
                val user = APIAuthService.getAuthenticatedUser(context)
                username = user.fullName
            }
            titleTextView.text = username
        }else{
            titleTextView.text = detailInvoice.team()?.name()
        }

        // With no payment instructions, the whole footer text area is hidden, including the tax
        // number. Otherwise the instructions and the tax number are each hidden only when they are
        // empty.
        if (detailInvoice.organization().fragments().organizationFragment().payment_instructions() == null || detailInvoice.organization().fragments().organizationFragment().payment_instructions()?.isEmpty()!!) {
            val areaLayout = itemsListFooterView?.findViewById<View>(R.id.footerTextAreaLayout)
            areaLayout?.visibility = View.GONE
        } else {
            val instructionTextView = itemsListFooterView!!.findViewById<TextView>(R.id.footerInstructionTextView)
            val instruction = detailInvoice.organization().fragments().organizationFragment().payment_instructions()
            if(instruction == null || instruction!!.isEmpty()){
                instructionTextView.visibility = View.GONE
            }else {
                instructionTextView.text = instruction
            }

            val taxNumTextView = itemsListFooterView!!.findViewById<TextView>(R.id.footerTaxNumberTextView)
            if (detailInvoice.organization().fragments().organizationFragment().billing()?.tax_number() == null ||
                detailInvoice.organization().fragments().organizationFragment().billing()!!.tax_number()!!.isEmpty()) {
                taxNumTextView.visibility = View.GONE
            } else {
                // The tax number is appended directly after the InvoiceDetail_TaxNumber string.
                taxNumTextView.text = getString(R.string.InvoiceDetail_TaxNumber) + detailInvoice.organization().fragments().organizationFragment().billing()!!.tax_number()
            }
        }

        // The due and created dates use the selected venue's timezone, while the paid date above
        // uses the device default timezone.
        val timeZone = AppUtil.getVenueTimezone(context, VenueLocation.getSelectedVenueLocation(context))

        itemsListView.addFooterView(itemsListFooterView, null, false)
        itemsListView.adapter = itemAdapter
        itemsListView.refreshDrawableState()

        // The due date is always shown, whatever the invoice status.
        dueDateTextView.text = AppUtil.dateStringMMMD_YYYY(context, detailInvoice.due_timestamp(), timeZone)

        if(detailInvoice.is_upcoming() && AppUtil.isNullSupportEmptyString(detailInvoice.number())){
            invoiceNumTextView.text = "PENDING"
        }else {
            // Example: number "1042" is shown as "#1042".
            val number = String.format(Locale.getDefault(), "#%s", detailInvoice.number())
            invoiceNumTextView.text = number
        }

        // The created date is shown only for invoices that have a number or are not upcoming,
        // which matches the number logic just above.
        if(detailInvoice.is_upcoming() && AppUtil.isNullSupportEmptyString(detailInvoice.number())){
            val invoiceDateLayout = findViewById<View>(R.id.invoiceDateLayout)
            invoiceDateLayout.visibility = View.GONE
        }else {
            invoiceDateLayout.visibility = View.VISIBLE
            val date = findViewById<TextView>(R.id.invoiceDateTextView)
            date.text = AppUtil.dateStringMMMD_YYYY(context, detailInvoice.created_timestamp(), timeZone)
        }

        // These steps run after the footer is inflated because buildTotalLayout reads its views.
        // setupFab runs last, once all display state is set.
        buildTaxLayout(detailInvoice)

        buildTotalLayout(detailInvoice)

        buildNotes(detailInvoice)

        setupFab(detailInvoice)
    }

    /**
     * Appends rows to activity-level layouts and never clears them; onActivityResult empties them
     * before a reload. Entries with a null or zero rate are skipped. Example: rate 5 with
     * total_amount 100 and total_tax 5 produces a title built from invoiceTaxPercentage with 5 and
     * the formatted 100, and an amount of 5 with two decimals.
     */
    private fun buildTaxLayout(detailInvoice: InvoiceDetailQuery.Invoice) {
        val taxTitleLayout = findViewById<LinearLayout>(R.id.taxTitleLayout)
        val taxNumberLayout = findViewById<LinearLayout>(R.id.taxNumberLayout)
        for (summary in detailInvoice.tax_summary()?: emptyList()) {
            if((summary.tax_rate()?.toFloat() ?: 0f) != 0f) {
                val taxTitleTextView = LayoutInflater.from(this).inflate(R.layout.invoice_tax_title, taxTitleLayout, false) as TextView
                taxTitleTextView.text = String.format(getString(R.string.invoiceTaxPercentage), summary.tax_rate(),
                    AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol()
                        ,summary.total_amount()?.toFloat() ?: 0f))
                val taxNumberTextView = LayoutInflater.from(this).inflate(R.layout.invoice_tax_number_title, taxNumberLayout, false) as TextView
                taxNumberTextView.text = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(), summary.total_tax()?.toFloat() ?: 0f)

                taxTitleLayout.addView(taxTitleTextView)
                taxNumberLayout.addView(taxNumberTextView)
            }
        }
    }

    /**
     * A null subtotal or total is shown as 0 in the organization's currency symbol.
     */
    private fun buildTotalLayout(detailInvoice: InvoiceDetailQuery.Invoice) {
        val subtotalTextView = itemsListFooterView!!.findViewById<TextView>(R.id.subtotalTextView)
        val subtotal = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(),detailInvoice.subtotal()?.toFloat() ?: 0f)
        subtotalTextView.text = subtotal
        val totalTextView = itemsListFooterView!!.findViewById<TextView>(R.id.totalTextView)
        val total = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(),detailInvoice.total()?.toFloat() ?: 0f)
        totalTextView.text = total

        // Transaction rows are filled between the total and the balance rows.
        buildTransactionSummary(detailInvoice)

        val amountTitleTextView = itemsListFooterView!!.findViewById<TextView>(R.id.amountTitleTextView)

        // The label follows the sign of balance, and the figure shows the absolute value of balance.
        // For example, a balance of -25.5 appears as 25.50, and only the label tells credit from
        // amount due.
        if(detailInvoice.balance()?.toDouble() ?: 0.0 < 0) {
            amountTitleTextView.text = getString(R.string.invoice_detail_remaining_credit)
        }else if(detailInvoice.balance()?.toDouble() ?: 0.0 >= 0){
            amountTitleTextView.text = getString(R.string.invoice_detail_amount_due)
        }

        val amountTextView = itemsListFooterView!!.findViewById<TextView>(R.id.amountTextView)
        // Math.abs pairs with the sign-based label set above.
        amountTextView.text = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(), Math.abs(detailInvoice.balance()?.toFloat() ?: 0f))
    }

    /**
     * Adds one title and one amount per transaction summary, with no filtering. These rows are
     * appended like the tax rows and cleared only by onActivityResult.
     */
    private fun buildTransactionSummary(detailInvoice: InvoiceDetailQuery.Invoice) {
        val transactionTitleLayout = findViewById<LinearLayout>(R.id.transactionTitleLayout)
        val transactionLayout = findViewById<LinearLayout>(R.id.transactionLayout)
        // A null transaction_summary adds nothing.
        for (summary in detailInvoice.transaction_summary() ?: emptyList()) {
            val transactionTitleTextView = LayoutInflater.from(this).inflate(R.layout.invoice_tax_title, transactionTitleLayout, false) as TextView
            transactionTitleTextView.text = summary.description()
            val transactionNumberTextView = LayoutInflater.from(this).inflate(R.layout.invoice_tax_number_title, transactionLayout, false) as TextView
            transactionNumberTextView.text = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(), summary.total()?.toFloat() ?: 0f)

            transactionTitleLayout.addView(transactionTitleTextView)
            transactionLayout.addView(transactionNumberTextView)
        }
    }

    private fun buildNotes(detailInvoice: InvoiceDetailQuery.Invoice) {
        // The notes area stays in its current state when AppUtil.isNull reports the notes as null;
        // it is only ever made visible here.
        if (AppUtil.isNull(detailInvoice.notes())) {
            return
        }

        val layout = findViewById<LinearLayout>(R.id.invoiceNotesAreaLayout)
        layout.visibility = View.VISIBLE
        val notesLayout = findViewById<LinearLayout>(R.id.invoiceNotesLayout)
        // The title and subtitle views are looked up inside invoiceNotesLayout, so they do not
        // clash with other titleTextView ids on the screen.
        val titleTextView = notesLayout.findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = getString(R.string.invoice_detail_notes)
        val subtitleTextView = notesLayout.findViewById<TextView>(R.id.subtitleTextView)
        subtitleTextView.text = detailInvoice.notes()
    }

}
