/*
 * Exercises the first registration screen, the login screen and RegOne's redirect for a
 * half-finished account, using Robolectric against a Parse server. Accounts are made directly with
 * ParseUser and then logged out, so each screen starts with no current user. Every name gets a
 * base-36 nanoTime suffix so accounts left on the server by earlier runs don't collide.
 * typeUsername and statusIs work as a pair: the first types a name and lets the check run, and the
 * second is polled until the status line shows the expected string. tearDown logs out after each
 * test so no user carries over.
 */
package chat.anti.activities;

import static chat.anti.TestSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.fragments.MainFragment;
import chat.anti.repositories.PrefsRepository;

/** Registration's username step and password login, against the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class RegistrationAndLoginTest {

    /**
     * Runs after every test, whether it passed or failed, so the next test starts without this
     * one's logged-in user or Parse config.
     */
    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    /**
     * Creates the account on the server and then logs out, so the screen under test sees a fresh
     * install; it returns the new user's objectId.
     */
    private static String signUpAndLogOut(String name, String password) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword(password);
        user.signUp();
        ParseUser.logOut();
        return user.getObjectId();
    }

    /** Types a name and lets RegOne's one-second pause pass, so it asks the server. */
    private static void typeUsername(Activity activity, String name) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.usernameInput)).setText(name);
        // Both the real clock (1050 ms of sleep) and the main looper's clock (1100 ms of idling)
        // are moved past the one-second pause, so the delayed server check fires whichever clock
        // the pause uses.
        Thread.sleep(1050);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    /**
     * Gives a supplier that returns the expected text only while the status line shows it and null
     * otherwise, so a non-null waitFor result means the status matched.
     */
    private static Supplier<String> statusIs(final Activity activity, final int string) {
        return () -> {
            TextView status = activity.findViewById(R.id.usernameStatus);
            String expected = activity.getString(string);
            // contentEquals is used because getText returns a CharSequence, which is not
            // necessarily a String.
            return expected.contentEquals(status.getText()) ? expected : null;
        };
    }

    @Test
    public void usernameCheckTellsTakenFromAvailableAndGoesOnToRegTwo() throws Exception {
        // The base-36 timestamp makes both names unique to this run; "taken" is registered first
        // so the screen must report it as in use.
        String tag = Long.toString(System.nanoTime(), 36);
        signUpAndLogOut("taken" + tag, "secret1");
        RegOne regOne = Robolectric.buildActivity(RegOne.class).setup().get();

        typeUsername(regOne, "taken" + tag);
        assertNotNull(waitFor(statusIs(regOne, R.string.error_username)));
        Dialog suggestions = ShadowDialog.getLatestDialog();
        // A suggestions dialog may or may not open for a taken name; it is closed when present so
        // the second check runs on the bare screen.
        if (suggestions != null) {
            suggestions.dismiss();
        }

        typeUsername(regOne, "free" + tag);
        assertNotNull(waitFor(statusIs(regOne, R.string.username_available)));
        regOne.findViewById(R.id.submitButton).performClick();

        // getNextStartedActivity removes the intent it returns; RegOne must pass the chosen name
        // on as the "username" extra, which RegTwo reads.
        Intent next = shadowOf(regOne).getNextStartedActivity();
        assertEquals(RegTwo.class.getName(), next.getComponent().getClassName());
        assertEquals("free" + tag, next.getStringExtra("username"));
    }

    @Test
    public void loginWithSignedUpUsernameReachesTheMainScreen() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        signUpAndLogOut("login" + tag, "secret1");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The login screen can open on another form; clicking to_legacy_button shows the e-mail
        // and password block.
        if (login.findViewById(R.id.email_block).getVisibility() != android.view.View.VISIBLE) {
            login.findViewById(R.id.to_legacy_button).performClick();
        }
        ((EditText) login.findViewById(R.id.email_field)).setText("login" + tag);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        // Runs the click's queued main-thread work so a possible agreement dialog gets shown.
        ShadowLooper.idleMainLooper();

        // The agreement may be asked first; the user accepts it.
        Dialog eula = ShadowDialog.getLatestDialog();
        // The agreement is accepted only when a dialog is actually showing; otherwise login is
        // expected to go on by itself.
        if (eula instanceof AlertDialog && eula.isShowing()) {
            ((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        // peekNextStartedActivity leaves the intent queued, so polling doesn't consume it; the
        // supplier returns it only when it targets MainSliderActivity.
        Intent main = waitFor(() -> {
            Intent started = shadowOf(login).peekNextStartedActivity();
            return started != null && MainSliderActivity.class.getName().equals(started.getComponent().getClassName()) ? started : null;
        });
        assertNotNull(main);
        assertEquals("login" + tag, ParseUser.getCurrentUser().getUsername());

        // The main screen comes up on the user's chats.
        MainSliderActivity slider = Robolectric.buildActivity(MainSliderActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        // The slider is built from the captured intent so it sees the same extras; its content
        // frame must hold a MainFragment.
        assertTrue(slider.getSupportFragmentManager().findFragmentById(R.id.main_slider_content) instanceof MainFragment);
    }

    /**
     * Sets local preferences as if a confirmed user had left sign-up: a stored username and
     * validation token, agreement accepted and phone saved.
     */
    @Test
    public void aConfirmedAccountWithAnIncompleteProfileOpensOnlyTheForcedLogin() {
        PrefsRepository prefs = PrefsRepository.getInstance();
        prefs.setUsername("half" + Long.toString(System.nanoTime(), 36));
        prefs.setValidationToken("token");
        prefs.setAgreementAccepted(true);
        prefs.setPhoneSaved(true);
        RegOne regOne = Robolectric.buildActivity(RegOne.class).setup().get();

        // RegOne must jump straight to RegThree with force_login set; the null check on a second
        // started activity proves it starts exactly one screen.
        Intent next = shadowOf(regOne).getNextStartedActivity();
        assertEquals(RegThree.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("force_login", false));
        assertNull(shadowOf(regOne).getNextStartedActivity());
    }
}
