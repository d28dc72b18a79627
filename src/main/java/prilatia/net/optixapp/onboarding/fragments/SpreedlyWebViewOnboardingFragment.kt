/*
 * Shows a payment-method web page inside the onboarding flow and drives it from a native next
 * button. The factory in the companion packs the ids and type into the arguments bundle.
 * onActivityCreated builds the page URL from that bundle, adds the child web view fragment to
 * fragmentContainer, and makes the button run the page's submitPaymentForm script. The button
 * shows a loading animation until failedAddingPaymentMethod or finishedAddingPaymentMethod hides
 * it on the UI thread; only the finished callback moves onboarding on to the next fragment.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.OptixServer
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.widgets.DoneButtonLayout
import prilatia.net.optixapp.widgets.OptixWebViewFragment

class SpreedlyWebViewOnboardingFragment : OnboardingNavigationFragment() {

    lateinit var nextButton: DoneButtonLayout
    lateinit var webviewFragment: OptixWebViewFragment
    var webviewReady: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_spreedly_webview, container, false)
        nextButton = view.findViewById(R.id.nextButton)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // arguments!! throws if the fragment was created without a bundle, so create it through
        // instance().
        webviewFragment = OptixWebViewFragment.spreedlyInstanceOnboarding(createUrlFromIntent(arguments!!))
        childFragmentManager?.beginTransaction()?.add(R.id.fragmentContainer, webviewFragment)?.commit()

        //region Listeners
        nextButton.setPrimaryButtonClickListener({ view ->
            if (webviewReady) {
                showRefreshing(true, false)
                // The type argument is placed inside single quotes, so the page gets it as a
                // string literal.
                webviewFragment.evaluateJavaScript("submitPaymentForm('" + arguments?.getString("type") +"')")
            }
        })
    }

    override fun saveInfo(closeAfter: Boolean) {
        (activity as OnboardingContainerActivity).finish()
    }

    fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) {
            nextButton.showLoadingAnimation()
        } else {
            nextButton.hideLoadingAnimation()
        }
    }


    fun failedAddingPaymentMethod() {
        // Posted to the UI thread because hiding the animation changes a view; if the fragment is
        // detached, activity is null and nothing runs.
        activity?.runOnUiThread({
            showRefreshing(false, false)
        })
    }

    fun finishedAddingPaymentMethod() {
        activity?.runOnUiThread({
            showRefreshing(false, false)
            (activity as OnboardingContainerActivity).nextFragment()
        })
    }

    /**
     * Example: payment_id -1, org_id 5, venue_id 2, type "card" gives
     * ...?access_token=<token>&org_id=5&venue_id=2&type=card&hide_button=1; member_id is sent only
     * when both other ids are -1, even if it is -1 too.
     */
    private fun createUrlFromIntent(intent: Bundle): String {
        val memberId = intent.getInt("member_id", -1)
        val orgId = intent.getInt("org_id", -1)
        val venueId = intent.getInt("venue_id", -1)
        val type = intent.getString("type")
        val paymentId = intent.getInt("payment_id", -1)
        val accessTokenString = "?access_token=" + APIAuthService.getAccessToken(context)
        // A payment method id takes precedence, then the organisation id, then the member id
        var idToken = ""
        if (paymentId > -1) {
            idToken = "&pm_id=" + paymentId
        } else if (orgId > -1) {
            idToken = "&org_id=" + orgId
        } else {
            idToken = "&member_id=" + memberId
        }
        val venueIdString = "&venue_id=" + venueId
        val typeString = "&type=" + type

        return OptixServer.api + "payments/webview/" + accessTokenString + idToken + venueIdString + typeString + "&hide_button=1"
    }

    companion object {
        @JvmStatic
        fun instance(memberId: Int, orgId: Int, venueId: Int, type: String): SpreedlyWebViewOnboardingFragment {
            val bundle = Bundle()
            bundle.putInt("member_id", memberId)
            bundle.putInt("org_id", orgId)
            bundle.putInt("venue_id", venueId)
            bundle.putString("type", type)
            // Always -1 here, so URLs from this factory carry org_id or member_id.
            bundle.putInt("payment_id", -1)
            val fragment = SpreedlyWebViewOnboardingFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
