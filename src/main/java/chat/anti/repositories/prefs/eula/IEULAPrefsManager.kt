package chat.anti.repositories.prefs.eula

/**
 * Stored acceptance state for the agreement and the newer EULA.
 */
interface IEULAPrefsManager {

    var isNewEulaAccepted: Boolean

    var acceptedAgreementVersion: String

    var isAgreementAccepted: Boolean

}
