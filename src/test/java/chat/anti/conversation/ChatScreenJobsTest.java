/*
 * Exercises chat-screen actions that lead beyond the message list: the sticker panel, a sender's
 * avatar, the group info screens, the block dialog of a private chat, and the gift button. Each
 * test builds users and chats on the Parse server with ChatScreen's helpers and opens the chat as
 * the current user. It then clicks through the views, and start() builds each activity the screen
 * launches. start() checks the intent's target and records the controller for teardown. Results
 * are checked on the server by polling with waitFor, through history(), Dialogues rows and
 * master-key reads with masterFind.
 */
package chat.anti.conversation;

import static chat.anti.conversation.ChatScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.activities.AntiCoinStore;
import chat.anti.activities.GroupInfoActivity;
import chat.anti.activities.ProfileView;
import chat.anti.activities.SendGiftActivity;
import chat.anti.activities.UsersActivity;

/** Jobs of the chat screen beyond its message menu: stickers, profiles, group info, blocking, gifts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatScreenJobsTest {

    /**
     * The chat screen; close() in tearDown accepts null for a test that never opened one.
     */
    private ActivityController<ConversationActivity> controller;
    /**
     * Every activity built by start(), so tearDown can destroy each one no matter which test
     * started it.
     */
    private final List<ActivityController<?>> others = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Activities launched from the chat screen are destroyed before it, then the server and
        // PubNub state is reset.
        for (ActivityController<?> other : others) other.pause().stop().destroy();
        close(controller);
        ChatScreen.tearDown();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails early, with both class names, when the intent targets another activity than the
        // one the caller is about to build.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        others.add(started);
        return started.get();
    }

    /**
     * Searches only the messages history() reports as readable, matching on the start of the text
     * since a sticker message carries more after its prefix.
     */
    private static boolean sent(String dialogueId, String prefix) throws Exception {
        for (Object m : history(dialogueId)[0]) if (((ParseObject) m).getString("message").startsWith(prefix)) return true;
        return false;
    }

    @Test
    public void aStickerFromThePanelIsSent() throws Exception {
        signUp("stickers");
        String groupId = createGroup("stickers", false);
        controller = open(groupId, true);

        // This click must show a dialog that holds the grid looked up next.
        controller.get().findViewById(2131362592).performClick();
        // Both the dialog and the grid inside it may appear after the click, so the wait covers
        // both.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(2131362597) != null));
        AdapterView<?> grid = ShadowDialog.getLatestDialog().findViewById(2131362597);
        // The grid can show before its items load; clicking an empty adapter would pick nothing.
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        // Clicks the first sticker; the server must then hold a message starting with [sticker=.
        grid.performItemClick(null, 0, 0);

        assertTrue(waitFor(() -> sent(groupId, "[sticker=")));
    }

    @Test
    public void theSendersAvatarOpensTheirProfile() throws Exception {
        ParseUser member = signUp("member");
        // The founder, current after this sign-up, creates the group; member then joins and writes
        // in it.
        signUp("founder");
        String groupId = createGroup("profiles", false);
        become(member);
        call("v2:chat.join", "dialogueId", groupId);
        send(groupId, "look at me");
        // A third user joins and opens the chat, so the message on screen comes from someone other
        // than the viewer.
        signUp("reader");
        call("v2:chat.join", "dialogueId", groupId);
        controller = open(groupId, true);
        ConversationActivity chat = controller.get();
        assertTrue(waitFor(() -> row(chat, "look at me") >= 0));
        ListView list = list(chat);
        // Builds the row straight from the adapter, so it exists even if the list has not laid it
        // out.
        View row = list.getAdapter().getView(row(chat, "look at me"), null, list);

        View avatar = row.findViewById(R.id.lcRcBadge2);
        // The second view is tried only when the first is missing or has no click listener, so the
        // test works with either row layout.
        if (avatar == null || !avatar.hasOnClickListeners()) avatar = row.findViewById(R.id.lcRcBadge);
        avatar.performClick();

        // The profile intent is started after the click is handled, so the test waits for it
        // before reading it.
        assertTrue(waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileView.class.getName(), profile.getComponent().getClassName());
        // The profile opened must be the sender's, not the reader's.
        assertEquals(member.getObjectId(), profile.getStringExtra("userId"));
    }

    @Test
    public void groupInfoListsTheMembersAndLeavesTheGroup() throws Exception {
        ParseUser member = signUp("member");
        signUp("founder");
        String groupId = createGroup("info", false);
        become(member);
        call("v2:chat.join", "dialogueId", groupId);
        controller = open(groupId, true);

        // The info menu item starts GroupInfoActivity, and its members button starts
        // UsersActivity.
        shadowOf(controller.get()).clickMenuItem(R.id.info);
        GroupInfoActivity info = start(GroupInfoActivity.class, shadowOf(controller.get()).getNextStartedActivity());
        info.findViewById(R.id.group_members_button).performClick();
        UsersActivity users = start(UsersActivity.class, shadowOf(info).getNextStartedActivity());
        ListView members = users.findViewById(R.id.screen_list);
        // Two members: the founder who created the group and member who joined; the list loads
        // from the server, so it is polled.
        assertTrue(waitFor(() -> members.getAdapter().getCount() == 2));

        info.findViewById(R.id.group_leave_button).performClick();
        // Leaving shows up as the member's id in the group's leftBy list on the server.
        assertTrue(waitFor(() -> ParseQuery.getQuery("Dialogues").get(groupId).getList("leftBy").contains(member.getObjectId())));
    }

    private static boolean left(String dialogueId, ParseUser user) throws Exception {
        List<?> leftBy = ParseQuery.getQuery("Dialogues").get(dialogueId).getList("leftBy");
        // leftBy can be absent from a Dialogues row, hence the null check before contains().
        return leftBy != null && leftBy.contains(user.getObjectId());
    }

    @Test
    public void aPrivateChatIsBlockedWithAReportOrLeftWithout() throws Exception {
        ParseUser guest = signUp("guest");
        // Each send below runs as the user signed up just before it: the founder starts one
        // private chat with the guest, other starts a second.
        ParseUser founder = signUp("founder");
        String blocked = send("freshDialogue", "hello", "otherObject", guest.getObjectId()).getString("dialogue");
        ParseUser other = signUp("other");
        String left = send("freshDialogue", "hey", "otherObject", guest.getObjectId()).getString("dialogue");
        become(guest);

        controller = open(blocked, true);
        // This view opens the dialog whose list item and neutral button are used below.
        controller.get().findViewById(2131362053).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // spam
        // Picking the first reason must make the guest leave the chat, and the master-key reads
        // then find a complaint naming the founder and the guest's id in the founder's _User row.
        assertTrue(waitFor(() -> left(blocked, guest)));
        assertTrue(masterFind("Complaints", "dialogueId", blocked).contains(founder.getObjectId()));
        assertTrue(masterFind("_User", "objectId", founder.getObjectId()).contains(guest.getObjectId()));
        close(controller);

        controller = open(left, true);
        // The same view on the second chat; here the neutral button is pressed, which leaves
        // without a report.
        controller.get().findViewById(2131362053).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(() -> left(left, guest)));
        // An empty results list means no complaint was filed for this chat.
        assertTrue(masterFind("Complaints", "dialogueId", left).contains("\"results\":[]"));
        // Without a report, other's _User row must not mention the guest.
        assertFalse(masterFind("_User", "objectId", other.getObjectId()).contains(guest.getObjectId()));
    }

    @Test
    public void theFoundersGiftWithoutTokensOpensTheCoinStore() throws Exception {
        ParseUser guest = signUp("guest");
        signUp("founder");
        // The founder stays current after sending and is given no tokens, so the chat opens on the
        // founder's side with nothing to pay for a gift.
        String dialogueId = send("freshDialogue", "a gift for you", "otherObject", guest.getObjectId()).getString("dialogue");
        controller = open(dialogueId, true);

        // With empty input the send button starts the gift screen, whose intent must name the
        // guest as receiver.
        controller.get().findViewById(2131362533).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(guest.getObjectId(), intent.getStringExtra("receiversId"));
        SendGiftActivity gifts = start(SendGiftActivity.class, intent);
        gifts.findViewById(R.id.send_gift_rose).performClick();

        // Without tokens the rose click starts the coin store instead, tagged with the gift that
        // led there.
        assertTrue(waitFor(() -> shadowOf(gifts).peekNextStartedActivity() != null));
        Intent store = shadowOf(gifts).getNextStartedActivity();
        assertEquals(AntiCoinStore.class.getName(), store.getComponent().getClassName());
        assertEquals("rose", store.getStringExtra("from_gift"));
    }
}
