/*
 * Covers opening a profile from a group member's options menu and opening a private chat from a
 * profile. Each test signs up fresh users with a shared base-36 tag and makes the viewer or writer
 * current. Menu tests use a bare activity as the chat, and read the opened profile from its
 * started activities with TestSteps.waitForStart. The karma test raises the rating on the local
 * SProfile only, so the menu blocks the opening and shows a notice instead.
 */
package chat.anti.activities;

import static chat.anti.TestSteps.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.conversation.ConversationActivity;
import chat.anti.helpers.Utils;
import chat.anti.objects.SProfile;

/**
 * "Show profile" in a group's member menu opens that user's profile, and the profile's message
 * button opens the private chat with that user, through the Parse stand-in of stubs/; a profile
 * above the viewer's karma is not opened, and the notice says the karma it needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ProfileOpeningTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    @Test
    public void showProfileInTheMemberMenuOpensThatUsersProfile() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser member = signUp("member" + tag);
        ParseUser viewer = signUp("viewer" + tag);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setCurrentUser(viewer, chat);

        // The group and founder ids are made-up strings built from the tag; only the member's
        // profile is real.
        Utils.showProfileOptionsDialog(Utils.userToProfile(member), chat, "group" + tag, "founder" + tag, null, true);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        menu.findViewById(R.id.dialog_list_profile_show_profile).performClick();

        // waitForStart polls the chat activity for a started ProfileView, with 15000 as its limit.
        Intent opened = TestSteps.waitForStart(chat, ProfileView.class, 15000);
        assertNotNull(opened);
        assertEquals(member.getObjectId(), opened.getStringExtra("userId"));
    }

    @Test
    public void showProfileOfAMemberAboveTheViewersKarmaSaysWhatKarmaItNeeds() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        SProfile member = Utils.userToProfile(signUp("member" + tag));
        // The rating is set only on the local SProfile passed to the menu, so the profile appears
        // to need karma 700 while the new viewer does not have it.
        member.setRating(700);
        ParseUser viewer = signUp("viewer" + tag);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setCurrentUser(viewer, chat);

        Utils.showProfileOptionsDialog(member, chat, "group" + tag, "founder" + tag, null, true);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_list_profile_show_profile).performClick();

        // No activity is started, since the karma check stops the opening before any intent is
        // sent.
        assertNull(shadowOf(chat).getNextStartedActivity());
        // The notice reports the number from the rating set above, 700.
        assertEquals("This profile can only be seen by viewers with karma of 700 or more.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theProfilesMessageButtonOpensThePrivateChatWithThatUser() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        ParseUser friend = signUp("friend" + tag);
        ParseUser writer = signUp("writer" + tag);
        Utils.setCurrentUser(writer, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileView.class).putExtra("userId", friend.getObjectId());
        ProfileView profile = Robolectric.buildActivity(ProfileView.class, intent).setup().get();
        // The sleep and idle give the profile time to load the friend's data before the button is
        // tapped.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        profile.findViewById(R.id.sendmessage_button).performClick();

        Intent chat = TestSteps.waitForStart(profile, ConversationActivity.class, 15000);
        assertNotNull(chat);
        // A private extra of 1 marks the opened chat as private, the opposite of the 0 used for
        // group profiles.
        assertEquals(1, chat.getIntExtra("private", 0));
        assertEquals(friend.getObjectId(), chat.getStringExtra("guestId"));
        assertEquals(writer.getObjectId(), chat.getStringExtra("founderId"));
        // Requiring more than five characters shows that the chat got a real dialogue id rather
        // than an empty one.
        assertTrue(chat.getStringExtra("dialogueId").length() > 5);
    }
}
