/*
 * Each test builds a SettingsStorageActivity, gets its preference fragment through
 * storageSettings, clicks one preference, and checks the result. The result can be the permissions
 * the activity asked for, the rows in DBHelper's contacts table, or the exit codes collected by
 * TestSteps.trapExit. tearDown calls TestSteps.allowExit before TestSteps.tearDown.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.preference.PreferenceFragmentCompat;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;

/**
 * Storage settings: "Allow storage access" (granting what it asks for makes the storage check pass),
 * "Clear saved contacts" and "Clear all data".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StorageAccessTest {

    @After
    public void tearDown() {
        TestSteps.allowExit();
        TestSteps.tearDown();
    }

    /**
     * Idles the main looper first so that the fragment commit from setup has run and the fragment
     * is found.
     */
    private static PreferenceFragmentCompat storageSettings(SettingsStorageActivity activity) {
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Counts every row in the contacts table, whatever id it was added under.
     */
    private static long contacts(DBHelper db) {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "contacts");
    }

    @Test
    public void grantingTheAskedPermissionsAllowsStorage() {
        SettingsStorageActivity activity = Robolectric.buildActivity(SettingsStorageActivity.class).setup().get();
        PreferenceFragmentCompat fragment = storageSettings(activity);
        // The permission is missing at the start, so passing later can only come from the grant.
        assertFalse(Utils.hasStoragePermission(activity));

        fragment.findPreference("request_permissions").performClick();

        // Grants exactly the permissions the click asked for. If those don't cover what
        // hasStoragePermission checks, the final assertion fails.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        assertTrue(Utils.hasStoragePermission(activity));
    }

    @Test
    public void clearingSavedContactsDeletesTheUsersOnly() throws Exception {
        ParseUser me = TestSteps.signUp("contacts" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(me, null);
        SettingsStorageActivity activity = Robolectric.buildActivity(SettingsStorageActivity.class).setup().get();
        DBHelper db = DBHelper.getInstance(activity);
        // One contact is added under the signed-up user's object id and one under "other2". The
        // clear should remove only the first and leave one row.
        db.addContact(me.getObjectId(), "Ann", "+4915112345");
        db.addContact("other2", "Bob", "+4915154321");

        storageSettings(activity).findPreference("clear_antichat_contacts").performClick();
        // Polls for up to 10000 ms until one row is left, because the clear may finish after
        // performClick returns.
        TestSteps.idleUntil(() -> contacts(db) == 1, 10000);
        assertEquals(1, contacts(db));
    }

    @Test
    public void clearingAllDataEmptiesTheStoreAndEndsTheApp() throws Exception {
        // Exit codes recorded by TestSteps. The wait below polls this list until the clear ends
        // the app.
        List<Integer> exits = TestSteps.trapExit();
        SettingsStorageActivity activity = Robolectric.buildActivity(SettingsStorageActivity.class).setup().get();
        DBHelper db = DBHelper.getInstance(activity);
        db.addContact("me1", "Ann", "+4915112345");

        storageSettings(activity).findPreference("clear_data").performClick();
        TestSteps.idleUntil(() -> !exits.isEmpty(), 10000);
        // Exactly one exit, with status 0.
        assertEquals(List.of(0), exits);
        assertEquals(0, contacts(db));
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, and it must carry the finish action.
        assertEquals("chat.anti.FINISH_MSACTIVITY", sent.get(sent.size() - 1).getAction());
    }
}
