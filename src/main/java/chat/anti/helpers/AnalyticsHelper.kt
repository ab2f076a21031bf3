package chat.anti.helpers

import android.content.Context
import android.os.Bundle
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends app events to both analytics services: Flurry and Firebase Analytics.
 */
object AnalyticsHelper {

    @JvmStatic
    fun logEvent(name: String, context: Context) {
        logEvent(name, emptyMap(), context)
    }

    /**
     * Firebase accepts only letters, digits and underscores in event names, so other characters
     * are sent as underscores there; Flurry gets the name as it is.
     */
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>, context: Context) {
        if (params.isEmpty()) FlurryAgent.logEvent(name) else FlurryAgent.logEvent(name, params)
        val bundle = Bundle()
        for ((key, value) in params) bundle.putString(key, value)
        FirebaseAnalytics.getInstance(context).logEvent(name.replace(Regex("[^A-Za-z0-9_]"), "_"), bundle)
    }
}
