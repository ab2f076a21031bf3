/*
 * Watches for new screenshots while a private chat is open and announces each one to the chat. On
 * each media-store change, the observer reads only the newest image and checks that its name says
 * screenshot, that it is recent and that it was not already reported. It then publishes one event
 * on the dialogue's channel through the shared PubNub client.
 */
package chat.anti.helpers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.parse.ParseUser;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import chat.anti.MainApplication;

/**
 * Screenshot notices of a private chat: the observer watches the media store, and when a new
 * screenshot appears while the chat is open, a "screenshot" event (the shape ScreenshotMessageParser
 * reads: {type, body: {dialogueId, user: {avatar: {idx}}}}) is published on the dialogue's channel.
 * A helper of a chat that has no id yet (a temp dialogue) is inactive.
 */
public class ScreenshotHelper {
    private static final long RECENT_SECONDS = 10;

    private final String dialogueId;
    /**
     * Display name of the last screenshot announced, so later change callbacks that still find the
     * same newest image publish nothing.
     */
    private String lastReported;

    public ScreenshotHelper(String dialogueId) {
        this.dialogueId = dialogueId;
    }

    public boolean isInactive() {
        return dialogueId == null || dialogueId.equals("freshDialogue");
    }

    public ContentObserver createObserver() {
        // An inactive helper yields no observer, so callers must check for null before registering
        // it.
        if (isInactive()) return null;
        // The handler on the main looper makes onChange, and with it the media query, run on the
        // main thread.
        return new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkLatestImage(MainApplication.getContext());
            }
        };
    }

    private void checkLatestImage(Context context) {
        String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
        // Sorted by DATE_ADDED descending, so the first row is the newest image;
        // try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) return;
            String name = cursor.getString(0);
            long addedSeconds = cursor.getLong(1);
            // DATE_ADDED is in seconds: added at 1000 and checked at 1009 500 ms gives 9, which is
            // recent; checked at 1011 000 ms gives 11, which is not.
            boolean recent = System.currentTimeMillis() / 1000 - addedSeconds <= RECENT_SECONDS;
            // The match is case-insensitive, so "Screenshot_x.png" counts.
            if (name != null && recent && name.toLowerCase(Locale.ROOT).contains("screenshot") && !name.equals(lastReported)) {
                lastReported = name;
                publishScreenshotEvent(context);
            }
        } catch (Exception e) {
            // Any failure of the query is printed and the change ignored.
            e.printStackTrace();
        }
    }

    private void publishScreenshotEvent(Context context) {
        ParseUser user = ParseUser.getCurrentUser();
        Map<String, Object> avatar = new HashMap<>();
        // With no logged-in user the avatar index is 0 and objectId is left out.
        avatar.put("idx", user != null ? user.getInt("avatar") : 0);
        Map<String, Object> sender = new HashMap<>();
        sender.put("avatar", avatar);
        if (user != null) sender.put("objectId", user.getObjectId());
        Map<String, Object> body = new HashMap<>();
        body.put("dialogueId", dialogueId);
        body.put("user", sender);
        Map<String, Object> event = new HashMap<>();
        event.put("type", "screenshot");
        event.put("body", body);
        // getPubNub builds the client if none exists yet, and a failed publish is only logged.
        PubNubHelper.getPubNub(context).publish().channel(dialogueId).message(event).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {
                if (status.isError()) KUtilsKt.logWithTag("screenshot notice not sent", "screenshot");
            }
        });
    }
}
