/*
 * Checks that a push notification for a chat leads to that chat. A public group is created on the
 * server for a new user, so its id is real but not yet stored on the device. A Parse push naming
 * the group is fed to ParsePushReceiver, and the test waits for the notification. It then replays
 * the notification's tap intent into MainSliderActivity and expects a ConversationActivity start
 * that carries the same dialogueId.
 */
package chat.anti.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.activities.MainSliderActivity;
import chat.anti.conversation.ConversationActivity;
import chat.anti.helpers.Utils;

/**
 * Tapping a chat's push notification opens the main screen, which opens that chat (fetched from
 * the server, as it is not stored yet; needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class NotificationTapTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    @Test
    public void tappingTheNotificationOpensTheChat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The nano clock in base 36 gives each run its own user and group names, so repeated runs
        // against the same server do not collide with existing accounts.
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser user = TestSteps.signUp("tap" + tag, "age", 25);
        // Making the new user current gives the following cloud call a session to run under.
        Utils.setCurrentUser(user, null);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Group " + tag);
        params.put("public", true);
        String dialogueId = ((ParseObject) ParseCloud.callFunction("createGroupChat", params)).getObjectId();

        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        // The payload names the group just created, so the chat has to be fetched before it can be
        // opened.
        push.putExtra("com.parse.Data", "{\"alert\":\"Ann: come in\",\"avatar\":3,\"dialogueId\":\"" + dialogueId + "\"}");
        new ParsePushReceiver().onReceive(context, push);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification may be posted after onReceive returns, so the test waits for it, with a
        // limit of 10000 ms.
        TestSteps.idleUntil(() -> !notifications.getAllNotifications().isEmpty(), 10000);
        Notification notification = notifications.getAllNotifications().get(0);

        // The saved intent inside the notification's PendingIntent is exactly what a tap would
        // send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainSliderActivity.class.getName(), tap.getComponent().getClassName());
        // Building the main screen from the tap intent replays the tap.
        MainSliderActivity main = Robolectric.buildActivity(MainSliderActivity.class, tap).setup().get();
        // Gives the started intent, or null if the conversation did not start within 10000 ms.
        Intent chat = TestSteps.waitForStart(main, ConversationActivity.class, 10000);
        assertNotNull(chat);
        assertEquals(dialogueId, chat.getStringExtra("dialogueId"));
    }
}
