/*
 * Activity that logs a Flurry event on every resume and hosts SettingsSecurityFragment in the
 * window's content container, with its own options menu.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.view.Menu;

import chat.anti.R;
import chat.anti.activities.BaseDesignActivity;

import com.flurry.android.FlurryAgent;

public class SettingsSecurityActivity extends BaseDesignActivity {

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Privacy_DidAppear");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishes the activity explicitly after the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_security_activity);
        // Nothing checks savedInstanceState, so a recreated activity replaces any restored
        // fragment with a new one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        android.R.id.content,
                        new SettingsSecurityFragment()
                )
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_security, menu);
        return true;
    }

}
