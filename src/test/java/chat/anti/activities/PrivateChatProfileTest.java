/*
 * Checks which action buttons the profile screen shows depending on where it is opened from.
 * openPrivateChat builds a real private chat first: it signs up two users and creates the chat
 * through a cloud function. It then stores the chat locally and opens it from a bare activity via
 * Utils.openDialogue. The resulting conversation screen is kept in the chat field, so that
 * tearDown can destroy it and unsubscribe from PubNub. The profile itself is opened with
 * openProfile, which sleeps and idles once so the screen's loading settles.
 */
package chat.anti.activities;

import static chat.anti.TestSteps.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.conversation.ConversationActivity;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

/**
 * The profile opened from a private chat is laid out as a private chat's (complain and report),
 * and another user's profile opened elsewhere shows no report or super powers button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PrivateChatProfileTest {

    private ActivityController<ConversationActivity> chat;

    @After
    public void tearDown() {
        // The conversation is destroyed only if a test got far enough to open it.
        if (chat != null) chat.pause().stop().destroy();
        PubNubHelper.unsubscribeAll(null);
        TestSteps.tearDown();
    }

    private static ProfileView openProfile(Intent intent) throws InterruptedException {
        ProfileView profile = Robolectric.buildActivity(ProfileView.class, intent).setup().get();
        // A fixed half-second sleep followed by one idle of the main looper gives the profile's
        // loading time to post its view changes.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        return profile;
    }

    /** A private chat of a new user with another new user, opened from the chat list; the other user. */
    private ParseUser openPrivateChat() throws Exception {
        // Unsubscribing first drops channels left from an earlier test before the new chat
        // subscribes.
        PubNubHelper.unsubscribeAll(null);
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser other = signUp("other" + tag);
        ParseUser me = signUp("me" + tag);
        Map<String, Object> params = new HashMap<>();
        params.put("otherUserId", other.getObjectId());
        params.put("isAnonymous", false);
        // The cloud function returns a plain map; its objectId key identifies the Dialogues row
        // fetched next.
        Map<?, ?> dto = ParseCloud.callFunction("v2:chat.getPrivate", params);
        ParseObject dialogue = ParseQuery.getQuery("Dialogues").get((String) dto.get("objectId"));
        // A bare activity stands in as the chat list, so the conversation intent can be read from
        // its started activities.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setCurrentUser(me, list);
        // saveDialogues returns the stored dialogues, and the first one is the chat just created,
        // which openDialogue opens.
        List<SDialogue> saved = DBHelper.getInstance(list).saveDialogues(Collections.singletonList(dialogue), me.getObjectId(), false, true);
        Utils.openDialogue(saved.get(0), list);
        chat = Robolectric.buildActivity(ConversationActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        return other;
    }

    @Test
    public void aPrivateChatsProfileOffersComplainAndReport() throws Exception {
        ParseUser other = openPrivateChat();
        // The chat's title bar opens the other user's profile.
        chat.get().openProfile(null);
        // waitFor polls until the conversation has started an activity and returns that intent, or
        // null, which the next line rejects.
        Intent opened = TestSteps.waitFor(() -> shadowOf(chat.get()).getNextStartedActivity());
        assertNotNull(opened);
        assertEquals(other.getObjectId(), opened.getStringExtra("userId"));

        ProfileView profile = openProfile(opened);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.complain_button).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.report_button).getVisibility());
    }

    @Test
    public void theOtherUsersProfileOpensFromAPrivateChatBeforeItIsStored() throws Exception {
        ParseUser other = openPrivateChat();
        DBHelper db = DBHelper.getInstance(chat.get());
        // The test waits until the chat has stored the other user's profile, so that the delete
        // which follows really removes it.
        assertNotNull(TestSteps.waitFor(() -> db.getProfile(other.getObjectId())));
        // With the stored profile removed, opening the profile must go ahead without local profile
        // data.
        db.getWritableDatabase().delete("profiles", "userId = ?", new String[]{other.getObjectId()});

        chat.get().openProfile(null);
        Intent opened = TestSteps.waitForStart(chat.get(), ProfileView.class, 5000);
        assertNotNull("ProfileView started", opened);
        assertEquals(other.getObjectId(), opened.getStringExtra("userId"));
        // The default of -1 tells a missing extra apart from an avatar of 0, which is what the
        // intent is expected to carry.
        assertEquals(0, opened.getIntExtra("avatar", -1));
    }

    @Test
    public void anotherUsersGroupProfileShowsNoReportOrSuperPowersButton() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser other = signUp("member" + tag);
        ParseUser me = signUp("viewer" + tag);
        Utils.setCurrentUser(me, null);

        ProfileView profile = openProfile(new Intent(RuntimeEnvironment.getApplication(), ProfileView.class)
                .putExtra("userId", other.getObjectId()).putExtra("private", 0));

        assertEquals(View.VISIBLE, profile.findViewById(R.id.block_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.report_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.super_powers_button).getVisibility());
    }
}
