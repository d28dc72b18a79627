/*
 * Hosts the card entry page in a WebView and turns its JavaScript callbacks into a saved card.
 * onCreate builds the page URL from the intent extras, unless an edit URL is passed, then enables
 * JavaScript and registers Bridge. The page calls Bridge off the main thread, so each call is
 * moved to the UI thread before addCard or showError runs. addCard sends the token to the
 * repository and keeps a way to cancel that request, which onDestroy uses so no finish or dialog
 * runs on a destroyed screen.
 */
package prilatia.net.optixapp.payments.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.OptixServer
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil

/**
 * The payment provider's card page. The page hands the card's token to the JavaScript object
 * "Spreedly" (paymentMethodTokenized(token) or paymentMethodFailed(message)); the token is then
 * added as a card of the member or team, and the screen finishes with RESULT_OK.
 */
class SpreedlyWebViewActivity : GenericActivity() {

    @Inject lateinit var paymentRepository: PaymentRepository

    private var memberId = -1
    private var orgId = -1
    private var cancelAddCard: (() -> Unit)? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spreedly_webview)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.PaymentMethods_title)
        memberId = intent.getIntExtra(EXTRA_MEMBER_ID, -1)
        orgId = intent.getIntExtra(EXTRA_ORG_ID, -1)
        val paymentId = intent.getIntExtra(EXTRA_PAYMENT_ID, -1)
        val invoiceId = intent.getIntExtra(EXTRA_INVOICE_ID, 0)
        // The first case that applies wins. A payment id of 7 gives "&pm_id=7" even when an org id
        // is also set. With no payment id, an org id of 3 gives "&org_id=3". Otherwise the member
        // id is sent, -1 included.
        val owner = when {
            paymentId > -1 -> "&pm_id=$paymentId"
            orgId > -1 -> "&org_id=$orgId"
            else -> "&member_id=$memberId"
        }
        // A non-null edit URL is used unchanged. Otherwise the URL carries the access token, the
        // owner, the venue, the type extra and, only when invoiceId is above 0, the invoice id.
        // With the default invoiceId of 0, an empty string is appended.
        val url = intent.getStringExtra(EXTRA_EDIT_URL) ?: (OptixServer.api + "payments/webview/?access_token=" +
                APIAuthService.getAccessToken(this) + owner + "&venue_id=" + venueRepository.venueId + "&type=" +
                intent.getStringExtra(EXTRA_TYPE) + if (invoiceId > 0) "&invoice_id=$invoiceId" else "")
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to a browser.
        webView.webViewClient = WebViewClient()
        // Registered before loadUrl because an added interface only becomes visible to pages
        // loaded after it.
        webView.addJavascriptInterface(Bridge(), "Spreedly")
        webView.loadUrl(url)
    }

    private fun addCard(token: String) {
        showLoadingScreen()
        val request = paymentRepository.addCard(memberId, orgId, token).subscribe({
            hideLoadingScreen(false)
            setResult(Activity.RESULT_OK)
            finish()
        }, { showError((it as? ApiRequestException)?.code ?: -999, (it as? ApiRequestException)?.errorMessage ?: it.message) })
        // Stored so onDestroy can dispose the pending request.
        cancelAddCard = { request.dispose() }
    }

    override fun onDestroy() {
        cancelAddCard?.invoke()
        cancelAddCard = null
        super.onDestroy()
    }

    private fun showError(code: Int, message: String?) {
        hideLoadingScreen(false)
        // The OK button's action is empty, so the user stays on the card page and can try again.
        ApiErrorDialogUtil(this, code, message ?: "", null, getString(R.string.payment_method_add_fail),
                ApiErrorDialogButton(getString(R.string.apiError_OK), Runnable { }))
    }

    private inner class Bridge {
        @JavascriptInterface
        fun paymentMethodTokenized(token: String) = runOnUiThread { addCard(token) }

        @JavascriptInterface
        fun paymentMethodFailed(message: String?) = runOnUiThread { showError(-999, message) }
    }

    companion object {
        private const val EXTRA_PAYMENT_ID = "payment_id"
        private const val EXTRA_MEMBER_ID = "member_id"
        private const val EXTRA_ORG_ID = "org_id"
        private const val EXTRA_INVOICE_ID = "invoice_id"
        private const val EXTRA_EDIT_URL = "edit_url"
        private const val EXTRA_BALANCE = "current_balance"
        private const val EXTRA_TYPE = "type"

        /**
         * paymentId above -1 opens the page for that payment method; otherwise orgId above -1
         * adds a card of that team, else of memberId. editUrl, when given, is the page to open.
         */
        @JvmOverloads
        fun getIntent(context: Context, paymentId: Int, memberId: Int, invoiceId: Int, editUrl: String?, currentBalance: Int = 0,
                      orgId: Int = -1, type: String = "card"): Intent =
                Intent(context, SpreedlyWebViewActivity::class.java)
                        .putExtra(EXTRA_PAYMENT_ID, paymentId)
                        .putExtra(EXTRA_MEMBER_ID, memberId)
                        .putExtra(EXTRA_INVOICE_ID, invoiceId)
                        .putExtra(EXTRA_EDIT_URL, editUrl)
                        .putExtra(EXTRA_BALANCE, currentBalance)
                        .putExtra(EXTRA_ORG_ID, orgId)
                        .putExtra(EXTRA_TYPE, type)
    }
}
