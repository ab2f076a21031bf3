/*
 * Handles scheduled retention broadcasts, picking behaviour from the "type" extra. Each known type
 * shows a notification, schedules the next one through RetentionNotificationHelper, and logs an
 * analytics event, so each delivery queues another. An install check hands off to a repeated
 * install check, which reschedules itself, as does the retention type. A missing or unknown type
 * does nothing, and any exception is logged and swallowed.
 */
package chat.anti.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.RetentionNotificationHelper;

public class RetentionNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String type = intent.getStringExtra("type");
        try {
            KUtilsKt.logWithTag("received: " + message, "retention_notifications");
            // A missing type stops here, after the message has already been logged.
            if (type == null) {
                return;
            }
            switch (type) {
                case "install_check":
                    RetentionNotificationHelper.showNotification(message, type, context);
                    // Moves the chain to the repeated type with a delay argument of 0, so the next
                    // broadcast takes the branch below.
                    RetentionNotificationHelper.scheduleNotification(context, message, "install_check_repeated", 0);
                    AnalyticsHelper.logEvent("install check notification shown", context);
                    break;
                case "install_check_repeated":
                    RetentionNotificationHelper.showNotification(message, type, context);
                    // Queues the same type with the same message and a delay argument of 24, so
                    // each delivery schedules the next one.
                    RetentionNotificationHelper.scheduleNotification(context, message, type, 24);
                    AnalyticsHelper.logEvent("repeated install check notification shown", context);
                    break;
                case "retention":
                    // Unlike the install checks, the text comes fresh from the helper instead of
                    // from the extra, and that same text is passed on to the next scheduled
                    // notification.
                    String text = RetentionNotificationHelper.getRetentionMessage(context);
                    RetentionNotificationHelper.showNotification(text, type, context);
                    RetentionNotificationHelper.scheduleNotification(context, text, type, 24);
                    AnalyticsHelper.logEvent("retention notification shown", context);
                    break;
            }
        } catch (Exception ex) {
            KUtilsKt.logWithTag("exception in showing notification ", "retention_notifications");
            ex.printStackTrace();
        }
    }
}
