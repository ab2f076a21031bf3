/*
 * Clears the debuggable flag on the application info and resets InitializeHelper's two static
 * registration flags before AppStart.launch. It then expects RegOne with the username field
 * visible. ParseConfigTestAccess.destroy runs after the test.
 */
package chat.anti.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chat.anti.InitializeHelper;
import chat.anti.R;

/** On a build that is not debuggable, registration is offered as the server's config says (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class ReleaseBuildRegistrationTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void releaseStartShowsRegistration() throws Exception {
        // Clearing FLAG_DEBUGGABLE must happen before launch so the start takes the non-debuggable
        // path.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        InitializeHelper.newRegEnabled = false; // as in a fresh process
        InitializeHelper.newRegOnly = false;

        Activity screen = AppStart.launch();

        assertEquals("chat.anti.activities.RegOne", screen.getClass().getName());
        assertTrue(screen.findViewById(R.id.usernameInput).isShown());
    }
}
