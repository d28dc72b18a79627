/*
 * Pairs a string resource label with the callback that receives the clicked view.
 */
package prilatia.net.optixapp.utilities.snackbar

import android.view.View
import androidx.annotation.StringRes

class SnackbarAction(
    @StringRes val text: Int,
    val action: (View) -> Unit
)
