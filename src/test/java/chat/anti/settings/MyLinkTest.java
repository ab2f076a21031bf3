/*
 * Checks the profile links in settings. The first test signs up a user, fetches the remote config,
 * and opens SettingsMylinkActivity. The mylink entry must copy a link ending in /l/u/ plus the
 * user's object id to the clipboard, and send_link must share that same link. The second test
 * gives the user a humanLink, so settings show custom_link. Its screen must show a link ending in
 * that value and share the same link when tapped.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;

/** My link and a custom link copy and share the link to the user's profile (needs the stand-in backend, stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MyLinkTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /**
     * Signs up a uniquely named user and makes it current.
     */
    private static ParseUser signUp() throws Exception {
        ParseUser user = TestSteps.signUp("link" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);
        return user;
    }

    @Test
    public void myLinkIsCopiedAndShared() throws Exception {
        ParseUser user = signUp();
        // The app's start (SplashActivity) fetches the config that holds the link patterns.
        RemoteConfigManager.getInstance().fetchConfig();
        // The activity is built only after the config fetch, since the link is built from that
        // config.
        SettingsMylinkActivity activity = Robolectric.buildActivity(SettingsMylinkActivity.class).setup().get();
        // Idling lets the preference fragment attach before it is looked up.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);

        // Clicking mylink copies the link. The first item of the primary clip holds it.
        fragment.findPreference("mylink").performClick();
        String link = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The link is passed as the message, so a failure shows the actual value.
        assertTrue(link, link.endsWith("/l/u/" + user.getObjectId()));

        fragment.findPreference("send_link").performClick();
        // Sharing starts a chooser, and the real share intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared subject must match the copied link exactly.
        assertEquals(link, share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void customLinkShowsInSettingsAndIsShared() throws Exception {
        String human = "ann" + Long.toString(System.nanoTime(), 36);
        // The humanLink field is set at sign-up, so the settings screen can offer the custom link.
        Utils.setCurrentUser(TestSteps.signUp("custom" + human, "humanLink", human), null);
        // The config is fetched again because this test builds its own link screen.
        RemoteConfigManager.getInstance().fetchConfig();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Preference entry = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("custom_link");
        // The entry must be visible for a user who has a humanLink.
        assertTrue(entry.isVisible());
        entry.performClick();

        // The intent that settings started is replayed to build the custom link screen.
        SettingsCustomLinkActivity screen = Robolectric.buildActivity(SettingsCustomLinkActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView link = screen.findViewById(R.id.link);
        // Here the link ends in the humanLink value, not the object id.
        assertTrue(link.getText().toString(), link.getText().toString().endsWith("/l/u/" + human));
        link.performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link.getText().toString(), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
