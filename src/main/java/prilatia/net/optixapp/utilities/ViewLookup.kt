package prilatia.net.optixapp.utilities

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes

/**
 * Plain-call form of View.findTextView: throws if no view has the id or it is no TextView.
 */
fun findTextView(view: View, @IdRes resId: Int): TextView = view.findViewById<View>(resId) as TextView
