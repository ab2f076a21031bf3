package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.helpers.Utils;
import chat.anti.receivers.RetentionNotificationReceiver;

/**
 * The install check set at the first start stops once sign-up ends with the e-mail step (needs the
 * stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SignUpEndTest {

    @After
    public void tearDown() {
        Utils.setCurrentUser(null, null);
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    private static int installChecks(ShadowAlarmManager alarms) {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && RetentionNotificationReceiver.class.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void finishingSignUpStopsTheInstallCheck() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, installChecks(alarms));
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser user = new ParseUser();
        user.setUsername("reg" + tag);
        user.setPassword("secret");
        user.signUp();
        Utils.setCurrentUser(user, null);

        RegFive screen = Robolectric.buildActivity(RegFive.class).setup().get();
        ((EditText) screen.findViewById(R.id.emailField)).setText("reg" + tag + "@example.com");
        screen.findViewById(R.id.doneButton).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (installChecks(alarms) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, installChecks(alarms));
    }
}
