/*
 * Checks that the languages screen shows the user's stored language as ticked and saves a newly
 * ticked one together with it. The user is created with userLangs set to ["en"]. "de" is ticked,
 * and the save button ends the screen. The list is then read back from the server.
 */
package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;
import chat.anti.objects.Language;

/**
 * Settings → Languages: the user's languages come ticked, and ticking another one and saving
 * stores both on the user (needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MyLanguagesTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    private static int rowOf(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Codes are matched ignoring case. The method returns -1 when no row has the code, and
            // the caller passes that straight to the adapter.
            if (code.equalsIgnoreCase(((Language) list.getAdapter().getItem(i)).getCode())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void pickedLanguagesAreSaved() throws Exception {
        // The extra arguments seed the new user's userLangs field with the single code "en".
        ParseUser user = TestSteps.signUp("langs" + Long.toString(System.nanoTime(), 36), "userLangs", Collections.singletonList("en"));
        Utils.setCurrentUser(user, null);

        MyLanguagesActivity screen = Robolectric.buildActivity(MyLanguagesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.screen_list);
        assertTrue(((Language) list.getAdapter().getItem(rowOf(list, "en"))).isSelected());
        int german = rowOf(list, "de");
        list.performItemClick(null, german, german);
        screen.findViewById(R.id.screen_button).performClick();

        // The screen finishing is the sign that the save has completed, so the server is only
        // queried after that.
        TestSteps.idleUntil(() -> screen.isFinishing(), 10000);
        ParseUser stored = ParseQuery.getQuery(ParseUser.class).get(user.getObjectId());
        // The comparison is on an ordered list, so the stored value must be exactly "de" followed
        // by "en".
        assertEquals(Arrays.asList("de", "en"), stored.getList("userLangs"));
    }
}
