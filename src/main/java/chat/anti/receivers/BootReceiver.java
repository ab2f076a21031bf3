/*
 * Broadcast receiver that, once boot has completed, asks RetentionNotificationHelper to reschedule
 * the last notification. The static methods turn the receiver component on or off through the
 * package manager, so boot broadcasts reach it only while it is enabled.
 */
package chat.anti.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import chat.anti.helpers.RetentionNotificationHelper;
import chat.anti.helpers.Utils;

public class BootReceiver extends BroadcastReceiver {

    /**
     * The disabled state lasts until enableBootReceiver is called. DONT_KILL_APP keeps the running
     * process alive while the setting changes.
     */
    public static void disableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; only the boot-completed action leads to rescheduling.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Utils.logDebug("boot received, rescheduling notifications");
            RetentionNotificationHelper.rescheduleLastNotification(context);
        }
    }
}
