/*
 * Checks logging out from the security settings screen. The first test subscribes a new user's
 * private channel both on PubNub and as a Parse push channel. It then confirms Log out and expects
 * RegOne to start, no current user, no PubNub subscriptions, and the push channel gone from the
 * installation. The second test passes an invalid-session error to Utils.handleParseError and
 * expects the login screen with no cached user.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.pubnub.api.PubNub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.RegOne;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;

/** Settings → Privacy and security → Log out, against the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class LogOutTest {

    @After
    public void tearDown() {
        // Clears PubNub subscriptions after each test so none carry over into the next one.
        PubNubHelper.unsubscribeAll(null);
        TestSteps.tearDown();
    }

    @Test
    public void logOutLeavesNoSubscriptionAndNoPushChannelOfTheUser() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        // The user is signed up by hand so pvtChannelId can be set. "u" plus the tag is the
        // channel used for both PubNub and Parse push below.
        ParseUser user = new ParseUser();
        user.setUsername("leaving" + tag);
        user.setPassword("secret1");
        user.put("pvtChannelId", "u" + tag);
        user.signUp();
        Utils.setCurrentUser(null, null);
        // Starts from no subscriptions, so the empty check after logout reflects only what logout
        // removed.
        PubNubHelper.unsubscribeAll(null);
        SettingsSecurityActivity settings = Robolectric.buildActivity(SettingsSecurityActivity.class).setup().get();
        // A one-element array lets the anonymous callback hand the client back to the test.
        final PubNub[] client = new PubNub[1];
        PubNubHelper.init(settings, new CustomCallback() {
            @Override
            public void onFinished(Object pubnub) {
                client[0] = (PubNub) pubnub;
            }
        });
        PubNubHelper.subscribeToUserChannel("u" + tag);
        // Waiting for completion makes sure the push channel is saved before logout tries to
        // remove it.
        ParsePush.subscribeInBackground("u" + tag).waitForCompletion();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        fragment.onPreferenceTreeClick(fragment.findPreference("logout"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until the screen has started another activity.
        Intent next = TestSteps.waitFor(() -> shadowOf(settings).getNextStartedActivity());
        assertEquals(RegOne.class.getName(), next.getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(client[0].getSubscribedChannels().isEmpty());
        // Channel removal may finish after the screen changes, so the test polls for up to 5
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (hasPushChannel("u" + tag) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(hasPushChannel("u" + tag));
    }

    @Test
    public void invalidSessionWithoutSavedLoginLeavesNoCachedUser() throws Exception {
        Utils.setCurrentUser(TestSteps.signUp("expired" + Long.toString(System.nanoTime(), 36)), null);
        SettingsSecurityActivity settings = Robolectric.buildActivity(SettingsSecurityActivity.class).setup().get();

        // No login was saved for this user, so an invalid session is expected to lead to
        // LoginActivity and leave no cached user.
        Utils.handleParseError(new ParseException(ParseException.INVALID_SESSION_TOKEN, "invalid session token"), settings);

        assertNotNull(TestSteps.waitForStart(settings, LoginActivity.class, 10000));
        assertNull(Utils.getCurrentParseUser());
    }

    private static boolean hasPushChannel(String channel) {
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // A null channel list counts as not subscribed.
        return channels != null && channels.contains(channel);
    }
}
