/*
 * Robolectric tests for removing chats that are selected in MainFragment's selection mode. Each
 * test signs up a user, creates a group through createGroupChat, hosts MainFragment in a bare
 * FragmentActivity and waits until the rows appear. It then selects rows by item click, presses
 * the fab and confirms the latest AlertDialog. The first test checks that the server's Dialogues
 * record lists the user in leftBy. The second adds a locally saved chat to the selection and
 * checks that the progress dialog closes and that both rows leave the list.
 */
package chat.anti.fragments;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

/** Chats selected on the main screen are left on the server once the user confirms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class DeleteSelectedChatsTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return TestSteps.waitFor(condition, 100);
    }

    /**
     * Finds the first row whose SDialogue title matches, or returns -1 when the title is absent or
     * no adapter is set yet.
     */
    private static int position(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (title.equals(((SDialogue) adapter.getItem(i)).getTitle())) return i;
        }
        return -1;
    }

    @Test
    public void aSelectedGroupIsLeftAfterTheConfirm() throws Exception {
        ParseUser user = TestSteps.signUp("leaver" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "left behind");
        ParseObject group = ParseCloud.callFunction("createGroupChat", params);
        MainFragment fragment = new MainFragment();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getListView();
        assertTrue(waitFor(() -> position(list, "left behind") >= 0));

        fragment.setSelectionMode(true); // the main screen's "select" menu item
        // The clicked view is null and the id 0, so the list's listener can act only on the
        // position.
        list.performItemClick(null, position(list, "left behind"), 0);
        // The fab acts on the selection and opens a confirm dialog, whose positive button is
        // clicked next.
        fragment.getView().findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> {
            // Read straight from the server; leftBy can be absent until the leave is stored, so
            // null counts as not yet.
            List<?> leftBy = ParseQuery.getQuery("Dialogues").get(group.getObjectId()).getList("leftBy");
            return leftBy != null && leftBy.contains(user.getObjectId());
        }));
    }

    @Test
    public void aSavedChatInASelectionIsDeletedAndTheProgressCloses() throws Exception {
        ParseUser user = TestSteps.signUp("saver" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "left too");
        ParseCloud.callFunction("createGroupChat", params);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The saved chat's id is this string followed by the user's id, and its title is the
        // string itself, which is how the list finds it.
        String saved = activity.getString(R.string.savedChatId);
        SDialogue chat = new SDialogue(saved + user.getObjectId(), user.getObjectId(), user.getObjectId(), "note",
                saved, false, true, new Date(), "me", new Date(), 1L, 0);
        chat.setPrivateChat(1);
        DBHelper.getInstance(activity).saveDialogue(chat, user.getObjectId());
        MainFragment fragment = new MainFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getListView();
        assertTrue(waitFor(() -> position(list, "left too") >= 0 && position(list, saved) >= 0));

        fragment.setSelectionMode(true);
        list.performItemClick(null, position(list, "left too"), 0);
        list.performItemClick(null, position(list, saved), 0);
        fragment.getView().findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The latest dialog at this point is expected to be the progress dialog that the confirm
        // opened; the check passes once it is no longer showing.
        assertTrue("progress dialog still showing", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // Both the group and the saved chat must leave the list, not only one of them.
        assertTrue(waitFor(() -> position(list, saved) < 0 && position(list, "left too") < 0));
    }
}
