/*
 * Checks the group choice in notification settings. Groups are created on the server and stored on
 * the device through Utils.fetchDialogue, and the settings screen's group_select preference then
 * opens a multi-choice dialog listing them. Ticking groups and confirming must save the titles in
 * PrefsRepository and add one push channel per group to the current installation. Names carry a
 * per-run tag, so channels are matched by their tag.
 */
package chat.anti.settings;

import static chat.anti.TestSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.repositories.PrefsRepository;

/**
 * Notification settings → groups: a group ticked and saved is kept and its push channel joined
 * (needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class GroupNotificationsTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    @Test
    public void savedGroupJoinsItsPushChannel() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser user = TestSteps.signUp("groups" + tag, "age", 25);
        Utils.setCurrentUser(user, null);
        // The group must be on the device, not only on the server, to appear in the selector.
        storeNewGroup("Night Owls " + tag);

        AlertDialog selector = openGroupSelector();
        ListView groups = selector.findViewById(R.id.list_multi);
        // A fresh user has stored only this one group, so the list must hold exactly one entry.
        assertEquals(1, groups.getAdapter().getCount());
        // Position 0 and id 0 tick the first entry. No row view is needed for the list's click
        // handling.
        groups.performItemClick(null, 0, 0);
        // The positive button saves the ticked groups.
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(PrefsRepository.getInstance().getNotificationGroups().contains("Night Owls " + tag));
        // "Night Owls k3x" is expected as channel "group_Night_Owls_k3x": a group_ prefix, with
        // the space turned into an underscore.
        String channel = "group_Night_Owls_" + tag;
        // The lambda gives null until the channel appears, so waitFor keeps polling until the save
        // has reached the installation.
        assertNotNull(waitFor(() -> channels().contains(channel) ? true : null));
    }

    @Test
    public void groupsWhoseTitlesDifferOnlyInPunctuationJoinTwoChannels() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser user = TestSteps.signUp("groups" + tag, "age", 25);
        Utils.setCurrentUser(user, null);
        storeNewGroup("Owls! " + tag);
        // The titles differ only in '!' versus '?', so they must not be merged into one channel.
        storeNewGroup("Owls? " + tag);

        AlertDialog selector = openGroupSelector();
        ListView groups = selector.findViewById(R.id.list_multi);
        groups.performItemClick(null, 0, 0);
        groups.performItemClick(null, 1, 1);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Counts channels ending in the run's tag rather than spelling them out. Exactly 2 means
        // the punctuation produced two different channel names.
        assertNotNull(waitFor(() -> channels().stream().filter(c -> c.toString().endsWith(tag)).count() == 2 ? true : null));
    }

    /** The push channels this device's installation has joined. */
    private static List<?> channels() {
        List<?> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // Before any channel is saved the list is null, so it is treated as empty.
        return channels != null ? channels : List.of();
    }

    /** Creates a public group on the server and stores it on the device, as opening it would. */
    private static void storeNewGroup(String name) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("public", true);
        String dialogueId = ((ParseObject) ParseCloud.callFunction("createGroupChat", params)).getObjectId();
        // Carries the fetched dialogue out of the callback to the waiting test thread.
        AtomicReference<Object> stored = new AtomicReference<>();
        Utils.fetchDialogue(dialogueId, RuntimeEnvironment.getApplication(), false, new CustomCallback() {
            @Override
            public void onFinished(Object dialogue) {
                stored.set(dialogue);
            }
        });
        // Fails if the fetch did not deliver a dialogue in time.
        assertNotNull(waitFor(stored::get));
    }

    /** Opens notification settings and taps the group choice; the groups dialog. */
    private static AlertDialog openGroupSelector() throws Exception {
        SettingsNotificationsActivity screen = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();
        // Idling first lets the preference fragment attach before it is looked up.
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) screen.getSupportFragmentManager().getFragments().get(0))
                .findPreference("group_select").performClick();
        // Accepts only a showing AlertDialog, so an older or closed dialog is not returned by
        // mistake.
        return waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
        });
    }
}
