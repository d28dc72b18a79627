/*
 * Shows homepage canvas sections as WebViews inside a grouped recycler list. The delegate inflates
 * one layout per holder and binds items by position. Each holder sets up its WebView once in init:
 * JavaScript on, a progress client, a bridge exposed as "Android" and a fixed height. It then
 * loads the item URL on bind. The progress bar gives way to the WebView when the page finishes,
 * or, for nativeLoading items, only when the page sends its finish-loading command. WebView timers
 * pause while a list is dragged and resume when it goes idle.
 */
package prilatia.net.optixapp.homepage.ui.adapters.canvas

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.appendUri
import prilatia.net.optixapp.homepage.model.sections.CanvasSection
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.isHttpUrl

class CanvasSectionAdapterDelegate(
    private val section: CanvasSection,
    private val items: List<CanvasSectionItem>,
    val canvasMemoryCache: CanvasMemoryCache,
    val locationId: Int
) :
    GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_homepage_canvas,
                parent,
                false
            )
        // The parent is passed in so the holder can register a scroll listener on it during
        // construction.
        return CanvasViewHolder(view, parent, section, canvasMemoryCache, locationId)
    }

    /**
     * Payloads are ignored, so every bind reloads the URL; the cast assumes the holder came from
     * onCreateViewHolder above.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        (holder as CanvasViewHolder).bind(items[position])
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        (holder as CanvasViewHolder).attached()
    }

    override fun itemCount(): Int = items.size

    class CanvasViewHolder(itemView: View, parent: ViewGroup, section: CanvasSection, canvasMemoryCache: CanvasMemoryCache, val locationId: Int) : RecyclerView.ViewHolder(itemView) {

        /**
         * Read by the page-finished callback: while true, the WebView is shown only by the
         * bridge's finish-loading command.
         */
        private var nativeLoading: Boolean = false
        private var progressbar: ProgressBar
        private var webView: WebView
        /**
         * Holds the listener registered by attached(), so it can be removed before a new one is
         * added; this keeps at most one such listener per holder.
         */
        private var ancestorScroll: Pair<RecyclerView, RecyclerView.OnScrollListener>? = null

        init {
            progressbar = itemView.findViewById(R.id.progressBar)
            webView = itemView.findViewById(R.id.contentWebView)
            // The lambda reads nativeLoading when the page finishes, not when the client is built.
            webView.webViewClient = ProgressLoadingWebViewClient(progressbar, { if(!nativeLoading) showWebView() })
            configSettings(webView)
            // Page scripts call Android.canvasCommand(json); this callback shows the WebView
            // whatever nativeLoading is.
            webView.addJavascriptInterface(CanvasJavaScriptInterface(webView.context, canvasMemoryCache, { showWebView() }), "Android")
            setWebViewSize(section.height)
            if (parent is RecyclerView) {
                pauseOnScrollInRecyclerView(webView, parent)
            }
        }

        fun bind(canvas: CanvasSectionItem) {
            if (canvas.url.isHttpUrl()) {
                canvas.let{ webView.loadUrl(it.url.appendUri(it.token ?: "", locationId)) }
                // Set after loadUrl returns; onPageFinished arrives later, so it sees this value.
                nativeLoading = canvas.nativeLoading
            } else {
                // Invalid URLs are not loaded, and nativeLoading keeps its previous value.
                Toast.makeText(
                    itemView.context,
                    R.string.CustomExtension_invalid_url,
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        private fun showWebView() {
            // Bridge methods run on a WebView background thread, so the view changes are posted to
            // the main thread.
            Handler(Looper.getMainLooper()).post({
                progressbar.visibility = View.GONE
                webView.visibility = View.VISIBLE
            });
        }

        private fun setWebViewSize(height: Int) {
            val layoutParams = webView.layoutParams
            // The section height is in dp and is converted to pixels here.
            layoutParams.height = AppUtil.dpToPixel(height)
            webView.layoutParams = layoutParams
        }

        fun configSettings(view: WebView) {
            val settings = view.settings
            // Enable JS
            settings.javaScriptEnabled = true

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                settings.saveFormData = true
            }
        }

        /**
         * Returns the listener after registering it, so attached() can remove it later.
         * pauseTimers affects every WebView in the process, not just this one.
         */
        private fun pauseOnScrollInRecyclerView(
            view: WebView,
            parent: RecyclerView
        ) = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Other states, such as settling, leave the timers as they are.
                when (newState) {
                    // the user is dragging the RecyclerView
                    RecyclerView.SCROLL_STATE_DRAGGING ->
                        view.pauseTimers()
                    // the RecyclerView is not scrolling
                    RecyclerView.SCROLL_STATE_IDLE ->
                        view.resumeTimers()
                }
            }
        }.also {
            parent.addOnScrollListener(it)
        }

        fun attached() {
            // Starts above the list that directly holds this item, so it finds an enclosing outer
            // RecyclerView.
            var ancestor = itemView.parent?.run{parent}
            var rv: RecyclerView? = null
            while(ancestor != null) {
                if(ancestor is RecyclerView) {
                    rv = ancestor
                    break;
                }
                ancestor = ancestor.parent
            }
            // Removing the old listener first stops repeated attaches from piling up listeners.
            ancestorScroll?.let { (r, l) -> r.removeOnScrollListener(l) }
            // If no outer RecyclerView exists, this becomes null and no listener is added.
            ancestorScroll = rv?.let { it to pauseOnScrollInRecyclerView(webView, it) }
        }
    }

}
