/*
 * Robolectric tests that MainFragment and TopChatsFragment list a group the current user created
 * on the server. signUpWithGroup signs up a user, makes that user current and creates one group,
 * public or not, returning its title. host attaches a fragment to a bare FragmentActivity.
 * waitForTitle then polls the fragment's list until some row carries that title.
 */
package chat.anti.fragments;

import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

/**
 * The chat list and the top chats list show the user's dialogues from the Parse stand-in of
 * stubs/, as the main screen hosts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatListsTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    private static String signUpWithGroup(String tag, boolean isPublic) throws Exception {
        ParseUser user = TestSteps.signUp("lists" + tag, "age", 25);
        Utils.setCurrentUser(user, null);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Group " + tag);
        // The top chats test passes true here; the chat list test uses a non-public group.
        params.put("public", isPublic);
        ParseCloud.callFunction("createGroupChat", params);
        return "Group " + tag;
    }

    private static <T extends Fragment> T host(T fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view and list exist as soon as
        // host returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Polls for up to 20 seconds, and each pass advances the main looper's clock by 100 ms so
     * delayed posts run. It scans the adapter's items as SDialogue objects, then sleeps 50 ms of
     * real time for background loads. It returns false on timeout and true on the first matching
     * title.
     */
    private static boolean waitForTitle(ListView list, String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (title.equals(((SDialogue) adapter.getItem(i)).getTitle())) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void chatListShowsTheGroupTheUserMadeOnTheServer() throws Exception {
        String title = signUpWithGroup(Long.toString(System.nanoTime(), 36), false);

        MainFragment fragment = host(new MainFragment());

        assertTrue(waitForTitle(fragment.getListView(), title));
    }

    @Test
    public void topChatsShowThePublicGroupsFromGetTopChats() throws Exception {
        String title = signUpWithGroup(Long.toString(System.nanoTime(), 36), true);

        TopChatsFragment fragment = host(new TopChatsFragment());
        // The top chats list is marked visible before the wait, and the test relies on that for
        // the list to load.
        fragment.setUserVisibleHint(true);

        assertTrue(waitForTitle(fragment.getListView(), title));
    }
}
