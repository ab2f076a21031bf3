/*
 * Drives the chat screen's message long-press menu with the ChatScreen helpers and checks each
 * action's result on the screen and on the server. Users are created per test, and the test
 * switches between them with become, so that one user writes and another acts. pick opens a
 * message's menu and chooses an entry by index, confirm answers a confirmation, and row and
 * waitFor poll the list until a message appears or disappears. The controller field lets tearDown
 * close the screen after each test.
 */
package chat.anti.conversation;

import static chat.anti.conversation.ChatScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.activities.WebViewActivity;
import chat.anti.helpers.KUtilsKt;
import chat.anti.objects.Message;

/** The chat screen's message menu (long press on a message) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatMessageActionsTest {

    private ActivityController<ConversationActivity> controller;

    @After
    public void tearDown() throws Exception {
        close(controller);
        ChatScreen.tearDown();
    }

    /**
     * Compares each item's objectId with id; every item is cast to ParseObject.
     */
    private static boolean listed(List<?> messages, String id) {
        for (Object m : messages) if (id.equals(((ParseObject) m).getObjectId())) return true;
        return false;
    }

    @Test
    public void ownMessageDeletedAfterTheConfirmLeavesBothHistories() throws Exception {
        ParseUser other = signUp("guest");
        ParseUser me = signUp("founder");
        ParseObject mine = send("freshDialogue", "delete me", "otherObject", other.getObjectId());
        String dialogueId = mine.getString("dialogue");
        controller = open(dialogueId, true);
        ConversationActivity chat = controller.get();

        // Deletes the message through menu entry 4 and its confirmation.
        pick(chat, "delete me", 4);
        confirm();

        assertTrue(waitFor(() -> row(chat, "delete me") < 0));
        become(other);
        // The first history list must no longer hold the message, and the second list's first
        // entry must be its id.
        List<?>[] history = history(dialogueId);
        assertFalse(listed(history[0], mine.getObjectId()));
        assertEquals(mine.getObjectId(), history[1].get(0));
    }

    /** A group of a new founder (the current user at the end) with a member who wrote text there. */
    private static String groupWithMemberMessage(ParseUser member, String text) throws Exception {
        // The founder is signed up here and becomes current again at the end, so the caller opens
        // the screen as the group's founder.
        ParseUser founder = signUp("founder");
        String groupId = createGroup("group " + text, false);
        become(member);
        // The member joins through the server's v2:chat.join function before writing, so the
        // message is sent as a member.
        call("v2:chat.join", "dialogueId", groupId);
        send(groupId, text);
        become(founder);
        return groupId;
    }

    @Test
    public void aPlainMembersComplaintIsRecordedAndTheMessageMasked() throws Exception {
        ParseUser member = signUp("member");
        ParseUser founder = signUp("founder");
        String groupId = createGroup("complaints", false);
        ParseObject spam = send(groupId, "buy cheap coins");
        become(member);
        call("v2:chat.join", "dialogueId", groupId);
        controller = open(groupId, true);
        ConversationActivity chat = controller.get();

        pick(chat, "buy cheap coins", 2);
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reasons dialog's first entry is clicked; the complaint record is then checked for
        // that reason.
        reasons.getListView().performItemClick(null, 0, 0); // "spam", the first reason

        // The reported message must be shown masked as asterisks.
        assertTrue(waitFor(() -> row(chat, "*****") >= 0));
        String complaints = masterFind("Complaints", "messageId", spam.getObjectId());
        // The complaint record text is passed as the assertion message, so a failure prints what
        // was stored.
        assertTrue(complaints, complaints.contains("\"reporter\":\"" + member.getObjectId() + "\""));
        assertTrue(complaints, complaints.contains("\"violatorId\":\"" + founder.getObjectId() + "\""));
        assertTrue(complaints, complaints.contains("\"reason\":\"spam\""));
    }

    @Test
    public void sharingCountsOnTheServerAndShowsTheShareImageWithoutAnError() throws Exception {
        signUp("sharer");
        String groupId = createGroup("shares", true);
        ParseObject shared = send(groupId, "worth sharing");
        controller = open(groupId, true);
        ConversationActivity chat = controller.get();

        pick(chat, "worth sharing", 11);

        // Waits until the share image dialog, recognised by its positive button, is shown.
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().size() > 0 && imageDialogShown()));
        // Idles a little longer so an error dialog that arrives after the image dialog is caught
        // by the loop.
        idle(300);
        String error = chat.getString(2131821042);
        // No shown dialog's notice label may hold the error string loaded above.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView notice = dialog.findViewById(R.id.notice_label);
            assertFalse(notice != null && error.contentEquals(notice.getText()));
        }
        // The share must be counted once on the server's Messages row.
        assertEquals(1, ParseQuery.getQuery("Messages").get(shared.getObjectId()).getInt("shares"));
    }

    /**
     * An AlertDialog counts as the share image dialog when its positive button's text equals the
     * share string.
     */
    private static boolean imageDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && dialog.getContext().getString(R.string.share).contentEquals(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSingleLinkOpensAtOnceAndAPickedOneOfSeveralInTheWebView() throws Exception {
        signUp("links");
        String groupId = createGroup("links", false);
        String text = "read http://example.org/one and https://example.org/two";
        send(groupId, text);
        controller = open(groupId, true);
        ConversationActivity chat = controller.get();

        // This message is sent while the screen is open, so it arrives in the live list; a single
        // link opens at once with no choice dialog.
        send(groupId, "only http://example.org/single");
        pick(chat, "only http://example.org/single", 0);
        Intent single = shadowOf(chat).getNextStartedActivity();
        assertEquals("http://example.org/single", single.getStringExtra("link"));

        pick(chat, text, 0);
        AlertDialog links = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = links.findViewById(R.id.listViewLinks);
        // Picks the second link in the choice list, which must open in WebViewActivity.
        choices.performItemClick(null, 1, 1);

        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.org/two", opened.getStringExtra("link"));
    }

    @Test
    public void aModeratorsDeletedMessageLeavesTheScreen() throws Exception {
        ParseUser member = signUp("member");
        String groupId = groupWithMemberMessage(member, "rude words");
        controller = open(groupId, true);
        ConversationActivity chat = controller.get();
        idle(1500); // the screen's moderator check and PubNub subscription

        // As founder, the user deletes the member's message with menu entry 4 and its
        // confirmation.
        pick(chat, "rude words", 4);
        confirm();

        assertTrue(waitFor(() -> row(chat, "rude words") < 0));
    }

    @Test
    public void theHeartsFirstLikeIsConfirmedAndSent() throws Exception {
        ParseUser member = signUp("member");
        String groupId = groupWithMemberMessage(member, "like me");
        ParseUser.getCurrentUser().put("rating", 5);
        ParseUser.getCurrentUser().save();
        controller = open(groupId, true);
        ConversationActivity chat = controller.get();
        assertTrue(waitFor(() -> row(chat, "like me") >= 0));
        ListView list = list(chat);
        int position = row(chat, "like me");
        // The row's view is built directly from the adapter so its heart control can be clicked.
        View rowView = list.getAdapter().getView(position, null, list);
        Message message = (Message) list.getAdapter().getItem(position);

        View heart = rowView.findViewById(R.id.rlLcRcHeart);
        // Falls back to TopHeartLayout when rlLcRcHeart is missing or has no click listener.
        if (heart == null || !heart.hasOnClickListeners()) heart = rowView.findViewById(R.id.TopHeartLayout);
        heart.performClick();
        confirm();

        // After the confirmed first like, the server must list exactly one lover for the message.
        assertTrue(waitFor(() -> ((List<?>) call("getMessageLovers", "message", message.getMessageId())).size() == 1));
    }

    @Test
    public void theMenuTranslatesCopiesQuotesAndLovesAMessage() throws Exception {
        ParseUser member = signUp("member");
        String groupId = groupWithMemberMessage(member, "guten tag");
        controller = open(groupId, true);
        ConversationActivity chat = controller.get();

        pick(chat, "guten tag", 1);
        // The translated message shows the original text, a dash line and the "[en]" translation.
        assertTrue(waitFor(() -> row(chat, "guten tag\n-\n[en] guten tag") >= 0));
        String shown = "guten tag\n-\n[en] guten tag";

        pick(chat, shown, 6);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the whole shown text, translation included.
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(chat, shown, 12);
        // The input field must hold the reply text KUtilsKt derives from the shown message.
        assertEquals(KUtilsKt.toReplyText(shown), ((EditText) chat.findViewById(2131362311)).getText().toString());

        pick(chat, shown, 5);
        // The message id comes from the adapter row holding the shown text.
        String messageId = ((Message) list(chat).getAdapter().getItem(row(chat, shown))).getMessageId();
        assertTrue(waitFor(() -> ((List<?>) call("getMessageLovers", "message", messageId)).size() == 1));
    }

    @Test
    public void aModeratorBansTheSenderAndDeletesTheMessage() throws Exception {
        ParseUser member = signUp("member");
        String groupId = groupWithMemberMessage(member, "insults");
        controller = open(groupId, true);
        ConversationActivity chat = controller.get();
        idle(1500); // the screen's moderator check

        pick(chat, "insults", 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // "spam", after "delete"

        // The Bans record for the member must carry the spam reason, and the message must leave
        // the screen.
        assertTrue(waitFor(() -> masterFind("Bans", "blocked", member.getObjectId()).contains("\"reason\":\"spam\"")));
        assertTrue(waitFor(() -> row(chat, "insults") < 0));
    }
}
