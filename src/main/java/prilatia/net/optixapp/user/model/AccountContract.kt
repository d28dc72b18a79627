package prilatia.net.optixapp.user.model

import java.io.Serializable

import prilatia.net.optixapp.fragment.AccountContractFragment

/**
 * An account together with the admin flag of the contract, built from the account contract query fragment.
 */
data class AccountContract(val account: Account, val isAdmin: Boolean): Serializable {
    companion object {
        /**
         * The nested account goes through Account.fromQueryAccountFragment, so an unrecognised
         * account type also becomes UNKNOWN here.
         */
        fun fromQueryAccountContractsFragment(fragment: AccountContractFragment): AccountContract {
            return AccountContract(
                account = Account.fromQueryAccountFragment(fragment.account().fragments().accountFragment()),
                isAdmin = fragment.is_admin()
            )
        }
    }
}
