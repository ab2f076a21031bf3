/*
 * Picks the activity theme before the framework builds the activity. The old dark theme is used
 * when the new design is off. Otherwise the "showActionBar" flag in the saved-state bundle chooses
 * between the dark theme and its no-action-bar variant.
 */
package chat.anti.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import chat.anti.R;
import chat.anti.helpers.ExtensionsKt;

public class BaseDesignActivity extends AppCompatActivity {

    /**
     * Writes the flag into the given bundle, creating one if it is null, and returns that bundle.
     */
    public static Bundle putShowActionBar(Bundle bundle, Boolean visible) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("showActionBar", visible);
        return bundle;
    }

    /**
     * On first creation savedInstanceState is null, so getBoolean throws and the catch falls back
     * to DarkTheme. A missing key defaults to true, so only a stored false selects the
     * no-action-bar theme.
     */
    private int resolveThemeId(Bundle savedInstanceState) {
        int theme = R.style.DarkTheme;
        try {
            boolean showActionBar = savedInstanceState.getBoolean("showActionBar", true);
            if (showActionBar) {
                theme = R.style.DarkTheme;
            } else {
                theme = R.style.DarkTheme_NoActionBar;
            }
        } catch (Exception e) {
            theme = R.style.DarkTheme;
        }
        return theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(ExtensionsKt.isNewDesignEnabled()) {
            // setTheme has to run before super.onCreate so the theme applies to everything created
            // from then on.
            setTheme(resolveThemeId(savedInstanceState));
        } else {
            setTheme(R.style.OldDarkTheme);
        }
        super.onCreate(savedInstanceState);
    }
}
