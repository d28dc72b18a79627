/*
 * Decides whether the currently connected Wi-Fi name matches any SSID stored through
 * PersistenceUtil, and emits that answer as a single Boolean in a Flowable.
 */
package prilatia.net.optixapp.beacons.monitoring

import android.content.Context
import io.reactivex.Flowable
import prilatia.net.optixapp.beacons.utils.BeaconsLog
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * Class providing wifi management for delegate
 */

class WifiManagementDelegate(val context: Context) {

    private fun getWifiList(context: Context): Flowable<Set<String>> {
        return Flowable.just(PersistenceUtil.getWifiSSIDList(context))
    }

    fun isConnectedToVenueWifi(context: Context, connectedWifi: String): Flowable<Boolean> {

        return getWifiList(context).flatMap {
            BeaconsLog.i("Device has connected to Wifi: $connectedWifi")
            BeaconsLog.d("List of wifi: $it")
            for (wifi in it) {
                // This is a substring match, not equality, so a connected name wrapped in extra
                // characters still matches its stored SSID. The first hit returns true, and an
                // empty stored set gives false.
                if (connectedWifi.contains(wifi)) {
                    return@flatMap Flowable.just(true)
                }
            }
            Flowable.just(false)
        }
    }
}
