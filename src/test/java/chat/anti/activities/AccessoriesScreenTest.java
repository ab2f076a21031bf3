/*
 * Every test follows the same path. It signs up a uniquely named user and makes it the app's
 * current user. It opens the screen and waits a second of wall time for loading. It drives the
 * selector activity through chooseHat and taps purchase. Then it polls until the screen finishes
 * and re-fetches the user from the server to read what is stored. setKarma writes the rating
 * straight through the server's REST interface, bypassing the app.
 */
package chat.anti.activities;

import static chat.anti.TestSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.AccesorieObject;
import chat.anti.views.CoverFlow;

/**
 * The accessories screen with its slot selector, against the catalogue and purchases of the Parse
 * stand-in of stubs/: a fresh user wears a free hat, a user buys a hat with enough karma, is told
 * the figures when short of karma, takes a worn hat off, and taps buy with nothing chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AccessoriesScreenTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    private static ParseUser signUp() throws Exception {
        // A base-36 nanoTime suffix keeps the username from clashing with users left on the server
        // by earlier runs, because sign-up with a taken name fails.
        ParseUser user = TestSteps.signUp("accs" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);
        return user;
    }

    private static Accesories openScreen() throws InterruptedException {
        Accesories screen = Robolectric.buildActivity(Accesories.class).setup().get();
        // idle runs the main looper for a full second, so loads that finish on other threads can
        // post their results before the test taps anything.
        idle(1000);
        return screen;
    }

    /** Opens the hat slot's selector, confirms the item with that id and hands the choice back. */
    private static void chooseHat(Accesories screen, String id) throws InterruptedException {
        screen.findViewById(R.id.accesories_hat_root).performClick();
        // The click must start the selector. Its intent is kept as the request, because
        // receiveResult below matches the result to it.
        Intent request = shadowOf(screen).getNextStartedActivity();
        AccessoriesSelector selector = Robolectric.buildActivity(AccessoriesSelector.class, request).setup().get();
        CoverFlow flow = selector.findViewById(R.id.accessories_selector_coverflow);
        // Waits up to about 200 × 50 ms for the cover flow to get its adapter, which only appears
        // once the catalogue is loaded.
        for (int i = 0; i < 200 && flow.getAdapter() == null; i++) idle(50);
        int position = -1;
        // Scans every item and keeps the last one whose id matches. If none matches, position
        // stays -1 and the assertion fails with the id in the message.
        for (int i = 0; i < flow.getAdapter().getCount(); i++) {
            if (id.equals(((AccesorieObject) flow.getAdapter().getItem(i)).getId())) position = i;
        }
        assertTrue("no " + id + " among the hats", position >= 0);
        flow.setSelection(position);
        selector.findViewById(R.id.accessories_selector_confirm_button).performClick();
        // The two activities are built separately, so the selector's result code and intent are
        // handed to the screen by hand, as the answer to the original request.
        shadowOf(screen).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        idle(200);
    }

    private static List<?> wornOnServer(ParseUser user) throws Exception {
        user.fetch();
        List<?> worn = user.getList("accessories");
        // An absent list is returned as an empty one, so callers can compare or search without a
        // null check.
        return worn == null ? Collections.emptyList() : worn;
    }

    @Test
    public void aFreshUserPutsOnAFreeHat() throws Exception {
        ParseUser user = signUp();
        Accesories screen = openScreen();

        chooseHat(screen, "1");
        screen.findViewById(R.id.accesories_purchase_button).performClick();
        // Polls up to 100 times at about 100 ms each, stopping as soon as the screen finishes
        // after the purchase.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) idle(100);

        assertTrue(screen.isFinishing());
        // The item chosen by id "1" in the selector is stored on the user's record as "h1".
        assertEquals(Collections.singletonList("h1"), wornOnServer(user));
    }

    /** Gives the user karma as the server would, with the stand-in's master key (stubs/settings.env). */
    private static void setKarma(ParseUser user, int karma) throws Exception {
        // Uses the master key from the PARSE_MASTER_KEY environment variable, or the fallback key
        // when it is unset. Only a master-key request may change rating, which the app treats as
        // the server's to set.
        String masterKey = System.getenv("PARSE_MASTER_KEY") != null ? System.getenv("PARSE_MASTER_KEY") : "stub-master-key";
        // The user's URL is the configured server URL followed directly by "users/" and the
        // objectId, so that URL must end in a slash.
        HttpURLConnection put = (HttpURLConnection) new URL(MainApplication.getAppContext().getString(R.string.parse_server_url)
                + "users/" + user.getObjectId()).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("X-Parse-Application-Id", MainApplication.getAppContext().getString(R.string.parse_app_id));
        put.setRequestProperty("X-Parse-Master-Key", masterKey);
        put.setRequestProperty("Content-Type", "application/json");
        // The body sets only the rating field; for karma 500 it reads {"rating":500}.
        put.getOutputStream().write(("{\"rating\":" + karma + "}").getBytes("UTF-8"));
        // getResponseCode sends the request and waits for the reply. Anything other than HTTP 200
        // fails the test before the screen opens.
        assertEquals(200, put.getResponseCode());
    }

    @Test
    public void buyingWithNothingChosenLeavesNoProgressShowing() throws Exception {
        signUp();
        Accesories screen = openScreen();

        screen.findViewById(R.id.accesories_purchase_button).performClick();
        idle(500);

        // A dialog must have been created, or getLatestDialog would give null. With no hat chosen,
        // that dialog must no longer be showing half a second after the tap.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aHatIsBoughtWithEnoughKarma() throws Exception {
        ParseUser user = signUp();
        setKarma(user, 500);
        Accesories screen = openScreen();

        chooseHat(screen, "3");
        screen.findViewById(R.id.accesories_purchase_button).performClick();
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) idle(100);

        assertTrue(screen.isFinishing());
        assertEquals(Collections.singletonList("h3"), wornOnServer(user));
        // The user had 500 karma and 300 remain, so the third hat cost 200.
        assertEquals(300, user.getInt("rating"));
    }

    @Test
    public void theNotEnoughKarmaNoticeShowsOwnedKarmaAndPrice() throws Exception {
        signUp();
        Accesories screen = openScreen();

        chooseHat(screen, "2");
        screen.findViewById(R.id.accesories_purchase_button).performClick();
        TextView info = null;
        // Polls up to 100 times, about 100 ms apart, for the latest alert and its text view; info
        // stays null if none appears.
        for (int i = 0; i < 100 && info == null; i++) {
            idle(100);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) info = dialog.findViewById(R.id.text);
        }

        // A fresh user owns no karma; the second hat costs 100.
        assertEquals("Not enough karma. ₭0 is your karma and ₭100 is needed, so ₭100 is missing.", info.getText().toString());
    }

    @Test
    public void aWornHatIsTakenOff() throws Exception {
        ParseUser user = signUp();
        // The getAccessories cloud function puts h1 on the current user, so the test starts with
        // the hat already worn.
        Map<String, Object> params = new HashMap<>();
        params.put("accessories", Collections.singletonList("h1"));
        ParseCloud.callFunction("getAccessories", params);
        user.fetch();
        // The fetched user is also saved as the local profile, so the screen opens showing the hat
        // as worn.
        DBHelper.getInstance(MainApplication.getAppContext()).saveProfile(Utils.userToProfile(user), user.getObjectId());
        Accesories screen = openScreen();

        // Choosing the "none" item in the hat slot takes the worn hat off.
        chooseHat(screen, "none");
        screen.findViewById(R.id.accesories_purchase_button).performClick();
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) idle(100);

        assertTrue(screen.isFinishing());
        // Only the absence of h1 is checked, not that the stored list is empty.
        assertFalse(wornOnServer(user).contains("h1"));
    }
}
