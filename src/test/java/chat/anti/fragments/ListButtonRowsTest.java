package chat.anti.fragments;

import static chat.anti.fragments.MainScreen.*;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.MainSliderActivity;
import chat.anti.conversation.ConversationActivity;

/** The chat list's own "Random chat" and "Explore" rows, and Contacts' Random chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ListButtonRowsTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    private static MainSliderActivity openWithAnotherUser() throws Exception {
        String tag = tag();
        signUp("rndb" + tag);
        signUp("rnda" + tag);
        MainSliderActivity activity = open().get();
        String random = activity.getString(R.string.send_randoms);
        assertNotNull(waitFor(() -> position(list(activity), random) >= 0));
        return activity;
    }

    /** The random chat the server started is the chat that opens. */
    private static void assertRandomChatOpens(MainSliderActivity activity) throws Exception {
        Intent chat = started(activity, ConversationActivity.class);
        assertNotNull(chat);
        String chatId = chat.getStringExtra("dialogueId");
        assertNotEquals(activity.getString(R.string.send_randoms), chatId);
        assertTrue(serverChats().containsKey(chatId));
    }

    @Test
    public void randomChatRowStartsARandomChat() throws Exception {
        MainSliderActivity activity = openWithAnotherUser();

        tap(list(activity), activity.getString(R.string.send_randoms));

        assertRandomChatOpens(activity);
    }

    @Test
    public void exploreRowShowsTheFeaturedPage() throws Exception {
        MainSliderActivity activity = openWithAnotherUser();

        tap(list(activity), activity.getString(R.string.explore));

        assertNotNull(waitFor(() -> page(activity) instanceof TopChatsFragment));
    }

    @Test
    public void contactsRandomChatStartsARandomChat() throws Exception {
        MainSliderActivity activity = openWithAnotherUser();

        activity.findViewById(R.id.bottomProfile).performClick();
        assertNotNull(waitFor(() -> activity.findViewById(R.id.random_chat)));
        activity.findViewById(R.id.random_chat).performClick();

        assertRandomChatOpens(activity);
    }
}
