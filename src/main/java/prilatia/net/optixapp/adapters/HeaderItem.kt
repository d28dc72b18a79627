package prilatia.net.optixapp.adapters

/**
 * Section title row of a profile option list.
 */
class HeaderItem(val title: String)
