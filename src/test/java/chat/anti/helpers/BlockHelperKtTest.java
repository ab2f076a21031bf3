package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.parse.ParseCloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.interfaces.CustomCallback;

/** Needs the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class BlockHelperKtTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    private static String signUp(String name) throws Exception {
        return TestSteps.signUp(name).getObjectId();
    }

    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        TestSteps.idleUntil(() -> result.get() != null, 10000);
    }

    private static CustomCallback finished(final AtomicReference<Object> done) {
        return new CustomCallback() {
            @Override
            public void onFinished(Object object) {
                done.set(object);
            }
        };
    }

    private static int serverBlocks() throws Exception {
        return ((List<?>) ParseCloud.callFunction("getBlockedUsers", new HashMap<String, Object>())).size();
    }

    @Test
    public void blockAndUnblockReachTheServerAndTheLocalStore() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        String other = signUp("blocked" + tag);
        String me = signUp("blocker" + tag);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHelper db = DBHelper.getInstance(activity);

        AtomicReference<Object> blocked = new AtomicReference<>();
        BlockHelperKt.blockUser(other, activity, finished(blocked));
        waitFor(blocked);
        assertEquals("", blocked.get());
        assertTrue(db.getBlockedUserIds(me).contains(other));
        assertEquals(1, serverBlocks());

        AtomicReference<Object> unblocked = new AtomicReference<>();
        BlockHelperKt.unblockUser(other, activity, finished(unblocked));
        waitFor(unblocked);
        ShadowLooper.idleMainLooper();
        assertEquals("", unblocked.get());
        assertFalse(db.getBlockedUserIds(me).contains(other));
        assertEquals(0, serverBlocks());
    }

    @Test
    public void aBlockTheServerAcceptsReportsNoFailure() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        String other = signUp("blocked" + tag);
        signUp("blocker" + tag);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new CopyOnWriteArrayList<>();

        BlockHelperKt.blockUser(other, activity, new CustomCallback() {
            @Override
            public void onFinished(Object object) {
                calls.add("finished");
            }

            @Override
            public void onFailure(Object object) {
                calls.add("failure");
            }
        });
        TestSteps.idleUntil(() -> calls.contains("finished"), 10000);
        TestSteps.idle(300);

        assertEquals(List.of("finished"), calls);
    }
}
