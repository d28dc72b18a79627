package prilatia.net.optixapp.user.model

import java.io.Serializable

import prilatia.net.optixapp.fragment.AccountFragment

data class Account(val accountId: String, val name: String, val type: AccountType): Serializable {

    // The account type as received in the query fragment, mapped manually from its string value.
    enum class AccountType(val type: kotlin.String) {
        MEMBER("MEMBER"),
        TEAM("TEAM"),
        UNKNOWN("UNKNOWN");

        companion object {
            fun fromString(value: kotlin.String): AccountType {
                for (type in values()) {
                    // Only the incoming value is upper-cased, so "team" matches TEAM, and the
                    // stored type strings must stay upper-case.
                    if (type.type == value.toUpperCase()) return type
                }
                // An unrecognised or empty value falls back to UNKNOWN instead of throwing.
                return UNKNOWN
            }
        }
    }

    companion object {
        /**
         * Builds an `Account` from the account query fragment; an unrecognised type maps to `UNKNOWN`.
         */
        fun fromQueryAccountFragment(fragment: AccountFragment): Account {
            return Account(
                accountId = fragment.account_id(),
                name = fragment.name(),
                type = AccountType.fromString(fragment.type())
            )

        }
    }
}
