package prilatia.net.optixapp.canvas.data

/**
 * A canvas page to open in CanvasWebViewActivity. isNativeUrl: the page reports when it has
 * finished loading (exposed as nativeLoading).
 */
class Canvas(val url: String, val title: String?, isNativeUrl: Boolean, val personalToken: String?) {
    val nativeLoading: Boolean = isNativeUrl
}
