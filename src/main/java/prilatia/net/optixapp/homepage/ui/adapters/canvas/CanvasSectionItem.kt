/*
 * Holds one canvas entry: its URL, optional token and loading mode.
 */
package prilatia.net.optixapp.homepage.ui.adapters.canvas

class CanvasSectionItem(val url: String, val token: String?, val nativeLoading: Boolean)
