package chat.anti.usecases

import androidx.appcompat.app.AppCompatActivity
import chat.anti.RemoteConfigManager

/**
 * Asks the user to accept the EULA: in the full-screen agreement dialog when the remote config's
 * new EULA flow is on, otherwise in a plain alert.
 */
object RequestEULA {

    @JvmStatic
    fun request(activity: AppCompatActivity, onAccept: () -> Unit, onDecline: () -> Unit) {
        val eula: EULA = if (RemoteConfigManager.getInstance()?.isEnabled == true) EULA.DialogFragment() else EULA.Alert
        eula.show(activity, onAccept, onDecline)
    }
}
