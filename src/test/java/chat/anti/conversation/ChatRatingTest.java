package chat.anti.conversation;

import static chat.anti.conversation.ChatScreen.*;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.parse.ParseConfig;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.conversation.model.ChatTrackingState;
import chat.anti.repositories.PrefsRepository;
import chat.anti.views.ChatRatingDialogue;
import chat.anti.views.RateAppBottomSheetDialog;

/**
 * Time spent in a chat adds up to the first rating round of the server's config; the chat rating
 * asked then, given as the config's app-rate rating, leads on to the app rating.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatRatingTest {

    private ActivityController<ConversationActivity> controller;

    @After
    public void tearDown() throws Exception {
        close(controller);
        ChatScreen.tearDown();
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) return type.cast(dialog);
        }
        return null;
    }

    @Test
    public void aMinuteInTheChatAsksForTheChatRatingAndTheTopRatingForTheAppRating() throws Exception {
        ParseUser member = signUp("member");
        signUp("founder");
        String groupId = createGroup("rated", false);
        send(groupId, "hi all");
        become(member);
        call("v2:chat.join", "dialogueId", groupId);
        send(groupId, "hello");
        ParseConfig.get(); // as the app's start fetches it
        // 55 s spent in the chat on earlier visits: the first round (1 min) comes after 5 s more.
        PrefsRepository.getInstance().saveChatTrackingState(groupId, new ChatTrackingState(55, 1, false, false, false, 0));
        controller = open(groupId, true);
        assertTrue(waitFor(() -> row(controller.get(), "hi all") >= 0 && row(controller.get(), "hello") >= 0));

        assertTrue(waitFor(() -> shown(ChatRatingDialogue.class) != null));
        assertTrue(PrefsRepository.getInstance().loadChatTrackingState(groupId).getChattingTime() >= 60);

        shown(ChatRatingDialogue.class).findViewById(R.id.heart_emoji).performClick();
        assertTrue(waitFor(() -> shown(RateAppBottomSheetDialog.class) != null));
    }
}
