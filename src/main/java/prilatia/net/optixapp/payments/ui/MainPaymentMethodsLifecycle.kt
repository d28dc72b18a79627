/*
 * Contract for the payment methods overview: the view model loads the member's teams, the member's
 * own cards and each team's cards, and the view shows them along with errors and loading state.
 */
package prilatia.net.optixapp.payments.ui

import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.payments.model.TeamPaymentMethod
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

interface MainPaymentMethodsLifecycle {
    interface View : Lifecycle.View {
        fun showTeam(organizationList: List<@JvmWildcard Organization>)
        fun showUserPaymentMethods(paymentMethodInfo: PaymentMethodInfo)
        fun showTeamPaymentMethods(teamPaymentMethods: List<TeamPaymentMethod>)
        fun showError(code: Int, message: String?, detail: String?)
        fun showRefreshing(refreshing: Boolean, rotate: Boolean)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getTeam()
        fun getUserPaymentMethods(memberId: Int)
        fun getTeamPaymentMethods(teams: List<@JvmWildcard Organization>)
    }
}
