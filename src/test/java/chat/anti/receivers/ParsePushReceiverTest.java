/*
 * Feeds chat pushes to the app's receivers and reads the notifications they post. The alert is
 * split at its first ':' into title and text. One path is a Parse push with no user signed in.
 * Another is a GCM message that GcmReceiver hands on to MyGcmListenerService while the main screen
 * is open. A third checks that a push arriving while the registration screen is in front posts
 * nothing, and that one arriving after that screen pauses is shown.
 */
package chat.anti.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.RegOne;
import chat.anti.helpers.Utils;

/**
 * A chat push becomes a notification whose title is the sender's name before the first ':' of the
 * alert and whose text is the rest: a Parse push in a process it starts, and a GCM message while
 * the main screen is open (needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ParsePushReceiverTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /**
     * Waits up to 10000 ms for a first notification and returns it. If none appears, get(0)
     * throws, so the test fails here rather than on a null.
     */
    private static Notification shown(Context context) throws InterruptedException {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        TestSteps.idleUntil(() -> !notifications.getAllNotifications().isEmpty(), 10000);
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void parsePushIsShownOnAFreshStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        // "Ann: see you at eight" should give title "Ann" and text "see you at eight", with the
        // space after the colon dropped.
        push.putExtra("com.parse.Data", "{\"alert\":\"Ann: see you at eight\",\"avatar\":3,\"dialogueId\":\"d1x2y3\"}");

        // No user is made current, which matches a process the push itself has just started.
        new ParsePushReceiver().onReceive(context, push);

        Notification notification = shown(context);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("see you at eight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void gcmMessageIsShownWithTheMainScreenOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ParseUser user = TestSteps.signUp("push" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);
        // The main screen is set up before the message, so the app is running in the foreground
        // when the GCM message arrives.
        Robolectric.buildActivity(MainSliderActivity.class).setup();
        ShadowLooper.idleMainLooper();

        // GCM extras are flat strings, avatar included, unlike the JSON string that a Parse push
        // carries.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("alert", "Bob: on my way");
        message.putExtra("dialogueId", "d4x5y6");
        message.putExtra("avatar", "2");
        new GcmReceiver().onReceive(context, message);
        // Robolectric records started services rather than running them, so the test takes the
        // intent GcmReceiver started and runs the listener service with it itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1 stand for one ordinary start request.
        Robolectric.buildService(MyGcmListenerService.class, started).create().startCommand(0, 1);

        Notification notification = shown(context);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("on my way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void noPushIsShownWhileRegistering() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        push.putExtra("com.parse.Data", "{\"alert\":\"Cy: welcome\",\"avatar\":1,\"dialogueId\":\"d7x8y9\"}");
        // setup() brings RegOne to the resumed state, so the registration screen is in front when
        // the first push arrives.
        ActivityController<RegOne> registration = Robolectric.buildActivity(RegOne.class).setup();

        new ParsePushReceiver().onReceive(context, push);
        // The pause and the idle give any late, off-thread posting time to appear, so the empty
        // check below is meaningful and not a race.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // Pausing registration should lift the suppression. The same intent is reused with a new
        // payload, so only the screen state differs from the first attempt.
        registration.pause();
        push.putExtra("com.parse.Data", "{\"alert\":\"Dee: hi\",\"avatar\":1,\"dialogueId\":\"d8x9y0\"}");
        new ParsePushReceiver().onReceive(context, push);
        assertEquals("Dee", shown(context).extras.getString(Notification.EXTRA_TITLE));
    }
}
