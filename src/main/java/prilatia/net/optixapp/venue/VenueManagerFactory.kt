/*
 * Creates a VenueManagerImpl backed by a private shared-preferences file. Instances come through
 * the SingletonHolder companion, which is handed the private constructor as its creator.
 */
package prilatia.net.optixapp.venue

import android.content.Context
import prilatia.net.optixapp.utilities.SingletonHolder

class VenueManagerFactory private constructor(context: Context) {
    companion object : SingletonHolder<VenueManagerFactory, Context>(creator = ::VenueManagerFactory)

    val manager: VenueManager

    init {
        // MODE_PRIVATE keeps this preferences file readable only by this app.
        val prefs = context.getSharedPreferences(
            "prilatia.net.optixapp.western", Context.MODE_PRIVATE)
        manager = VenueManagerImpl(prefs)
    }
}
