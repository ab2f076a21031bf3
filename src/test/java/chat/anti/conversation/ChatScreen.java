package chat.anti.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;

/**
 * Test-side steps of the chat-screen tests: users, chats and messages on the Parse stand-in, and the
 * chat screen opened as the chat list opens it. Needs stubs/start.sh.
 */
final class ChatScreen {

    private ChatScreen() {
    }

    static ParseUser signUp(String name) throws Exception {
        return TestSteps.signUp(name + Long.toString(System.nanoTime(), 36));
    }

    static ParseUser become(ParseUser user) throws Exception {
        return ParseUser.logIn(user.getUsername(), "secret");
    }

    static Object call(String function, Object... keysAndValues) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return ParseCloud.callFunction(function, params);
    }

    /** Sends text as the current user; "freshDialogue" with otherObject starts a private chat. Returns the message. */
    static ParseObject send(String dialogueId, String text, Object... more) throws Exception {
        Object[] params = new Object[4 + more.length];
        params[0] = "dialogueId";
        params[1] = dialogueId;
        params[2] = "message";
        params[3] = text;
        System.arraycopy(more, 0, params, 4, more.length);
        return (ParseObject) call("sendMessage", params);
    }

    static String createGroup(String name, boolean isPublic) throws Exception {
        return ((ParseObject) call("createGroupChat", "name", name, "public", isPublic)).getObjectId();
    }

    /** The current user's chat screen for the dialogue, stored from the server first as the chat list stores it. */
    static ActivityController<ConversationActivity> open(String dialogueId, boolean joined) throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setCurrentUser(user, list);
        ParseObject dialogue = ParseQuery.getQuery("Dialogues").get(dialogueId);
        List<SDialogue> saved = DBHelper.getInstance(list).saveDialogues(Collections.singletonList(dialogue), user.getObjectId(), false, joined);
        Utils.openDialogue(saved.get(0), list);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        idle(500);
        return controller;
    }

    static void close(ActivityController<ConversationActivity> controller) {
        if (controller != null) controller.pause().stop().destroy();
        idle(100);
    }

    static void tearDown() throws Exception {
        TestSteps.resetPubNub();
        TestSteps.tearDown();
    }

    static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds, for up to 20 s. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return TestSteps.waitFor(condition, 50);
    }

    static ListView list(ConversationActivity chat) {
        return chat.findViewById(android.R.id.list);
    }

    /** The row of the chat screen that shows text, or -1. */
    static int row(ConversationActivity chat, String text) {
        ListView list = list(chat);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(((Message) list.getAdapter().getItem(i)).getText())) return i;
        }
        return -1;
    }

    /** Picks item id of the message context menu on the row showing text. */
    static void pick(ConversationActivity chat, String text, int itemId) throws Exception {
        if (!waitFor(() -> row(chat, text) >= 0)) throw new AssertionError("no row " + text);
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list(chat), row(chat, text), 0);
        MenuItem item = new RoboMenuItem(itemId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        chat.onContextItemSelected(item);
        idle(100);
    }

    /** Presses OK on the confirm dialog that is showing. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** The rows of a class whose key holds value, read with the master key (stubs/settings.env), as JSON. */
    static String masterFind(String className, String key, String value) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = new FileReader("stubs/settings.env")) {
            settings.load(reader);
        }
        String masterKey = System.getenv().getOrDefault("PARSE_MASTER_KEY", settings.getProperty("PARSE_MASTER_KEY"));
        Context context = RuntimeEnvironment.getApplication();
        String where = URLEncoder.encode("{\"" + key + "\":\"" + value + "\"}", "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.parse_server_url)
                + "classes/" + className + "?where=" + where).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", context.getString(R.string.parse_app_id));
        connection.setRequestProperty("X-Parse-Master-Key", masterKey);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The ids of the dialogue's messages the user may read, and of its removed ones, on the server. */
    static List<?>[] history(String dialogueId) throws Exception {
        Map<?, ?> result = (Map<?, ?>) call("getMessagesAndRemoves", "dialogueId", dialogueId);
        return new List<?>[]{(List<?>) result.get("messages"), (List<?>) result.get("deletes")};
    }
}
