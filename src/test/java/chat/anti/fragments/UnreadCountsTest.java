package chat.anti.fragments;

import static chat.anti.fragments.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.MainSliderActivity;
import chat.anti.conversation.ConversationActivity;
import chat.anti.helpers.PubNubHelper;
import chat.anti.objects.SDialogue;

/** Unread counts of the chat list: the server counts the messages since the user last read a chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class UnreadCountsTest {

    @After
    public void tearDown() {
        PubNubHelper.unsubscribeAll(null);
        TestSteps.tearDown();
    }

    private static Object serverUnread(String chatId) {
        try {
            return serverChats().get(chatId).get("unreadCount");
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void twoMessagesFromAnotherUserShowUnreadUntilTheChatIsOpened() throws Exception {
        PubNubHelper.unsubscribeAll(null);
        String tag = tag();
        ParseUser a = signUp("unra" + tag);
        signUp("unrb" + tag);
        String chatId = message(a.getObjectId(), "one");
        message(a.getObjectId(), "two");
        logIn("unra" + tag);
        ActivityController<MainSliderActivity> main = open();
        MainSliderActivity activity = main.get();
        String title = "unrb" + tag;

        SDialogue row = waitFor(() -> {
            SDialogue r = row(list(activity), title);
            return r != null && r.getUnreadCount() == 2 ? r : null;
        });
        assertNotNull(row);
        assertEquals(0, row.getRead());
        assertEquals(activity.getString(R.string.privates) + "(1)",
                ((TextView) activity.findViewById(R.id.privatesTab)).getText().toString());

        tap(list(activity), title);
        Intent intent = started(activity, ConversationActivity.class);
        main.pause().stop();
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        assertNotNull(waitFor(() -> Integer.valueOf(0).equals(serverUnread(chatId))));
        chat.pause().stop().destroy();
        main.restart().resume();

        assertNotNull(waitFor(() -> row(list(activity), title) != null && row(list(activity), title).getRead() == 1));
        assertEquals(activity.getString(R.string.privates),
                ((TextView) activity.findViewById(R.id.privatesTab)).getText().toString());
    }
}
