/*
 * Shows a notification for dialogue d1 through NotificationHelperKt.showNotificationSimple, then
 * waits for it to reach the shadowed NotificationManager. The test checks that DBHelper holds one
 * stored line for d1. It then fires the notification's delete intent and checks that the stored
 * lines for d1 are gone.
 */
package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import chat.anti.MainApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class NotificationHelperKtTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void dismissingTheNotificationClearsTheDialoguesStoredLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        DBHelper db = DBHelper.getInstance(app);

        NotificationHelperKt.showNotificationSimple(app, "Chat", "hello", "d1", -1, 0, null,
                false, false, false, true, true, false);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The notification is posted asynchronously, so the test polls up to 200 times with 25 ms
        // sleeps, about five seconds, idling the main looper each round.
        for (int i = 0; i < 200 && shown.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            shown = shadowOf(manager).getAllNotifications();
        }
        assertEquals(1, shown.size());
        assertEquals(1, db.getNotificationObjects("d1").size());

        Notification notification = shown.get(0);
        assertNotNull(notification.deleteIntent);
        // Sending the delete intent is what the system does when the user dismisses the
        // notification; idling the looper lets the resulting broadcast run before the check.
        notification.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(db.getNotificationObjects("d1").isEmpty());
    }
}
