/*
 * Shows the account contracts handed over in the starting intent and returns the id of the account
 * the user taps as the activity result. A caller builds the launch intent with getStartingIntent,
 * passing the list and the currently selected account id. onCreate reads both extras back and
 * gives them to the adapter, which marks the current account. The adapter calls onAccountSelect
 * when a row is tapped. The caller then reads the chosen id from the result with
 * getSelectedAccountId.
 */
package prilatia.net.optixapp.products.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.products.adapter.ProductBuyAccountSelectionAdapter
import prilatia.net.optixapp.user.model.AccountContract

class ProductBuyAccountSelectionActivity : GenericActivity(), ProductBuyAccountSelectionAdapter.ProductBuyAccountSelectionAdapterActionListener {

    private lateinit var accountContracts: ArrayList<AccountContract>
    private lateinit var selectedAccountId: String

    //UI References
    private lateinit var appToolbar: Toolbar

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: ProductBuyAccountSelectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_buy_account_selection)
        appComponent.inject(this)

        // The cast expects the list put in by getStartingIntent; if the extra is missing or has
        // another type, the cast throws and the activity fails to start.
        accountContracts = intent.getSerializableExtra(EXTRA_ACCOUNT_CONTRACTS) as ArrayList<AccountContract>
        selectedAccountId = intent.getStringExtra(EXTRA_SELECTED_ACCOUNT_ID)

        //UI
        appToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(appToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        appToolbar.title = getString(R.string.product_buy_account_selection_title)

        recyclerView = findViewById(R.id.recyclerView)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        // The activity is passed twice: once as the context and once as the tap listener. The
        // selected id lets the adapter mark the current account.
        recyclerViewAdapter = ProductBuyAccountSelectionAdapter(this, accountContracts, selectedAccountId, this)
        recyclerView.adapter = recyclerViewAdapter
    }

    /**
     * The same extra key carries the id in and out, so getSelectedAccountId reads what this method
     * writes. Only the account id is returned, not the whole contract.
     */
    override fun onAccountSelect(account: AccountContract) {
        recyclerViewAdapter.notifyDataSetChanged()

        val intent = Intent()
        intent.putExtra(EXTRA_SELECTED_ACCOUNT_ID, account.account.accountId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {
        //EXTRAS
        val EXTRA_ACCOUNT_CONTRACTS = "account_contracts"
        val EXTRA_SELECTED_ACCOUNT_ID = "selected_account_id"

        /**
         * Both extras written here are the ones onCreate requires.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, accountContracts: ArrayList<AccountContract>,
                              selectedAccountId: String): Intent {
            val intent = Intent(context, ProductBuyAccountSelectionActivity::class.java)
            intent.putExtra(EXTRA_ACCOUNT_CONTRACTS, accountContracts)
            intent.putExtra(EXTRA_SELECTED_ACCOUNT_ID, selectedAccountId)
            return intent
        }

        /**
         * Returns null when the result intent is null, for example when the user leaves without
         * picking an account.
         */
        @JvmStatic
        fun getSelectedAccountId(resultIntent: Intent?): String? {
            return resultIntent?.getStringExtra(EXTRA_SELECTED_ACCOUNT_ID)
        }
    }
}
