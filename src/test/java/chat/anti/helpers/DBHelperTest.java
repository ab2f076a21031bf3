/*
 * Exercises the DBHelper database under Robolectric by writing dialogues, favourites, blocks,
 * hidden marks, messages and notifications, then reading them back. The checks cover how rows are
 * keyed per owner and how a later write merges with an earlier one. Every test starts from setUp,
 * which empties the shared helper and sets ME as its owner. Dialogues come from a private helper
 * that builds a private chat between ME and OTHER.
 */
package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import chat.anti.objects.Message;
import chat.anti.objects.NotificationObject;
import chat.anti.objects.SDialogue;

import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private static final String ME = "me000000001";
    private static final String OTHER = "other000001";

    private DBHelper db;

    @Before
    public void setUp() {
        // The helper comes from a static getter rather than a constructor, so rows written by an
        // earlier test would still be there; clearAllData after prepareDatabase is what gives each
        // test an empty store.
        db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.prepareDatabase();
        db.clearAllData();
        db.setOwnerId(ME);
    }

    /**
     * Both dates of the dialogue are set to the same time, and setPrivateChat(1) marks it private;
     * the tests vary only the id, title and time.
     */
    private static SDialogue privateChat(String id, String title, long time) {
        SDialogue d = new SDialogue(id, ME, OTHER, "hi", title, false, true, new Date(time), "me", new Date(time), 1L, 0);
        d.setPrivateChat(1);
        return d;
    }

    @Test
    public void dialoguesAreStoredOncePerOwnerWithTheNewestValues() {
        // The second save of d1 for ME carries a newer time and title and must replace the first,
        // while the save for OTHER must become a separate row with the same dialogue id.
        db.saveDialogue(privateChat("d1", "old title", 1000), ME);
        db.saveDialogue(privateChat("d1", "new title", 2000), ME);
        db.saveDialogue(privateChat("d1", "theirs", 1500), OTHER);

        List<SDialogue> mine = db.getDialogues("d1", ME);
        assertEquals(1, mine.size());
        assertEquals("new title", mine.get(0).getTitle());
        // A null owner drops the owner filter, so d1 comes back once for ME and once for OTHER: 1
        // + 1 = 2 rows.
        assertEquals(2, db.getDialogues("d1", null).size());
        // The three-argument overload lists ME's dialogues; it finds one, because the two saves of
        // d1 for ME were merged.
        assertEquals(1, db.getDialogues(ME, false, false).size());
    }

    @Test
    public void favouritesAreKeptPerOwnerAndSurviveAStoredList() {
        db.saveDialogue(privateChat("d1", "a", 1000), ME);
        db.addFavourite("d1", ME);
        // OTHER's favourite has no dialogue row behind it; it is here to show that favourites of
        // different owners do not mix.
        db.addFavourite("d2", OTHER);

        // storing the list again keeps the owner's favourite mark
        db.saveDialogues(Collections.singletonList(privateChat("d1", "a", 3000)), ME, false, true);
        assertEquals(Collections.singletonList("d1"), db.getFavouriteDialogueIds(ME));
        assertEquals(1, db.getFavoriteDialogues(ME).get(0).getFavorite());

        db.removeFavourite("d1", ME);
        assertTrue(db.getFavouriteDialogueIds(ME).isEmpty());
        // Removing the favourite clears both the id list and the favourite value read back with
        // the dialogue row.
        assertEquals(0, db.getDialogues("d1", ME).get(0).getFavorite());
        // Clearing is per owner; ME's favourites were already gone, so only OTHER's entry is
        // affected.
        db.clearFavourites(OTHER);
        assertTrue(db.getFavouriteDialogueIds(OTHER).isEmpty());
    }

    @Test
    public void serverBlockListIsReplacedWhileLocalBlocksAndBlockedByStay() {
        db.addBlockedUser("u1", ME);
        db.insertBlockLocal("u2", ME);
        // Replacing the server list drops u1, which came from addBlockedUser, but keeps u2 from
        // insertBlockLocal, so the expected ids are u2 and u3.
        db.replaceBlockedUsers(Collections.singletonList("u3"), ME);
        assertEquals(Arrays.asList("u2", "u3"), sorted(db.getBlockedUserIds(ME)));

        db.removeBlockedUser("u3", ME);
        db.deleteBlockLocal("u2", ME);
        assertTrue(db.getBlockedUserIds(ME).isEmpty());

        // replaceBlockedBy swaps the whole list rather than adding to it, so after the second call
        // only x3 is left.
        db.replaceBlockedBy(Arrays.asList("x1", "x2"), ME);
        db.replaceBlockedBy(Collections.singletonList("x3"), ME);
        assertEquals(Collections.singletonList("x3"), db.getBlockedBy(ME));

        // a private chat whose other side is blocked reads as blocked
        db.saveDialogue(privateChat("d1", "a", 1000), ME);
        // The block is added after the dialogue was saved, so the blocked value of 1 has to come
        // from the block list at read time and not from the stored dialogue.
        db.addBlockedUser(OTHER, ME);
        assertEquals(1, db.getDialogues("d1", ME).get(0).getBlocked());
    }

    @Test
    public void hiddenDialoguesAreLeftOutUntilRestored() {
        db.saveDialogue(privateChat("d1", "a", 1000), ME);
        db.hideDialogue("d1", ME);
        assertEquals(Collections.singletonList("d1"), db.getHiddenDialogueIds(ME));
        // With false, hidden dialogues are left out of the private-dialogue query; with true they
        // are included.
        assertTrue(db.getPrivateDialogues(ME, OTHER, false).isEmpty());
        assertEquals(1, db.getPrivateDialogues(ME, OTHER, true).size());

        // restoreChats clears every hidden mark of the owner, so the hidden id list empties and d1
        // is listed again.
        db.restoreChats(ME);
        assertTrue(db.getHiddenDialogueIds(ME).isEmpty());
        assertEquals(1, db.getPrivateDialogues(ME, OTHER, false).size());
    }

    @Test
    public void pendingMessageIsUpdatedByItsDummyIdAndCountsAsUnreadUntilRead() {
        // The activity is only built, not set up; it is passed to the save methods.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ParseObject outgoing = new ParseObject("Messages");
        outgoing.put("receiver", OTHER);
        outgoing.put("senderId", ME);
        outgoing.put("message", "hello");
        outgoing.put("dialogue", "d1");
        outgoing.put("createdAt", new Date(5000));
        // The outgoing message is stored before the server has answered, with no message id; the
        // returned dummy id is the key that later matches the server's copy.
        String dummyId = db.saveDummyMessage(outgoing, null, activity);
        assertNull(db.getRecentMessages("d1", 10).get(0).getMessageId());
        // The last-message date ignores the pending row and stays null even though a row exists.
        assertNull(db.getLastMessageDate("d1"));

        Message serverCopy = new Message(OTHER, ME, "hello", "d1", new Date(6000), null, "m1");
        // Because the server copy carries the dummy id, saveMessage updates the pending row
        // instead of adding a second one: one row, id m1, date 6000.
        serverCopy.setDummyId(dummyId);
        db.saveMessage(serverCopy, activity);
        List<Message> stored = db.getRecentMessages("d1", 10);
        assertEquals(1, stored.size());
        assertEquals("m1", stored.get(0).getMessageId());
        assertEquals(new Date(6000), db.getLastMessageDate("d1"));
        // Once the row has a server id it is no longer pending, so removing pending messages keeps
        // it.
        db.removePendingMessages();
        assertEquals(1, db.getRecentMessages("d1", 10).size());

        db.saveDialogue(privateChat("d1", "a", 1000), ME);
        Message incoming = new Message(ME, OTHER, "answer", "d1", new Date(7000), null, "m2");
        incoming.setUnread(true);
        // An unread incoming message for a stored dialogue makes that dialogue read back with read
        // 0 until markAsRead sets it to 1.
        db.saveMessage(incoming, activity);
        assertEquals(0, db.getDialogues("d1", ME).get(0).getRead());
        db.markAsRead("d1");
        assertEquals(1, db.getDialogues("d1", ME).get(0).getRead());
    }

    @Test
    public void storedPhotoBytesSurviveTheServerCopyOfTheMessage() {
        Message photo = new Message(OTHER, ME, "[photo]", "d1", new Date(5000), null, "m1");
        photo.setPhotoData(new byte[]{1, 2, 3});
        db.saveMessages(Collections.singletonList(photo), false);
        // The second save has the same id but no photo bytes; the stored bytes must survive it.
        db.saveMessages(Collections.singletonList(new Message(OTHER, ME, "[photo]", "d1", new Date(5000), null, "m1")), false);

        assertNotNull(db.getMessage("m1").getMediaBytes());
        // Because the bytes are stored, the photo is not reported as missing for d1.
        assertTrue(db.getMissingPhotoIds(Collections.singletonList(photo), "d1").isEmpty());
    }

    @Test
    public void notificationsAreClearedPerDialogue() {
        db.insertNotification(new NotificationObject("A", "one", "d1", 7, 1));
        db.insertNotification(new NotificationObject("A", "two", "d1", 7, 2));
        db.insertNotification(new NotificationObject("B", "three", "d2", 8, 3));
        assertEquals(2, db.getNotificationObjects("d1").size());

        // Clearing d1 removes both of its rows and leaves d2's row alone.
        db.clearDialogueNotifications("d1");
        assertTrue(db.getNotificationObjects("d1").isEmpty());
        assertEquals("three", db.getNotificationObjects("d2").get(0).getText());
    }

    /**
     * The list is sorted in place and the same object is returned, so this only works on a mutable
     * list; it gives getBlockedUserIds a fixed order for comparison.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
