/*
 * Feeds V2HistoryParser a result map shaped like a history response, holding a list of message
 * maps and a list of deleted ids. The test checks both the parsed Message objects and the rows
 * that end up in DBHelper. v2Message builds one message with nested sender, icon and avatar maps.
 * Storing runs in the coroutine scope passed to the parser, so the test polls the database for the
 * outcome.
 */
package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.objects.Message;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

@RunWith(RobolectricTestRunner.class)
public class V2HistoryParserTest {

    /**
     * The color arrives as the string "3" and likesCount as the number 2; the test expects them to
     * come out as color 3 and 2 loves.
     */
    private static Map<String, Object> v2Message(String id, String text, long time) {
        Map<String, Object> icon = new HashMap<>();
        icon.put("url", "http://127.0.0.1:8086/avatars/7.png");
        icon.put("width", 96);
        icon.put("flagAnim", false);
        Map<String, Object> avatar = new HashMap<>();
        avatar.put("avatarId", 7);
        avatar.put("accessories", Arrays.asList("a1", "b2"));
        Map<String, Object> sender = new HashMap<>();
        sender.put("objectId", "sender00001");
        sender.put("nick", "Kim");
        sender.put("userIcon", icon);
        sender.put("avatar", avatar);
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("createdAt", new Date(time));
        m.put("dialogueId", "dialogue001");
        m.put("type", "TEXT");
        m.put("sender", sender);
        m.put("text", text);
        m.put("color", "3");
        m.put("likesCount", 2);
        return m;
    }

    @Test
    public void historyIsParsedStoredAndDeletesDropped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHelper db = DBHelper.getInstance(activity);
        db.prepareDatabase();
        db.clearAllData();
        // This row, dated 1000, is stored first so that the deletes list has something to remove.
        db.saveMessages(Collections.singletonList(
                new Message("", "sender00001", "gone", "dialogue001", new Date(1000), null, "deleted0001")), false);

        Map<String, Object> result = new HashMap<>();
        result.put("messages", Arrays.asList(v2Message("m0000000001", "first", 2000), v2Message("m0000000002", "retry me", 3000)));
        result.put("deletes", Collections.singletonList("deleted0001"));
        // The second message's text is in the list passed here, and the test expects that message
        // to come back flagged.
        List<Message> parsed = new V2HistoryParser(result, "dialogue001", false, activity,
                Collections.singletonList("retry me"), CoroutineScopeKt.CoroutineScope(Dispatchers.getIO())).parse();

        assertEquals(2, parsed.size());
        Message first = parsed.get(0);
        assertEquals("sender00001", first.getSenderId());
        assertEquals("Kim", first.getSenderName());
        assertEquals(7, first.getAvatar());
        assertEquals(Arrays.asList("a1", "b2"), first.getAccessories());
        assertEquals(3, first.getColor());
        assertEquals(2, first.getLoves());
        assertTrue(parsed.get(1).isFlagged());

        // Storing runs on the IO dispatcher, so the database is polled for up to five seconds
        // until it holds exactly two rows and the first is "first", meaning the deleted row is
        // gone and both new ones are in.
        long end = System.currentTimeMillis() + 5000;
        List<Message> stored = db.getRecentMessages("dialogue001", 10);
        while ((stored.size() != 2 || !"first".equals(stored.get(0).getText())) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            stored = db.getRecentMessages("dialogue001", 10);
        }
        assertEquals(2, stored.size());
        // Rows come back oldest first here: m0000000001 at 2000, then "retry me" at 3000. A count
        // of two means the older deleted0001 was dropped.
        assertEquals("m0000000001", stored.get(0).getMessageId());
        assertEquals("retry me", stored.get(1).getText());
    }
}
