package chat.anti.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import chat.anti.R;
import chat.anti.SecureStuff;
import chat.anti.activities.Profile;
import chat.anti.activities.RegThree;
import chat.anti.activities.SendGiftActivity;
import chat.anti.activities.WebViewActivity;
import chat.anti.adapters.LinksAdapter;
import chat.anti.conversation.ConversationActivity;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.settings.UserSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.parse.ParseException;
import com.parse.ParseUser;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class Utils {

    private static long lastSyncTime;
    private static long endTime;
    private static long lastRefreshTime;
    private static long fourthTimestamp;
    private static long fifthTimestamp;
    @SuppressLint("StaticFieldLeak")
    private static ProgressDialog progressDialog;
    private static String sessionToken;
    private static ParseUser currentUser = null;
    public static Uri imageUri = null;
    public static int acceptRandoms;
    public static SDialogue currentDialogue;
    public static final List avatarIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3",
            "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");
    public static boolean chatOpen;
    public static int mode = 1;
    public static String lastQuery = "";
    public static List selectedItems = new ArrayList<>();
    public static int maxImageSize = 800;

    public static boolean chatEnabled = false;
    public static boolean cameraReady = false;
    public static boolean enabled = false;

    public static String configFileName = "config";

    public static void handleInAppNotification(
        JsonObject json,
        Context context,
        String preferencesUsername
    ) {
        String dialogueDisplayName = null;
        String controlMessage = null;
        boolean suppress = false;
        int avatar = 0;
        boolean groupDialogue = false;
        String dialogueId = null;
        String type = null;
        // A "type" that is not a string leaves type null, and the whole notification is dropped.
        if (json.has("type")) {
            try {
                type = json.get("type").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("PUSH_REC", "inapp notif received " + json);
        if (type != null) {
            switch (type) {
                case "join_notification": {
                    groupDialogue = true;
                    try {
                        if (json.has("dialogueId")) {
                            dialogueId = json.get("dialogueId").toString();
                            // toString() on a string element returns its JSON form with
                            // surrounding quotes, so these are stripped by hand. Escape sequences
                            // inside the value stay as written, unlike the getAsString() path used
                            // below.
                            if (dialogueId.charAt(0) == '\"' &&
                                dialogueId.charAt(dialogueId.length() - 1) == '\"') {
                                dialogueId = dialogueId.substring(1, dialogueId.length() - 1);
                            }
                        }

                        if (json.has("message")) {
                            controlMessage = json.get("message").toString();
                            if (controlMessage.charAt(0) == '\"' &&
                                controlMessage.charAt(controlMessage.length() - 1) == '\"') {
                                controlMessage = controlMessage.substring(1, controlMessage.length() - 1);
                            }
                        }

                        if (json.has("dialogueName")) {
                            dialogueDisplayName = json.get("dialogueName").toString();
                            if (dialogueDisplayName.charAt(0) == '\"' &&
                                dialogueDisplayName.endsWith("\"")) {
                                dialogueDisplayName = dialogueDisplayName.substring(1, dialogueDisplayName.length() - 1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "mention":
                case "private_notification": {
                    String title = null;
                    try {
                        if (json.has("message")) {
                            controlMessage = json.get("message").getAsString();
                        }
                        if (json.has("dialogueId")) {
                            dialogueId = json.get("dialogueId").getAsString();
                        }
                        if (json.has("title")) {
                            title = json.get("title").getAsString();
                        }
                        if (json.has("senderId")) {
                            dialogueDisplayName = json.get("senderId").getAsString();
                        }
                        if (json.has("avatar")) {
                            avatar = json.get("avatar").getAsInt();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // no notification for senders listed for this user
                    if (dialogueDisplayName != null && preferencesUsername != null &&
                        DBHelper.getInstance(context).getBlockedUserIds(preferencesUsername).contains(dialogueDisplayName)) {
                        suppress = true;
                    }

                    // The dialogue status is only updated when a current user is cached and both
                    // the sender and dialogue ids arrived.
                    if (currentUser != null && dialogueDisplayName != null && dialogueId != null) {
                        Utils.updateDialogueStatus(currentUser.getObjectId(), dialogueId, avatar, context);
                    }

                    // From here on the display name is the title. Without a "title" field no
                    // notification is shown, even when a sender id was present.
                    dialogueDisplayName = title;
                    break;
                }
            }
            // Only the mention and private branches can set suppress. An unknown type, or a
            // missing id, message or name, ends quietly with no notification.
            if (!suppress && dialogueDisplayName != null && controlMessage != null && dialogueId != null) {
                NotificationHelperKt.processNotification(context, dialogueId, controlMessage, dialogueDisplayName, avatar, false, groupDialogue, true, false);
            }
        }
    }

    static ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * From Android Q on, filePath is ignored and Utils.imageUri is deleted instead. A null
     * imageUri ends in the catch below.
     */
    public static void deleteFile(String filePath, Context context) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getContentResolver().delete(Utils.imageUri, null, null);
            } else {
                File file = new File(filePath);
                file.delete();
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            Log.i("AC_CUSTOM_LOGGING", "Utils.deleteFile()");
            e.printStackTrace();
        }
    }

    // Device id built from the hashes of ANDROID_ID and the telephony id
    private static String buildDeviceId(Context context) {
        String android_id = "NoAndroidId";
        String imei = "NoTelephonyId";
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The telephony id is read only with the phone state permission. Any exception leaves
            // the "NoTelephonyId" placeholder in place.
            if (telephony != null && KUtilsKt.hasPhoneStatePermission(context)) {
                String telephonyManager_id = telephony.getDeviceId();
                if (telephonyManager_id != null) imei = telephonyManager_id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            @SuppressLint("HardwareIds")
            String androidId_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId_id != null) android_id = androidId_id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only the String hashes of the two ids go into the result, never the raw values.
            // Placeholders keep the hash defined when an id is unavailable.
            return Utils.formatHexWithDashes(android_id.hashCode()) + '-' + Utils.formatHexWithDashes(imei.hashCode());
        } catch (Exception e) {
            // Any formatting failure yields this fixed id, so the method never returns null.
            return "0000-0000-1111-1111";
        }
    }

    /**
     * Any open progress dialog is dismissed before the switch. A current Parse user must exist,
     * since its object id is read for "founderId".
     */
    public static void startTempConversation(Activity activity, String dialogueId, String previousDialogueId, boolean isFromLanding, int acceptRandomsInner, boolean noFreshDialogues) {
        Utils.dismissProgressOnUi(activity);
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra("new_dialogue", true);
        intent.putExtra("guestname", KUtilsKt.replaceRestroomEmoji(dialogueId));
        // Coming from the landing screen, the previous id travels as "username" with
        // "fromcontact". Otherwise it travels as "guestId".
        if (isFromLanding) {
            intent.putExtra("username", previousDialogueId);
            intent.putExtra("fromcontact", true);
        } else {
            intent.putExtra("guestId", previousDialogueId);
        }
        intent.putExtra("private", 1);
        intent.putExtra("needed", acceptRandomsInner);
        intent.putExtra("temp_dialogue", true);
        intent.putExtra("disable_fresh_dialogue", noFreshDialogues);
        intent.putExtra("founderId", Utils.getCurrentParseUser().getObjectId());
        activity.startActivity(intent);
    }

    public static void openForcedLogin(Activity context) {
        Intent intent = new Intent(context, RegThree.class);
        intent.putExtra("force_login", true);
        // CLEAR_TOP clears the activities above an existing login screen, and finish() closes the
        // caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        context.finish();
    }

    static long getFifthTimestamp() {
        return fifthTimestamp;
    }

    /**
     * amountMicros is in millionths of the currency unit. A divisor of 0 means no division.
     * Example: 9990000 micros with divisor 0 gives 9.99, and 12000000 with divisor 12 gives 1.00,
     * each formatted for the default locale. An unknown or null currency code makes
     * Currency.getInstance throw.
     */
    public static String formatCurrency(long amountMicros, int amountDiviser, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());

        format.setCurrency(Currency.getInstance(currencyCode));

        double amount = ((double) amountMicros / 1000000);
        if (amountDiviser != 0) {
            amount = amount / amountDiviser;
        }
        return format.format(amount);
    }

    /**
     * Returns an empty list when the "accessories" field is not a list. Entries that are null,
     * "none" or a single character are skipped.
     */
    public static List getAccessoryNames(ParseUser user) {
        Object accObject = user.get("accessories");
        List accNames = new ArrayList();
        if (!(accObject instanceof List)) {
            return accNames;
        }
        for (String acc : (List<String>) accObject) {
            if (acc == null || acc.equals("none") || acc.length() <= 1) {
                continue;
            }
            acc = acc.replace("\"", "");
            String type = acc.substring(0, 1);
            // "x2" and "x3" are removed anywhere in the name. The type letter is read before this
            // removal.
            String name = acc.replace("x2", "").replace("x3", "");

            // The first letter picks the prefix. Example: "\"e12x2\"" becomes "e12x2", then "e12",
            // then "acc_eyes_12". Other letters keep the stripped name unchanged.
            switch (type) {
                case "e":
                    name = "acc_eyes_" + name.substring(1);
                    break;
                case "c":
                    name = "acc_mouth_" + name.substring(1);
                    break;
                case "h":
                    name = "acc_hat_" + name.substring(1);
                    break;
            }
            accNames.add(name);
        }
        return accNames;
    }

    public static void shareText(String text_1, String text_2, Activity activity) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, text_1);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text_2);
        Intent chooser = Intent.createChooser(sharingIntent, activity.getString(R.string.share_via));
        // setFlags replaces any flags already on the chooser intent rather than adding to them.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(chooser);
    }

    public static void showScreenshotNotification(Activity activity, JsonObject json) {

        ScreenshotMessageParser parser = new ScreenshotMessageParser(json);
        String receiver = parser.getProfileName();
        String dialogueId = parser.getDialogueId();
        int avatar = parser.getAvatarIdx();
        String label = parser.getType();

        String notificationMessage;
        // Only this exact label gets the screenshot text. Every other label falls back to the
        // mention text.
        if (label.equals("dialogue.presence.screenShot")) {
            notificationMessage = activity.getString(R.string.dialogue_screenshot_english).replace("[[[Nickname]]]", receiver);
        } else {
            notificationMessage = activity.getString(R.string.dialogue_mention_english).replace("[[[Nickname]]]", receiver);
        }

        NotificationHelperKt.showNotificationSimple(
            activity,
            receiver,
            notificationMessage,
            dialogueId,
            avatar,
            1,
            null,
            false,
            false,
            true,
            true,
            true,
            true
        );
    }

    static long getSecondTimestamp() {
        return endTime;
    }

    /**
     * The output keeps the input order, with one decrypted entry per input string.
     */
    public static List decryptStrings(List encryptedStrings) {
        List result = new ArrayList();
        for (String s : (List<String>) encryptedStrings) {
            result.add(SecureStuff.decrypt(s));
        }
        return result;
    }

    public static int getVersionCode(Context context) {

        int versionCode = 0;
        try {
            // The package name is fixed here, so this reports the version of that package, not
            // whichever package the context belongs to. Returns 0 when the lookup fails.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("chat.anti", 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static void openPrivacyPolicy(Activity context) {
        openWebView("https://www.messenger.example/" + KUtilsKt.getRootLocaleCode() + "/confidential/", context);
    }

    public static void showAlertDialog(String title, String message, Activity context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setIcon(R.mipmap.ic_launcher);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        if (message != null) {
            alertDialog.setMessage(message);
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
        // show() can throw once the activity's window is gone. The exception is caught so a late
        // dialog does not crash the app.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static long getFirstTimestamp() {
        return lastSyncTime;
    }

    /**
     * A null list gives an empty list. Order is kept, and "zh" expands in place. Example: ["en",
     * "zh"] becomes ["en", "zh-Hans", "zh-Hant"].
     */
    public static List expandChineseLocales(List languages) {
        List newLocales = new ArrayList();
        if (languages != null) {
            for (String language : (List<String>) languages) {
                if (language.equals("zh")) {
                    newLocales.add("zh-Hans");
                    newLocales.add("zh-Hant");
                } else {
                    newLocales.add(language);
                }
            }
        }
        return newLocales;
    }

    public static String getVersionName(Context context) {

        String versionName = "";
        try {
            // Returns "" when the lookup fails.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("chat.anti", 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static void openSendGift(boolean fromPrivate, String dialogueId, String receiverUserId, Activity activity, String receiverUserName) {
        startSendGiftActivity(fromPrivate, dialogueId, receiverUserId, activity, false, receiverUserName);
    }

    public static void showNonCancelableProgressDialog(Context context) {
        showProgressDialog(context, false);
    }

    static long getThirdTimestamp() {
        return lastRefreshTime;
    }

    /**
     * Returns true only for MEDIA_MOUNTED. A read-only mount counts as available but not writable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            KUtilsKt.logInfo(String.format("external storage writable %b, available %b", true, true));
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            KUtilsKt.logInfo(String.format("external storage writable %b, available %b", false, true));
            return false;
        } else {
            KUtilsKt.logInfo(String.format("external storage writable %b, available %b", false, false));
            return false;
        }
    }

    /**
     * Branches are tried in order and the first match wins, so moving a check changes which
     * handler runs. Only the "code..." checks are case-insensitive. The plain text checks
     * ("invalid login parameters", "already taken", "undefined", "cannot be cast") match the
     * message as received.
     */
    public static void handleParseError(ParseException parseException, Activity context) {

        Log.i("PARSE_ERROR", parseException.getCode() + ": " + parseException.getMessage());

        String message = parseException.getMessage().toLowerCase();

        // Logging happens before the activity check, so errors are recorded even when no UI can be
        // shown.
        KUtilsKt.logWithTag(message, "PARSE_SERVER_ERROR");

        if (context == null || context.isFinishing()) return;

        if (parseException.getMessage().toLowerCase().contains("CODE100".toLowerCase())) {
            Utils.showStatusMessage(context, context.getString(R.string.banned), 2);
        } else if (parseException.getMessage().toLowerCase().contains("code30")) {
            Utils.showKarmaNoticeWithFlag(context, 0, 0, false);
        } else if (parseException.getCode() == 209 && !(context instanceof UserSettings)) {
            Utils.restoreSession(context);
        } else if (parseException.getCode() == 137) {
            Utils.logOutAndRestart(context);
        } else if (parseException.getMessage().equals("invalid login parameters") || parseException.getMessage().contains("already taken")) {
            Utils.showStatusMessage(context, context.getString(R.string.error_invalid_login), 3);
        } else if (parseException.getMessage().contains("undefined")) {
            Utils.restoreSession(context);
        } else if (parseException.getMessage().contains("cannot be cast")) {
            Utils.logOutAndRestart(context);
        } else {
            if (context instanceof ConversationActivityUtils) {
                if (message.contains("code001") ||
                    message.contains("code002")
                ) {
                    Utils.showParseErrorDialog(context, parseException);
                } else if (message.contains("code003")) {
                    ((ConversationActivityUtils) context).onBanned();
                    Utils.sendBanScreenBroadcast(context);
                }
            } else if (context instanceof Profile) {
                if (message.contains("once per month")) {
                    Utils.showAlertDialog(null, "You can change age not more than once per month", context);
                }
            } else {
                // Only unrecognised errors in other screens reach this. Each one shows a
                // connection error and is recorded as a non-fatal report.
                if (parseException.getCode() != 209) {
                    Utils.showStatusMessage(context, context.getString(R.string.error_connection), 2);

                    FirebaseCrashlytics.getInstance().log("UNKNOWN PARSE ERROR. Code: " + parseException.getCode() + ", msg: " + parseException.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(new Exception("UNKNOWN PARSE ERROR"));
                }
            }
        }
    }

    /**
     * Results come back to the caller's onActivityResult under request code 503. A null receiver
     * id shows a connection error instead.
     */
    public static void startSendGiftActivity(boolean fromPrivate, String dialogueId, String receiverUserId, Activity activity, boolean fromBuyingSession, String receiverUserName) {
        if (receiverUserId != null) {
            Intent intent = new Intent(activity, SendGiftActivity.class);
            intent.putExtra("dialogue", dialogueId);
            intent.putExtra("receiversId", receiverUserId);
            intent.putExtra("from", receiverUserName);
            intent.putExtra("from_private", fromPrivate);
            intent.putExtra("buyingSession", fromBuyingSession);
            activity.startActivityForResult(intent, 503);
        } else {
            Utils.showStatusMessage(activity, activity.getString(R.string.error_connection), 2);
        }
    }

    /**
     * Only one dialog is tracked. While it is showing, further calls do nothing, even with a
     * different cancelable flag. A dialog that exists but is hidden is replaced.
     */
    public static void showProgressDialog(Context context, boolean cancelable) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(cancelable);
                progressDialog.setCancelable(cancelable);
                progressDialog.setTitle(context.getString(R.string.progress_message));
                progressDialog.show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static long getFourthTimestamp() {
        return fourthTimestamp;
    }

    /**
     * Failures are reported through onSuccess with a "fnf ", "exc " or "oome " prefix plus the
     * URL. Bytes arrive only through onFinished. A null or "none" URL triggers no callback at all.
     * Callbacks run on this background thread, not the UI thread.
     */
    public static void downloadBytesAsync(String url, CustomCallback customCallback) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = null;
                if (url != null && !url.equals("none")) {
                    try {
                        bytes = IOUtils.toByteArray(new URL(url).openStream());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        if (customCallback != null) {
                            customCallback.onSuccess("fnf " + url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (customCallback != null) {
                            customCallback.onSuccess("exc " + url);
                        }
                    } catch (OutOfMemoryError oom) {
                        oom.printStackTrace();
                        if (customCallback != null) {
                            customCallback.onSuccess("oome " + url);
                        }
                    }
                }
                if (bytes != null && customCallback != null) {
                    customCallback.onFinished(bytes);
                }
            }
        });
        thread.start();

    }

    /**
     * Matching uses exact equality. Messages with null text are skipped, and a null search text
     * never matches.
     */
    public static boolean containsMessageText(List messages, String text) {
        for (Message message : (List<Message>) messages) {
            String message_text = message.getText();
            if (message_text != null && message_text.equals(text)) {
                return true;
            }
        }
        return false;
    }

    public static void openWebView(String link, Activity activity) {
        Intent linkIntent = new Intent(activity, WebViewActivity.class);
        linkIntent.putExtra("link", link);
        activity.startActivity(linkIntent);
    }

    public static void showLinksDialog(List links, String title, String message, Activity activity, CustomCallback customCallback) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        if (title != null) {
            alertDialog.setTitle(title);
        }
        if (message != null) {
            alertDialog.setMessage(message);
        }

        alertDialog.setIcon(R.mipmap.ic_launcher);

        LinksAdapter linksAdapter = new LinksAdapter(activity, links);

        LayoutInflater inflater = activity.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_links, null);
        ListView listView = (ListView) convertView.findViewById(R.id.listViewLinks);
        listView.setAdapter(linksAdapter);

        alertDialog.setView(convertView);

        // Only String items are passed to the callback. The dialog closes after any tap, with or
        // without a callback.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listViewSource, View v, int position, long idInDb) {
                if (customCallback != null) {
                    Object o = listViewSource.getItemAtPosition(position);
                    if (o instanceof String) {
                        String linkClicked = (String) o;
                        customCallback.onFinished(linkClicked);
                    }
                }
                alertDialog.cancel();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setSessionToken(String token) {
        sessionToken = token;
    }
}
