/*
 * Shows the progress bar when a page with a non-empty URL starts, and calls finishLoading when any
 * page finishes. Hiding the bar and showing the WebView are left to that callback.
 */
package prilatia.net.optixapp.homepage.ui.adapters.canvas

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

internal class ProgressLoadingWebViewClient(val progressBar: ProgressBar, val finishLoading: () -> Unit) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if(url.isNullOrEmpty()) return
        progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        finishLoading()
    }
}
