/*
 * spamFilterBox builds a new SettingsNotificationsActivity on each call and returns the spam
 * filter checkbox from the fragment placed in android.R.id.content. Calling it twice therefore
 * shows whether the state was stored or only held by one view. ParseConfigTestAccess.destroy runs
 * after every test.
 */
package chat.anti.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.MainApplication;
import chat.anti.repositories.PrefsRepository;

/**
 * Ticking the spam filter box on the notification settings screen stores the choice, and the
 * screen shows it ticked when opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SettingsNotificationsFragmentTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    private static CheckBoxPreference spamFilterBox() {
        SettingsNotificationsActivity activity = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();
        // Runs the pending fragment commit so findFragmentById can find the fragment.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment.findPreference("enable_notificataion_spam_filter");
    }

    @Test
    public void spamFilterToggleIsStored() {
        // This precondition matters: the filter starts off, so the single click below must turn it
        // on.
        assertFalse(PrefsRepository.getInstance().isNotificationSpamFilterEnabled());

        spamFilterBox().performClick();

        assertTrue(PrefsRepository.getInstance().isNotificationSpamFilterEnabled());
        // The box comes from a new activity, so it is ticked only if the stored value is read
        // back.
        assertTrue(spamFilterBox().isChecked());
    }
}
