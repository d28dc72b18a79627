package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.model.PayoutGateway
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the payment method page of onboarding and its view model.
 */
interface PaymentMethodOnboardingLifeCycle {

    interface ViewModel : Lifecycle.ViewModel {
        fun getUserDetails(): UserDetail
        fun getOnBoardingPageData(): OnBoardingPageData
        fun getOnBoardingAssets(): OnBoardingAssets
    }

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun showError(code: Int, message: String?, detail: String?)

        /** A null gateway means the venue takes no cards. */
        fun updatePaymentList(payoutGateway: PayoutGateway?)
    }
}
