package chat.anti.usecases

import chat.anti.RemoteConfigManager
import chat.anti.helpers.extensions.getCurrentEulaVersion
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.eula.IEULAPrefsManager

/**
 * Use case to determine if EULA should be shown to user.
 * Encapsulates the logic for checking EULA acceptance state.
 */
object DoNeedToShowEULA {

    /**
     * Determines if EULA should be shown by comparing current EULA version with accepted version.
     */
    @JvmStatic
    fun shouldShowEula(): Boolean {
        // With no current version known, the EULA is never shown.
        val currentEula = getCurrentEulaVersion() ?: return false

        // A null manager counts as the new flow being disabled.
        val remoteConfigManager = RemoteConfigManager.getInstance()
        val acceptedVersion = getPrefsManager().getAcceptedAgreementVersion()
        val isAccepted = getPrefsManager().isAgreementAccepted()
        val newEulaFlowAccepted = getPrefsManager().isNewEulaAccepted()

        // Show EULA if:
        // 1. Version doesn't match (user needs to accept new version)
        // 2. User hasn't accepted current version
        // 3. New EULA flow is enabled but user hasn't accepted with it
        return currentEula != acceptedVersion ||
               !isAccepted ||
               (!newEulaFlowAccepted && (remoteConfigManager?.isEnabled ?: false))
    }

    /**
     * Gets preferences manager instance.
     */
    private fun getPrefsManager(): IEULAPrefsManager = PrefsRepository.getInstance()
}
