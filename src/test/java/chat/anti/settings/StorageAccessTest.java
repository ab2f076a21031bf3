package chat.anti.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.PreferenceFragmentCompat;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.MainApplication;
import chat.anti.helpers.Utils;

/** Storage settings → "Allow storage access": granting what it asks for makes the storage check pass. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StorageAccessTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void grantingTheAskedPermissionsAllowsStorage() {
        SettingsStorageActivity activity = Robolectric.buildActivity(SettingsStorageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertFalse(Utils.hasStoragePermission(activity));

        fragment.findPreference("request_permissions").performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        assertTrue(Utils.hasStoragePermission(activity));
    }
}
