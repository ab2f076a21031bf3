/*
 * Each test builds a SettingsActivity under Robolectric, reaches its preference fragment through
 * settingsOf, clicks a preference or the version menu item, and checks what followed. That can be
 * the next activity intent recorded by the shadow, or the theme name stored in PrefsRepository.
 * settingsOf must be called after setup(), because it reads the fragment by index.
 * TestSteps.tearDown runs after every test.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.Accesories;
import chat.anti.activities.MessageColorActivity;
import chat.anti.activities.MyLanguagesActivity;
import chat.anti.activities.Profile;
import chat.anti.activities.SuperPowersActivity;
import chat.anti.activities.WebViewActivity;
import chat.anti.activities.debugmenu.DebugMenuActivity;
import chat.anti.helpers.Utils;
import chat.anti.repositories.PrefsRepository;

/**
 * Settings opens the screen of each entry, toggles the theme (kept for the next visit), and opens
 * the secret menu at the 25th tap on the version (needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SettingsEntriesTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /**
     * Idling the main looper runs the fragment transaction posted during setup. Without it the
     * fragment list can still be empty, and get(0) would throw. The preference fragment must be
     * the first fragment in the list.
     */
    private static PreferenceFragmentCompat settingsOf(SettingsActivity activity) {
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        // A base-36 nanoTime suffix gives a new username each run (nanoTime 1295 gives "zz"), so
        // sign-up doesn't clash with a name an earlier run left on the server.
        ParseUser user = TestSteps.signUp("settings" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);
        // LinkedHashMap keeps insertion order, so the entries are clicked in this order and the
        // first mismatch is the one reported.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("my_profile", Profile.class);
        screens.put("user_settings", UserSettings.class);
        screens.put("my_super_powers", SuperPowersActivity.class);
        screens.put("accesories", Accesories.class);
        screens.put("languages", MyLanguagesActivity.class);
        screens.put("me_colors", MessageColorActivity.class);
        screens.put("notifications", SettingsNotificationsActivity.class);
        screens.put("privacy_security", SettingsSecurityActivity.class);
        screens.put("storage", SettingsStorageActivity.class);
        screens.put("my_link", SettingsMylinkActivity.class);
        screens.put("questions", WebViewActivity.class);
        screens.put("debug_menu", DebugMenuActivity.class);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = settingsOf(activity);
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity takes the oldest recorded start off the queue. Each click must
        // start exactly one activity, or later entries would be compared against a leftover
        // intent.
        for (Map.Entry<String, Class<?>> entry : screens.entrySet()) {
            settings.findPreference(entry.getKey()).performClick();
            Intent started = shadow.getNextStartedActivity();
            // The preference key is the assertion message, so a failure names the entry that
            // opened the wrong screen.
            assertEquals(entry.getKey(), entry.getValue().getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void themeToggleIsKept() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A single click moves the theme from its default to dark, which is what the next
        // assertion expects.
        settingsOf(activity).findPreference("theme_toggle").performClick();

        String dark = activity.getString(R.string.dark);
        assertEquals(dark, PrefsRepository.getInstance().getThemeName());
        // A second, newly built activity must show dark in the summary, so the choice has to come
        // from storage and not from the first fragment.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(dark, settingsOf(again).findPreference("theme_toggle").getSummary().toString());
    }

    @Test
    public void twentyFiveTapsOnTheVersionOpenTheSecretMenu() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // 24 taps stay one short of the threshold, and none of them may start an activity.
        for (int i = 0; i < 24; i++) {
            shadow.clickMenuItem(R.id.version);
        }
        assertNull(shadow.getNextStartedActivity());
        // The 25th tap is the one that must open the secret menu.
        shadow.clickMenuItem(R.id.version);
        assertEquals(SecretMenuActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
