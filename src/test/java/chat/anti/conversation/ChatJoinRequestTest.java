/*
 * Checks that a user who is not a member of a closed group sees the join button, and that tapping
 * it adds the user to the group's members on the server. The ChatScreen helpers create the users
 * and the group and switch between users. The chat screen's controller is kept in a field so
 * tearDown can close it.
 */
package chat.anti.conversation;

import static chat.anti.conversation.ChatScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.parse.ParseConfig;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import chat.anti.MainApplication;

/** "Ask to join" in a closed group the user has not joined, shown as the server's config allows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatJoinRequestTest {

    /**
     * Held so tearDown can close the screen even when the test fails partway.
     */
    private ActivityController<ConversationActivity> controller;

    @After
    public void tearDown() throws Exception {
        close(controller);
        ChatScreen.tearDown();
    }

    @Test
    public void askingToJoinAClosedGroupMakesTheUserAMember() throws Exception {
        ParseUser visitor = signUp("visitor");
        signUp("founder");
        String groupId = createGroup("closed", false);
        // The group is created while the founder is acting; switching back to the visitor makes
        // the screen open for a non-member.
        become(visitor);
        ParseConfig.get(); // as the app's start fetches it
        controller = open(groupId, false);
        View ask = controller.get().findViewById(2131362248);
        assertEquals(View.VISIBLE, ask.getVisibility());

        ask.performClick();

        // The button hides once the join succeeds; membership is then read back from the server's
        // Dialogues row.
        assertTrue(waitFor(() -> ask.getVisibility() == View.GONE));
        List<?> members = ParseQuery.getQuery("Dialogues").get(groupId).getList("members");
        assertTrue(members.contains(visitor.getObjectId()));
    }
}
