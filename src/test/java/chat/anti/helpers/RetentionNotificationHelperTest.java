package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.repositories.PrefsRepository;

/**
 * The retention notification is set to repeat every 24 hours when a chat is opened, the first
 * install check every ten minutes, and no retention alarm is set once more than four retention
 * notifications were shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class RetentionNotificationHelperTest {

    @Test
    public void retentionRepeatsDailyUntilFiveWereShown() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        RetentionNotificationHelper.getInstallDate(context);
        assertEquals(600000L, retentionAlarm(alarms).interval);

        RetentionNotificationHelper.onChatOpened(context);
        assertEquals(24 * AlarmManager.INTERVAL_HOUR, retentionAlarm(alarms).interval);
        assertEquals("retention", PrefsRepository.getInstance().getScheduledType());

        for (int i = 0; i < 5; i++) {
            PrefsRepository.getInstance().increaseRetentionCount();
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(retentionAlarm(alarms).operation);
        RetentionNotificationHelper.scheduleNotification(context, "again", "retention", 24);
        assertNull(retentionAlarm(alarms));
    }

    /** The app's start also schedules other alarms; this is the one RetentionNotificationReceiver gets. */
    private static ShadowAlarmManager.ScheduledAlarm retentionAlarm(ShadowAlarmManager alarms) {
        return TestSteps.broadcastAlarm(alarms);
    }
}
