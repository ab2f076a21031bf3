package chat.anti.fragments;

import static chat.anti.fragments.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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

/** The main screen's Featured page: the public chats of the Parse stand-in, search and joining. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class TopChatsJoinTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    @Test
    public void featuredListsThePublicChatsASearchKeepsTheMatchAndATapOpensItToJoin() throws Exception {
        String tag = tag();
        signUp("topa" + tag);
        String cats = group("Cats " + tag, true);
        group("Dogs " + tag, true);
        signUp("topb" + tag);
        MainSliderActivity activity = open().get();

        activity.findViewById(R.id.bottomFeatured).performClick();
        ListView list = waitFor(() -> page(activity) instanceof TopChatsFragment
                && position(list(activity), "Dogs " + tag) >= 0 ? list(activity) : null);
        assertNotNull(list);
        assertTrue(position(list, "Cats " + tag) >= 0);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) dialog().findViewById(R.id.note)).setText("cats " + tag);
        ok();
        assertNotNull(waitFor(() -> rows(list).size() == 1 && position(list, "Cats " + tag) == 0));

        tap(list, "Cats " + tag);
        Intent chat = started(activity, ConversationActivity.class);
        assertEquals(cats, chat.getStringExtra("dialogueId"));
        assertTrue(chat.getBooleanExtra("from_top_chats", false));
    }
}
