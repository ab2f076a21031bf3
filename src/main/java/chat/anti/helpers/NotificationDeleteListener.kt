/*
 * Broadcast receiver that clears the stored notifications of a dialogue when it gets an intent
 * carrying a "dialogue" id.
 */
package chat.anti.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationDeleteListener : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent != null) {
            val db = DBHelper.getInstance(context)
            var dialogId = intent.getStringExtra("dialogue")
            val bundle = intent.extras
            bundle?.let { dialogId = it.getString("dialogue") }
            // A null intent, database or dialogue id means no action.
            if(db != null && dialogId != null) {
                db.clearDialogueNotifications(dialogId)
            }
        }
    }
}
