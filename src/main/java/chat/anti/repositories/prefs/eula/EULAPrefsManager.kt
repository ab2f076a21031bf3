/*
 * Stores the agreement and new-EULA acceptance flags and the accepted agreement version. Each
 * value is written through PrefsManager's edit helper as one key-value pair, and the flags default
 * to false.
 */
package chat.anti.repositories.prefs.eula

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

class EULAPrefsManager(preferences: SharedPreferences)
    : PrefsManager(preferences), IEULAPrefsManager {

    override fun isNewEulaAccepted(): Boolean =
        preferences.getBoolean("didUserAcceptedNewEula", false)
    override fun setNewEulaAccepted(value: Boolean) {
        preferences.edit("didUserAcceptedNewEula" to value)
    }

    override fun getAcceptedAgreementVersion(): String =
        preferences.getString("acceptedAgreementVersion", "") ?: ""
    override fun setAcceptedAgreementVersion(value: String) {
        preferences.edit("acceptedAgreementVersion" to value)
    }

    override fun isAgreementAccepted(): Boolean =
        preferences.getBoolean("didUserAcceptedAgreement", false)
    override fun setAgreementAccepted(value: Boolean) {
        preferences.edit("didUserAcceptedAgreement" to value)
    }

}
