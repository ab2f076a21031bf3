/*
 * Starts the app through AppStart.launch from a fresh state and expects the first screen that
 * waits for the user to be RegOne with the username field visible. ParseConfigTestAccess.destroy
 * runs after the test.
 */
package chat.anti.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chat.anti.R;
import com.parse.ParseConfigTestAccess;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void freshInstallStartsAtTheUsernameScreen() throws Exception {
        Activity screen = AppStart.launch();

        assertEquals("chat.anti.activities.RegOne", screen.getClass().getName());
        assertTrue(screen.findViewById(R.id.usernameInput).isShown());
    }
}
