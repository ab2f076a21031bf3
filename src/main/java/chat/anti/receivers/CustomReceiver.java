/*
 * Turns Parse pushes into local notifications, at most one per dialogue at a time. onReceive
 * parses the push JSON and marks the dialogue id in ChatHelper's notified set. A worker thread
 * then looks the dialogue up in DialogueStore and applies a 24-hour cap to chat type 0. It either
 * shows the notification and clears the mark 20 seconds later, or clears the mark at once.
 * buildNotification is also reachable through showNotification, and it makes the final
 * show-or-suppress decision from preferences and ChatHelper/ConnectionFlags state.
 */
package chat.anti.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import chat.anti.R;
import chat.anti.activities.MainSliderActivity;
import chat.anti.utils.DialogueStore;
import chat.anti.utils.ConnectionFlags;
import chat.anti.utils.ChatHelper;
import chat.anti.objects.DialogueEntry;

import com.parse.ParsePushBroadcastReceiver;

import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class CustomReceiver extends ParsePushBroadcastReceiver {

    private DialogueStore dialogueStore;
    /**
     * Cap on chat-type-0 notifications counted within one 24-hour window; stored count and time
     * live in the "prefs" file.
     */
    private int maxNotificationsPerDay = 9999;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            boolean debug = ChatHelper.quietMode;
            // A missing extra or malformed JSON throws here; the catch at the end swallows it and
            // no notification is shown.
            String data = intent.getExtras().getString("com.parse.Data");
            final JSONObject jObject = new JSONObject(data);

            String title;
            if (jObject.has("title")) {
                title = jObject.getString("title");
            } else {
                title = context.getResources().getString(R.string.APP_NAME);
            }

            String alert = "";
            if (jObject.has("alert")) {
                alert = jObject.getString("alert");
            }
            String dialogueId = "";
            if (jObject.has("dialogueId")) {
                dialogueId = jObject.getString("dialogueId");
            }

            final long now = new Date().getTime();

            if (alert != null && dialogueId != null && title != null) {
                final String dialogueId_ = dialogueId;
                final String title_ = title;
                final String alert_ = alert;

                // The id stays in the set until it is cleared, either 20 seconds after a shown
                // notification or immediately when the notification is suppressed, so pushes for a
                // marked dialogue are dropped.
                if (!ChatHelper.getNotifiedDialogues().contains(dialogueId)) {
                    ChatHelper.addNotifiedDialogue(dialogueId);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The store lookup runs on a new thread, so onReceive returns before
                            // the decision is made.
                            dialogueStore = DialogueStore.getInstance(context);
                            List<DialogueEntry> list = dialogueStore.getDialogues(dialogueId_, null);
                            int chatType = 0;
                            boolean isGroup = true;
                            // A dialogue not found locally keeps chatType 0 and isGroup true and
                            // is shown without touching the daily count; known dialogues of any
                            // non-zero type are also shown uncounted.
                            if (!list.isEmpty()) {
                                chatType = list.get(0).getChatType();

                                if (chatType == 0) {
                                    isGroup = false;

                                    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                    int notifications = prefs.getInt("dialogue_notifications", 0);
                                    long lastDate = prefs.getLong("dialogue_notifications_date", 0);
                                    long now = new Date().getTime();
                                    // The window runs from the last counted notification, not from
                                    // midnight: the count resets only once more than 86,400,000 ms
                                    // have passed since the stored date.
                                    if (now - lastDate > 1000 * 60 * 60 * 24) {
                                        // day has changed
                                        notifications = 0;
                                    }
                                    // Once the count reaches the cap within a window, isGroup
                                    // stays false and the dialogue is unmarked without a
                                    // notification.
                                    if (notifications < maxNotificationsPerDay) {
                                        notifications++;
                                        isGroup = true;

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("dialogue_notifications", notifications);
                                        editor.putLong("dialogue_notifications_date", now);
                                        // commit writes synchronously, which blocks only this
                                        // worker thread.
                                        editor.commit();
                                    }
                                }
                            }

                            // inactivity dialogues are always shown
                            if (dialogueId_.equals("hr24to7d") || dialogueId_.equals("d7andmore")) {
                                // These ids match the inactivity channels that AppRunCheckService
                                // subscribes to.
                                isGroup = true;
                            }

                            if (isGroup) {
                                // Marked before this thread started, so a second push arriving
                                // meanwhile is already filtered out.
                                showNotification(context, title_, alert_, dialogueId_, 0, chatType, null, false);

                                // The clear is needed because the id was marked before the thread
                                // started; without it, the dialogue would never notify again.
                                scheduleDialogueClear(dialogueId_);
                            } else {
                                ChatHelper.removeNotifiedDialogue(dialogueId_);
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main looper, so it works from the worker thread, which has no Looper of its
     * own; the removal then runs on the main thread after 20000 ms.
     */
    private void scheduleDialogueClear(final String dialogueId_) {

        // allow notifications for this dialogue again after 20 seconds
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ChatHelper.removeNotifiedDialogue(dialogueId_);
            }
        };
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(runnable, 20000L);
    }

    /**
     * Public entry point. photoId 0 uses the app icon and counts as admin, a positive photoId uses
     * the user's photo scaled by 0.3, and a negative one gives no large icon. force only bypasses
     * the group and private preference checks.
     */
    public static void showNotification(final Context context, String title, String text, final String dialogueId, final int photoId, final int chatType, String imgUrl, boolean force) {
        buildNotification(context, title, text, dialogueId, photoId, chatType, imgUrl, force);
    }

    private static void buildNotification(final Context context, String title, String text, final String dialogueId, final int photoId, final int chatType, String imgUrl, boolean force) {
        try {
            // The dialogue id is the intent's data, so PendingIntents for different dialogues
            // differ; with request code 0 and FLAG_UPDATE_CURRENT, a second one for the same
            // dialogue updates the existing intent.
            Intent i = new Intent(null, Uri.parse(dialogueId),
                    context, MainSliderActivity.class);
            i.putExtra("from_notification", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, 0,
                    i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Bitmap b = null;
            boolean isAdmin = photoId == 0;
            // On API 21 and above the white variant is used as the small icon.
            int icon2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.raw.antichat_white : R.raw.antichat;
            if (photoId == 0) {
                try {
                    b = BitmapFactory.decodeResource(context.getResources(), R.raw.antichat_small); // admin
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                }
            } else if (photoId > 0) {
                try {
                    b = ChatHelper.getPhotoBitmap(photoId, context, 0.3F);
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                }
            }
            // A non-null image URL starts the download and dialogue refresh, and it replaces any
            // photo bitmap with the app icon.
            if (imgUrl != null) {
                ChatHelper.downloadImage(imgUrl);
                ChatHelper.refreshDialogue(dialogueId, context);
                try {
                    b = BitmapFactory.decodeResource(context.getResources(), R.raw.antichat_small);
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                }
            }

            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Sound is attached only while "notif_sound" is true, which is the default.
            boolean isNotifySound = prefs.getBoolean("notif_sound", true);

            // check if already in dialogue
            boolean isai = ChatHelper.appVisible;
            boolean isrx = ChatHelper.quietMode;
            String current_screen = ChatHelper.currentScreen;
            String current_dialogue_id = ChatHelper.currentDialogueId;

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(icon2)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true);
            NotificationCompat notification = new NotificationCompat();

            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            if (b != null) mBuilder.setLargeIcon(b);

            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (isNotifySound) mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131230929"));

            mBuilder.setContentIntent(pi);

            Random rand = new Random();
            // nextInt(8999) yields 0 to 8998, so keys range from 1000 to 9998. Each notification
            // gets its own slot unless two keys happen to collide, in which case the later one
            // replaces the earlier.
            int key = rand.nextInt(8999) + 1000;

            try {
                // If the dialogue is not stored locally, it is fetched in the background; the
                // outcome does not affect whether this notification shows.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DialogueStore dialogueStore = DialogueStore.getInstance(context);
                        List<DialogueEntry> list = dialogueStore.getDialogues(dialogueId, null);
                        if (list.isEmpty()) {
                            ChatHelper.fetchDialogue(dialogueId, (Context)context, (chat.anti.callbacks.DialogueCallback)null);
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null screen is treated as "login", which the check below suppresses, so no
            // notification appears before a screen is set.
            if (current_screen == null) current_screen = "login";

            boolean isNotify = true;
            // In quiet mode, admin notifications (photoId 0) for chat type 1 are suppressed.
            if (isrx && isAdmin && chatType == 1) isNotify = false;
            boolean isAllowUniversal = prefs.getBoolean("notif_group", true);
            boolean isAllowPrivate = prefs.getBoolean("notif_private", true);
            if (!force) {
                // Chat type 1 is governed by "notif_private"; every other type is governed by
                // "notif_group".
                if (chatType == 1) {
                    if (!isAllowPrivate) isNotify = false;
                } else if (!isAllowUniversal) {
                    isNotify = false;
                }
            }
            // Suppressed while the app is visible and the chat screen shows this same dialogue.
            if (isai && current_screen != null && current_screen.equals("chat") && current_dialogue_id != null && current_dialogue_id.equals(dialogueId)) {
                isNotify = false;
            }
            if (current_screen != null && (current_screen.equals("login") || current_screen.contains("register") || current_screen.equals("pass_recover"))) {
                isNotify = false;
            }
            boolean isLoggedIn = prefs.getBoolean("logged_in", false);
            if (!isLoggedIn) isNotify = false;

            // Both connection flags must be true; otherwise the notification is suppressed
            // regardless of the checks above.
            isNotify = (ConnectionFlags.connected == true) ? isNotify : false;
            isNotify = (ConnectionFlags.ready == true) ? isNotify : false;
            if (isNotify) notificationManager.notify(key, mBuilder.build());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Logged even when the notification was suppressed or building it threw.
        Log.i("notification", "generateNotification :" + text);
    }
}
