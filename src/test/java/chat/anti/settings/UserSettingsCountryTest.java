/*
 * countryShownWithNetwork sets the network country ISO on the shadow TelephonyManager, builds a
 * new UserSettings screen, and returns the trimmed text of countryEditText. The ISO has to be set
 * before the activity is built so the screen sees it when created. A signed-up current user is set
 * first.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;

/**
 * UserSettings presets the phone's country from the SIM's network country, and none without a SIM
 * (needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class UserSettingsCountryTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    private static String countryShownWithNetwork(String iso) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso(iso);
        UserSettings screen = Robolectric.buildActivity(UserSettings.class).setup().get();
        // Runs posted work so the country field is filled before it is read.
        ShadowLooper.idleMainLooper();
        return ((EditText) screen.findViewById(R.id.countryEditText)).getText().toString().trim();
    }

    @Test
    public void simCountryIsPresetAndNoneWithoutSim() throws Exception {
        ParseUser user = TestSteps.signUp("sim" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);

        // An empty network country stands for no SIM, and the field must stay empty.
        assertEquals("", countryShownWithNetwork(""));
        // Only the ending is checked: for "de" the text must end with the dial code +49.
        assertTrue(countryShownWithNetwork("de").endsWith("+49"));
    }
}
