/*
 * Drives the group users screen through a full moderator round trip and checks the result both on
 * the backend and in the row labels. The test builds its state in a fixed order: two users are
 * signed up, a group is created, the member joins, and the founder logs back in. The group is then
 * saved into the local database before the screen is built. The shared controller holds the screen
 * so that the helpers can read its list and so that tearDown can destroy it. Each change goes
 * through changeModerator, then waits twice: first for the server's groupAdmins list, then for the
 * re-rendered label.
 */
package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SProfile;

/** The group founder makes a member moderator and removes them again from the group's users (Info → member), the rows labelled by role. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ModeratorsTest {

    private ActivityController<UsersActivity> controller;

    @After
    public void tearDown() {
        // The controller is still null when a test fails before the screen is built, so the
        // lifecycle shutdown runs only if it exists.
        if (controller != null) controller.pause().stop().destroy();
        TestSteps.tearDown();
    }

    private static ParseUser signUp(String name) throws Exception {
        // The base-36 nanoTime suffix makes each name unique, so repeated runs against the same
        // backend do not collide on usernames.
        return TestSteps.signUp(name + Long.toString(System.nanoTime(), 36));
    }

    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        return TestSteps.waitFor(condition, 50);
    }

    private java.util.List<?> admins(String groupId) throws Exception {
        // The Dialogues row is fetched again on every call, so a polling condition sees the
        // server's current admin list rather than a cached object.
        return ParseQuery.getQuery("Dialogues").get(groupId).getList("groupAdmins");
    }

    private ListView list() {
        return controller.get().findViewById(R.id.screen_list);
    }

    /** The role label on the member's row of the group's users, as the list shows it. */
    private String label(String userId) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (userId.equals(((SProfile) list.getAdapter().getItem(i)).getUserId())) {
                // A fresh row view is inflated through getView with a null convertView, so the
                // text reflects the adapter's current data. If no row has the id, the method
                // returns null; equals checks against a string then stay false, and waitFor keeps
                // polling.
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ban)).getText().toString();
            }
        }
        return null;
    }

    /** Taps the member, the given row of the options, and confirms. */
    private void changeModerator(String memberId, int optionId) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The loop does not stop at the first match, so every row with this user id is
            // clicked.
            if (memberId.equals(((SProfile) list.getAdapter().getItem(i)).getUserId())) list.performItemClick(null, i, i);
        }
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
        // Idling the main looper lets the confirmation dialog open, so the next getLatestDialog
        // returns it and not the options dialog.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theFounderMakesAndRemovesAModerator() throws Exception {
        ParseUser member = signUp("member");
        ParseUser founder = signUp("founder");
        Map<String, Object> params = new HashMap<>();
        params.put("name", "moderated");
        // No login happens before this call, so the group belongs to whichever user signUp left
        // current; the "Founder" label asserted later shows that this is the founder.
        ParseObject group = ParseCloud.callFunction("createGroupChat", params);
        String groupId = group.getObjectId();
        ParseUser.logIn(member.getUsername(), "secret");
        params.clear();
        params.put("dialogueId", groupId);
        // The member joins while logged in as themselves, which makes the group's user list hold
        // two rows: the founder and the member.
        ParseCloud.callFunction("v2:chat.join", params);
        ParseUser.logIn(founder.getUsername(), "secret");
        Utils.setCurrentUser(ParseUser.getCurrentUser(), null);
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // The group is stored locally under the founder's id before the screen opens; the screen
        // is only given the dialogueId extra.
        db.saveDialogues(Collections.singletonList(group), founder.getObjectId(), false, true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class)
                .putExtra("dialogueId", groupId).putExtra("private", false);
        controller = Robolectric.buildActivity(UsersActivity.class, intent).setup();
        // Waiting for both rows ensures that the labels read next come from the fully loaded list.
        assertTrue(waitFor(() -> list().getAdapter().getCount() == 2));
        assertEquals("Founder", label(founder.getObjectId()));
        // A plain member's label is the empty string, the same value the removal step expects at
        // the end.
        assertEquals("", label(member.getObjectId()));

        changeModerator(member.getObjectId(), R.id.dialog_list_add_mod);
        assertTrue(waitFor(() -> admins(groupId).contains(member.getObjectId())));
        assertTrue(waitFor(() -> "Moderator".equals(label(member.getObjectId()))));
        assertEquals("Founder", label(founder.getObjectId()));

        changeModerator(member.getObjectId(), R.id.dialog_list_remove_mod);
        assertTrue(waitFor(() -> !admins(groupId).contains(member.getObjectId())));
        assertTrue(waitFor(() -> "".equals(label(member.getObjectId()))));
    }
}
