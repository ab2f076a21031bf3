/*
 * Checks that the app's start enabled the BootReceiver component. It then cancels the
 * install-check alarm and hands the receiver ACTION_BOOT_COMPLETED directly. Finally it checks
 * that an alarm was set again with a 600000 ms interval and the type "install_check".
 */
package chat.anti.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import chat.anti.MainApplication;
import chat.anti.TestSteps;

/**
 * The first start's install check enables the boot receiver, and after a reboot (which clears
 * alarms) the receiver sets the install check again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class BootReceiverTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void bootSetsTheInstallCheckAgain() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));
        // Cancelling the alarm set at start means the alarm found after onReceive can only have
        // come from the receiver.
        alarmManager.cancel(TestSteps.broadcastAlarm(alarms).operation);

        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm again = TestSteps.broadcastAlarm(alarms);
        // 600000 ms is ten minutes, the same interval the first start uses for the install check.
        assertEquals(600000L, again.interval);
        assertEquals("install_check", shadowOf(again.operation).getSavedIntent().getStringExtra("type"));
    }
}
