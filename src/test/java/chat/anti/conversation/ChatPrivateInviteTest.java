/*
 * Drives the invited guest's side of a private chat under Robolectric. invite() signs up a
 * founder, who starts a private chat with the guest by sending one message, and then logs back in
 * as the guest. Each test then opens that chat through ChatScreen.open. One test accepts through
 * the banner, then checks the server flag and the banner after a reopen. The other sends a rose
 * from SendGiftActivity and polls the founder's data on the server.
 */
package chat.anti.conversation;

import static chat.anti.conversation.ChatScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.activities.SendGiftActivity;

/** The invited side of a private chat: the [Accept, Block] banner and gifts to the founder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatPrivateInviteTest {

    /**
     * The chat screen under test; a test that reopens the chat closes it first and assigns the new
     * one here.
     */
    private ActivityController<ConversationActivity> controller;
    /**
     * Set only by the gift test and null otherwise, which is why tearDown checks it before
     * destroying.
     */
    private ActivityController<SendGiftActivity> gifts;

    @After
    public void tearDown() throws Exception {
        // The gift screen is destroyed before the chat screen that started it, and both go before
        // the server and PubNub state is reset.
        if (gifts != null) gifts.pause().stop().destroy();
        close(controller);
        ChatScreen.tearDown();
    }

    /** A private chat that founder starts with one message to a new guest, who is the current user at the end. */
    private static String invite(ParseUser guest) throws Exception {
        // send() writes as the current user, which after this sign-up is the founder; the guest is
        // only named as otherObject.
        signUp("founder");
        // freshDialogue together with otherObject makes the server create a new private chat with
        // the guest; the returned message's dialogue field holds that chat's id.
        String dialogueId = send("freshDialogue", "hi there", "otherObject", guest.getObjectId()).getString("dialogue");
        // From here the guest is current, so the chat opened afterwards is seen from the invited
        // side.
        become(guest);
        return dialogueId;
    }

    @Test
    public void anAcceptedChatShowsNoBannerWhenReopened() throws Exception {
        // Signed up before invite() so its id exists when the founder addresses the chat to it.
        ParseUser guest = signUp("guest");
        String dialogueId = invite(guest);
        // true stores the chat as joined in the local database, as the chat list would store it.
        controller = open(dialogueId, true);
        // An unaccepted invite must show the banner as soon as the screen is set up.
        View banner = controller.get().findViewById(2131361813);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Clicking this view must hide the banner and set accepted on the server's Dialogues row,
        // both checked next.
        controller.get().findViewById(2131361812).performClick();
        // The outcome arrives after a server round trip, so the looper is idled until the banner
        // hides rather than asserting at once.
        assertTrue(waitFor(() -> banner.getVisibility() == View.GONE));
        assertTrue(ParseQuery.getQuery("Dialogues").get(dialogueId).getBoolean("accepted"));
        close(controller);

        // The reopened screen is built anew, so a hidden banner here shows that the accepted state
        // lasts beyond the view that was clicked.
        controller = open(dialogueId, true);
        assertEquals(View.GONE, controller.get().findViewById(2131361813).getVisibility());
    }

    @Test
    public void theGuestsGiftReachesTheFounder() throws Exception {
        ParseUser guest = signUp("guest");
        // Tokens let the rose be paid for; without them the gift screen starts the coin store, as
        // in ChatScreenJobsTest.
        guest.put("antiTokens", 1000);
        guest.save();
        String dialogueId = invite(guest);
        // Read now so the founder's id can be taken from the chat itself below.
        ParseObject dialogue = ParseQuery.getQuery("Dialogues").get(dialogueId);
        controller = open(dialogueId, true);

        controller.get().findViewById(2131362533).performClick(); // the send button, a gift while the input is empty
        // With empty input the click starts the gift screen rather than sending, and its intent is
        // taken from the chat screen's started activities.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // Kept in the field so tearDown destroys it.
        gifts = Robolectric.buildActivity(SendGiftActivity.class, intent).setup();
        gifts.get().findViewById(R.id.send_gift_rose).performClick();

        String founderId = dialogue.getString("founderId");
        // Polls getUserData for the founder until roses is 1; the founder was signed up fresh by
        // invite(), so this rose is the only one.
        assertTrue(waitFor(() -> ((Number) ((Map<?, ?>) call("getUserData", "userId", founderId)).get("roses")).intValue() == 1));
    }
}
