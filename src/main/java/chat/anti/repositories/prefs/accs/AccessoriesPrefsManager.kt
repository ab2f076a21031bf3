package chat.anti.repositories.prefs.accs

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

/**
 * Both versions default to 0 until stored.
 */
class AccessoriesPrefsManager(preferences: SharedPreferences)
    : PrefsManager(preferences), IAccessoriesPrefsManager {

    override var currentVersion: Int
        get() = preferences.getInt("currentVersion", 0)
        set(value) {
            preferences.put("currentVersion", value)
        }

    override var availableVersion: Int
        get() = preferences.getInt("availableVersion", 0)
        set(value) {
            preferences.put("availableVersion", value)
        }

    override fun setLastCheck(value: Long) {
        preferences.put("lastCheck", value)
    }

    /**
     * With nothing stored this is false (0 > 0); it turns true only once availableVersion is saved
     * above currentVersion.
     */
    override val isUpdateAvailable: Boolean
        get() = availableVersion > currentVersion

}
