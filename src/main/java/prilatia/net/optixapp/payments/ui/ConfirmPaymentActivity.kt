/*
 * Lists the payer's cards and pays the invoice with the chosen one. The view model is built from
 * the launching intent and owns the data calls; it is attached and asked for cards on each resume,
 * and pushes results back through the View methods. The adapter's selectedPmId is the only
 * selection state: taps set it, card reloads keep or replace it, and the pay button sends it.
 */
package prilatia.net.optixapp.payments.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.model.PayoutGateway
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil

/**
 * Pays an invoice (extras extra:invoice:*) with one of the member's or team's cards, the default
 * one preselected; a card can be added first. Finishes with RESULT_OK once paid.
 */
class ConfirmPaymentActivity : GenericActivity(), ConfirmPaymentLifecycle.View {

    @Inject lateinit var paymentRepository: PaymentRepository

    private lateinit var viewModel: ConfirmPaymentLifecycle.ViewModel
    private lateinit var adapter: PaymentCardsAdapter
    private lateinit var payButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_payment)
        getAppComponent().inject(this)
        viewModel = ConfirmPaymentViewModel(PrilatiaApplication.instance(this), intent, paymentRepository, venueRepository)
        setupDefaultToolbar(R.string.confirm_payment_title)
        findViewById<TextView>(R.id.amountTextView).text = viewModel.getBalance()
        adapter = PaymentCardsAdapter(this, true)
        val listView = findViewById<ListView>(R.id.cardsListView)
        listView.adapter = adapter
        // Selecting a row sets selectedPmId, which redraws the list with that row's radio button
        // checked.
        listView.setOnItemClickListener { _, _, position, _ -> adapter.selectedPmId = adapter.getItem(position).pmId }
        findViewById<Button>(R.id.addCardButton).setOnClickListener { viewModel.getPayoutMethods() }
        payButton = findViewById(R.id.payButton)
        // -1 means no card is selected, so pressing pay then does nothing.
        payButton.setOnClickListener { if (adapter.selectedPmId > -1) viewModel.payInvoice(adapter.selectedPmId) }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        // Reloading on every resume brings in a card added on the provider page after returning
        // from it.
        viewModel.getPaymentMethods()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun getCardsSuccess(cards: List<PaymentMethod>, autoPayEnabled: Boolean) {
        adapter.cards = cards
        // A selection still in the list is kept; otherwise the default card, then the first card,
        // then -1. For example, cards 7 and 9 (default) with 4 selected end up with 9 selected.
        if (cards.none { it.pmId == adapter.selectedPmId }) adapter.selectedPmId = (cards.firstOrNull { it.defaultCard } ?: cards.firstOrNull())?.pmId ?: -1
        payButton.isEnabled = cards.isNotEmpty()
    }

    override fun addCardPressed(payoutGateway: PayoutGateway?) {
        // Only the first type the gateway lists is used, or "card" when there is no gateway:
        // "card,bank" gives "card".
        startActivity(SpreedlyWebViewActivity.getIntent(this, -1, viewModel.getMemberId(), intent.getIntExtra("extra:invoice:id", 0), null,
                0, viewModel.getOrgId(), payoutGateway?.type?.substringBefore(",") ?: "card"))
    }

    override fun showRefreshing(refreshing: Boolean, paid: Boolean, invoiceId: Int) {
        if (refreshing) showLoadingScreen() else hideLoadingScreen(false)
        if (paid) {
            Toast.makeText(this, R.string.confirm_payment_done, Toast.LENGTH_LONG).show()
            // The result carries the paid invoice's id under the same extra key the activity was
            // started with.
            setResult(Activity.RESULT_OK, Intent().putExtra("extra:invoice:id", invoiceId))
            finish()
        }
    }

    override fun showError(code: Int, message: String?, detail: String?) {
        ApiErrorDialogUtil(this, code, message ?: "", detail, getString(R.string.confirm_payment_fail),
                ApiErrorDialogButton(getString(R.string.apiError_OK), Runnable { }))
    }
}
