/*
 * Manages the cards of the member or of one team. The view model, built from the intent's id and
 * type extras, loads cards on every resume and calls showCards, which fills the list and the
 * auto-pay switch. A tap on a card opens a dialog to set it as default or remove it. The add
 * button asks the view model for the venue's gateway, whose comma-separated types become
 * bottom-sheet options, and the chosen type opens the provider's page.
 */
package prilatia.net.optixapp.payments.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.MainOptionItem
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.payments.model.PayoutGateway
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil

/**
 * The cards of the member or of a team: tap a card to make it the default or remove it, switch
 * auto-payment, add a card through the payment provider's page. Finishes with RESULT_OK.
 */
class PaymentMethodsActivity : GenericActivity(), PaymentMethodsLifecycle.View,
    OptionSelectionBottomSheetFragment.OptionsSelectionBottomSheetInterface {

    @Inject lateinit var paymentRepository: PaymentRepository

    private lateinit var viewModel: PaymentMethodsLifecycle.ViewModel
    private lateinit var adapter: PaymentCardsAdapter
    private lateinit var autoPaySwitch: SwitchCompat
    /**
     * Kept from addCardPressed so onOptionClicked can turn a bottom-sheet position back into a
     * type.
     */
    private var cardTypes: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_methods)
        getAppComponent().inject(this)
        // The type extra is required: without it the cast throws.
        val type = intent.getSerializableExtra(EXTRA_TYPE) as MainOptionItem.MainOptionItemType
        viewModel = PaymentMethodsViewModel(PrilatiaApplication.instance(this), paymentRepository, venueRepository,
                intent.getIntExtra(EXTRA_ID, -1), type)
        // Falls back to the generic title when no title extra is given.
        setupDefaultToolbar(intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.PaymentMethods_title))
        adapter = PaymentCardsAdapter(this, false)
        val listView = findViewById<ListView>(R.id.cardsListView)
        listView.adapter = adapter
        // Dialog item 0 sets the card as default and item 1 removes it.
        listView.setOnItemClickListener { _, _, position, _ ->
            val card = adapter.getItem(position)
            AlertDialog.Builder(this).setTitle("${card.typeName} ending ${card.last4}")
                    .setItems(arrayOf("Set as default", "Remove")) { _, which ->
                        if (which == 0) viewModel.setDefaultCard(card) else viewModel.removeCard(card)
                    }.show()
        }
        autoPaySwitch = findViewById(R.id.autoPaySwitch)
        // A click listener, unlike a change listener, does not fire when showCards sets isChecked,
        // so only user taps send setAutoPayment; isChecked already holds the new state when it
        // runs.
        autoPaySwitch.setOnClickListener { viewModel.setAutoPayment(autoPaySwitch.isChecked) }
        findViewById<Button>(R.id.addCardButton).setOnClickListener { viewModel.getPayoutMethods() }
        // RESULT_OK is set before anything happens, so the caller gets it however the activity is
        // left.
        setResult(Activity.RESULT_OK)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        // Cards are reloaded on every resume, so changes made on the provider page show up after
        // returning.
        viewModel.loadCards()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun showCards(paymentMethodInfo: PaymentMethodInfo) {
        adapter.cards = paymentMethodInfo.cards
        autoPaySwitch.isChecked = paymentMethodInfo.autoPayEnabled
    }

    /**
     * Offers one "Add <type>" option per type the venue's gateway takes.
     */
    override fun addCardPressed(payoutGateway: PayoutGateway?) {
        // A missing gateway offers "card" alone; "card, bank" becomes [card, bank], and blank
        // entries are dropped.
        cardTypes = (payoutGateway?.type ?: "card").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        OptionSelectionBottomSheetFragment.newInstance(getString(R.string.PaymentMethods_title), cardTypes).show(supportFragmentManager, "add_payment_method")
    }

    override fun onOptionClicked(position: Int) {
        // Launches the provider's page for the picked type with SPREEDLY_REQUEST_CODE, passing the
        // edit URL and invoice id extras through.
        startActivityForResult(SpreedlyWebViewActivity.getIntent(this, -1, viewModel.getMemberId(), intent.getIntExtra(EXTRA_INVOICE_ID, 0),
                intent.getStringExtra(EXTRA_EDIT_URL), 0, viewModel.getOrgId(), cardTypes[position]), SPREEDLY_REQUEST_CODE)
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        // animation is passed through to both showing and hiding the loading screen.
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showError(code: Int, message: String?, detail: String?) {
        // Errors use the payment-method loading failure text, whichever call failed.
        ApiErrorDialogUtil(this, code, message ?: "", detail, getString(R.string.ConfirmPayment_fail_retrieve_payment_methods),
                ApiErrorDialogButton(getString(R.string.apiError_OK), Runnable { }), null, null)
    }

    companion object {
        const val SPREEDLY_REQUEST_CODE = 5
        private const val EXTRA_EDIT_URL = "edit_url"
        private const val EXTRA_ID = "id"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_INVOICE_ID = "invoice_id"
        private const val EXTRA_TITLE = "title"

        /**
         * id is the member id for Personal and the team id for AdminTeam.
         */
        fun getStartingIntent(context: Context, editUrl: String?, id: Int, type: MainOptionItem.MainOptionItemType,
                              invoiceId: Int, title: String?): Intent =
                Intent(context, PaymentMethodsActivity::class.java)
                        .putExtra(EXTRA_EDIT_URL, editUrl)
                        .putExtra(EXTRA_ID, id)
                        .putExtra(EXTRA_TYPE, type)
                        .putExtra(EXTRA_INVOICE_ID, invoiceId)
                        .putExtra(EXTRA_TITLE, title)
    }
}
