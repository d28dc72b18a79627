package prilatia.net.optixapp.homepage.model

/**
 * The footer at the end of the home page list; it has no header of its own.
 */
class FooterGroup : Group("", "", "", "", "", false)
