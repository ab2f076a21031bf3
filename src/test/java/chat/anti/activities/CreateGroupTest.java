/*
 * Each test gets a new uniquely named user as the app's current user and a fresh group form built
 * after that. One test checks that the rules checkbox gates the Create button. The other fills in
 * the name, creates the group, waits for the chat to start and then reads the group back from the
 * server by the id the chat was given.
 */
package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.conversation.ConversationActivity;
import chat.anti.helpers.Utils;

/** The new group form: its Create button and the group it makes on the Parse stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CreateGroupTest {

    private String tag;
    private CreateGroupActivity form;

    @Before
    public void setUp() throws Exception {
        // A base-36 nanoTime tag keeps both the username and the group name from clashing with
        // data left by earlier runs.
        tag = Long.toString(System.nanoTime(), 36);
        ParseUser user = TestSteps.signUp("grp" + tag);
        Utils.setCurrentUser(user, null);
        // The form is built only after the current user is set, so it opens for that user.
        form = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    @Test
    public void createWaitsForTheRulesToBeAccepted() {
        Button create = form.findViewById(R.id.create_button);
        CheckBox rules = form.findViewById(R.id.agree_rules_checkbox);

        // The button starts disabled and follows the checkbox both ways: checking enables it, and
        // unchecking disables it again.
        assertFalse(create.isEnabled());
        rules.performClick();
        assertTrue(create.isEnabled());
        rules.performClick();
        assertFalse(create.isEnabled());
    }

    @Test
    public void createMakesThePublicGroupAndOpensIt() throws Exception {
        ((EditText) form.findViewById(R.id.group_name_field)).setText("Made " + tag);
        ((CheckBox) form.findViewById(R.id.agree_rules_checkbox)).performClick();
        form.findViewById(R.id.create_button).performClick();

        Intent chat = null;
        // Polls for up to 20 s. Each pass advances the main looper by 100 ms, so delayed posts run
        // too, then checks for a started activity.
        for (long end = System.currentTimeMillis() + 20000; chat == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            chat = shadowOf(form).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(chat);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // Reads the group from the Dialogues class by the dialogueId the chat was started with,
        // confirming the chat opens the group just made.
        ParseObject group = ParseQuery.getQuery("Dialogues").get(chat.getStringExtra("dialogueId"));
        assertEquals("Made " + tag, group.getString("name"));
        // No public option was touched on the form, yet the new group is stored as public.
        assertTrue(group.getBoolean("public"));
        assertTrue(form.isFinishing());
    }
}
