/*
 * Sends ACTION_MY_PACKAGE_REPLACED straight to OnUpgradeReceiver and checks three effects: one
 * process exit with status 0, a saved_version preference equal to the running version code, and
 * FINISH_MSACTIVITY as the last broadcast sent. The exit is trapped, so the receiver can end "the
 * process" without ending the test run.
 */
package chat.anti.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;

/** After an upgrade the app stores its new version, closes its screens and ends its process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class OnUpgradeReceiverTest {

    @After
    public void tearDown() {
        // allowExit restores normal exits before the shared teardown, so later tests are not left
        // with a trapped exit.
        TestSteps.allowExit();
        TestSteps.tearDown();
    }

    @Test
    public void anUpgradeStoresTheVersionClosesTheScreensAndEndsTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // Collects the status of each exit attempt instead of letting it stop the JVM.
        List<Integer> exits = TestSteps.trapExit();

        new OnUpgradeReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        // Exactly one exit is expected, with status 0.
        assertEquals(List.of(0), exits);
        assertEquals(Utils.getVersionCode(context), context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("saved_version", 0));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so broadcasts sent earlier during the upgrade do not
        // affect the result.
        assertEquals("chat.anti.FINISH_MSACTIVITY", sent.get(sent.size() - 1).getAction());
    }
}
