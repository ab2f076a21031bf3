package chat.anti.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import chat.anti.MainApplication;
import chat.anti.helpers.Utils;

/**
 * A Parse push ("com.parse.Data" JSON) becomes a notification whose title is the sender's name
 * before the first ':' of the alert and whose text is the rest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ParsePushReceiverTest {

    @Test
    public void pushAlertIsShownUnderTheSendersName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Utils.currentScreen = "none";
        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        push.putExtra("com.parse.Data", "{\"alert\":\"Ann: see you at eight\",\"avatar\":3,\"dialogueId\":\"d1x2y3\"}");

        new ParsePushReceiver().onReceive(context, push);

        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + 10000;
        while (notifications.getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("see you at eight", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
