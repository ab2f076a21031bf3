/*
 * Contract exposing only the country setter of the main preferences.
 */
package chat.anti.repositories.prefs.main

interface IMainPrefsManager {

    fun setCountry(value: String)

}
