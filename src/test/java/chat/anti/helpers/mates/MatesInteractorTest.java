/*
 * Signs up two users whose names share a random suffix and has the one signed up last request the
 * other as a mate. It then logs in as the asked user, accepts, and checks isPaired and fetchMates.
 * Each step's callback sets an AtomicReference, and waitFor pumps until it is set. tearDown logs
 * out so no session reaches the next test.
 */
package chat.anti.helpers.mates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import kotlin.Unit;

/**
 * One user asks another to be mates and the other accepts, through the Parse stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MatesInteractorTest {

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    private static String signUp(String name) throws Exception {
        return TestSteps.signUp(name).getObjectId();
    }

    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        TestSteps.idleUntil(() -> result.get() != null, 10000);
    }

    @Test
    public void requestedMateIsPairedOnceAccepted() throws Exception {
        // The base-36 nanoTime suffix makes the user names differ on every run, so repeated runs
        // do not clash with users created earlier.
        String tag = Long.toString(System.nanoTime(), 36);
        String asked = signUp("mateb" + tag);
        String asking = signUp("matea" + tag);

        AtomicReference<Boolean> requested = new AtomicReference<>();
        // The request is made right after the asking user signs up, with no explicit login; the
        // Kotlin callback has to return Unit.INSTANCE.
        MatesInteractor.INSTANCE.requestMate(asked, () -> { requested.set(true); return Unit.INSTANCE; });
        waitFor(requested);
        assertEquals(Boolean.TRUE, requested.get());

        ParseUser.logIn("mateb" + tag, "secret");
        // Before acceptance the asked user is not paired with the asking one.
        assertFalse(MatesInteractor.INSTANCE.isPaired(asking));
        AtomicReference<Boolean> accepted = new AtomicReference<>();
        MatesInteractor.INSTANCE.acceptMate(asking, () -> { accepted.set(true); return Unit.INSTANCE; });
        waitFor(accepted);
        assertEquals(Boolean.TRUE, accepted.get());

        assertTrue(MatesInteractor.INSTANCE.isPaired(asking));
        AtomicReference<MateResponse> list = new AtomicReference<>();
        MatesInteractor.INSTANCE.fetchMates((response, mates) -> { list.set(response); return Unit.INSTANCE; });
        waitFor(list);
        // The paired list's first entry must be the asking user, with the name given at sign-up.
        assertEquals(asking, list.get().getPaired().get(0).getUserId());
        assertEquals("matea" + tag, list.get().getPaired().get(0).getName());
    }
}
