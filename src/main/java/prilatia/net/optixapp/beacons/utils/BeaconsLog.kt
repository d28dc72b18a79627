/*
 * Thin wrapper over Timber that tags every line "Beacons" before logging at debug, info, warn or
 * error level. Arguments are passed through as a spread vararg for format substitution, and one
 * error overload also takes a Throwable.
 */
package prilatia.net.optixapp.beacons.utils

import timber.log.Timber

/**
 * Log of the presence machinery, under the tag "Beacons". Messages take String.format arguments.
 */
object BeaconsLog {
    private const val TAG = "Beacons"

    @JvmStatic fun d(message: String, vararg args: Any?) = Timber.tag(TAG).d(message, *args)

    @JvmStatic fun i(message: String, vararg args: Any?) = Timber.tag(TAG).i(message, *args)

    @JvmStatic fun w(message: String, vararg args: Any?) = Timber.tag(TAG).w(message, *args)

    @JvmStatic fun e(message: String, vararg args: Any?) = Timber.tag(TAG).e(message, *args)

    @JvmStatic fun e(t: Throwable, message: String, vararg args: Any?) = Timber.tag(TAG).e(t, message, *args)
}
