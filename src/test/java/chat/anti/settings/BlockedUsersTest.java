/*
 * Checks the blocked users screen against the server. Two fresh users are signed up and the
 * second, left as current, blocks the first through a cloud call. BlockedUsersActivity must then
 * show the blocked name with only the Unblock button visible. Clicking it must bring the server's
 * block count to 0 and show the row's block button again.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;

/**
 * Security → Blocked users lists a user blocked on the server under their name, with one button,
 * "Unblock", which unblocks them on the server (needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class BlockedUsersTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /**
     * Each call replaces the current user, so whoever signs up last is the one acting in later
     * calls.
     */
    private static String signUp(String name) throws Exception {
        ParseUser user = TestSteps.signUp(name);
        Utils.setCurrentUser(user, null);
        return user.getObjectId();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        TestSteps.idleUntil(done, 10000);
    }

    /**
     * Counts the current user's blocks as the server reports them.
     */
    private static int serverBlocks() throws Exception {
        return ((List<?>) ParseCloud.callFunction("getBlockedUsers", new HashMap<String, Object>())).size();
    }

    @Test
    public void blockedUserIsListedByNameAndUnblockUnblocksOnTheServer() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        String other = signUp("blocked" + tag);
        // The blocker signs up second so it is current when BlockPrivate runs.
        signUp("blocker" + tag);
        ParseCloud.callFunction("BlockPrivate", new HashMap<String, Object>(Collections.singletonMap("blockedId", other)));

        BlockedUsersActivity activity = Robolectric.buildActivity(BlockedUsersActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.screen_list);
        // Waits for the first row to show the expected name, not just for a row to exist.
        waitUntil(() -> list.getChildCount() > 0
                && ("blocked" + tag).contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.blocked_user_name)).getText()));
        View row = list.getChildAt(0);
        assertEquals("blocked" + tag, ((TextView) row.findViewById(R.id.blocked_user_name)).getText().toString());
        Button unblock = row.findViewById(R.id.from_blocked);
        assertEquals("Unblock", unblock.getText().toString());
        // While the user is blocked, the row's block button is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.to_blocked).getVisibility());

        unblock.performClick();
        // A failing server call counts as not done, so polling continues until the limit.
        waitUntil(() -> {
            try {
                return serverBlocks() == 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(0, serverBlocks());
        // The same row view is checked after unblocking, and its block button must now be visible.
        assertTrue(row.findViewById(R.id.to_blocked).getVisibility() == View.VISIBLE);
    }
}
