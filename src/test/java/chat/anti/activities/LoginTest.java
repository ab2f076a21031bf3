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
import chat.anti.conversation.ConversationActivity;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;
import chat.anti.start.AppStart;

/** Password login and what it leaves for later, against the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class LoginTest {

    private ActivityController<ConversationActivity> chat;

    @After
    public void tearDown() {
        if (chat != null) chat.pause().stop().destroy();
        PubNubHelper.unsubscribeAll(null);
        ParseUser.logOut();
        Utils.setCurrentUser(null, null);
        ParseConfigTestAccess.destroy();
    }

    /** A user made on the server logs in with the login screen's form and accepts the agreement it asks. */
    private static LoginActivity logInWithTheForm(String name) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret1");
        user.signUp();
        ParseUser.logOut();
        Utils.setCurrentUser(null, null);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (login.findViewById(R.id.email_block).getVisibility() != View.VISIBLE) {
            login.findViewById(R.id.to_legacy_button).performClick();
        }
        ((EditText) login.findViewById(R.id.email_field)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(eulaShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return login;
    }

    /** Whether the agreement's alert ("EULA (18)") is on screen. */
    private static boolean eulaShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.isShowing() ? dialog.findViewById(androidx.appcompat.R.id.alertTitle) : null;
            if (title != null && title.getText().toString().startsWith("EULA")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void nextLaunchAfterPasswordLoginOpensTheMainScreen() throws Exception {
        LoginActivity login = logInWithTheForm("relaunch" + Long.toString(System.nanoTime(), 36));
        SignUpTest.next(login, MainSliderActivity.class);

        Activity screen = AppStart.launch();

        assertEquals(MainSliderActivity.class, screen.getClass());
    }

    @Test
    public void agreementAcceptedAtLoginIsNotAskedAgainInAChat() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        LoginActivity login = logInWithTheForm("eula" + tag);
        SignUpTest.next(login, MainSliderActivity.class);

        Map<String, Object> params = new HashMap<>();
        params.put("name", "group " + tag);
        ParseObject group = (ParseObject) ParseCloud.callFunction("createGroupChat", params);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        List<SDialogue> saved = DBHelper.getInstance(list).saveDialogues(Collections.singletonList(group),
                ParseUser.getCurrentUser().getObjectId(), false, true);
        Utils.openDialogue(saved.get(0), list);
        Intent open = shadowOf(list).getNextStartedActivity();
        chat = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        ShadowLooper.idleMainLooper();

        assertFalse(eulaShown());
    }
}
