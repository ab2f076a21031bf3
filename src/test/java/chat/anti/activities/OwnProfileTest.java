/*
 * Exercises the user's own profile. Its name opens the edit screen, whose save writes the about-me
 * to the server. Its avatar opens the chooser, which saves the picked avatar and returns it as a
 * result. Opening the profile right after a recent refresh leaves the progress dialog hidden. Each
 * test signs up a fresh user and makes them current before opening the profile with their own id,
 * and afterwards reloads that user from the server to check what was stored.
 */
package chat.anti.activities;

import static chat.anti.TestSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;
import chat.anti.repositories.PrefsRepository;

/**
 * The own profile: its edit screen saves the about-me, and the avatar chooser saves the picked
 * avatar, on the user of the Parse stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class OwnProfileTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    private static ParseUser signUp() throws Exception {
        ParseUser user = TestSteps.signUp("own" + Long.toString(System.nanoTime(), 36));
        // Making the new user current is what makes the profile opened with their id count as the
        // user's own.
        Utils.setCurrentUser(user, null);
        return user;
    }

    private static ProfileView openOwnProfile(ParseUser user) throws InterruptedException {
        ProfileView profile = Robolectric.buildActivity(ProfileView.class, new Intent(RuntimeEnvironment.getApplication(), ProfileView.class)
                .putExtra("userId", user.getObjectId())).setup().get();
        // A short idle lets the profile's initial loading settle before the test taps any views.
        idle(500);
        return profile;
    }

    @Test
    public void theOwnProfilesEditScreenSavesTheAboutMe() throws Exception {
        ParseUser user = signUp();
        ProfileView profile = openOwnProfile(user);

        profile.findViewById(R.id.name).performClick();
        // Tapping the name only records a started activity, so the edit screen is built by hand
        // from that intent.
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals("profilename", edit.getStringExtra("clicked"));
        Profile screen = Robolectric.buildActivity(Profile.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.profile_about_field)).setText("Edited about me");
        screen.findViewById(R.id.profile_save_button).performClick();
        // The loop polls up to 100 times with idle(100) until the save finishes the screen; the
        // assertion below catches a timeout.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) idle(100);

        assertTrue(screen.isFinishing());
        // fetch reloads the user from the server, so the check reads the stored value rather than
        // the local object.
        user.fetch();
        assertEquals("Edited about me", user.getString("aboutMe"));
    }

    @Test
    public void theAvatarChooserSavesThePickedAvatar() throws Exception {
        ParseUser user = signUp();
        ProfileView profile = openOwnProfile(user);

        profile.findViewById(R.id.user_avatar).performClick();
        Intent choose = shadowOf(profile).getNextStartedActivity();
        AvatarChooserActivity chooser = Robolectric.buildActivity(AvatarChooserActivity.class, choose).setup().get();
        GridView grid = chooser.findViewById(R.id.avatar_grid);
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid items are boxed avatar numbers. position stays -1 if the grid has no avatar 7.
            if ((Integer) grid.getAdapter().getItem(i) == 7) position = i;
        }
        // The row id passed is 7, the avatar number itself, alongside the row's position.
        grid.performItemClick(null, position, 7);
        for (int i = 0; i < 100 && !chooser.isFinishing(); i++) idle(100);

        // The chooser returns the picked number under "avatar"; the default of 0 makes a missing
        // extra fail the check.
        assertEquals(7, shadowOf(chooser).getResultIntent().getIntExtra("avatar", 0));
        user.fetch();
        assertEquals(7, user.getInt("avatar"));
    }

    @Test
    public void theOwnProfileOpenedWithinFiveSecondsOfARefreshHidesTheProgressDialog() throws Exception {
        ParseUser user = signUp();
        // Recording the last profile update as now puts the profile's opening inside the
        // five-second window named in the test.
        PrefsRepository.getInstance().setLastProfileUpdateTime(new Date().getTime());
        openOwnProfile(user);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
