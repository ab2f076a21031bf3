package chat.anti.fragments;

import static chat.anti.fragments.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.DesignSelectorActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.ProfileView;
import chat.anti.conversation.ConversationActivity;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;

/**
 * The main screen around its lists: the chat list's rows open their chats, the bottom menu, the
 * slider, a notification that opens its chat, and the design switch (from settings).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainScreenNavigationTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    @Test
    public void aRowShowsTheLastMessageAndOpensItsChat() throws Exception {
        String tag = tag();
        signUp("nava" + tag);
        String groupId = group("Talk " + tag, false);
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", groupId);
        params.put("message", "hello " + tag);
        ParseCloud.callFunction("sendMessage", params);
        MainSliderActivity activity = open().get();

        SDialogue row = waitFor(() -> row(list(activity), "Talk " + tag));
        assertNotNull(row);
        assertEquals("hello " + tag, row.getLastMessage());
        tap(list(activity), "Talk " + tag);
        assertEquals(groupId, started(activity, ConversationActivity.class).getStringExtra("dialogueId"));
    }

    @Test
    public void bottomMenuSwitchesThePages() throws Exception {
        signUp("navb" + tag());
        MainSliderActivity activity = open().get();
        assertTrue(page(activity) instanceof MainFragment);

        activity.findViewById(R.id.bottomFeatured).performClick();
        assertNotNull(waitFor(() -> page(activity) instanceof TopChatsFragment));
        activity.findViewById(R.id.bottomProfile).performClick();
        assertNotNull(waitFor(() -> page(activity) instanceof SingleContactPickerFragment));
        activity.findViewById(R.id.bottomChat).performClick();
        assertNotNull(waitFor(() -> page(activity) instanceof MainFragment));
    }

    @Test
    public void sliderShowsAndOpensTheUsersProfile() throws Exception {
        ParseUser me = signUp("navc" + tag());
        MainSliderActivity activity = open().get();

        View slider = waitFor(() -> {
            View v = activity.findViewById(R.id.sliderTabs);
            return v.getVisibility() == View.VISIBLE ? v : null;
        });
        assertNotNull(slider);
        slider.performClick();
        assertEquals(me.getObjectId(), started(activity, ProfileView.class).getStringExtra("userId"));
    }

    @Test
    public void aNotificationOpensItsChat() throws Exception {
        signUp("navd" + tag());
        String groupId = group("Told " + tag(), false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSliderActivity.class);
        intent.putExtra("from_notification", true);
        intent.setData(Uri.parse(groupId));

        MainSliderActivity activity = open(intent).get();

        assertEquals(groupId, started(activity, ConversationActivity.class).getStringExtra("dialogueId"));
    }

    @Test
    public void theNewDesignChosenIsStoredAndSent() throws Exception {
        ParseUser me = signUp("nave" + tag());
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), DesignSelectorActivity.class);
        settings.putExtra("start_screen", "settings");
        DesignSelectorActivity selector = Robolectric.buildActivity(DesignSelectorActivity.class, settings).setup().get();

        selector.findViewById(R.id.design_new_button).performClick();

        assertTrue(selector.isFinishing());
        assertNotNull(waitFor(() -> {
            try {
                return "normal-true".equals(me.fetch().getString("design"));
            } catch (Exception e) {
                return false;
            }
        }));
        assertTrue(PrefsRepository.getInstance().getSelectedDesign());
    }
}
