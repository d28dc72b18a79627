package prilatia.net.optixapp.logging

import timber.log.Timber

object LoggerFactory {
    fun getLogger(owner: Any): Logger = Logger(owner.javaClass.simpleName.ifEmpty { owner.javaClass.name })
}

/**
 * Writes to Timber under the owner's class name.
 */
class Logger(private val tag: String) {
    fun warn(message: String, t: Throwable? = null) = Timber.tag(tag).w(t, message)
}
