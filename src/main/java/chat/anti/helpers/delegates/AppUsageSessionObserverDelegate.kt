/*
 * Tracks whether the app currently has a foreground activity and keeps that as an alive/dead flag
 * in the rate preferences. Each resume records the activity's simple class name and marks the
 * session alive. A stop marks it dead only when the stopped activity is the one last resumed. All
 * other callbacks only log the current state.
 */
package chat.anti.helpers.delegates

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.rate.IRatePrefsManager

class AppUsageSessionObserverDelegate: Application.ActivityLifecycleCallbacks {
    private var lastActivityName: String? = null
    private val ratePrefs: IRatePrefsManager = PrefsRepository.getInstance()

    override fun onActivityPaused(activity: Activity) { }
    override fun onActivityStopped(activity: Activity) {
        // When one activity opens another, the new one resumes before the old one stops, so the
        // names differ and the flag stays alive; stopping the last-resumed activity, as when
        // leaving the app, marks it dead.
        if (lastActivityName == getActivityName(activity))
            markSessionDead()

        Log.d(LOG_TAG, "Activity [${getActivityName(activity)}] Stopped. Session is ${getSessionState()}")
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
    override fun onActivityDestroyed(activity: Activity) {
        Log.d(LOG_TAG, "Activity [${getActivityName(activity)}] Destroyed. Session is ${getSessionState()}")
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(LOG_TAG, "Activity [${getActivityName(activity)}] Created. Session is ${getSessionState()}")
    }
    override fun onActivityStarted(activity: Activity) {
        Log.d(LOG_TAG, "Activity [${getActivityName(activity)}] Started. Session is ${getSessionState()}")
    }
    override fun onActivityResumed(activity: Activity) {
        if (lastActivityName != getActivityName(activity))
            lastActivityName = getActivityName(activity)

        markSessionAlive()

        Log.d(LOG_TAG, "Activity [${getActivityName(activity)}] Resumed. Session is ${getSessionState()}")
    }

    /**
     * Simple class names are compared, so two instances of the same activity class count as the
     * same activity here.
     */
    private fun getActivityName(activity: Activity): String = activity.javaClass.simpleName

    /**
     * The flag is read first so the preference is written only when its value actually changes;
     * markSessionDead does the same.
     */
    private fun markSessionAlive() {
        if (!ratePrefs.isSessionAlive())
            ratePrefs.setSessionAlive(true)
    }

    private fun markSessionDead() {
        if (ratePrefs.isSessionAlive())
            ratePrefs.setSessionAlive(false)
    }

    private fun getSessionState(): String = if (ratePrefs.isSessionAlive()) "Alive" else "Dead"

    companion object {
        private const val LOG_TAG = "AppSession"
    }
}
