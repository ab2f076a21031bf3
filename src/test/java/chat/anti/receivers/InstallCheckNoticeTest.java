/*
 * Takes the intent of the install-check alarm scheduled at the app's start and delivers it
 * straight to RetentionNotificationReceiver instead of waiting for the alarm. The test checks the
 * notice's text and that tapping it opens RegOne with the retention flag. It also checks that the
 * alarm now scheduled is the repeated install check.
 */
package chat.anti.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.RegOne;

/**
 * The install check set at the first start, when its alarm goes off, shows a notice that opens
 * registration and sets the repeated check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class InstallCheckNoticeTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void installCheckShowsANoticeThatOpensRegistration() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The saved intent is what the alarm would deliver when it goes off, so passing it on
        // reproduces the alarm firing.
        Intent fired = shadowOf(TestSteps.broadcastAlarm(alarms).operation).getSavedIntent();

        new RetentionNotificationReceiver().onReceive(context, fired);

        // The first shown notification is taken as the notice; it is the only one this test
        // causes.
        Notification notice = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(context.getString(R.string.reg_install_message),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(RegOne.class.getName(), open.getComponent().getClassName());
        // The extra lets RegOne tell that it was opened from this notice.
        assertTrue(open.getBooleanExtra("retention_notification", false));
        // After the receiver runs, the alarm found is the new one, whose type changed from
        // "install_check" to "install_check_repeated".
        assertEquals("install_check_repeated",
                shadowOf(TestSteps.broadcastAlarm(alarms).operation).getSavedIntent().getStringExtra("type"));
    }
}
