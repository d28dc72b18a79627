package prilatia.net.optixapp.persistence

import io.reactivex.Maybe
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide key/value store shared by the in-memory caches; lost when the process ends.
 */
class MemoryCache {
    private val entries = ConcurrentHashMap<String, Any>()

    /**
     * Read when called; completes empty when nothing is stored under the key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): Maybe<T> = (entries[key] as T?)?.let { Maybe.just(it) } ?: Maybe.empty()

    fun put(key: String, value: Any) {
        entries[key] = value
    }

    fun invalidate() = entries.clear()

    /**
     * An entry stamped with the time it was stored.
     */
    abstract class TimelyObject(private val storedAt: Long) {
        fun isValid(now: Long, maxAge: Long): Boolean = now - storedAt in 0..maxAge
    }
}
