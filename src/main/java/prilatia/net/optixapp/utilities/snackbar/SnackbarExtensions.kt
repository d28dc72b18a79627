/*
 * Shows a Material Snackbar from a fragment, with an optional action button, and does nothing when
 * no container view is available.
 */
package prilatia.net.optixapp.utilities.snackbar

import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

fun Fragment.showSnackbar(
    @StringRes text: Int,
    action: SnackbarAction? = null,
    // default for duration is "Snackbar.LENGTH_INDEFINITE"
    duration: Int = -2,
    containerView: View? = view
) {
    containerView?.let {
        with(Snackbar.make(it, getString(text), duration)) {
            // The button label comes from the action's string resource, and the clicked View is
            // passed on to the callback.
            action?.let { setAction(it.text) { action.action(it) } }
            show()
        }
    }
}
