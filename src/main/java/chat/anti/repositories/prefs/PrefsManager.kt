package chat.anti.repositories.prefs

import android.content.SharedPreferences

/**
 * Base of the prefs managers: each one reads and writes its keys in the preferences it is given.
 * Writes are applied asynchronously; reads right after a write already see the new value.
 */
open class PrefsManager(protected val preferences: SharedPreferences) {

    /**
     * Stores one value under key. Supported types are the ones SharedPreferences holds: Boolean,
     * Int, Long, Float, String and a Set of Strings.
     */
    protected fun SharedPreferences.put(key: String, value: Any) {
        edit(key to value)
    }

    /**
     * Stores all pairs in one edit. A null value removes its key.
     */
    protected fun SharedPreferences.edit(vararg pairs: Pair<String, Any?>) {
        val editor = edit()
        for ((key, value) in pairs) {
            when (value) {
                null -> editor.remove(key)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
                is Set<*> -> editor.putStringSet(key, value.map { it.toString() }.toSet())
                else -> throw IllegalArgumentException("Unsupported preference type for $key: ${value.javaClass}")
            }
        }
        editor.apply()
    }
}
