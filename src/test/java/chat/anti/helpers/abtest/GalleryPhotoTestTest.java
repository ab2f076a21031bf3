/*
 * Sets the gallery test iteration to SUPER_POWERS in remote config and builds one dialogue and two
 * profiles that differ only in contact status. The test then calls isGalleryAllowed for three
 * combinations of chat state and profile. tearDown resets the config so the value does not carry
 * into other tests.
 */
package chat.anti.helpers.abtest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import chat.anti.MainApplication;
import chat.anti.RemoteConfigManager;
import chat.anti.objects.DialogueSubType;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;

/**
 * In the SUPER_POWERS round of the gallery test, a chat not accepted yet opens the gallery only
 * with a mate (or with super powers); accepted chats stay open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class GalleryPhotoTestTest {

    @After
    public void tearDown() {
        RemoteConfigManager.reset();
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void unacceptedChatNeedsMateOrSuperPowers() {
        // The value has to be set before getGalleryTestIteration reads it, which happens on the
        // next line.
        RemoteConfigManager.setValue(RemoteConfigManager.Keys.galleryTestIteration, "SUPER_POWERS");
        GalleryTestIteration iteration = RemoteConfigManager.getInstance().getGalleryTestIteration();
        SDialogue dialogue = new SDialogue();
        dialogue.setSubType(DialogueSubType.PRIVATE_AWAITING_ACCEPT);
        SProfile stranger = new SProfile();
        SProfile mate = new SProfile();
        // Only this profile gets contact status 1; the stranger keeps its default.
        mate.setContactStatus(1);

        // Each GalleryPhotoTest gets a fresh ParseUser and receives the profile through a lambda,
        // so the profile is the only thing that changes between these two checks.
        assertFalse(new GalleryPhotoTest(new ParseUser(), dialogue, iteration, () -> stranger).isGalleryAllowed());
        assertTrue(new GalleryPhotoTest(new ParseUser(), dialogue, iteration, () -> mate).isGalleryAllowed());
        // The same dialogue object is changed to accepted, and now the stranger is allowed as
        // well.
        dialogue.setSubType(DialogueSubType.PRIVATE_ACCEPTED);
        assertTrue(new GalleryPhotoTest(new ParseUser(), dialogue, iteration, () -> stranger).isGalleryAllowed());
    }
}
