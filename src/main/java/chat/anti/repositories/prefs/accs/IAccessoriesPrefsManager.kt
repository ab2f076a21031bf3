package chat.anti.repositories.prefs.accs

/**
 * Stored version numbers for accessories and the time of the last check.
 */
interface IAccessoriesPrefsManager {

    var currentVersion: Int

    var availableVersion: Int

    fun setLastCheck(value: Long)

    val isUpdateAvailable: Boolean

}
