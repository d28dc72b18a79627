/*
 * Classifies a locale as metric or imperial by country code and offers fixed-factor float
 * conversions between meters, feet, miles and kilometers. Only getUnitLocale uses the locale;
 * default builds a new instance from the device locale on each read.
 */
package prilatia.net.optixapp.utilities

import java.util.Locale

class DistanceUnitLocale(private val systemLocale: Locale) {

    companion object {

        val default:DistanceUnitLocale
            get() {
                val locale = Locale.getDefault()
                return DistanceUnitLocale(locale)
            }

        const val KM_IN_MILE = 1.609f
        const val MILE_IN_KM = 0.621f

        const val FEET_IN_MILE = 5280f

        const val FEET_IN_METER = 3.28f

        const val LOCALE_METRIC: Byte = 0

        const val LOCALE_IMPERIAL:Byte = 1
    }


    fun getUnitLocale(): Byte {

        val country = systemLocale.country
        // Only these three country codes count as imperial; every other code, including an empty
        // one, is metric.
        if (country == "LR" /* Liberia */ || country == "MM" /* Myanmar */
            || country == "US" /* United States */) {
            return LOCALE_IMPERIAL

        } else {
            return LOCALE_METRIC
        }
    }

    fun metersToFeet(meters:Float):Float {

        return FEET_IN_METER * meters

    }

    fun feetToMiles(feet:Float): Float {

        // For example, 10560 feet divided by 5280 gives 2 miles.
        return feet / FEET_IN_MILE

    }
    fun kmToMile(km:Float):Float {
        // The factors are rounded, so converting back does not round-trip exactly: 10 km gives
        // 6.21 miles, and mileToKm(6.21) gives about 9.992 km.
        return MILE_IN_KM * km

    }
    fun mileToKm(mile:Float): Float {
        return KM_IN_MILE * mile

    }

}
