/*
 * Shows a bottom sheet with a setup fee and a deposit, each prefixed by the current venue's
 * currency symbol, plus a close button that dismisses the sheet. newInstance stores the two
 * amounts in the fragment's arguments bundle under the keys "setupFee" and "deposit". onCreateView
 * reads them back under those same keys, so the keys in both places must stay in step.
 */
package prilatia.net.optixapp.activities.plans

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class AdditionalCostBottomFragment : ScrollableBottomFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_additional_cost, container, false)

        val venue = APIVenueService.venue
        // With no venue loaded, the symbol falls back to empty and only the amount appears.
        val currencySymbol = venue?.currencySymbol ?: ""
        // A missing bundle or key yields empty text rather than null, so the format calls below
        // never receive null.
        val setupFee = arguments?.getString("setupFee", "") ?: ""
        val deposit = arguments?.getString("deposit", "") ?: ""

        val setupCostView = v.findTextView(R.id.setupCostTextView)
        // The arguments go symbol first and amount second, so the string resource's placeholders
        // must expect that order.
        setupCostView.text = String.format(getString(R.string.additional_cost_bottom_setup_fee), currencySymbol, setupFee)

        val depositCostView = v.findTextView(R.id.depositCostTextView)
        depositCostView.text = String.format(getString(R.string.additional_cost_bottom_deposit), currencySymbol, deposit)

        val closeButton = v.findViewById<Button>(R.id.closeButton)
        closeButton.setOnClickListener { dismiss() }

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        /**
         * Use this instead of the constructor, because the fragment manager keeps the arguments
         * bundle when it recreates the fragment.
         */
        @JvmStatic
        fun newInstance(setupFee: String, deposit: String): AdditionalCostBottomFragment {
            val args = Bundle()
            args.putString("setupFee", setupFee)
            args.putString("deposit", deposit)
            val fragment = AdditionalCostBottomFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
