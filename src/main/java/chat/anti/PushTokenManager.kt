package chat.anti

import android.content.Context
import com.google.android.gms.iid.InstanceID
import com.parse.ParseInstallation

/**
 * Keeps this device's push token on its Parse installation, so the backend can reach it.
 */
object PushTokenManager {

    /**
     * Gets a fresh token for the app's sender id and saves it on the installation. Blocks while
     * the token is fetched, so it runs off the main thread (the token listener's worker thread).
     */
    @JvmStatic
    fun refreshToken(context: Context) {
        val token = InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_sender_id), "GCM")
        val installation = ParseInstallation.getCurrentInstallation()
        installation.setDeviceToken(token)
        installation.setPushType("gcm")
        installation.saveInBackground()
    }
}
