/*
 * Opens another user's profile in two situations. In the first, a user is logged in and the test
 * checks the name, the about-me and its translation. In the second, there is only a saved login,
 * and the test checks that the mate menu item appears. waitForText polls the text views. tearDown
 * clears the saved session that the second test writes, so it does not carry over into later
 * tests.
 */
package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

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
 * Another user's profile shows their name and about-me from the Parse stand-in of stubs/, and the
 * about-me is translated by the stand-in translator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class OtherProfileTest {

    @After
    public void tearDown() {
        // Clearing the saved session keeps the second test's stored login from starting a login in
        // any later test.
        Utils.saveSession(null, null);
        TestSteps.tearDown();
    }

    private static String text(ProfileView profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static void waitForText(ProfileView profile, int id, String text) throws InterruptedException {
        // The loop makes at most 200 rounds of 50 ms, about ten seconds. It returns quietly on
        // timeout, so the assertion that follows is what fails.
        for (int i = 0; i < 200 && !text(profile, id).contains(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void anotherUsersProfileShowsTheirDataAndTranslatesTheirAboutMe() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        // The other user is created with their aboutMe already set; the tag makes the text unique
        // to this run.
        ParseUser other = TestSteps.signUp("shown" + tag, "aboutMe", "Hello from " + tag);
        ParseUser me = TestSteps.signUp("looker" + tag);
        Utils.setCurrentUser(me, null);

        ProfileView profile = Robolectric.buildActivity(ProfileView.class, new Intent(RuntimeEnvironment.getApplication(), ProfileView.class)
                .putExtra("userId", other.getObjectId())).setup().get();
        waitForText(profile, R.id.about_me_text, "Hello from " + tag);
        // The name view's text is trimmed before comparing, so any padding around the name does
        // not matter.
        assertEquals("shown" + tag, text(profile, R.id.name).trim());
        assertEquals("Hello from " + tag, text(profile, R.id.about_me_text));

        profile.findViewById(R.id.translate_about_me).performClick();
        // The wait is on "contains", since the translated text keeps the original text after a
        // language prefix.
        waitForText(profile, R.id.about_me_features, "Hello from " + tag);
        assertEquals("[en] Hello from " + tag, text(profile, R.id.about_me_features));
    }

    @Test
    public void anotherUsersProfileOpenedWhileTheSavedLoginRunsShowsTheMateItem() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser other = TestSteps.signUp("mate" + tag);
        TestSteps.signUp("viewer" + tag);
        // Logging out and clearing the current user leaves only the saved session, which the
        // profile screen has to log in with itself.
        ParseUser.logOut();
        Utils.setCurrentUser(null, null);
        // The password must match the one TestSteps.signUp gave the viewer, since the screen logs
        // in with this pair.
        Utils.saveSession("viewer" + tag, "secret");

        ProfileView profile = Robolectric.buildActivity(ProfileView.class, new Intent(RuntimeEnvironment.getApplication(), ProfileView.class)
                .putExtra("userId", other.getObjectId())).setup().get();
        // The menu item becomes visible only after the saved login finishes, so the test polls it
        // instead of checking it once.
        TestSteps.idleUntil(() -> shadowOf(profile).getOptionsMenu().findItem(R.id.menu_mate).isVisible(), 10000);
        assertTrue(shadowOf(profile).getOptionsMenu().findItem(R.id.menu_mate).isVisible());
    }
}
