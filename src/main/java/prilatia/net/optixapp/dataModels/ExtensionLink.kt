package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.Expose

/**
 * A web page the venue adds to the app's menu.
 */
data class ExtensionLink(@Expose val title: String, @Expose val url: String)
