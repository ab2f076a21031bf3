/*
 * Contract for the agreement and new-EULA acceptance flags and the accepted agreement version.
 */
package chat.anti.repositories.prefs.eula

interface IEULAPrefsManager {

    fun isNewEulaAccepted(): Boolean
    fun setNewEulaAccepted(value: Boolean)

    fun getAcceptedAgreementVersion(): String
    fun setAcceptedAgreementVersion(value: String)

    fun isAgreementAccepted(): Boolean
    fun setAgreementAccepted(value: Boolean)

}
