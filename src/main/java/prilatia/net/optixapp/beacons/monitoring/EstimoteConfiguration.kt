package prilatia.net.optixapp.beacons.monitoring

import android.content.Context
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import prilatia.net.optixapp.beacons.BeaconsMachine
import prilatia.net.optixapp.utilities.SingletonHolder

/**
 * The region monitored for the venue, in the Estimote form (any major and minor).
 */
class EstimoteConfiguration private constructor(context: Context) {
    companion object : SingletonHolder<EstimoteConfiguration, Context>({ EstimoteConfiguration(it.applicationContext) }) {
        const val REGION_IDENTIFIER = "prilatia.net.optixapp.western"
    }

    private val context = context.applicationContext

    /** Read on each access, so it follows the venue's current region; null without one. */
    val region: BeaconRegion?
        get() = BeaconsMachine.getRegionUUID(context)?.let { BeaconRegion(REGION_IDENTIFIER, it, null, null) }
}
