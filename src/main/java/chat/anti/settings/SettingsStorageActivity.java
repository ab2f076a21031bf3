/*
 * Hosts SettingsStorageFragment as the whole content of a screen, inflates the settings menu, and
 * logs a Flurry event each time the screen resumes.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import chat.anti.R;
import chat.anti.activities.BaseDesignActivity;

import com.flurry.android.FlurryAgent;

public class SettingsStorageActivity extends BaseDesignActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls finish again after the default back handling, so this screen closes on back.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_host_layout);

        Fragment fragment = new SettingsStorageFragment();
        // Replacing into android.R.id.content places the fragment over the whole content area.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        FlurryAgent.logEvent("Storage_DidAppear");
    }
}
