package chat.anti.repositories.prefs.eula

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager

class EULAPrefsManager(preferences: SharedPreferences)
    : PrefsManager(preferences), IEULAPrefsManager {

    /**
     * The stored key names must stay unchanged, or values saved under them are no longer read.
     */
    override var isNewEulaAccepted: Boolean
        get() = preferences.getBoolean("didUserAcceptedNewEula", false)
        set(value) {
            preferences.edit("didUserAcceptedNewEula" to value)
        }

    /**
     * An empty string means no version has been stored yet; a stored null also reads as "".
     */
    override var acceptedAgreementVersion: String
        get() = preferences.getString("acceptedAgreementVersion", "") ?: ""
        set(value) {
            preferences.edit("acceptedAgreementVersion" to value)
        }

    override var isAgreementAccepted: Boolean
        get() = preferences.getBoolean("didUserAcceptedAgreement", false)
        set(value) {
            preferences.edit("didUserAcceptedAgreement" to value)
        }

}
