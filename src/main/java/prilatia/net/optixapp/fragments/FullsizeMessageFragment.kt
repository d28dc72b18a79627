/*
 * Shows a WarningMessageLayout as the fragment's whole view and lets callers switch which message
 * it displays.
 */
package prilatia.net.optixapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import prilatia.net.optixapp.widgets.WarningMessageLayout

/**
 * Fills its container with a WarningMessageLayout.
 */
class FullsizeMessageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            WarningMessageLayout(inflater.context)

    /**
     * This has no effect before onCreateView or after the view is destroyed, since view is null
     * then. The type is not stored for a later view.
     */
    fun setType(type: WarningMessageLayout.MessageType) {
        (view as? WarningMessageLayout)?.setMessageType(type)
    }
}
