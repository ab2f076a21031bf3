/*
 * Drives the app's local reminder notifications. It tracks how often each chat is visited and how
 * many reminders were shown, sets a repeating alarm that fires RetentionNotificationReceiver, and
 * builds the notification that opens the app. State lives in PrefsRepository: the visited-chat
 * list under "group_names", the retention count, the install date and the last scheduled message,
 * title, type and hours. scheduleNotification writes that last-scheduled record so
 * rescheduleLastNotification can replay it. showNotification raises the retention count that
 * scheduleNotification checks before it sets a "retention" alarm.
 */
package chat.anti.helpers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import chat.anti.R;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.RegOne;
import chat.anti.receivers.BootReceiver;
import chat.anti.receivers.RetentionNotificationReceiver;
import chat.anti.repositories.PrefsRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetentionNotificationHelper  {

    /**
     * Builds the reminder text: either the generic message, or the chat-specific message with
     * [[[CHAT_NAME]]] replaced by a visited chat's name. Each entry with a positive count
     * overwrites the choice, so the last such entry in list order wins; with entries A (count 3)
     * then B (count 1), the text names B.
     */
    public static String getRetentionMessage(Context context) {
        String message = context.getString(R.string.retention_message);
        String chat = null;
        Map<String, Object> notificationState = PrefsRepository.getInstance().getNotificationPrefs();
        List<Map> chats = new ArrayList<>();

        // An empty prefs map, or a "group_names" value that is not a List, leaves chats empty, and
        // the generic message is returned.
        if (!notificationState.isEmpty()) {
            if (notificationState.containsKey("group_names") || notificationState.containsValue("group_names")) {
                Object chatsObj = notificationState.get("group_names");
                if (chatsObj instanceof List) {
                    chats = (List) chatsObj;
                }
            }
        }

        if (!chats.isEmpty()) {
            for (Map chatObj : chats) {
                String chatName = chatObj.get("name").toString();
                double count = (double) chatObj.get("count");
                if (count > 0) {
                    chat = chatName;
                }
            }
        }

        if (chat != null) {
            return context.getString(R.string.retention_message_chat).replace("[[[CHAT_NAME]]]", chat);
        } else {
            return message;
        }
    }

    /**
     * Returns the stored install time in epoch milliseconds. A stored 0 means first run: the
     * current time is saved and an "install_check" alarm is set with hours 0, so it keeps firing
     * on the short default interval until resetRetentionState cancels it.
     */
    public static long getInstallDate(Context c) {
        long installDate = PrefsRepository.getInstance().getInstallDate();

        if (installDate == 0) {
            installDate = new Date().getTime();
            PrefsRepository.getInstance().setInstallDate(installDate);
            scheduleNotification(c, c.getString(R.string.reg_install_message), "install_check", 0);
        }

        return installDate;
    }

    /**
     * Clearing the prefs comes first, then the cancel; the cancel matches the scheduled alarm
     * because intent extras don't take part in PendingIntent matching, so the same receiver class,
     * request code 0 and flag are enough.
     */
    public static void resetRetentionState(Context c) {
        PrefsRepository.getInstance().resetRetentionState();
        // The scheduled install check (the same pending intent scheduleNotification sets) stops.
        AlarmManager alarmMgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(KUtilsKt.createBroadcastPendingIntent(c, 0, new Intent(c, RetentionNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Records one visit to the named chat in the "group_names" list, and ignores null or empty
     * names. An existing entry's count rises by one and a new name starts at 1. New names are
     * added only while fewer than 10 are stored, so an eleventh distinct chat is dropped while the
     * first ten keep counting.
     */
    public static void addChatVisit(String chat, Context c) {
        if (chat != null && !chat.isEmpty()) {
            PrefsRepository prefsRep = PrefsRepository.getInstance();
            Map<String, Object> notifyPrefs = prefsRep.getNotificationPrefs();
            List<Map> chats = new ArrayList<>();

            if (notifyPrefs.containsKey("group_names") || notifyPrefs.containsValue("group_names")) {
                Object chatsObj = notifyPrefs.get("group_names");
                if (chatsObj instanceof List) {
                    chats = (List) chatsObj;
                }
            }

            boolean chatExists = false;

            for (Map chatMap : chats) {
                String chatName = chatMap.get("name").toString();
                double chatCount = (double) chatMap.get("count");

                if (chat.equals(chatName)) {
                    chatExists = true;
                    chatMap.put("count", chatCount + 1);
                    break;
                }
            }

            if (!chatExists) {
                if (chats.size() < 10) {
                    Map<String, Object> newChatMap = new HashMap<>();
                    newChatMap.put("name", chat);
                    newChatMap.put("count", 1);
                    chats.add(newChatMap);
                }
            }

            // The list is written back under "group_names" even when it was freshly created, so
            // the key exists after the first visit, and the whole prefs map is then saved.
            notifyPrefs.put("group_names", chats);

            prefsRep.setNotificationPrefs(notifyPrefs);
        }
    }

    /**
     * Opening a chat shows the user is back: the retention count starts over and the retention
     * notification is set for 24 hours from now, with the text built from the visited chats.
     */
    public static void onChatOpened(Context c) {
        // The reset has to come before scheduling, because scheduleNotification refuses a
        // "retention" alarm while the count is above 4.
        resetRetentionCount(c);
        scheduleNotification(c, getRetentionMessage(c), "retention", 24);
    }

    public static void resetRetentionCount(Context c) {
        PrefsRepository.getInstance().resetRetentionCount();
    }

    public static void increaseRetentionCount(Context c) {
        PrefsRepository.getInstance().increaseRetentionCount();
    }

    /**
     * Sets a repeating inexact alarm that delivers message, title and type to
     * RetentionNotificationReceiver, first after one interval and then every interval. Every alarm
     * here uses the same receiver intent with request code 0, so a new call replaces the earlier
     * alarm whatever its type. The boot receiver is enabled on each call and disabled again only
     * when a "retention" alarm is refused.
     */
    public static void scheduleNotification(Context c, String message, String type, long hours) {
        AlarmManager alarmMgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(c, RetentionNotificationReceiver.class);
        String title = c.getString(R.string.app_name);

        BootReceiver.enableBootReceiver(c);

        // Once the count exceeds 4, no retention alarm is set and nothing is stored, and any alarm
        // already scheduled is left as it was.
        if (type.equals("retention")) {
            if (PrefsRepository.getInstance().getRetentionCount() > 4) {
                BootReceiver.disableBootReceiver(c);
                return;
            }
        }

        intent.putExtra("message", message);
        intent.putExtra("title", title);
        intent.putExtra("type", type);

        PendingIntent alarmIntent = KUtilsKt.createBroadcastPendingIntent(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Without an hour interval the alarm repeats every ten minutes
        long interval = hours == 0 ? 600000L : hours * AlarmManager.INTERVAL_HOUR;

        // ELAPSED_REALTIME counts from boot, so the first trigger is one interval from now; hours
        // 24 gives 24 × 3,600,000 = 86,400,000 ms between triggers.
        alarmMgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() +
                        interval,
                interval, alarmIntent);

        PrefsRepository prefsRep = PrefsRepository.getInstance();

        // A null message keeps the earlier stored message, while title, type and hours are always
        // overwritten, so the replayed record can pair an old message with new settings.
        if (message != null) {
            prefsRep.setScheduledMessage(message);
        }
        prefsRep.setScheduledTitle(title);
        prefsRep.setScheduledType(type);
        prefsRep.setScheduledHours(hours);

        KUtilsKt.logWithTag("scheduled", "retention_notifications");
    }

    /**
     * Replays the record stored by scheduleNotification; if message, title or type is empty,
     * nothing is scheduled. The stored title serves only that check, since scheduleNotification
     * reads the title from resources again.
     */
    public static void rescheduleLastNotification(Context c) {
        PrefsRepository prefsRep = PrefsRepository.getInstance();
        String message = prefsRep.getScheduledMessage();
        String title = prefsRep.getScheduledTitle();
        String type = prefsRep.getScheduledType();
        long hours = prefsRep.getScheduledHours();
        if (!message.isEmpty() && !title.isEmpty() && !type.isEmpty()) {
            KUtilsKt.logWithTag("scheduling last", "retention_notifications");

            scheduleNotification(c, message, type, hours);
        }
    }

    /**
     * Posts a notification whose tap opens an activity chosen by type. Both install types open
     * RegOne, and "install_check_repeated" adds reg_problems; any other type opens
     * MainSliderActivity and counts as a shown retention notification. CLEAR_TOP with SINGLE_TOP
     * brings an existing instance forward instead of stacking a new one.
     */
    public static void showNotification(String message, String type, Context c) {
        Intent intent;

        if (type.equals("install_check")) {
            intent = new Intent(c, RegOne.class);
        } else if (type.equals("install_check_repeated")) {
            intent = new Intent(c, RegOne.class);
            intent.putExtra("reg_problems", true);
        } else {
            intent = new Intent(c, MainSliderActivity.class);
            increaseRetentionCount(c);
        }

        intent.putExtra("retention_notification", true);
        intent.putExtra("type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = KUtilsKt.createActivityPendingIntent(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later a notification needs a channel; this fixed channel is created,
        // but the notification below is posted on a channel whose id and name are the type string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("some_id",
                    "some_name", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Resources res = c.getResources();
        Bitmap picture = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
        Notification notification = null;
        String title = c.getString(R.string.app_name);

        // The O+ branch uses the platform builder on the type channel; the older branch uses
        // NotificationCompat and sets high priority, which on those versions stands in for channel
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = type;
            String channelDescription = "channel description";
            NotificationChannel nChannel = new NotificationChannel(channelId, type,
                    NotificationManager.IMPORTANCE_DEFAULT);

            nChannel.setDescription(channelDescription);

            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(nChannel);

            Notification.Builder builder = new Notification.Builder(c, type);

            if (picture != null) {
                builder.setLargeIcon(picture);
            }
            builder.setSmallIcon(R.drawable.ic_stat_karma_x);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setGroup(type);
            builder.setContentIntent(pendingIntent);
            // The sound URI points at the raw notification resource by its numeric id under the
            // chat.anti package.
            builder.setSound(Uri.parse("android.resource://chat.anti/" + R.raw.notification));
            builder.setDefaults(Notification.DEFAULT_VIBRATE);

            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(c);

            if (picture != null) {
                builder.setLargeIcon(picture);
            }

            builder.setSmallIcon(R.drawable.ic_stat_karma_x);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setGroup(type);
            builder.setContentIntent(pendingIntent);
            builder.setSound(Uri.parse("android.resource://chat.anti/" + R.raw.notification));
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notification = builder.build();
        }

        // Each notification gets a random id between 1 and 999999, so new ones normally appear
        // beside earlier ones rather than replacing them.
        int notificationId = Utils.randomInRange(1, 999999);
        if (notification != null) {
            nm.notify(notificationId, notification);
        }
    }

}
