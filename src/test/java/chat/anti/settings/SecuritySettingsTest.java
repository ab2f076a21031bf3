/*
 * Checks the privacy and security screen against the stored user. Random-chat toggles are clicked
 * and the screen paused. The test then reads the user back from the server until getRandoms and
 * acceptRandoms match, including a second change after resuming. A minimum karma of 60 for a user
 * with 50 must be refused with a notice, and 40 must be saved as minKarma. Log out must start
 * another screen and clear the current user.
 */
package chat.anti.settings;

import static chat.anti.TestSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;

/**
 * Privacy and security: the random chat toggles are saved on leaving, a minimum karma above one's
 * own is refused and one below it saved, and Log out signs the user out (needs the stand-in
 * backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SecuritySettingsTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /**
     * The user's karma is stored in the "rating" field at sign-up.
     */
    private static ParseUser signUp(int karma) throws Exception {
        ParseUser user = TestSteps.signUp("secure" + Long.toString(System.nanoTime(), 36), "rating", karma);
        Utils.setCurrentUser(user, null);
        return user;
    }

    /**
     * Looks the fragment up again on each call, after idling, so it reflects the screen's current
     * state after pause and resume.
     */
    private static PreferenceFragmentCompat security(ActivityController<SettingsSecurityActivity> screen) {
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Reads the user fresh from the server rather than the local copy. Checked exceptions are
     * wrapped so it can be called inside waitFor lambdas.
     */
    private static ParseUser stored(ParseUser user) {
        try {
            return ParseQuery.getQuery(ParseUser.class).get(user.getObjectId());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void randomChatTogglesAreSavedOnLeaving() throws Exception {
        ParseUser user = signUp(0);
        ActivityController<SettingsSecurityActivity> screen = Robolectric.buildActivity(SettingsSecurityActivity.class).setup();
        // Both toggles are only flipped here. The save is expected when the screen pauses.
        security(screen).findPreference("allow_random_chats").performClick();
        security(screen).findPreference("auto_accept_randoms").performClick();
        screen.pause();

        // getRandoms is polled until true, so acceptRandoms is read only after the save has
        // landed.
        assertNotNull(waitFor(() -> stored(user).getBoolean("getRandoms") ? true : null));
        assertTrue(stored(user).getBoolean("acceptRandoms"));
    }

    @Test
    public void aToggleChangedBackAfterReturningIsSavedOnLeavingAgain() throws Exception {
        ParseUser user = signUp(0);
        ActivityController<SettingsSecurityActivity> screen = Robolectric.buildActivity(SettingsSecurityActivity.class).setup();
        security(screen).findPreference("allow_random_chats").performClick();
        screen.pause();
        assertNotNull(waitFor(() -> stored(user).getBoolean("getRandoms") ? true : null));

        // After resuming, the same toggle is flipped back. This checks that a second pause saves
        // again.
        screen.resume();
        security(screen).findPreference("allow_random_chats").performClick();
        screen.pause();
        // The lambda returns false, which is non-null, once getRandoms is false, and null while it
        // is still true, so waitFor stops on the reset value.
        assertNotNull(waitFor(() -> stored(user).getBoolean("getRandoms") ? null : false));
    }

    /** Opens "Who can write to me", types the minimum and confirms it. */
    private static AlertDialog setMinKarma(ActivityController<SettingsSecurityActivity> screen, String value)
            throws InterruptedException {
        // Opens "Who can write to me"; the dialog is then awaited.
        security(screen).findPreference("who_can_private").performClick();
        AlertDialog dialog = waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Requiring the karma input picks this dialog rather than any other that is showing.
            return latest instanceof AlertDialog && latest.isShowing()
                    && latest.findViewById(R.id.min_karma_input) != null ? (AlertDialog) latest : null;
        });
        ((EditText) dialog.findViewById(R.id.min_karma_input)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirm handler run before the dialog is returned.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void minimumKarmaAboveOnesOwnIsRefused() throws Exception {
        ParseUser user = signUp(50);
        ActivityController<SettingsSecurityActivity> screen = Robolectric.buildActivity(SettingsSecurityActivity.class).setup();

        // With karma 50, asking for 60 is refused.
        AlertDialog refused = setMinKarma(screen, "60");
        // After the refusal the input is reset to the user's own karma, 50.
        assertEquals("50", ((EditText) refused.findViewById(R.id.min_karma_input)).getText().toString());
        TextView notice = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text);
        // The missing amount is 60 − 50 = 10.
        assertEquals("The minimum must not be above your own karma. ₭50 is your karma and ₭60 is needed, so ₭10 is missing.",
                notice.getText().toString());
        // Dismissing it lets the next setMinKarma find a fresh dialog.
        refused.dismiss();
        // 40 is below the user's 50, so it is accepted.
        setMinKarma(screen, "40");

        // Polls the server until minKarma reads 40.
        assertNotNull(waitFor(() -> stored(user).getInt("minKarma") == 40 ? true : null));
    }

    @Test
    public void logOutSignsTheUserOut() throws Exception {
        signUp(0);
        ActivityController<SettingsSecurityActivity> screen = Robolectric.buildActivity(SettingsSecurityActivity.class).setup();
        // Clicks Log out; the confirm dialog follows.
        security(screen).findPreference("logout").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until the screen starts another activity after the confirm.
        Intent login = waitFor(() -> shadowOf(screen.get()).getNextStartedActivity());
        assertNotNull(login);
        assertNull(ParseUser.getCurrentUser());
    }
}
