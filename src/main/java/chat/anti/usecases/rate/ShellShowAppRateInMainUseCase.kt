/*
 * Decides whether to offer the app-rating prompt on the main screen, reading every counter and
 * flag from the PrefsRepository singleton. shouldShowAppRate combines ban-based eligibility, a
 * rate counter cap of 10, the positive-rating and shown flags, and a launch-count target. When it
 * says yes, it sets both the main-screen flag and the general shown flag, so later calls return
 * false.
 */
package chat.anti.usecases.rate

import android.util.Log

import chat.anti.objects.LastBanInfo
import chat.anti.objects.wrappers.ParseUserWrapper
import chat.anti.repositories.PrefsRepository

import java.util.Date

object ShellShowAppRateInMainUseCase {

    private val prefsRepository: PrefsRepository = PrefsRepository.Companion.getInstance()

    private fun canUserRate(
            user: ParseUserWrapper,
            lastBanInfo: LastBanInfo?,
            now: Date,
            rateCounter: Int
    ): Boolean {
        if (lastBanInfo == null) return false

        // A rateCounter of 10 still passes; 11 does not.
        return hasUserBeenCreatedAfterLastBan(user, lastBanInfo, now) && rateCounter <= 10
    }

    @JvmStatic
    fun shouldShowAppRate(
            lastBanInfo: LastBanInfo,
            currentUserProvider: () -> ParseUserWrapper?
    ): Boolean {
        // With no current user it returns false without touching any preference.
        val user = currentUserProvider() ?: return false
        val now = Date()

        val canUserRate = canUserRate(user, lastBanInfo, now, prefsRepository.getRateCounter())
        val reachedTarget = hasReachedLaunchTarget(prefsRepository)
        val shouldShow = canUserRate
                && !prefsRepository.hasRatedPositive()
                && !prefsRepository.wasRateShown()
                && !prefsRepository.isRateShownInMain()
                && reachedTarget

        Log.d("RateMain", """"{show=$shouldShow} Can user rate [$canUserRate],
                |was rate shown [${prefsRepository.isRateShownInMain()}],
                |target reached [$reachedTarget],
                |has rated [${prefsRepository.hasRatedPositive()}]
            "
        """.trimMargin())

        // shouldShow requires isRateShownInMain to be false, so any call after a shown prompt
        // takes the else branch and clears that flag. wasRateShown still blocks a repeat.
        if (shouldShow) {
            prefsRepository.markRateShownInMain()
            prefsRepository.markRateShown()
        } else if (prefsRepository.isRateShownInMain()) {
            // Revert this preference
            prefsRepository.setRateShownInMain(false)
        }

        return shouldShow
    }

    private fun hasReachedLaunchTarget(repository: PrefsRepository): Boolean {
        // With launch targets turned off this is false whatever the counts. Otherwise 5 launches
        // against a target of 5 reaches it, and 4 does not.
        val launchTargetReached = !repository.areLaunchTargetsOff()
                && repository.getLaunchTimes() >= repository.getLaunchTarget()

        Log.d("RateMain", """{reached=$launchTargetReached} Launch times [${repository.getLaunchTimes()}],
               | targets off [${repository.areLaunchTargetsOff()}], 
               | target [${repository.getLaunchTarget()}]
            """.trimMargin())

        return launchTargetReached
    }

}
