package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.GoogleSignInHelper;
import chat.anti.helpers.PubNubHelper;

/**
 * Google sign-up and sign-in against the stand-ins (stubs/start.sh; stubs/google-signin.js is Google's side).
 * Play services' account picker is absent under Robolectric, so the test plays its part: it signs the
 * address in at the stand-in and hands the account to the screen as the picker's result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class GoogleSignInTest {

    @After
    public void tearDown() {
        PubNubHelper.unsubscribeAll(null);
        TestSteps.tearDown();
    }

    /** The account the stand-in signs in for the address, read from Play services' own JSON form. */
    private static GoogleSignInAccount googleAccount(String email) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        URL url = new URL(new URL(context.getString(R.string.parse_server_url)), "/google/signin?email="
                + URLEncoder.encode(email, "UTF-8") + "&name=Tester&aud="
                + URLEncoder.encode(context.getString(R.string.google_server_client_id), "UTF-8"));
        try (InputStream in = url.openStream()) {
            return GoogleSignInAccount.zab(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The picker's part: Play services keeps the signed-in account for getLastSignedInAccount (its store,
     * zbn under the library's shrunk names, outlives a test) and the result goes to the screen.
     */
    private static void pick(Activity screen, GoogleSignInAccount account) {
        zbn.zbc(screen).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(screen).callOnActivityResult(GoogleSignInHelper.SIGN_IN_REQUEST_CODE, Activity.RESULT_OK, result);
    }

    @Test
    public void newGoogleUserIsCreatedAndGoesOnToTheAgeStep() throws Exception {
        RegOne regOne = Robolectric.buildActivity(RegOne.class).setup().get();

        pick(regOne, googleAccount("new" + System.nanoTime() + "@gmail.example"));

        SignUpTest.next(regOne, RegThree.class);
        assertTrue(ParseUser.getCurrentUser().isLinked("google"));
    }

    @Test
    public void returningGoogleUserLogsInToTheMainScreen() throws Exception {
        GoogleSignInAccount account = googleAccount("back" + System.nanoTime() + "@gmail.example");
        Map<String, String> authData = new HashMap<>();
        authData.put("id", account.getId());
        authData.put("id_token", account.getIdToken());
        ParseUser.logInWithInBackground("google", authData).waitForCompletion();
        String id = ParseUser.getCurrentUser().getObjectId();
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        pick(login, account);

        SignUpTest.next(login, MainSliderActivity.class);
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }
}
