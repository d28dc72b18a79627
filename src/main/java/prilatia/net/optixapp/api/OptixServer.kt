package prilatia.net.optixapp.api

/**
 * The backend address, read once from the system property `optix.server`.
 */
object OptixServer {
    @JvmField
    val url: String = System.getProperty("optix.server", "http://127.0.0.1:8089")!!.trimEnd('/')

    /** REST base URL, ending in a slash. */
    @JvmField
    val api = "$url/api/"

    @JvmField
    val graphql = "$url/graphql"
}
