/*
 * Shows a bottom sheet about team plan sales whose only action is a button that opens a chat with
 * the selected venue's host. The click looks up the selected VenueLocation each time it is
 * pressed, so it uses the venue chosen at that moment rather than at creation.
 */
package prilatia.net.optixapp.plans

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class TeamPlanSaleBottomFragment : ScrollableBottomFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_team_plan_sale, container, false)

        view.findViewById<Button>(R.id.contactAdminButton).setOnClickListener{
            // When no venue location is selected this is null and the click does nothing.
            val hostUser = VenueLocation.getSelectedVenueLocation(context)
            hostUser?.let {
                if (it.host == null){
                    Toast.makeText(context, "This organization has not set their venue host", Toast.LENGTH_LONG).show()
                } else {
                    // The host's full name is split at its first space: "Alex Kim Lee" gives
                    // "Alex" and "Kim Lee", while "Alex" gives "Alex" and an empty last name.
                    OptixNavUtils.Connect.openChat(context, it.host.userId, it.host.fullName.substringBefore(" "), it.host.fullName.substringAfter(" ", ""))
                }

            }
        }

        return view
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

    private fun doneButtonPressed() {
        dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(): TeamPlanSaleBottomFragment = TeamPlanSaleBottomFragment()
    }

}
