/*
 * Walks a new user through the sign-up screens from the password step (RegTwo) to the phone step
 * (RegSix), then checks how the phone number is saved and which screen the next app start opens.
 * next is the shared step: it waits for the screen the current one started, checks its class and
 * builds it from that intent. signUpToRegSix chains it through RegThree, RegFour and RegFive, so
 * each test begins at RegSix with a logged-in user. tearDown logs out after each test.
 */
package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.objects.Country;
import chat.anti.start.AppStart;

/** Sign-up from the password step to the phone step and the start after it, against the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SignUpTest {

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    /** Waits for the screen that from starts, checks its class and opens it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call to next sees only
        // screens started after the previous one.
        Intent started = TestSteps.waitFor(() -> shadowOf(from).getNextStartedActivity());
        assertNotNull("no screen after " + from.getClass().getSimpleName(), started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // Building from the started intent hands the new screen its extras, such as a username or
        // force_login.
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    /** A new user's way through RegTwo (password) … RegFive (e-mail) to the phone step. */
    private static RegSix signUpToRegSix(String name) throws InterruptedException {
        // RegTwo reads the name from the "username" extra, as RegOne supplies it.
        RegTwo two = Robolectric.buildActivity(RegTwo.class, new Intent().putExtra("username", name)).setup().get();
        ((EditText) two.findViewById(R.id.passwordField)).setText("secret1");
        two.findViewById(R.id.doneButton).performClick();

        RegThree three = next(two, RegThree.class);
        three.findViewById(R.id.regMale).performClick();
        three.findViewById(R.id.regSubmit).performClick();

        RegFour four = next(three, RegFour.class);
        four.findViewById(R.id.bothGendersView).performClick();
        four.findViewById(R.id.doneButton).performClick();

        RegFive five = next(four, RegFive.class);
        ((EditText) five.findViewById(R.id.emailField)).setText(name + "@mail.example");
        five.findViewById(R.id.doneButton).performClick();
        return next(five, RegSix.class);
    }

    @Test
    public void phoneIsStoredWithThePickedCountrysDialCode() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        RegSix six = signUpToRegSix("phone" + tag);

        six.findViewById(R.id.regCountry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.countryList);
        // Scans the country list upward from position 2 until an entry named Germany is found; the
        // loop stops only on a match.
        int germany = 2;
        while (!"Germany".equals(((Country) list.getItemAtPosition(germany)).getName())) {
            germany++;
        }
        // Position and id are passed as the same value, matching the row just found.
        list.performItemClick(null, germany, germany);
        // For a non-negative nanoTime the suffix is nine digits from 100000000 to 199999999; for
        // example 5123456789 gives 23456789 + 100000000 = 123456789 and the number 151123456789.
        String number = "151" + (System.nanoTime() % 100000000L + 100000000L);
        ((EditText) six.findViewById(R.id.regPhone)).setText(number);
        six.findViewById(R.id.regSubmit).performClick();

        next(six, MainSliderActivity.class);
        ParseUser user = ParseUser.getCurrentUser();
        user.fetch();
        // Germany's dial code +49 must be put in front of the typed number.
        assertEquals("+49" + number, user.getString("phone"));
    }

    @Test
    public void phoneWithNoCountryPickedIsStoredAsTyped() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        RegSix six = signUpToRegSix("bare" + tag);
        // The typed number already begins with 49; with no country picked it must be stored with
        // just a leading plus.
        String number = "49151" + (System.nanoTime() % 100000000L + 100000000L);
        ((EditText) six.findViewById(R.id.regPhone)).setText(number);
        six.findViewById(R.id.regSubmit).performClick();

        next(six, MainSliderActivity.class);
        ParseUser user = ParseUser.getCurrentUser();
        user.fetch();
        assertEquals("+" + number, user.getString("phone"));
    }

    @Test
    public void nextLaunchAfterSignUpOpensTheMainScreen() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        RegSix six = signUpToRegSix("next" + tag);
        // Skips the phone step through the regLater menu item, which must still end on the main
        // screen.
        shadowOf(six).clickMenuItem(R.id.regLater);
        next(six, MainSliderActivity.class);

        // A fresh launch after completed sign-up must route to MainSliderActivity.
        Activity screen = AppStart.launch();

        assertEquals(MainSliderActivity.class, screen.getClass());
    }

    @Test
    public void signUpLeftAtTheAgeStepResumesThereWithTheStoredLogin() throws Exception {
        String name = "halfway" + Long.toString(System.nanoTime(), 36);
        RegTwo two = Robolectric.buildActivity(RegTwo.class, new Intent().putExtra("username", name)).setup().get();
        ((EditText) two.findViewById(R.id.passwordField)).setText("secret1");
        two.findViewById(R.id.doneButton).performClick();
        // Sign-up is left after the password step, and logging out then simulates a later start
        // with no Parse session.
        next(two, RegThree.class);
        ParseUser.logOut();

        Activity screen = AppStart.launch();

        assertEquals(RegThree.class, screen.getClass());
        assertTrue(screen.getIntent().getBooleanExtra("force_login", false));
        // The forced login runs in the background on the stored credentials, so the test idles up
        // to 10000 ms for a current user and then checks it is the same name.
        TestSteps.idleUntil(() -> ParseUser.getCurrentUser() != null, 10000);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }
}
