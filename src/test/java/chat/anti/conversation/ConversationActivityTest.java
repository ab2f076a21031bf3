/*
 * Robolectric tests of the chat screen against a running Parse server and PubNub endpoint. The
 * first test signs up a user and creates a group through a cloud function. It saves the group to
 * the local DBHelper store, opens it with Utils.openDialogue and builds the started intent into a
 * ConversationActivity. It then sends text and checks the message on the server, in the PubNub
 * delivery counter and in the local store. The second test stores a private dialogue, passes a
 * private_notification JSON with an avatar to Utils.handleIncomingMessage and waits for the stored
 * founder status to change.
 */
package chat.anti.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonParser;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;
import chat.anti.messagebus.MessageBusStatHelper;
import chat.anti.objects.SDialogue;

/** Needs the stand-in backend (stubs/start.sh): the Parse server and the PubNub stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ConversationActivityTest {

    /**
     * Kept in a field so tearDown can destroy the activity even when an assertion fails mid-test;
     * it stays null in a test that never builds the chat screen.
     */
    private ActivityController<ConversationActivity> controller;

    @After
    public void tearDown() {
        // The controller needs pause, stop and destroy in this order; the null check covers the
        // notification test, which builds no ConversationActivity.
        if (controller != null) controller.pause().stop().destroy();
        PubNubHelper.unsubscribeAll(null);
        TestSteps.tearDown();
    }

    /**
     * Reads a group's messages back through the getMessagesAndRemoves cloud function; the casts
     * assume a map result whose "messages" entry is a list, and they throw ClassCastException
     * otherwise.
     */
    private static List<?> serverMessages(String dialogueId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        return (List<?>) ((Map<?, ?>) ParseCloud.callFunction("getMessagesAndRemoves", params)).get("messages");
    }

    @Test
    public void aTypedMessageReachesTheServerAndComesBackOverPubNub() throws Exception {
        PubNubHelper.unsubscribeAll(null); // a fresh process has no client left by an earlier test
        // A base-36 nanoTime suffix makes the user name and group name unique per run on the
        // shared server, e.g. 1234567 gives "qglj".
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser user = TestSteps.signUp("chat" + tag);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "group " + tag);
        ParseObject group = (ParseObject) ParseCloud.callFunction("createGroupChat", params);
        // A bare Activity serves as the context and as the screen openDialogue starts from, so the
        // started intent can be read back from its shadow below.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setCurrentUser(user, list);
        // Only one group is passed in, so saved.get(0) below is that group's SDialogue.
        List<SDialogue> saved = DBHelper.getInstance(list).saveDialogues(Collections.singletonList(group), user.getObjectId(), false, true);

        // The chat list opens the group; the chat screen subscribes to its PubNub channel.
        Utils.openDialogue(saved.get(0), list);
        // Robolectric does not launch started activities, so the intent is taken from the shadow
        // and built into the chat screen by hand.
        Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        ConversationActivity chat = controller.get();
        // The real sleep lets the PubNub subscription finish off the main thread, and idling the
        // looper runs what it posted; the counter read next is the baseline, so deliveries before
        // the send are not counted.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        int delivered = MessageBusStatHelper.getPubNubCount();

        String text = "hello from the chat screen " + tag;
        ((EditText) chat.findViewById(2131362311)).setText(text);
        ((ImageView) chat.findViewById(2131362533)).performClick();

        // Polls for up to 15 seconds, sleeping 100 ms and draining the main looper on each pass,
        // until the PubNub counter moves off the baseline; on timeout the loop just ends and the
        // assertions below fail.
        long end = System.currentTimeMillis() + 15000;
        while (MessageBusStatHelper.getPubNubCount() == delivered && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        List<?> onServer = serverMessages(group.getObjectId());
        assertEquals(1, onServer.size());
        assertEquals(text, ((ParseObject) onServer.get(0)).getString("message"));
        // Exactly one delivery more than the baseline, so the message came back over PubNub once
        // and not twice.
        assertEquals(delivered + 1, MessageBusStatHelper.getPubNubCount());
        // The first of up to five recent messages in the local store must carry the sent text.
        assertTrue(DBHelper.getInstance(chat).getRecentMessages(group.getObjectId(), 5).get(0).getText().equals(text));
    }

    @Test
    public void aPrivateNotificationWithAnAvatarMarksTheStoredChatReady() throws Exception {
        ParseUser user = TestSteps.signUp("gifted" + Long.toString(System.nanoTime(), 36));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setCurrentUser(user, null);
        DBHelper db = DBHelper.getInstance(screen);
        // Built from the user's id, so the chat id is unique on each run.
        String chatId = "p" + user.getObjectId();
        db.saveDialogue(new SDialogue(chatId, user.getObjectId(), "bob", "hi", "Bob", false, true, new Date(), "me", new Date(), 1L, 0), user.getObjectId());

        Utils.handleIncomingMessage(JsonParser.parseString("{\"gift\":\"rose\",\"type\":\"private_notification\",\"dialogueId\":\"" + chatId
                + "\",\"senderId\":\"bob\",\"title\":\"Bob\",\"message\":\"a rose\",\"avatar\":7}").getAsJsonObject(), screen, chatId, true);

        // The handling may finish off the main thread, so the test polls for up to 10 seconds
        // until the stored founder status leaves 0, then requires it to be exactly 1.
        TestSteps.idleUntil(() -> db.getDialogues(chatId, user.getObjectId()).get(0).getFounderStatus() != 0, 10000);
        assertEquals(1, db.getDialogues(chatId, user.getObjectId()).get(0).getFounderStatus());
    }
}
