/*
 * Hosts a canvas web page in its own screen. start packs the canvas URL, title, native-loading
 * flag, personal token and a JSON context into intent extras. onCreate reads them back to build
 * the web fragment. After the activity is recreated, the fragment manager restores the "webview"
 * fragment itself, so onCreate only reconnects the callback to it. Commands from the page run
 * through executeCanvasCommand with this activity as context. setActionLinkButton lets callers
 * show, hide or disable the action link button from any thread.
 */
package prilatia.net.optixapp.canvas.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast

import javax.inject.Inject

import org.json.JSONObject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.appendUri
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.OptixWebViewFragment

class CanvasWebViewActivity : GenericActivity(), OptixWebViewFragment.JavascriptFuncCallback {

    @Inject
    lateinit var canvasMemoryCache: CanvasMemoryCache
    @Inject
    lateinit var venueRepository: VenueRepository

    private var webFragment : OptixWebViewFragment? = null

    var actionLinkButton : Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        // Injection happens before showWebFragment reads venueRepository.
        PrilatiaApplication.appComponent(this).inject(this)

        // A missing title extra gives an empty toolbar title.
        setupDefaultToolbar(intent.getStringExtra(TITLE_KEY) ?: "")
        // Adding a new fragment here after recreation would stack a second web view over the
        // restored one.
        val restoredFragment = supportFragmentManager.findFragmentByTag("webview") as? OptixWebViewFragment
        if (restoredFragment != null) {
            restoredFragment.setCallback(this)
            webFragment = restoredFragment
        } else {
            showWebFragment(
                    intent.getStringExtra(URL_KEY) ?: "",
                    intent.getStringExtra(TOKEN_KEY) ?: "",
                    intent.getBooleanExtra(NATIVE_LOADING, false),
                    JSONObject(intent.getStringExtra(CONTEXT_KEY))
            )
        }
    }

    private fun showWebFragment(url: String, token: String, nativeLoading: Boolean, contextJson: JSONObject) {
        if (url.isHttpUrl()) {
            // blockingFirst holds the main thread until selectedLocationId emits its first value.
            val locationId = venueRepository.selectedLocationId.blockingFirst()
            val fragment = OptixWebViewFragment
                    .canvasInstance(url.appendUri(token, locationId, contextJson), nativeLoading)
            fragment.setCallback(this)
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, "webview")
                    .commit()
            // Kept so the activity holds the same fragment whether it was freshly added or
            // restored.
            webFragment = fragment
        } else {
            Toast.makeText(this, R.string.CustomExtension_invalid_url, Toast.LENGTH_LONG).show()
        }
    }

    override fun onJavascriptFuncInvocationError() {
    }

    override fun onJavascriptFuncInvoked(json: String?) {
        executeCanvasCommand(this, canvasMemoryCache,json)
    }

    internal fun setActionLinkButton(title: String?, disabled: Boolean) {
        // Posted to the UI thread so callers on any thread can use it, since view changes must
        // happen there.
        runOnUiThread(Runnable {
            // Only an exact empty string hides the button. If the button was never shown,
            // actionLinkButton is still null and the hide does nothing.
            if(title == "") {
                actionLinkButton?.visibility = View.GONE
            } else {
                if(actionLinkButton == null) {
                    // The button is looked up lazily, on the first call that shows it.
                    actionLinkButton = findViewById(R.id.actionLinkButton);
                }
                actionLinkButton?.visibility = View.VISIBLE
                actionLinkButton!!.text = title
                // For example, ("Book", true) shows a button labelled Book that cannot be pressed.
                actionLinkButton!!.isEnabled = !disabled
            }
        })
    }

    companion object {

        /**
         * These keys must match between start, which writes the extras, and onCreate, which reads
         * them.
         */
        private const val TITLE_KEY = "title"
        private const val TOKEN_KEY = "token"
        private const val URL_KEY = "url"
        private const val CONTEXT_KEY = "context"
        private const val NATIVE_LOADING = "native_loading"

        fun start(context: Context, canvas: Canvas, contextJson: JSONObject = JSONObject()) {
            // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context, such as the
            // application, to startActivity.
            context.startActivity(Intent(context, CanvasWebViewActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(URL_KEY, canvas.url)
                    .putExtra(TITLE_KEY, canvas.title)
                    .putExtra(NATIVE_LOADING, canvas.nativeLoading)
                    .putExtra(TOKEN_KEY, canvas.personalToken)
                    .putExtra(CONTEXT_KEY, contextJson.toString()))
        }
    }
}
