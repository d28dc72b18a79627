package prilatia.net.optixapp.login

import android.location.Address
import android.location.Geocoder
import com.google.android.libraries.places.api.Places
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's geocoder under Robolectric (whose own shadow lacks the synchronous name lookup):
 * "city, region" of the Places stand-in's city list gives that city's coordinates.
 */
@Implements(Geocoder::class)
class CityListGeocoder {

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
            Places::class.java.getResourceAsStream("cities.txt")!!.bufferedReader().readLines()
                    .map { it.split("|") }
                    .filter { it.size == 4 && "${it[0]}, ${it[1]}".equals(locationName.trim(), ignoreCase = true) }
                    .take(maxResults)
                    .map { Address(Locale.getDefault()).apply { locality = it[0]; latitude = it[2].toDouble(); longitude = it[3].toDouble() } }
}
