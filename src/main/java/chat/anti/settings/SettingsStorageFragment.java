/*
 * Runs the storage settings screen, which handles three preference keys: request storage
 * permission, clear saved contacts for the current user, or wipe all local data. The clearing work
 * runs on new threads. Wiping all data also broadcasts a finish action, finishes the host activity
 * and ends the process.
 */
package chat.anti.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.anti.R;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;

import com.parse.ParseObject;

public class SettingsStorageFragment extends PreferenceFragmentCompat {

    /**
     * Captured in onCreate and read by the background threads through getHostActivity.
     */
    private Activity hostActivity;


    private void clearAntichatContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Contacts are cleared only when both a host activity and a current user exist;
                // the toast is posted either way.
                if (getHostActivity() != null) {
                    ParseObject user = Utils.getCurrentParseUser();
                    if (user != null) {
                        DBHelper.getInstance(getHostActivity()).clearContacts(user.getObjectId());
                    }
                }

                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showStatusMessage(getHostActivity(), getString(R.string.alert_button_ok), Toast.LENGTH_LONG);
                    }
                });
            }
        }).start();
    }

    /**
     * The toast below is shown on the calling thread at once, before the background wipe ends. The
     * thread clears the DB, broadcasts the finish action, finishes the host and then calls
     * System.exit. An exception at any step is printed, and the steps after it are skipped.
     */
    private void clearAllData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper.getInstance(getActivity()).clearAllData();
                    Intent intent = new Intent("chat.anti.FINISH_MSACTIVITY");

                    // Above Android Tiramisu, restrict the broadcast to the app's own package
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.TIRAMISU) {
                        intent.setPackage("chat.anti");
                    }

                    getHostActivity().getApplicationContext().sendBroadcast(intent);
                    getHostActivity().finish();
                    // Ends the whole process right after the broadcast and finish calls, so code
                    // after this line is never reached.
                    System.exit(0);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        Utils.showStatusMessage(hostActivity, getString(R.string.alert_button_ok), Toast.LENGTH_LONG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences come from XML here, so onCreatePreferences below stays empty.
        addPreferencesFromResource(R.xml.preferences_storage);

        hostActivity = getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();

        // Keys not listed here only get the default handling below.
        switch (key) {

            case "request_permissions":
                Utils.requestStoragePermission(hostActivity);
                break;

            case "clear_antichat_contacts" :
                clearAntichatContacts();
                break;

            case "clear_data":
                clearAllData();
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

    private Activity getHostActivity() {
        return hostActivity;
    }
}
