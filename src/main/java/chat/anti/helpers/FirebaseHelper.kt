package chat.anti.helpers

import android.content.Context
import chat.anti.MainApplication
import chat.anti.R
import com.google.android.gms.iid.InstanceID
import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.ParsePush
import com.parse.ParseUser

/**
 * The device's push channels (the channels of its Parse installation) and the user's identity in
 * Firebase Analytics.
 */
object FirebaseHelper {

    /** Tags analytics with the logged-in user, so events can be told apart per account. */
    fun updateUserProperties() {
        val user = ParseUser.getCurrentUser() ?: return
        val analytics = FirebaseAnalytics.getInstance(MainApplication.getContext())
        analytics.setUserId(user.objectId)
        analytics.setUserProperty("username", user.username)
    }

    /** Drops the user's identity from analytics, so later events are not tied to the old account. */
    fun removeListeners() {
        val analytics = FirebaseAnalytics.getInstance(MainApplication.getContext())
        analytics.setUserId(null)
        analytics.resetAnalyticsData()
    }

    /**
     * Deletes this install's push token at the push service, so pushes to it stop reaching this
     * device (the installation's deviceToken is read-only for the client).
     */
    fun clearToken() {
        val context = MainApplication.getContext()
        InstanceID.getInstance(context).deleteToken(context.getString(R.string.gcm_sender_id), "GCM")
    }

    fun unsubscribeFromChannel(channel: String) {
        ParsePush.unsubscribeInBackground(channel)
    }

    fun subscribeToChannels(channels: List<String>, context: Context) {
        for (channel in channels) ParsePush.subscribeInBackground(channel)
    }

    fun unsubscribeFromChannels(channels: List<String>, context: Context) {
        for (channel in channels) ParsePush.unsubscribeInBackground(channel)
    }

    fun enableGroupNotifications(title: String) {
        ParsePush.subscribeInBackground(groupChannel(title))
    }

    fun disableGroupNotifications(title: String) {
        ParsePush.unsubscribeInBackground(groupChannel(title))
    }

    /**
     * Push channel names may hold only letters, digits, '_' and '-' and must start with a letter,
     * so the group title is mapped onto that alphabet, one title to one channel: a space becomes
     * '_', and any other character but a Latin letter or digit becomes its hex code between '-'
     * ("Night Owls!" gives "group_Night_Owls-21-").
     */
    private fun groupChannel(title: String): String =
        "group_" + title.replace(Regex("[^A-Za-z0-9 ]")) { "-" + it.value[0].code.toString(16) + "-" }.replace(' ', '_')
}
