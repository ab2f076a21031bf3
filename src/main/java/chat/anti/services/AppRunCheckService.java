/*
 * Runs as a GCM network task that reads the "last_run" timestamp from "prefs". It moves the device
 * between the "hr24to7d" and "d7andmore" channels through FirebaseHelper according to how long ago
 * that time was. Each move subscribes to one channel and unsubscribes from the other, and it sets
 * a preference flag so that move is not repeated.
 */
package chat.anti.services;

import android.content.SharedPreferences;
import android.util.Log;

import chat.anti.helpers.FirebaseHelper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppRunCheckService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        // check when last app run was

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // With no stored value, the difference equals the current epoch time, which exceeds a week
        // and selects the d7andmore branch.
        long last_run = prefs.getLong("last_run", 0);
        boolean hr24to7dSubbed = prefs.getBoolean("hr24to7dSubbed", false);
        boolean d7andmoreSubbed = prefs.getBoolean("d7andmoreSubbed", false);

        long now = new Date().getTime();
        long last_run_diff = now - last_run;
        // 604,800,000 fits in an int, so the int product is exact before it is widened to long.
        long a_week_ms = 1000*60*60*24*7;
        Log.i("apprunservice", "last app run diff: " + last_run_diff);

        List<String> list;
        // A difference of exactly 24 hours or exactly a week matches neither range, and nothing
        // changes.
        if (last_run_diff == 0) {
            // nothing to do
        } else if (last_run_diff > 1000*60*60*24 && last_run_diff < a_week_ms) {
            // subscribe 24-1w if not sub
            // unsubscribe >1w if not unsub
            if (!hr24to7dSubbed) {
                Log.i("apprunservice", "subbing to hr24to7d, unsub from d7andmore");
                list = new ArrayList<>();
                list.add("hr24to7d");
                FirebaseHelper.INSTANCE.subscribeToChannels(list, getApplicationContext());
                list = new ArrayList<>();
                list.add("d7andmore");
                FirebaseHelper.INSTANCE.unsubscribeFromChannels(list, getApplicationContext());

                editor.putBoolean("hr24to7dSubbed", true);
                editor.apply();
            }
        } else if (last_run_diff > a_week_ms) {
            // subscribe >1w if not sub
            // unsubscribe 24-1w if not unsub
            if (!d7andmoreSubbed) {
                Log.i("apprunservice", "subbing to d7andmore, unsub from 24-7");
                list = new ArrayList<>();
                list.add("d7andmore");
                FirebaseHelper.INSTANCE.subscribeToChannels(list, getApplicationContext());
                list = new ArrayList<>();
                list.add("hr24to7d");
                FirebaseHelper.INSTANCE.unsubscribeFromChannels(list, getApplicationContext());

                editor.putBoolean("d7andmoreSubbed", true);
                editor.apply();
            }
        }

        // Success is returned in every case, including when no channel change was made.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
