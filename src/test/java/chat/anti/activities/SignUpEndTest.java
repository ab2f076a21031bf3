/*
 * Checks that the retention alarm scheduled at app start is cancelled when sign-up finishes on the
 * e-mail screen, and kept when the e-mail is refused. installChecks counts scheduled alarms that
 * target RetentionNotificationReceiver, and both tests make a new user current through Utils
 * before opening RegFive. TestSteps.tearDown runs after each test.
 */
package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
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
        // Shared cleanup from TestSteps, so nothing from one test leaks into the next.
        TestSteps.tearDown();
    }

    /**
     * Walks the shadow AlarmManager's scheduled alarms and counts those whose PendingIntent's
     * saved intent names RetentionNotificationReceiver; alarms without a PendingIntent are
     * skipped.
     */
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
        // The app's start has already scheduled exactly one install check before any sign-up.
        assertEquals(1, installChecks(alarms));
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser user = TestSteps.signUp("reg" + tag);
        // The user must be current before RegFive is built, since the screen saves the e-mail for
        // the current user.
        Utils.setCurrentUser(user, null);

        RegFive screen = Robolectric.buildActivity(RegFive.class).setup().get();
        ((EditText) screen.findViewById(R.id.emailField)).setText("reg" + tag + "@example.com");
        screen.findViewById(R.id.doneButton).performClick();
        // Idles for up to 10000 ms until the check is gone; the assertion after it fails the test
        // if time ran out first.
        TestSteps.idleUntil(() -> installChecks(alarms) <= 0, 10000);
        assertEquals(0, installChecks(alarms));
    }

    @Test
    public void anEmailTakenByAnotherUserLeavesSignUpIncomplete() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        String tag = Long.toString(System.nanoTime(), 36);
        // A first account takes the e-mail address, so the second user's attempt to use it is
        // refused by the server.
        TestSteps.signUp("first" + tag, "email", "taken" + tag + "@example.com");
        ParseUser user = TestSteps.signUp("reg" + tag);
        Utils.setCurrentUser(user, null);

        RegFive screen = Robolectric.buildActivity(RegFive.class).setup().get();
        ((EditText) screen.findViewById(R.id.emailField)).setText("taken" + tag + "@example.com");
        screen.findViewById(R.id.doneButton).performClick();
        // The condition should never become true here, so this idles for the full 5000 ms, giving
        // the screen time to cancel the alarm wrongly before the checks.
        TestSteps.idleUntil(() -> installChecks(alarms) <= 0, 5000);
        // The fetched user must still have no registrationCompleted field, and the one install
        // check must remain.
        assertNull(user.fetch().get("registrationCompleted"));
        assertEquals(1, installChecks(alarms));
    }
}
