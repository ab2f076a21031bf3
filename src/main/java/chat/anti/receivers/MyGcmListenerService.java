/*
 * Turns each incoming GCM message into a local notification, on a new background thread. The
 * extras supply the title (the app name by default), dialogueId, avatar number, a "show" flag and
 * the alert text. Text before the first colon of the alert replaces the title. The
 * "love_notification" type forces the app-name title and silent mode. Messages without a
 * dialogueId, or with one longer than 11 characters, post nothing. Silent messages go to
 * showNotificationSimple and others to processNotification. Any exception is caught and printed,
 * so one bad message posts nothing.
 */
package chat.anti.receivers;

import android.content.Context;
import android.os.Bundle;

import chat.anti.R;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.NotificationHelperKt;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private int notificationId = 9999;

    @Override
    public void onMessageReceived(String from, Bundle extras) {

        // The work runs on its own thread, so this callback returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (extras != null) {
                    KUtilsKt.logWithTag("gcmpush received " + extras.toString(), "NOTIFICATIONS_DEBUG");

                    try {
                        Context context = getApplicationContext();
                        String title = (extras.containsKey("title") ? extras.getString("title") : getString(R.string.APP_NAME));
                        String dialogueId = null;
                        int inputAvatar = 0;
                        boolean silentMode = false;

                        if (extras.containsKey("dialogueId")) {
                            dialogueId = extras.getString("dialogueId");
                        }
                        if (extras.containsKey("avatar")) {
                            Object o = extras.get("avatar");

                            if (o != null && o instanceof String) {
                                String a = o.toString();
                                // Only a String avatar is parsed, and any other type leaves 0. A
                                // non-numeric string throws NumberFormatException, which is caught
                                // below, so no notification is posted.
                                inputAvatar = Integer.valueOf(a);
                            }

                        }
                        if (extras.containsKey("show")) {
                            // The mere presence of the "show" key turns on silent mode, whatever
                            // its value.
                            silentMode = extras.containsKey("show");
                        }

                        String alert = "";
                        if (extras.containsKey("alert")) {
                            alert = extras.getString("alert");
                            if (alert == null){ alert = ""; }

                            if (alert.contains(":")){
                                //the text before ':' becomes the title
                                String[] input = alert.split(":", 2);
                                if (input.length == 2){
                                    title = input[0];
                                    alert = input[1];
                                }
                            }
                        }
                        if (extras.containsKey("type")) {
                            String type = extras.getString("type");
                            if (type != null && type.equals("love_notification")) {
                                title = getString(R.string.APP_NAME);
                                silentMode = true;
                            }
                        }

                        // A dialogueId of 12 or more characters ends the handling here without any
                        // notification.
                        if (dialogueId != null && dialogueId.length() > 11) {
                            return;
                        }

                        // An absent dialogueId stays null here, so no notification is posted.
                        if (alert != null && dialogueId != null && title != null) {
                            // A silent notification is posted as one already listed, which mutes sound and vibration.
                            if (silentMode) {
                                NotificationHelperKt.showNotificationSimple(context, title, alert, dialogueId, inputAvatar, 0, null, false, true, false, false, true, false);
                            } else {
                                NotificationHelperKt.processNotification(context, dialogueId, alert, title, inputAvatar, false, false, true, false);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

}
