/*
 * Each test makes its user directly on the server and logs out, so the login screen starts with no
 * session. logInWithTheForm and send then drive the screen: they reveal the e-mail form if needed,
 * type the login and the password, tap login, wait up to 10 s for the agreement alert and accept
 * it. SignUpTest.next then waits for the screen that follows. tearDown closes any chat the test
 * opened, drops PubNub clients, ends the session, forgets the app's user and destroys the Parse
 * config, so no state carries into the next test.
 */
package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseCloud;
import com.parse.ParseConfigTestAccess;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.conversation.ConversationActivity;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.Country;
import chat.anti.objects.SDialogue;
import chat.anti.start.AppStart;

/** Logging in (password, e-mail, phone, recovery) and what it leaves for later, against the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class LoginTest {

    /**
     * Kept in a field so tearDown can close the chat even when an assertion fails partway through.
     */
    private ActivityController<ConversationActivity> chat;

    @After
    public void tearDown() {
        // Closes the chat through pause, stop and destroy before its PubNub clients are dropped.
        if (chat != null) chat.pause().stop().destroy();
        PubNubHelper.unsubscribeAll(null);
        ParseUser.logOut();
        Utils.setCurrentUser(null, null);
        ParseConfigTestAccess.destroy();
    }

    /** Makes the user on the server, with the e-mail and phone given (or none), and leaves no session. */
    private static void signUp(String name, String email, String phone) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        // The password must match the "secret1" that send types into the form.
        user.setPassword("secret1");
        if (email != null) user.setEmail(email);
        if (phone != null) user.put("phone", phone);
        user.signUp();
        // Ends both Parse's session and the app's own current user, so the screens under test
        // begin logged out.
        ParseUser.logOut();
        Utils.setCurrentUser(null, null);
    }

    /** Types the login and password into the login screen's e-mail form, sends it and accepts the agreement it asks. */
    private static LoginActivity logInWithTheForm(String login) throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The e-mail form is revealed by the to_legacy button only when it is not already visible,
        // so the helper works whichever form the screen opens with.
        if (screen.findViewById(R.id.email_block).getVisibility() != View.VISIBLE) {
            screen.findViewById(R.id.to_legacy_button).performClick();
        }
        ((EditText) screen.findViewById(R.id.email_field)).setText(login);
        return send(screen);
    }

    private static LoginActivity send(LoginActivity screen) throws Exception {
        ((EditText) screen.findViewById(R.id.password)).setText("secret1");
        screen.findViewById(R.id.login_button).performClick();
        // idleUntil returns quietly on timeout, so the assertion after it is what fails the test
        // when the agreement never appears.
        TestSteps.idleUntil(() -> eulaShown(), 10000);
        assertTrue(eulaShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }

    /** Whether the agreement's alert ("EULA (18)") is on screen. */
    private static boolean eulaShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that were shown earlier and since dismissed, so
            // only those still showing are searched for the title.
            TextView title = dialog.isShowing() ? dialog.findViewById(androidx.appcompat.R.id.alertTitle) : null;
            if (title != null && title.getText().toString().startsWith("EULA")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void nextLaunchAfterPasswordLoginOpensTheMainScreen() throws Exception {
        String name = "relaunch" + Long.toString(System.nanoTime(), 36);
        signUp(name, null, null);
        LoginActivity login = logInWithTheForm(name);
        SignUpTest.next(login, MainSliderActivity.class);

        // A new launch goes through AppStart; the session left by the password login must send it
        // to the main screen instead of the login screen.
        Activity screen = AppStart.launch();

        assertEquals(MainSliderActivity.class, screen.getClass());
    }

    @Test
    public void agreementAcceptedAtLoginIsNotAskedAgainInAChat() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        signUp("eula" + tag, null, null);
        LoginActivity login = logInWithTheForm("eula" + tag);
        SignUpTest.next(login, MainSliderActivity.class);

        Map<String, Object> params = new HashMap<>();
        params.put("name", "group " + tag);
        // Called while the user who accepted the agreement at login is logged in; the group is
        // made without a public flag.
        ParseObject group = (ParseObject) ParseCloud.callFunction("createGroupChat", params);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        List<SDialogue> saved = DBHelper.getInstance(list).saveDialogues(Collections.singletonList(group),
                ParseUser.getCurrentUser().getObjectId(), false, true);
        Utils.openDialogue(saved.get(0), list);
        Intent open = shadowOf(list).getNextStartedActivity();
        chat = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        // One pass of the main looper lets any prompt the chat raises on opening appear before the
        // check.
        ShadowLooper.idleMainLooper();

        assertFalse(eulaShown());
    }

    @Test
    public void emailLoginReachesTheMainScreen() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        signUp("mail" + tag, "mail" + tag + "@mail.example", null);

        SignUpTest.next(logInWithTheForm("mail" + tag + "@mail.example"), MainSliderActivity.class);

        assertEquals("mail" + tag, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void phoneLoginFindsTheUserByTheNumber() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        // Builds a number that differs on each run: for nanoTime 123456789012 the remainder is
        // 56789012, plus 100000000 gives 156789012, so the number is 151156789012.
        String number = "151" + (System.nanoTime() % 100000000L + 100000000L);
        // The number is stored with +49, Germany's calling code, and typed without it after
        // Germany is picked below.
        signUp("dial" + tag, null, "+49" + number);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (login.findViewById(R.id.phone_block).getVisibility() != View.VISIBLE) {
            login.findViewById(R.id.to_legacy_button).performClick();
        }
        login.findViewById(R.id.country_field).performClick();
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Scans the country rows upward from row 2 until the one named Germany.
        int germany = 2;
        while (!"Germany".equals(((Country) countries.getItemAtPosition(germany)).getName())) {
            germany++;
        }
        // Taps the row with its index as both position and id.
        countries.performItemClick(null, germany, germany);
        ((EditText) login.findViewById(R.id.set_phone_number)).setText(number);

        SignUpTest.next(send(login), MainSliderActivity.class);

        assertEquals("dial" + tag, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void withoutASimNoCountryIsPreselectedAndThePickersFirstRowIsNoChoice() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.country_field).performClick();
        // Tapping row 0, the no-choice row, must leave the country field empty and the picker
        // still open.
        Dialog picker = ShadowDialog.getLatestDialog();

        ((ListView) picker.findViewById(R.id.listView)).performItemClick(null, 0, 0);

        assertEquals("", ((EditText) login.findViewById(R.id.country_field)).getText().toString());
        assertTrue(picker.isShowing());
    }

    @Test
    public void passwordRecoveryMailsTheResetLink() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        signUp("lost" + tag, "lost" + tag + "@mail.example", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // textView3 opens a dialog whose email_send button leads to the recovery screen.
        login.findViewById(R.id.textView3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.email_send).performClick();
        // SignUpTest.next waits for the recovery screen to start and returns it built, so the test
        // can fill it in.
        RecoverPasswordActivity recover = SignUpTest.next(login, RecoverPasswordActivity.class);

        ((EditText) recover.findViewById(R.id.recover_input)).setText("lost" + tag + "@mail.example");
        recover.findViewById(R.id.recover_button).performClick();

        TextView status = recover.findViewById(R.id.recover_status);
        // Waits up to 10 s for the status line to get any text, then requires it to be the sent
        // message.
        TestSteps.idleUntil(() -> status.getText().length() > 0, 10000);
        assertEquals(recover.getString(R.string.screens_recover_sent), status.getText().toString());
    }
}
