package chat.anti.fragments;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.parse.ParseCloud;
import com.parse.ParseConfigTestAccess;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

/** Chats selected on the main screen are left on the server once the user confirms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class DeleteSelectedChatsTest {

    @After
    public void tearDown() {
        Utils.setCurrentUser(null, null);
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static int position(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (title.equals(((SDialogue) adapter.getItem(i)).getTitle())) return i;
        }
        return -1;
    }

    @Test
    public void aSelectedGroupIsLeftAfterTheConfirm() throws Exception {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        user.setUsername("leaver" + Long.toString(System.nanoTime(), 36));
        user.setPassword("secret");
        user.signUp();
        Utils.setCurrentUser(user, null);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "left behind");
        ParseObject group = ParseCloud.callFunction("createGroupChat", params);
        MainFragment fragment = new MainFragment();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getListView();
        assertTrue(waitFor(() -> position(list, "left behind") >= 0));

        fragment.setSelectionMode(true); // the main screen's "select" menu item
        list.performItemClick(null, position(list, "left behind"), 0);
        fragment.getView().findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> {
            List<?> leftBy = ParseQuery.getQuery("Dialogues").get(group.getObjectId()).getList("leftBy");
            return leftBy != null && leftBy.contains(user.getObjectId());
        }));
    }
}
