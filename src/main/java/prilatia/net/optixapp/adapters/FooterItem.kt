package prilatia.net.optixapp.adapters

/**
 * Closing note row of a profile option list.
 */
class FooterItem(val text: String)
