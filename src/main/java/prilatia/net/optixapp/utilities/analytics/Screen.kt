/*
 * Pairs a screen's chosen title with a fallback name that defaults to empty.
 */
package prilatia.net.optixapp.utilities.analytics

data class Screen(val title: String, val fallback: String = "")
