/*
 * Robolectric tests of removing chats from MainSliderActivity's list, using helpers statically
 * imported from MainScreen. Each test builds the same fixture through openWithGroupAndPrivateChat,
 * then removes a chat in one of three ways: multi-select delete from the options menu, a long
 * press on the groups tab, or a long-press item action. It then waits for the chat to leave the
 * list. Depending on the action, the checks read the local DBHelper store, the group's member and
 * admin lists on the server, or the server's chat map.
 */
package chat.anti.fragments;

import static chat.anti.fragments.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.MainSliderActivity;
import chat.anti.helpers.DBHelper;

/**
 * Deleting, leaving and hiding chats from the main screen's list: on the list, in the local store
 * and on the Parse stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatDeletionTest {

    /**
     * Set by openWithGroupAndPrivateChat and read by the tests and their wait lambdas, so they
     * hold values only after that call.
     */
    private String tag;
    private ParseUser me;
    private String groupId;
    private String privateId;

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /** The user has a group and a private chat with another user, and the main screen lists both. */
    private MainSliderActivity openWithGroupAndPrivateChat() throws Exception {
        tag = tag();
        ParseUser other = signUp("delb" + tag);
        me = signUp("dela" + tag);
        groupId = group("Group " + tag, false);
        // The private chat is listed under the other user's name ("delb" plus the tag), which is
        // the title the tests search for.
        privateId = message(other.getObjectId(), "hi");
        MainSliderActivity activity = open().get();
        // Both chats must be listed before any test acts, since a missing title would give
        // position -1 below.
        assertNotNull(waitFor(() -> position(list(activity), "Group " + tag) >= 0 && position(list(activity), "delb" + tag) >= 0));
        return activity;
    }

    /**
     * A null adapter counts as not gone, so a list that has not loaded yet is not mistaken for a
     * deletion.
     */
    private static boolean gone(MainSliderActivity activity, String title) {
        return list(activity).getAdapter() != null && position(list(activity), title) < 0;
    }

    @Test
    public void twoSelectedChatsAreDeletedFromTheMenu() throws Exception {
        MainSliderActivity activity = openWithGroupAndPrivateChat();
        ListView list = list(activity);
        // The right-hand view of each row is clicked; after both clicks the activity title shows
        // the count of selected chats, 2 here.
        for (String title : new String[]{"Group " + tag, "delb" + tag}) {
            int position = position(list, title);
            list.getAdapter().getView(position, null, list).findViewById(R.id.conversation_item_right).performClick();
        }
        assertEquals("2", activity.getTitle().toString());

        RoboMenu menu = new RoboMenu(activity);
        // Robolectric shows no real options panel, so the menu is created and prepared by hand;
        // the preparation step sets the item's visibility and title.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // While chats are selected, the item with id action_sort carries the delete title, so that
        // id is looked up.
        MenuItem delete = menu.findItem(R.id.action_sort);
        assertTrue(delete.isVisible());
        assertEquals(activity.getString(R.string.delete), delete.getTitle().toString());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, delete);
        ok();

        assertNotNull(waitFor(() -> gone(activity, "Group " + tag) && gone(activity, "delb" + tag)));
        // Deleting from the menu removes both chats from the server's chat map, not only from the
        // list.
        assertFalse(serverChats().containsKey(groupId));
        assertFalse(serverChats().containsKey(privateId));
    }

    @Test
    public void longPressOnTheGroupsTabDeletesTheGroupsOnly() throws Exception {
        MainSliderActivity activity = openWithGroupAndPrivateChat();

        activity.findViewById(R.id.groupsTab).performLongClick();
        assertTrue(dialog().isShowing());
        ok();

        assertNotNull(waitFor(() -> gone(activity, "Group " + tag)));
        // Only the group goes: the private chat stays in the list and in the local store.
        assertTrue(position(list(activity), "delb" + tag) >= 0);
        assertTrue(DBHelper.getInstance(activity).getDialogues(groupId, me.getObjectId()).isEmpty());
        assertFalse(DBHelper.getInstance(activity).getDialogues(privateId, me.getObjectId()).isEmpty());
    }

    @Test
    public void leavingTheGroupTakesTheUserOutOfItsMembers() throws Exception {
        MainSliderActivity activity = openWithGroupAndPrivateChat();

        longPressItem(activity, "Group " + tag, 2); // Leave the group
        ok(); // Delete

        assertNotNull(waitFor(() -> gone(activity, "Group " + tag)));
        // The server record may change after the list does, so the group is fetched again until
        // its members no longer contain the user; a failing query counts as not yet and is
        // retried.
        ParseObject group = waitFor(() -> {
            try {
                ParseObject g = ParseQuery.getQuery("Dialogues").get(groupId);
                List<?> members = g.getList("members");
                return members != null && !members.contains(me.getObjectId()) ? g : null;
            } catch (Exception e) {
                return null;
            }
        });
        assertNotNull(group);
        // Leaving also takes the user out of groupAdmins.
        assertFalse(group.getList("groupAdmins").contains(me.getObjectId()));
    }

    @Test
    public void deletingThePrivateChatLeavesItOnTheServer() throws Exception {
        MainSliderActivity activity = openWithGroupAndPrivateChat();

        longPressItem(activity, "delb" + tag, 4); // Delete the chat
        ok();

        assertNotNull(waitFor(() -> gone(activity, "delb" + tag)));
        assertFalse(serverChats().containsKey(privateId));
    }

    @Test
    public void exitHidesTheChatHereOnly() throws Exception {
        MainSliderActivity activity = openWithGroupAndPrivateChat();

        longPressItem(activity, "Group " + tag, 1); // Exit

        assertNotNull(waitFor(() -> gone(activity, "Group " + tag)));
        // Exit only hides the chat: its id joins the local hidden list while the server still
        // holds the chat.
        assertTrue(DBHelper.getInstance(activity).getHiddenDialogueIds(me.getObjectId()).contains(groupId));
        assertTrue(serverChats().containsKey(groupId));
    }
}
