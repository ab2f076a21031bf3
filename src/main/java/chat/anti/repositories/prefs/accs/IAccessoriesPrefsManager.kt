/*
 * Contract for reading and writing accessory version state and recording the last check time.
 */
package chat.anti.repositories.prefs.accs

interface IAccessoriesPrefsManager {

    fun getCurrentVersion(): Int
    fun setCurrentVersion(value: Int)

    fun getAvailableVersion(): Int
    fun setAvailableVersion(value: Int)

    fun setLastCheck(value: Long)

    fun isUpdateAvailable(): Boolean

}
