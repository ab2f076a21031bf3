/*
 * Finds the repeating service alarm that the app's start schedules and runs its intent as the
 * system would. Before each run, last_run is moved a set number of days into the past. The test
 * then polls the current installation until its channels are exactly the expected one: 3 days
 * gives hr24to7d, 9 days gives d7andmore. The second run starts from the channel the first left
 * behind, so it also checks the move from one channel to the other.
 */
package chat.anti.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Collections;
import java.util.List;

import chat.anti.MainApplication;

/**
 * The app's start schedules the inactivity check: when the system runs it, a device last run
 * 3 days ago joins the push channel hr24to7d, and one last run 9 days ago moves to d7andmore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AppRunCheckScheduleTest {

    /**
     * 86,400,000 ms. Multiplying by a day count is done in long, so 9 days gives 777,600,000 ms
     * without overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    /** Runs the scheduled task as the system does when its alarm goes off. */
    private static List<?> runScheduledCheck(Intent task, long daysSinceLastRun, String joined) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With 3 days, last_run is set to 259,200,000 ms before now.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_run", System.currentTimeMillis() - daysSinceLastRun * DAY).commit();
        Robolectric.buildService(AppRunCheckService.class, task).create().startCommand(0, 1);
        // Polls for up to 10 seconds after starting the service.
        long end = System.currentTimeMillis() + 10000;
        List<?> channels = Collections.emptyList();
        // Equality with a one-element list means a list that still holds the previous channel, or
        // holds extra channels, keeps the loop waiting.
        while (!channels.equals(Collections.singletonList(joined)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            List<?> current = ParseInstallation.getCurrentInstallation().getList("channels");
            // Before anything is saved the channel list can be null, so the last seen value is
            // kept.
            channels = current == null ? channels : current;
        }
        // Returns whatever was last seen even on timeout, so the caller's assert shows the actual
        // channels.
        return channels;
    }

    @Test
    public void scheduledCheckMovesTheDeviceBetweenInactivityChannels() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        Intent task = null;
        // Each service alarm found must repeat daily. If there are several, the last one's intent
        // is used.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ShadowPendingIntent operation = shadowOf(alarm.operation);
            if (operation.isServiceIntent()) {
                task = operation.getSavedIntent();
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            }
        }
        // Fails if the app's start scheduled no service alarm at all.
        assertNotNull(task);
        assertEquals(AppRunCheckService.class.getName(), task.getComponent().getClassName());

        // Order matters: the 9-day run below expects exactly one channel, so hr24to7d must be
        // dropped, not just d7andmore added.
        assertEquals(Collections.singletonList("hr24to7d"), runScheduledCheck(task, 3, "hr24to7d"));
        assertEquals(Collections.singletonList("d7andmore"), runScheduledCheck(task, 9, "d7andmore"));
    }
}
