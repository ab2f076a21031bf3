/*
 * Builds the ban entirely through cloud functions before any screen opens. A moderator creates a
 * public group, a second user joins it, and the moderator logs back in to ban that user. The
 * banned user then logs in again. The chat is opened the way the app opens it: the group is saved
 * in the local database and then handed to Utils.openDialogue. Sending a message must start the
 * ban screen, whose buttons are then exercised in turn.
 */
package chat.anti.activities;

import static chat.anti.TestSteps.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.conversation.ConversationActivity;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

/**
 * A user banned in a group who writes there gets the ban screen: its reason and remaining time
 * from banInfo, an appeal that opens the private chat with the moderator, and a dismiss that
 * closes the screen (Parse stand-in of stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class BanScreenTest {

    /**
     * Kept in a field so tearDown can close the chat even when an assertion fails partway through.
     */
    private ActivityController<ConversationActivity> chat;

    @After
    public void tearDown() {
        // Moves the chat through pause, stop and destroy in lifecycle order before the PubNub
        // clients are dropped.
        if (chat != null) chat.pause().stop().destroy();
        PubNubHelper.unsubscribeAll(null);
        TestSteps.tearDown();
    }

    @Test
    public void aBannedUserWhoWritesSeesTheBanScreenAppealsAndDismissesIt() throws Exception {
        // Drops any PubNub clients an earlier test left behind, so this chat starts with fresh
        // ones.
        PubNubHelper.unsubscribeAll(null);
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser moderator = signUp("mod" + tag);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "group " + tag);
        params.put("public", true);
        ParseObject group = (ParseObject) ParseCloud.callFunction("createGroupChat", params);
        ParseUser user = signUp("banned" + tag);
        // Clears the group creation fields so the join call carries only dialogueId.
        params.clear();
        params.put("dialogueId", group.getObjectId());
        ParseCloud.callFunction("v2:chat.join", params);
        // BanUser acts for the current session, so the moderator logs back in. The params still
        // hold dialogueId, so the ban applies to this group.
        ParseUser.logIn("mod" + tag, "secret");
        params.put("blockedId", user.getObjectId());
        params.put("reason", "spam");
        ParseCloud.callFunction("BanUser", params);
        // Logs the banned user in again and keeps the fresh user object that logIn returns.
        user = ParseUser.logIn("banned" + tag, "secret");

        // A bare activity serves as the launching screen, so the intent that openDialogue starts
        // can be read from its shadow.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setCurrentUser(user, list);
        // saveDialogues turns the ParseObject group into the SDialogue that openDialogue needs,
        // stored under this user's id.
        List<SDialogue> saved = DBHelper.getInstance(list).saveDialogues(Collections.singletonList(group), user.getObjectId(), false, true);
        Utils.openDialogue(saved.get(0), list);
        chat = Robolectric.buildActivity(ConversationActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        ((EditText) chat.get().findViewById(2131362311)).setText("hello " + tag);
        ((ImageView) chat.get().findViewById(2131362533)).performClick();
        // Waits up to 15 s for the chat to start BanActivity; a null result means the message went
        // through without a ban.
        Intent banScreen = TestSteps.waitForStart(chat.get(), BanActivity.class, 15000);
        assertNotNull(banScreen);

        BanActivity ban = Robolectric.buildActivity(BanActivity.class, banScreen).setup().get();
        View appeal = ban.findViewById(R.id.contest_button);
        // The appeal button turns visible only once the ban details are loaded, so the test polls
        // up to about 200 × 50 ms before reading the message.
        for (int i = 0; i < 200 && appeal.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        String message = ((TextView) ban.findViewById(R.id.banned_message)).getText().toString();
        assertTrue(message, message.contains(ban.getString(R.string.reason_spam)));
        // A ban issued moments earlier shows 23 hours still to run.
        assertTrue(message, message.contains("23 " + ban.getString(R.string.hours)));

        appeal.performClick();
        Intent appealChat = TestSteps.waitForStart(ban, ConversationActivity.class, 15000);
        assertNotNull(appealChat);
        // The appeal opens a private chat whose guest is the moderator who issued the ban.
        assertEquals(1, appealChat.getIntExtra("private", 0));
        assertEquals(moderator.getObjectId(), appealChat.getStringExtra("guestId"));

        ban.findViewById(R.id.dismiss_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ban.isFinishing());
    }
}
