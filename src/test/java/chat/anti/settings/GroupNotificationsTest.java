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
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Night Owls " + tag);
        params.put("public", true);
        String dialogueId = ((ParseObject) ParseCloud.callFunction("createGroupChat", params)).getObjectId();
        AtomicReference<Object> stored = new AtomicReference<>();
        Utils.fetchDialogue(dialogueId, RuntimeEnvironment.getApplication(), false, new CustomCallback() {
            @Override
            public void onFinished(Object dialogue) {
                stored.set(dialogue);
            }
        });
        assertNotNull(waitFor(stored::get));

        SettingsNotificationsActivity screen = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) screen.getSupportFragmentManager().getFragments().get(0))
                .findPreference("group_select").performClick();
        AlertDialog selector = waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
        });
        ListView groups = selector.findViewById(R.id.list_multi);
        assertEquals(1, groups.getAdapter().getCount());
        groups.performItemClick(null, 0, 0);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(PrefsRepository.getInstance().getNotificationGroups().contains("Night Owls " + tag));
        String channel = "group_Night_Owls_" + tag;
        assertNotNull(waitFor(() -> {
            List<?> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains(channel) ? true : null;
        }));
    }
}
