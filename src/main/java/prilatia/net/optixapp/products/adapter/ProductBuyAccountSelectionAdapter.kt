/*
 * Lists accounts as rows with a title and a radio button, checks the row whose account id equals
 * the held selected id, and passes a tapped row's account to the listener. That selected id is
 * mutable state shared by binding and the click handlers.
 */
package prilatia.net.optixapp.products.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.user.model.Account
import prilatia.net.optixapp.user.model.AccountContract

class ProductBuyAccountSelectionAdapter(val context: Context, val accounts: ArrayList<AccountContract>, private var selectedAccountId: String?, val listener: ProductBuyAccountSelectionAdapterActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Gets the tapped row's whole AccountContract, not just its id.
     */
    interface ProductBuyAccountSelectionAdapterActionListener {
        fun onAccountSelect(account: AccountContract)
    }

    override fun getItemCount(): Int = accounts.size


    /**
     * Every row uses the same layout, so there is one view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = inflater.inflate(R.layout.list_item_w_radio_title, parent, false)
        return ViewHolderAccount(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns ViewHolderAccount.
        val viewHolder: ViewHolderAccount = holder as ViewHolderAccount
        val accountBuyContract: AccountContract = accounts[position]
        // The title depends on the account type: a member account gets fixed text, and a team
        // named "Alpha" reads "Alpha team account". Any other type reads "Alpha account".
        if (accountBuyContract.account.type == Account.AccountType.MEMBER) {
            viewHolder.titleTextView.text = "Personal account"
        } else if (accountBuyContract.account.type == Account.AccountType.TEAM) {
            viewHolder.titleTextView.text = String.format("%s team account", accountBuyContract.account.name)
        } else {
            viewHolder.titleTextView.text = String.format("%s account", accountBuyContract.account.name)
        }

        // A row is checked only when its id equals the stored selection at bind time.
        viewHolder.radioButton.isChecked = accountBuyContract.account.accountId == selectedAccountId
        viewHolder.itemView.setOnClickListener {
            // Stores the tapped id so later binds check this row, then tells the listener.
            selectedAccountId = accountBuyContract.account.accountId
            listener.onAccountSelect(accountBuyContract)
        }
    }


    private class ViewHolderAccount(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val radioButton: RadioButton = itemView.findViewById(R.id.radioButton)
    }
}
