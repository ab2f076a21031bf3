package chat.anti.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.ListView;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.Utils;
import chat.anti.objects.Message;
import chat.anti.objects.MessageColor;

/**
 * The colour picked in the message colour palette is stored on the user, and a message carrying
 * it is shown in that colour (needs the stand-in backend, stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MessageColorTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /** Picks a row, waits for the save and gives the colour a message of the user then shows. */
    private static int shownAfterPicking(int row) throws Exception {
        MessageColorActivity activity = Robolectric.buildActivity(MessageColorActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.screen_list);
        MessageColor picked = (MessageColor) list.getAdapter().getItem(row);
        list.performItemClick(null, row, row);
        // The row is marked once the user is saved.
        TestSteps.idleUntil(() -> picked.isSelected(), 10000);
        ParseUser stored = ParseQuery.getQuery(ParseUser.class).get(ParseUser.getCurrentUser().getObjectId());
        Message message = new Message("r", "s", "hello", "d", new Date(), null, "m");
        message.setColor(stored.getInt("color"));
        assertEquals(Color.parseColor(picked.getColorHex()),
                Utils.getMessageColor(activity, message));
        return stored.getInt("color");
    }

    @Test
    public void pickedColourIsTheColourMessagesShow() throws Exception {
        ParseUser user = TestSteps.signUp("colour" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);

        shownAfterPicking(0);
        assertEquals(2, shownAfterPicking(2));
    }
}
