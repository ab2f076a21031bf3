/*
 * Checks that starting MyInstanceIDListener with a token-refresh intent leads to the current
 * installation being saved on the backend with a device token and push type "gcm". The test waits
 * until the installation has an object id and no unsaved changes, with 10000 as the wait limit.
 * tearDown clears Parse config state between tests.
 */
package chat.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import chat.anti.helpers.MyInstanceIDListener;

/** Needs the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PushTokenManagerTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void refreshedTokenIsSavedOnTheInstallation() throws Exception {
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID");
        // Creates the service and delivers the intent through startCommand with flags 0 and start
        // id 1.
        Robolectric.buildService(MyInstanceIDListener.class, refresh).create().startCommand(0, 1);

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // An object id plus no dirty fields means the save reached the server with nothing
        // pending.
        TestSteps.idleUntil(() -> installation.getObjectId() != null && !installation.isDirty(), 10000);

        assertNotNull(installation.getObjectId());
        assertNotNull(installation.getString("deviceToken"));
        assertEquals("gcm", installation.getString("pushType"));
    }
}
