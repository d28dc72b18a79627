package prilatia.net.optixapp.persistence

import android.content.SharedPreferences

object PersistenceMigration {

    /**
     * Moves every value of the old preferences file into the current one, keeping values the
     * current file already holds, then empties the old file.
     */
    @JvmStatic
    fun migratePrefs(old: SharedPreferences, current: SharedPreferences) {
        val values = old.all
        if (values.isEmpty()) return
        val editor = current.edit()
        for ((key, value) in values) {
            if (current.contains(key)) continue
            @Suppress("UNCHECKED_CAST")
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
            }
        }
        editor.apply()
        old.edit().clear().apply()
    }
}
