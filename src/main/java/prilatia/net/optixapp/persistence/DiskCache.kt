package prilatia.net.optixapp.persistence

import android.content.Context
import com.google.gson.Gson
import prilatia.net.optixapp.utilities.Optional
import timber.log.Timber

/**
 * Keeps objects as JSON in a preferences file, so they outlive the process.
 */
class DiskCache(context: Context) {
    private val gson = Gson()
    private val prefs = context.getSharedPreferences("disk_cache", Context.MODE_PRIVATE)

    fun put(key: String, value: Any) {
        try {
            prefs.edit().putString(key, gson.toJson(value)).apply()
        } catch (e: Exception) {
            Timber.w(e, "Cannot cache %s", key)
        }
    }

    /**
     * Empty when nothing is stored or the stored JSON no longer reads as the class.
     */
    fun <T> get(key: String, type: Class<T>): Optional<T> {
        val value = try {
            prefs.getString(key, null)?.let { gson.fromJson(it, type) }
        } catch (e: Exception) {
            Timber.w(e, "Cannot read cached %s", key)
            null
        }
        return if (value == null) Optional.empty() else Optional.of(value)
    }
}
