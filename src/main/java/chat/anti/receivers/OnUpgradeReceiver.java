/*
 * Reacts to the app being replaced by an update. It records the upgrade in PrefsRepository,
 * broadcasts a request to finish an activity, then exits the process. Broadcasts with no action,
 * with another action, or whose data names a different package are dropped.
 */
package chat.anti.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import chat.anti.repositories.PrefsRepository;

public class OnUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        String action = intent.getAction();
        // A null data URI passes the package check. Otherwise the scheme-specific part must equal
        // chat.anti.
        if (action == null
                || !(action.equals(Intent.ACTION_PACKAGE_REPLACED) || action
                .equals(Intent.ACTION_MY_PACKAGE_REPLACED))
                || (intent.getData() != null && !intent.getData().getSchemeSpecificPart().equals("chat.anti"))) {
            return;
        }
        PrefsRepository prefsRepository = new PrefsRepository(context);
        // Runs before the exit, so the upgrade is recorded even though the process ends in this
        // method.
        prefsRepository.onAppUpgraded();
        try {
            Intent broadcastIntent = new Intent("chat.anti.FINISH_MSACTIVITY");
            // Above API 33, the broadcast is limited to this app's own package.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                broadcastIntent.setPackage("chat.anti");
            }
            context.sendBroadcast(broadcastIntent);
            // Ends the process right after the broadcast is sent; any exception is only printed.
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
