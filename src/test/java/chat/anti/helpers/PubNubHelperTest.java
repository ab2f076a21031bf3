package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.parse.ParseCloud;
import com.parse.ParseConfigTestAccess;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.interfaces.CustomCallback;
import chat.anti.messagebus.MessageBusStatHelper;
import chat.anti.objects.Message;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** Needs the stand-in backend (stubs/start.sh): the Parse server and the PubNub stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PubNubHelperTest {

    @After
    public void tearDown() {
        PubNubHelper.unsubscribeAll(null);
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void aSentMessageComesBackOverTheDialogueChannel() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser user = new ParseUser();
        user.setUsername("pubnub" + tag);
        user.setPassword("secret");
        user.signUp();
        Map<String, Object> params = new HashMap<>();
        params.put("name", "group " + tag);
        final String dialogueId = ((ParseObject) ParseCloud.callFunction("createGroupChat", params)).getObjectId();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PubNubHelper.init(activity, new CustomCallback() {});
        PubNubHelper.subscribe(dialogueId);
        Thread.sleep(1500);
        int delivered = MessageBusStatHelper.getPubNubCount();

        final String text = "hello over pubnub " + tag;
        Message sent = (Message) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                MainApplication.getDialoguesRepository().sendTextMessage(dialogueId, text, false, "", activity, continuation));
        assertNotNull(sent);

        long end = System.currentTimeMillis() + 15000;
        while (MessageBusStatHelper.getPubNubCount() == delivered && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(delivered + 1, MessageBusStatHelper.getPubNubCount());
        List<Message> stored = DBHelper.getInstance(activity).getRecentMessages(dialogueId, 10);
        assertEquals(1, stored.size());
        assertEquals(text, stored.get(0).getText());
        assertEquals(sent.getMessageId(), stored.get(0).getMessageId());
        assertTrue(user.getObjectId().equals(stored.get(0).getSenderId()));
    }
}
