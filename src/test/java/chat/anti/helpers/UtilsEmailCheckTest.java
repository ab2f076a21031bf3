/*
 * The check helper turns which callback of Utils.validateEmailWithRetry fired into the string
 * "accepted" or "rejected", pumping until one arrives. The test runs it for a well-formed and a
 * malformed address.
 */
package chat.anti.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.interfaces.CustomCallback;

/**
 * The registration's e-mail step asks the Parse stand-in of stubs/ to validate the address; a
 * rejected address is asked about twice and then reported through onSuccess.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class UtilsEmailCheckTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    private static String check(Activity activity, String email) throws InterruptedException {
        // The callbacks only get a holder to write into, and the wait below polls it; it stays
        // null until one of them fires.
        AtomicReference<String> outcome = new AtomicReference<>();
        // onFinished is counted as accepted and onSuccess as rejected, because that is how
        // validateEmailWithRetry reports the two outcomes.
        Utils.validateEmailWithRetry(email, activity, new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                outcome.set("accepted");
            }

            @Override
            public void onSuccess(Object result) {
                outcome.set("rejected");
            }
        });
        // Waits at most 10000 ms; if neither callback fires, null is returned and the caller's
        // assertEquals fails.
        TestSteps.idleUntil(() -> outcome.get() != null, 10000);
        return outcome.get();
    }

    @Test
    public void serverAcceptsAValidAddressAndRejectsAnInvalidOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals("accepted", check(activity, "someone@example.org"));
        assertEquals("rejected", check(activity, "not an address"));
    }
}
