/*
 * Stores accessory version numbers and the time of the last check in the given preferences, using
 * the put helper from PrefsManager.
 */
package chat.anti.repositories.prefs.accs

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

class AccessoriesPrefsManager(preferences: SharedPreferences)
    : PrefsManager(preferences), IAccessoriesPrefsManager {

    override fun getCurrentVersion(): Int =
        preferences.getInt("currentVersion", 0)
    override fun setCurrentVersion(value: Int) {
        preferences.put("currentVersion", value)
    }

    override fun getAvailableVersion(): Int =
        preferences.getInt("availableVersion", 0)
    override fun setAvailableVersion(value: Int) {
        preferences.put("availableVersion", value)
    }

    override fun setLastCheck(value: Long) {
        preferences.put("lastCheck", value)
    }

    /**
     * True only when the available version is strictly higher: both unset at 0 gives false, and
     * available 3 over current 2 gives true.
     */
    override fun isUpdateAvailable(): Boolean =
        getAvailableVersion() > getCurrentVersion()

}
