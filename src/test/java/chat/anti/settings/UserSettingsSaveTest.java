/*
 * open signs up a new user, makes it the current user, sets the network country to "de", builds
 * UserSettings, and waits until the username field shows the name. Each test then edits fields or
 * presses resend. It reads the user back from the server with stored, so the checks cover what was
 * actually saved. TestSteps.tearDown runs after every test.
 */
package chat.anti.settings;

import static chat.anti.TestSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;

/**
 * Account settings save a new name, e-mail and phone (with the SIM country's dial code) on the
 * server, and resend the e-mail confirmation (needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class UserSettingsSaveTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /**
     * Fetches the user by id from the server instead of using the local current user. Checked
     * exceptions are wrapped so the method can be called inside waitFor lambdas.
     */
    private static ParseUser stored(String id) {
        try {
            return ParseQuery.getQuery(ParseUser.class).get(id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs up and opens account settings once they show the user's name. */
    private static UserSettings open(String name, String email) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret");
        if (email != null) {
            user.setEmail(email);
        }
        user.signUp();
        Utils.setCurrentUser(user, null);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso("de");
        UserSettings screen = Robolectric.buildActivity(UserSettings.class).setup().get();
        EditText username = screen.findViewById(R.id.usernameEditText);
        // waitFor keeps calling the lambda, which returns null until the field holds the signed-up
        // name. Edits are made only after the screen has shown the loaded user.
        assertNotNull(waitFor(() -> name.contentEquals(username.getText()) ? true : null));
        return screen;
    }

    @Test
    public void nameEmailAndPhoneAreSaved() throws Exception {
        // The base-36 time tag keeps the username and e-mail unique per run.
        String tag = Long.toString(System.nanoTime(), 36);
        UserSettings screen = open("acc" + tag, null);
        ((EditText) screen.findViewById(R.id.usernameEditText)).setText("renamed" + tag);
        ((EditText) screen.findViewById(R.id.emailEditText)).setText("acc" + tag + "@example.com");
        // A number of its own each run: the server refuses a phone another user has.
        String phone = "30" + (10000000 + System.nanoTime() % 90000000);
        ((EditText) screen.findViewById(R.id.phoneEditText)).setText(phone);
        // The wait below expects a successful save to finish the screen.
        screen.findViewById(R.id.saveButton).performClick();

        assertNotNull(waitFor(() -> screen.isFinishing() ? true : null));
        ParseUser saved = stored(ParseUser.getCurrentUser().getObjectId());
        assertEquals("renamed" + tag, saved.getUsername());
        assertEquals("acc" + tag + "@example.com", saved.getEmail());
        // The SIM country's dial code is put in front of the typed number: phone "3012345678" is
        // stored as "+493012345678".
        assertEquals("+49" + phone, saved.getString("phone"));
    }

    @Test
    public void confirmationIsSentAgain() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        UserSettings screen = open("mail" + tag, "mail" + tag + "@example.com");
        screen.findViewById(R.id.resendButton).performClick();

        String id = ParseUser.getCurrentUser().getObjectId();
        // Polls the server copy until it has an emailVerificationRequestedAt date.
        assertNotNull(waitFor(() -> stored(id).getDate("emailVerificationRequestedAt")));
    }
}
