/*
 * Bottom sheet offering to switch to a given venue location. newInstance stores the VenueLocation
 * under the "venue_location" key, and onCreateView reads it back. Cancel records a check time
 * through PersistenceUtil and dismisses the sheet. Done dismisses and asks the hosting
 * HomeActivity to switch to that location's venue and location.
 */
package prilatia.net.optixapp.venue.venueLocation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.airbnb.lottie.LottieAnimationView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class WrongLocationBottomFragment : ScrollableBottomFragment() {

    /**
     * Null until onCreateView reads it from the arguments, and also null if the argument was never
     * set.
     */
    private var venueLocation: VenueLocation? = null
    private lateinit var animatedImageView: LottieAnimationView
    private lateinit var cancelButton: Button
    private lateinit var doneButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        venueLocation =  arguments?.getParcelable("venue_location")
        val view = inflater.inflate(R.layout.fragment_wrong_location, container, false)
        animatedImageView = view.findViewById(R.id.animatedImageView)
        // Caps the Lottie animation at half of its length, so it plays only its first half.
        animatedImageView.setMaxProgress(0.5f)
        cancelButton = view.findViewById(R.id.cancelButton)
        cancelButton.setOnClickListener {
            // Saves a check time before dismissing, which sets cancel apart from simply closing
            // the sheet.
            PersistenceUtil.setWrongLocationSwitcherCheckTime(context)
            dismiss()
        }
        doneButton = view.findViewById(R.id.doneButton)
        doneButton.setOnClickListener {
            doneButtonPressed()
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
        val activity = activity
        // Nothing happens unless the host is a HomeActivity and a location was passed, so tapping
        // done in any other host leaves the sheet open.
        if (activity != null && activity is HomeActivity && venueLocation != null) {
            dismiss()
            activity.switchVenueLocation(venueLocation!!.venueId,  venueLocation!!.locationId, true)
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(venueLocation: VenueLocation) =
                WrongLocationBottomFragment().apply {
                    // The key must match the one read in onCreateView, or venueLocation stays null
                    // and done does nothing.
                    arguments = Bundle().apply {
                        putParcelable("venue_location", venueLocation)
                    }
                }
    }
}
