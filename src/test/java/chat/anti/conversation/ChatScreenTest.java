/*
 * Drives ConversationActivity end to end against the Parse server. This device's user is signed in
 * through the Parse SDK, and a second user acts only through REST calls made by rest().
 * signUpBoth() clears static state left by earlier tests and creates both users, and group(),
 * privateChat() and open() build chats and open them the way the chat list does. Tests push photos
 * and videos through the camera, gallery and crop flows by feeding Robolectric activity results.
 * They check rows, the local database, the header strip, notifications and text contrast, polling
 * the main looper with idleUntil().
 */
package chat.anti.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.CameraViewActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.MediaView;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.abtest.NewDesignTest;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.receivers.ParsePushReceiver;
import chat.anti.repositories.PrefsRepository;

/**
 * The chat screen as a user sees it, with a second user writing over the stand-in server's REST
 * API. Needs the stand-in backend (stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatScreenTest {

    /**
     * open() overwrites this without destroying the previous screen, so a test that reopens a chat
     * destroys the old one first; tearDown destroys the last.
     */
    private ActivityController<ConversationActivity> controller;
    /**
     * This device's user, signed up and logged in through the SDK by signUpBoth().
     */
    private ParseUser me;
    /**
     * The second user's sign-up reply; otherSends() reads its sessionToken and privateChat() its
     * objectId.
     */
    private JsonObject other;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Ends the PubNub subscriptions the chat screens opened during this test.
        PubNubHelper.unsubscribeAll(null);
        // Leaves no SDK user behind for the next test.
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
        // the old design again for later tests, whichever settings the design switch holds on to
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("use_new_design", false).commit();
    }

    /** A call of the other user (a second device) to the Parse server's REST API. */
    private static JsonObject rest(String path, String session, String body) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the app's own server URL and app id, so both users reach the same server.
        HttpURLConnection http = (HttpURLConnection) new URL(context.getString(R.string.parse_server_url) + path).openConnection();
        http.setRequestProperty("X-Parse-Application-Id", context.getString(R.string.parse_app_id));
        // Sign-up passes no session; every later call of the other user passes its token.
        if (session != null) http.setRequestProperty("X-Parse-Session-Token", session);
        http.setRequestProperty("Content-Type", "application/json");
        // With output enabled HttpURLConnection sends a POST, which both the users endpoint and
        // cloud functions take.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and above are read from the error stream, since getInputStream throws for
        // them; the body then goes into the failure message.
        boolean ok = http.getResponseCode() < 400;
        try (InputStream in = ok ? http.getInputStream() : http.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(path + ": " + text, ok);
            return JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private void otherSends(String dialogueId, String text, byte[] media) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("dialogueId", dialogueId);
        params.addProperty("message", text);
        // Media travels as base64 text in mediaData, because the request body is JSON.
        if (media != null) params.addProperty("mediaData", android.util.Base64.encodeToString(media, 2));
        // Sent under the other user's session token, so the server records that user as sender.
        rest("functions/sendMessage", other.get("sessionToken").getAsString(), params.toString());
    }

    /** Two users: this device's (logged in) and another one. */
    private void signUpBoth() throws Exception {
        // static state of an earlier test: the next PubNub client watches this test's application for the screen in front,
        TestSteps.resetPubNub();
        // and FileProvider reads the folders of this test's device, not an earlier one's
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is opened by reflection before its map is
        // cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A base-36 nanosecond tag keeps user names unique across tests on the same server; for
        // example 1000 becomes "rs".
        String tag = Long.toString(System.nanoTime(), 36);
        // Created over REST, so the SDK's current user is untouched; the profile name Bee is what
        // the header test expects.
        other = rest("users", null, "{\"username\":\"bee" + tag + "\",\"password\":\"secret\",\"profileName\":\"Bee\"}");
        // Signed up last, so the SDK ends logged in as this user.
        me = TestSteps.signUp("ann" + tag, "profileName", "Ann");
    }

    private ParseObject group() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // Named after the current username, which the header test compares against the title.
        params.put("name", "group " + me.getUsername());
        return (ParseObject) ParseCloud.callFunction("createGroupChat", params);
    }

    /** The chat list opens the dialogue. */
    private ConversationActivity open(ParseObject dialogue) throws Exception {
        // A bare activity plays the chat list: it is the context for setting the user, saving the
        // dialogue and starting the chat screen.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setCurrentUser(me, list);
        // The dialogue is saved locally for me as joined, and the saved copy is what openDialogue
        // uses.
        List<SDialogue> saved = DBHelper.getInstance(list).saveDialogues(Collections.singletonList(dialogue), me.getObjectId(), false, true);
        Utils.openDialogue(saved.get(0), list);
        // The chat screen is built from the intent the bare activity started.
        controller = Robolectric.buildActivity(ConversationActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        // The condition never holds, so this simply idles for the full 3 s to let the first load
        // settle.
        idleUntil(() -> false, 3000);
        return controller.get();
    }

    private static boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Each round runs up to 100 ms of main-looper tasks, checks the condition, then sleeps 50
        // ms so background threads can post results.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition met during the final round still
        // counts.
        return done.getAsBoolean();
    }

    /**
     * Reads the activity's message list rather than the ListView, so messages not laid out count
     * too, and every duplicate is returned.
     */
    private static List<Message> shown(ConversationActivity chat, String text) {
        List<Message> found = new ArrayList<>();
        for (Object m : chat.getMessages()) {
            if (text.equals(((Message) m).getText())) found.add((Message) m);
        }
        return found;
    }

    /** Sends the photo or video that the confirm dialog (with its preview) shows. */
    private static void confirmMedia() throws InterruptedException {
        // Waits up to 10 s for the dialog to be showing with the view looked up here, since it
        // appears only after the picked or captured media has been handled.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(2131362223) != null, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void grantMediaPermissions() {
        // Grants both the newer media-read permissions and the older storage ones, so the app's
        // checks pass on either API range.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric reports no cameras unless some are added; one back-facing camera at index 0
        // lets the camera paths run.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // On a device the public folders lie under the external storage root; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Called after the grants so the app's permission state reflects them.
        Utils.refreshPermissions(RuntimeEnvironment.getApplication());
    }

    /** A private chat this user started; both have written twice, which lets media through. */
    private ParseObject privateChat() throws Exception {
        // The four messages alternate hello (me), hi and how are you (other), fine (me); several
        // tests wait for exactly these 4.
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", "freshDialogue");
        params.put("otherObject", other.get("objectId").getAsString());
        params.put("message", "hello");
        // freshDialogue with otherObject makes the server create the private chat, and the reply's
        // dialogue field holds its id.
        String dialogueId = ((ParseObject) ParseCloud.callFunction("sendMessage", params)).getString("dialogue");
        otherSends(dialogueId, "hi", null);
        otherSends(dialogueId, "how are you", null);
        // The map is reused, so otherObject stays in it and only dialogueId and message change.
        params.put("dialogueId", dialogueId);
        params.put("message", "fine");
        ParseCloud.callFunction("sendMessage", params);
        // Re-read from the server so the object carries the chat's fields after all four messages.
        return ParseQuery.getQuery("Dialogues").get(dialogueId);
    }

    private static double luminance(int color) {
        // Each channel is scaled from 0–255 to 0–1 before linearizing.
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        // The sRGB linearization: small values are divided by 12.92, the rest raised to the 2.4
        // power; for example 255 gives 1.0 and 0 gives 0.
        for (int i = 0; i < 3; i++) c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        // Weighted sum of the linear channels; pure white gives 1.0 and pure blue 0.0722.
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    @Test
    public void bothUsersTextsAreReadableInAGroup() throws Exception {
        signUpBoth();
        ParseObject group = group();
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", group.getObjectId());
        params.put("message", "my own words");
        ParseCloud.callFunction("sendMessage", params);
        otherSends(group.getObjectId(), "words of the other user", null);
        ConversationActivity chat = open(group);

        // One message from each user, so exactly two rows must be laid out.
        ListView rows = chat.findViewById(android.R.id.list);
        assertTrue(idleUntil(() -> rows.getChildCount() == 2, 10000));
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            // A row shows its text in one of these two views; whichever is hidden or empty is
            // skipped.
            for (int id : new int[]{R.id.txtSMMessageAdd, R.id.txtSMMessageDefault}) {
                TextView text = row.findViewById(id);
                if (!text.isShown() || text.getText().length() == 0) continue;
                // The bubble colour is read from the text view's GradientDrawable background.
                int bubble = ((GradientDrawable) text.getBackground()).getColor().getDefaultColor();
                double light = luminance(bubble), dark = luminance(text.getCurrentTextColor());
                // Swaps so light holds the brighter luminance, which the ratio below expects on
                // top.
                if (light < dark) { double t = light; light = dark; dark = t; }
                // Contrast ratio (L1+0.05)/(L2+0.05) must reach 4.5; white on pure blue gives
                // 1.05/0.1222 ≈ 8.6 and passes.
                assertTrue(text.getText() + " on its bubble", (light + 0.05) / (dark + 0.05) >= 4.5);
            }
        }
    }

    /** The design switch as the app's settings keep it (read once per process). */
    private static void useNewDesign() throws Exception {
        // Stores both flags in the prefs file that tearDown sets back to the old design.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("testcase", true).putBoolean("use_new_design", true).commit();
        // prefs$delegate is a Kotlin lazy; writing its _value by reflection makes it return the
        // current PrefsRepository instead of one held from an earlier process state.
        Field prefs = NewDesignTest.class.getDeclaredField("prefs$delegate");
        prefs.setAccessible(true);
        Object lazy = prefs.get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        value.set(lazy, PrefsRepository.getInstance());
    }

    @Test
    public void theHeaderStripShowsOnlyInTheNewDesignWithTheChatsNameAndAvatar() throws Exception {
        signUpBoth();
        ParseObject chatObject = privateChat();
        ConversationActivity chat = open(chatObject);
        View title = chat.findViewById(R.id.chat_title);
        // In the old design the title view is missing or hidden.
        assertTrue(title == null || !title.isShown());
        // Destroyed before reopening, since open() only replaces the controller field.
        controller.pause().stop().destroy();

        useNewDesign();
        chat = open(chatObject);
        // Bee is the profile name given to the other user in signUpBoth().
        assertEquals("Bee", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString().trim());
        View avatar = chat.findViewById(R.id.overlay_avatar);
        // The avatar shows only after it loads, so it is awaited.
        assertTrue(idleUntil(avatar::isShown, 10000));
        controller.pause().stop().destroy();

        chat = open(group());
        assertEquals("group " + me.getUsername(), ((TextView) chat.findViewById(R.id.chat_title)).getText().toString().trim());
        // A group shows its name in the strip but no avatar.
        assertFalse(chat.findViewById(R.id.overlay_avatar).isShown());
    }

    @Test
    public void aPhotoFromTheCameraShowsOnceInAGroup() throws Exception {
        signUpBoth();
        grantMediaPermissions();
        ParseObject group = group();
        ConversationActivity chat = open(group);

        // This click and the dialog click after it must lead to an image-capture intent, checked
        // next.
        chat.findViewById(2131361942).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(2131361941).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chooses where the photo goes; the test writes a JPEG there as a camera app
        // would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, so the app must read the photo from the Uri it passed.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        confirmMedia();

        // the server copy (with its photo) replaces the pending row, on screen and in the database
        assertTrue(idleUntil(() -> shown(chat, "[photo]").stream().anyMatch(m -> m.getMessageId() != null && m.getMediaBytes() != null), 20000));
        idleUntil(() -> false, 3000);
        // After 3 more seconds one [photo] message remains, so the server copy replaced the
        // pending row instead of joining it.
        assertEquals(1, shown(chat, "[photo]").size());
        // The local database also holds just this one message for the group, read with a limit of
        // 10.
        assertEquals(1, DBHelper.getInstance(chat).getRecentMessages(group.getObjectId(), 10).size());
    }

    @Test
    public void aVideoReceivedWhileTheChatIsOpenShowsAtOnce() throws Exception {
        signUpBoth();
        ParseObject chatObject = privateChat();
        ConversationActivity chat = open(chatObject);
        assertTrue(idleUntil(() -> chat.getMessages().size() == 4, 10000)); // the history

        // The other user sends a video as raw bytes in mediaData while the screen is open.
        otherSends(chatObject.getObjectId(), "[video]", "a short video".getBytes(StandardCharsets.UTF_8));
        // Exactly one row, so the video must neither be missing nor shown twice.
        assertTrue(idleUntil(() -> shown(chat, "[video]").size() == 1, 15000));
    }

    @Test
    public void aVideoJustSentFromTheInAppCameraOpensForTheSender() throws Exception {
        signUpBoth();
        grantMediaPermissions();
        ParseObject chatObject = privateChat();
        ConversationActivity chat = open(chatObject);

        // Three clicks through the attach dialogs must end at the in-app CameraViewActivity rather
        // than the system camera.
        chat.findViewById(2131361942).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(2131362732).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(2131361904).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(CameraViewActivity.class.getName(), camera.getComponent().getClassName());
        // A few bytes in a cache file act as the recording; the result hands its path back in
        // video_path.
        File recorded = new File(chat.getCacheDir(), "recorded.mp4");
        Files.write(recorded.toPath(), "a short video".getBytes(StandardCharsets.UTF_8));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("video_path", recorded.getPath()));
        confirmMedia();
        assertTrue(idleUntil(() -> shown(chat, "[video]").stream().anyMatch(m -> m.getMessageId() != null), 20000));
        idleUntil(() -> false, 3000);

        ListView rows = chat.findViewById(android.R.id.list);
        // The sent video must be the last item of the list.
        int last = rows.getCount() - 1;
        assertEquals("[video]", ((Message) rows.getItemAtPosition(last)).getText());
        // getChildAt counts from the first visible row, so the adapter position is shifted by it.
        View row = rows.getChildAt(last - rows.getFirstVisiblePosition());
        row.findViewById(R.id.rlLcRcBubble).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaView.class.getName(), view.getComponent().getClassName());
        MediaView player = Robolectric.buildActivity(MediaView.class, view).setup().get();
        // The player stays open, so it accepted the video it was handed.
        assertFalse(player.isFinishing());
    }

    @Test
    public void aNotificationOpensItsChatWithTheHistory() throws Exception {
        signUpBoth();
        String dialogueId = privateChat().getObjectId();
        Context context = RuntimeEnvironment.getApplication();
        // Sets the current user without an activity context.
        Utils.setCurrentUser(me, null);
        // With no screen marked as in front, the push is expected to end as a notification.
        Utils.currentScreen = "none";
        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        // Parse delivers push data as JSON under com.parse.Data; here it holds the alert text and
        // the chat's dialogueId.
        push.putExtra("com.parse.Data", "{\"alert\":\"Bee: how are you\",\"dialogueId\":\"" + dialogueId + "\"}");
        new ParsePushReceiver().onReceive(context, push);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(idleUntil(() -> !notifications.getAllNotifications().isEmpty(), 10000));

        // getSavedIntent reads the intent inside the notification's PendingIntent.
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainSliderActivity.class.getName(), tap.getComponent().getClassName());
        // The tap lands on MainSliderActivity, which must then start the chat screen for the
        // dialogue.
        Activity main = Robolectric.buildActivity(MainSliderActivity.class, tap).setup().get();
        Intent[] next = new Intent[1];
        // Each round takes the next started intent, so others are passed over until a
        // ConversationActivity one comes; the array lets the lambda keep it.
        assertTrue(idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(ConversationActivity.class.getName()), 15000));
        controller = Robolectric.buildActivity(ConversationActivity.class, next[0]).setup();
        // The four messages of privateChat() must load into the screen opened from the
        // notification.
        assertTrue(idleUntil(() -> controller.get().getMessages().size() == 4, 15000));
    }

    @Test
    public void aGalleryPhotoIsCroppedSentAndOpensInTheMediaView() throws Exception {
        signUpBoth();
        grantMediaPermissions();
        ConversationActivity chat = open(group());

        chat.findViewById(2131361942).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(2131362144).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        // Picking from the gallery goes through ACTION_GET_CONTENT, answered below with a content
        // Uri.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(chat.getCacheDir(), "gallery.jpg");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (OutputStream out = new java.io.FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A FileProvider Uri under the authority kept in a string resource, which is why
        // signUpBoth() clears FileProvider's cache.
        Uri picked = FileProvider.getUriForFile(chat, chat.getString(2131821069), photo);
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent[] crop = new Intent[1];
        // The picked photo goes to the cropper before anything is sent.
        assertTrue(idleUntil(() -> (crop[0] = shadowOf(chat).getNextStartedActivity()) != null, 10000));
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop[0]).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick();
        // The cropper's result code and intent are handed back to the chat screen as if it had
        // finished.
        shadowOf(chat).receiveResult(crop[0], shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        confirmMedia();
        assertTrue(idleUntil(() -> shown(chat, "[photo]").stream().anyMatch(m -> m.getMessageId() != null && m.getMediaBytes() != null), 20000));
        idleUntil(() -> false, 2000);

        ListView rows = chat.findViewById(android.R.id.list);
        // The sent photo is the last laid-out row.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        row.findViewById(R.id.rlLcRcBubble).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaView.class.getName(), view.getComponent().getClassName());
        MediaView viewer = Robolectric.buildActivity(MediaView.class, view).setup().get();
        ImageView image = viewer.findViewById(R.id.media_image);
        // The image is set after it decodes, so it is awaited.
        assertTrue(idleUntil(() -> image.getDrawable() != null, 10000));
        assertFalse(viewer.isFinishing());
    }

    /** A video file the gallery hands back, with the length and size the device reads from it. */
    private static Uri galleryVideo(Activity chat, String name, long durationMs) throws Exception {
        File video = new File(chat.getCacheDir(), name);
        // The bytes are not a real video; the retriever's shadow answers with the metadata
        // registered below for this Uri.
        Files.write(video.toPath(), "a short video".getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(chat, chat.getString(2131821069), video);
        DataSource source = DataSource.toDataSource(chat, uri);
        // Duration in milliseconds, e.g. 90000 for 90 s, which is what the app compares against
        // its limit.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // A 640×360 frame size is registered alongside the duration.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        return uri;
    }

    private static Intent pickFromGallery(ConversationActivity chat) {
        // The same two clicks as the gallery photo test; returns the gallery intent for the caller
        // to answer.
        chat.findViewById(2131361942).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(2131362144).performClick();
        return shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void aGalleryVideoOverTheLimitIsRefusedAndOneWithinItIsSent() throws Exception {
        signUpBoth();
        grantMediaPermissions();
        ConversationActivity chat = open(privateChat());
        // Waits for the 4-message history first, so any later row comes from this test.
        assertTrue(idleUntil(() -> chat.getMessages().size() == 4, 10000));

        Intent gallery = pickFromGallery(chat);
        // 90000 ms is 90 s, over the 60 s limit the notice states.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryVideo(chat, "long.mp4", 90000)));
        // Idles half a second so the refusal notice can show.
        idleUntil(() -> false, 500);
        TextView notice = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.notice_label);
        assertEquals("The video is too long. The limit is 60 seconds.", notice.getText().toString());

        gallery = pickFromGallery(chat);
        // 5000 ms is within the limit, so the confirm dialog follows and the video is sent.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryVideo(chat, "short.mp4", 5000)));
        confirmMedia();
        assertTrue(idleUntil(() -> shown(chat, "[video]").stream().anyMatch(m -> m.getMessageId() != null), 20000));
    }

    @Test
    public void aGalleryVideoWhoseFileCanNotBeReadShowsTheCouldNotLoadStatus() throws Exception {
        signUpBoth();
        grantMediaPermissions();
        ConversationActivity chat = open(privateChat());

        Intent gallery = pickFromGallery(chat);
        Uri picked = galleryVideo(chat, "gone.mp4", 5000);
        // Deleting the file after its Uri and metadata are registered leaves a Uri whose file can
        // no longer be read.
        assertTrue(new File(chat.getCacheDir(), "gone.mp4").delete());
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        idleUntil(() -> false, 500);
        // The screen stays open despite the unreadable file.
        assertFalse(chat.isFinishing());
        TextView notice = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.notice_label);
        // Compared with the app's own string resource, not a fixed text.
        assertEquals(chat.getString(2131821033), notice.getText().toString());
    }
}
