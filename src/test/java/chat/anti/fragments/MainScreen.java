package chat.anti.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.MainSliderActivity;
import chat.anti.adapters.ConversationsAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.MainActivityFragment;
import chat.anti.helpers.MainActivityNavigationHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

/**
 * Steps the main screen tests share: users and chats made on the Parse stand-in (stubs/), the main
 * screen of the signed-in user, its lists and its dialogs.
 */
final class MainScreen {

    private MainScreen() {
    }

    static String tag() {
        return Long.toString(System.nanoTime(), 36);
    }

    static ParseUser signUp(String name) throws ParseException {
        return loggedIn(TestSteps.signUp(name, "age", 25));
    }

    static ParseUser logIn(String name) throws ParseException {
        ParseUser.logOut();
        return loggedIn(ParseUser.logIn(name, "secret"));
    }

    /** What the app's login sets up for the user (LoginHelper). */
    private static ParseUser loggedIn(ParseUser user) {
        Utils.setCurrentUser(user, null);
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).setOwnerId(user.getObjectId());
        return user;
    }

    /** A group of the current user on the server; its id. */
    static String group(String name, boolean isPublic) throws ParseException {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("public", isPublic);
        return ((ParseObject) ParseCloud.callFunction("createGroupChat", params)).getObjectId();
    }

    /** A message of the current user to another user (the private chat is made first); the chat's id. */
    static String message(String userId, String text) throws ParseException {
        Map<String, Object> params = new HashMap<>();
        params.put("otherObject", userId);
        params.put("message", text);
        return ((ParseObject) ParseCloud.callFunction("sendMessage", params)).getString("dialogue");
    }

    /** The current user's chats as the server lists them (v2:chat.my), by id. */
    static Map<String, Map<String, Object>> serverChats() throws ParseException {
        Map<String, Map<String, Object>> chats = new HashMap<>();
        for (Object o : (List<?>) ParseCloud.callFunction("v2:chat.my", new HashMap<String, Object>())) {
            Map<String, Object> chat = (Map<String, Object>) o;
            chats.put((String) chat.get("objectId"), chat);
        }
        return chats;
    }

    static ActivityController<MainSliderActivity> open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), MainSliderActivity.class));
    }

    /** The main screen on the user's chats (the page chosen last lasts for the process). */
    static ActivityController<MainSliderActivity> open(Intent intent) {
        new MainActivityNavigationHelper(RuntimeEnvironment.getApplication()).selectFragment(MainActivityFragment.MyChats);
        return Robolectric.buildActivity(MainSliderActivity.class, intent).setup();
    }

    static Fragment page(MainSliderActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_slider_content);
    }

    static ListView list(MainSliderActivity activity) {
        return ((ListFragment) page(activity)).getListView();
    }

    static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T value = result.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        return null;
    }

    /** The rows the list shows (after a search, the matching ones). */
    static List<SDialogue> rows(ListView list) {
        ConversationsAdapter adapter = (ConversationsAdapter) list.getAdapter();
        return adapter == null ? Collections.emptyList() : adapter.getFilteredDialogues();
    }

    /** The row of the list with that title; -1 when it is not listed. */
    static int position(ListView list, String title) {
        List<SDialogue> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (title.equals(rows.get(i).getTitle())) return i;
        }
        return -1;
    }

    static SDialogue row(ListView list, String title) {
        int position = position(list, title);
        return position < 0 ? null : rows(list).get(position);
    }

    static void tap(ListView list, String title) {
        int position = position(list, title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Picks an item of the long-press menu of the row with that title. */
    static void longPressItem(MainSliderActivity activity, String title, int itemId) {
        final int position = position(list(activity), title);
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
        return waitFor(() -> {
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(intent.getComponent().getClassName())) return intent;
            }
            return null;
        });
    }
}
