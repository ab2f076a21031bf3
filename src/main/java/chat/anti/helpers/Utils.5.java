package chat.anti.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import chat.anti.activities.AntiCoinStore;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Gift;
import chat.anti.objects.Language;
import chat.anti.objects.Message;
import chat.anti.objects.MessageColor;
import chat.anti.objects.RegistrationException;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;
import com.github.paolorotolo.appintro.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    private static boolean busy;
    public static boolean globalFlag;
    private static long lastSyncTime;
    public static SDialogue currentDialogue;
    public static boolean chatEnabled = false;
    public static boolean cameraReady = false;
    public static boolean chatOpen = false;
    public static int mode = 1;
    public static List items = new ArrayList<>();
    private static final List fixedItems = new ArrayList<>();
    public static String lastState = "none";
    public static int maxImageSize = 800;

    /**
     * Keeps only digits, commas and dots of the text
     */
    public static String keepNumericChars(String text) {
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<text.length();i++) {
            String converted = String.valueOf(text.charAt(i));
            if(converted.matches("[0-9,\\.]")) {
                builder.append(converted);
            }
        }
        return builder.toString();
    }

    /**
     * Keeps only the digits of the text, written as their numeric values
     */
    public static String keepDigitChars(String text) {
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<text.length();i++) {
            char converted = text.charAt(i);
            if(Character.isDigit(converted)) {
                builder.append(Character.getNumericValue(converted));
            }
        }
        return builder.toString();
    }

    /**
     * Updates the cached permission flags
     */
    public static void updatePermissionFlags(Context context){


        boolean allowReadContacts = context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;

        boolean allowCamera = context.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

        boolean allowRecordSound = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

        boolean allowWriteExternalStorage = hasStoragePermission2(context);
        chatEnabled = allowReadContacts;
        // The camera needs the camera grant plus both storage checks. chatOpen below swaps the
        // second storage check for audio recording.
        cameraReady = allowCamera && hasStoragePermission(context) && allowWriteExternalStorage;
        chatOpen = allowCamera && hasStoragePermission(context) && allowRecordSound;
    }

    public static void retryIpLookup(final Activity activity) {
        IPUtils.fetchIpAddress(activity, new CustomCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("RETRYING_IPS", "error getting ip");
                // The no-argument Handler binds to the looper of the thread that runs this
                // callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryIpLookup(activity);
                    }
                }, 10000);
            }

            @Override
            public void onFinished(Object result) {
                if(result instanceof String)
                    saveDevice((String) result, activity, getCurrentUser());
            }
        });
    }

    /**
     * Reports through the callback: onFinished means the email passed or the check was skipped,
     * and onSuccess means it was rejected twice. A null email calls neither.
     */
    public static void validateEmailWithRetry(final String email,
                                              final Activity activity,
                                              final CustomCallback callback) {

        if(Utils.shouldSkipEmailCheck(activity)) {
            callback.onFinished("");
            return;
        }


        if(email != null) {
            validateEmailRemote(email, new CustomCallback() {
                @Override
                public void onFinished(Object result) {
                    callback.onFinished("");
                }

                @Override
                public void onSuccess(Object result) {

                    // A first rejection is retried exactly once before it is reported.
                    validateEmailRemote(email, new CustomCallback() {
                        @Override
                        public void onFinished(Object result) {
                            callback.onFinished("");
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess("");
                        }
                    });
                }
            });
        }

    }

    public static void validateEmailRemote(String email, final CustomCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);

        ParseCloud.callFunctionInBackground("validateEmail", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    callback.onFinished("");
                }
                else {
                    callback.onSuccess("");
                }
            }
        });
    }

    public static void onUserLoaded(UserCallback callback, ParseUser user) {
        callback.onUserLoaded(user);

        if(currentUser.has("customChar")) {
            busy = currentUser.getBoolean("customChar");
        }
    }

    public static List getItems() {
        return items;
    }

    public static List getFixedItems() {
        return fixedItems;
    }

    /**
     * Collects words that are user links, chat links or web URLs
     */
    public static List extractLinks(String text) {
        List links = new ArrayList<>();
        // Splitting on runs of whitespace can yield an empty leading token. It matches none of the
        // tests below.
        for (String word : text.split("\\s+")) {
            // The prefix here is 30 characters, so a length of 40 allows exactly a 10-character
            // id. The chat prefix is 31 characters, so 41 also leaves 10.
            boolean isUserLink = word.contains("https://links.app.example?uid=") && word.length() == 40;
            boolean isChatLink = word.contains("https://links.app.example?chat=") && word.length() == 41;
            boolean isWebUrl = Patterns.WEB_URL.matcher(word).matches();
            if (isChatLink || isUserLink || isWebUrl) {
                links.add(word);
            }
        }
        return links;
    }

    public static String buildLogReport(Context context, Runtime runtime, String ch) {
        String report = "";
        Process process;
        try {
            process = runtime.exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A null filter keeps every logcat line. Each kept line is preceded by a newline.
                if(ch == null || line.contains(ch)) {
                    log.append("\n");
                    log.append(line);
                }
            }
            report = "=====LOG DATA BELOW=====\n" + log;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The user block is prepended even if reading logcat failed, in which case the report
        // holds only the user and device data.
        ParseObject currentUser = getCurrentParseUser();
        if(currentUser != null) {
            try {
                String userId = currentUser.getObjectId();
                String userName = currentUser.getString("profileName");
                String deviceData = Utils.getDeviceInfo(context, false);
                String compData = "userId: " + userId + "\n";
                compData += "profileName: " + userName + "\n";
                compData += "device data: " + "\n" + deviceData;
                report = compData + "\n" + report;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return report;
    }

    /**
     * Picks the display color of a message
     */
    public static int getMessageColor(Context context, Message message) {
        int color = resolveColor(message.getColorName(), context);
        // A highlighted message always takes the highlight color. Otherwise a message with null
        // text gets a fixed color instead of its named one.
        int baseColor = message.getText() == null ? context.getResources().getColor(2131100101) : color;
        return message.isHighlighted() ? context.getResources().getColor(2131099751) : baseColor;
    }

    public static List getMessageColors(Context context) {
        String[] colors = context.getResources().getStringArray(2130903044);
        List colorList = new ArrayList<>();
        for (String color : colors) {
            // Entries written as "0xRRGGBB" become "#RRGGBB", so "0xFF0000" becomes "#FF0000".
            // Other entries pass through unchanged.
            if (color.startsWith("0x")) {
                color = "#" + color.substring(2);
            }
            colorList.add(new MessageColor(color, false));
        }
        return colorList;
    }

    /**
     * Mutates and returns the same Language object. A null code leaves it untouched.
     */
    private static Language normalizeLanguage(Language language) {
        String code = language.getCode();
        if(code == null) {
            return language;
        }

        String newCode;

        // Both Chinese scripts collapse to "zh". In the list pass below only the first of them
        // survives the duplicate check.
        if(code.equals("zh-Hans") || code.equals("zh-Hant")) {
            newCode = "zh";
        }
        else {
            newCode = code;
        }

        language.setCode(newCode);
        return language;
    }

    /**
     * Keeps the input order and drops any language whose normalized code is already present.
     */
    public static List normalizeLanguages(List languages) {
        List<Language> normalizedList = new ArrayList<>();
        for (Language language: (List<Language>) languages) {
            Language normalizedLanguage = normalizeLanguage(language);
            if(!Language.Companion.containsLanguage(normalizedList, normalizedLanguage)) {
                normalizedList.add(normalizedLanguage);
            }
        }
        return normalizedList;
    }

    public static void linkInstallationToUser(Activity activity) {
        activity.getApplicationContext();

        ParseUser currentUser = getCurrentParseUser();

        if (currentUser != null) {
            ParseObject po = ParseInstallation.getCurrentInstallation();

            po.put("user", currentUser);
            po.put("groupPushes", false);


            po.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                }
            });
        }
    }

    public static List getFlaggedMessageTexts(List messages) {

        List<String> flagged = new ArrayList();

        for(Message m: (List<Message>) messages) {

            boolean isFlagged = m.isFlagged();
            String text = m.getText();

            // Flagged messages are kept even when their text is null, so the result can contain
            // nulls.
            if (isFlagged) {
                flagged.add(text);
            }
        }

        return flagged;
    }

    /**
     * Runs on a new thread, and the callback fires on that thread. With order set, the object is
     * stored under the current user's id. Otherwise it is stored under "hide".
     */
    public static void hideObjectInBackground(final ParseObject object, final Context context, final boolean order, final CustomCallback finished) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                DBHelper db = DBHelper.getInstance(context.getApplicationContext());
                List<ParseObject> data = new ArrayList<>();
                data.add(object);
                String userId = null;

                if(order) {
                    if(getCurrentUser() != null) {
                        userId = getCurrentUser().getObjectId();
                    }
                }
                else {
                    userId = "hide";
                }

                // With order set and no current user nothing is stored. The broadcast and callback
                // still run.
                if(userId != null) {
                    db.saveObjects(data, userId, false, false);
                }

                Utils.sendLocalPopBroadcast(context);

                if(finished != null) {
                    finished.onFinished("");
                }
            }
        });
        t.start();
    }


    public static boolean canSendMessages() {
        boolean res = true;

        // With no user, sending is allowed. Only users aged 17 or more are limited, to a message
        // count strictly below the configS value.
        if(currentUser != null) {
            int age = currentUser.getInt("age");
            int count = currentUser.getInt("msgCount");

            int config = ParseConfig.getCurrentConfig().getInt("configS");

            boolean pass = count < config;

            if(age >= 17)
                res = pass;

        }

        return res;
    }

    public static void saveDevice(String ipAddress, Context context, ParseUser user) {

        if(currentUser == null) {
            FirebaseCrashlytics.getInstance().log("Error saving device. User is null");
            FirebaseCrashlytics.getInstance().recordException(new RegistrationException("User is null"));
            return;
        }

        String deviceId = getDeviceId(context);
        // getDefaultAdapter returns null on devices without Bluetooth, and that null is what this
        // flag records.
        boolean hasBluetooth = BluetoothAdapter.getDefaultAdapter() != null;

        ParseObject object = new ParseObject("Devices");

        object.put("user", user);
        object.put("deviceId", deviceId);
        List<String> ips = new ArrayList();

        ips.add(ipAddress);
        object.put("ips", ips);
        // The ips list always holds exactly the one address passed in.
        object.put("ids", Utils.generateAnonymousIds(ips));
        object.put("hasBluetooth", hasBluetooth);
        object.put("package", "chat.anti");

        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e != null) {
                    FirebaseCrashlytics.getInstance().log("Device registration failed for user: " + user.getObjectId());
                    if(context instanceof Activity) {
                        handleParseError(e, (Activity) context);
                    }
                }
                else {
                    FirebaseCrashlytics.getInstance().log("Device registration success for user: " + user.getObjectId());
                }
            }
        });
    }

    public static void sendComplaint(String dialogueId,
                                     String messageId,
                                     String violatorId,
                                     boolean isPrivateMessage,
                                     String reasonComplaint,
                                     Activity activity,
                                     CustomCallback complaintCallback) {

        // Missing ids report failure through onSuccess without any network call or progress
        // dialog.
        if(dialogueId == null || messageId == null || violatorId == null) {
            if(complaintCallback != null) {
                complaintCallback.onSuccess("");
            }

            return;
        }

        showNonCancelableProgressDialog(activity);

        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        params.put("messageId", messageId);
        params.put("violatorId", violatorId);
        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("private", isPrivateMessage);
        if(reasonComplaint != null) {
            params.put("reason", reasonComplaint);
        }
        params.put("androidFlavor", getAndroidFlavor());

        ParseCloud.callFunctionInBackground("sendComplaint", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if(e == null) {
                    if(complaintCallback != null) {
                        complaintCallback.onFinished("");
                    }
                }
                else {
                    if(complaintCallback != null) {
                        complaintCallback.onSuccess("");
                    }

                    handleParseError(e, activity);
                }
                // Runs after either outcome, so the progress dialog shown above is always
                // dismissed once the call returns.
                dismissProgressOnUi(activity);
            }
        });
    }

    /**
     * Shows the karma or coins balance dialog
     */
    public static void showKarmaInfoDialog(final Activity activity, int karma, int spent, String info) {

        // Any info value other than "karma" is treated as coins.
        String currency = activity.getString(info.equals("karma") ? 2131821247 : 2131820622);
        String title = activity.getString(2131821033);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setIcon(2131689472);
        alertDialog.setTitle(title);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(2131558545, (ViewGroup) activity.findViewById(2131362350));

        //Buttons
        final ImageView close = (ImageView) dialogLayout.findViewById(2131362361);
        final ImageView earnKarma = (ImageView) dialogLayout.findViewById(2131362083);
        final ImageView sendGift = (ImageView) dialogLayout.findViewById(2131361935);
        final ImageView store = (ImageView) dialogLayout.findViewById(2131362150);

        //Info text
        final TextView infoText = (TextView) dialogLayout.findViewById(R.id.text);

        final FrameLayout firstItem = (FrameLayout) dialogLayout.findViewById(2131361936);
        final FrameLayout secondItem = (FrameLayout) dialogLayout.findViewById(2131362084);
        final FrameLayout joinVip = (FrameLayout) dialogLayout.findViewById(2131362151);

        if(karma!=0) {
            String str  = activity.getString(2131821394);
            // The template must contain exactly three [[[UPPERCASE]]] placeholders. The split
            // needs four pieces, and fewer throw ArrayIndexOutOfBoundsException at the
            // concatenation below.
            final String[] splitStr = str.split("\\[\\[\\[[A-Z]+\\]\\]\\]");

            // Currency format with no fraction digits gives locale grouping. After stripping, 1234
            // shows as "1,234" in a US locale and 12.5 rounds to a whole number.
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

            numberFormat.setMaximumFractionDigits(0);

            String karmaValue = keepNumericChars(numberFormat.format(karma));
            String priceValue = keepNumericChars(numberFormat.format(spent));
            String restValue = keepNumericChars(numberFormat.format(karma-spent));

            String mc  = splitStr[0] + "<u> " + karmaValue + currency+ "</u>"
                    + splitStr[1] + "<u> " + priceValue + currency + "</u>"
                    + splitStr[2]  + "<u> "+ restValue + currency + "</u>"
                    + splitStr[3];

            infoText.setText(Html.fromHtml(mc));

            if(info.equals("karma")) {
                firstItem.setVisibility(View.VISIBLE);
                secondItem.setVisibility(View.VISIBLE);
                joinVip.setVisibility(View.GONE);
            }
            else {
                firstItem.setVisibility(View.GONE);
                secondItem.setVisibility(View.GONE);
                joinVip.setVisibility(View.VISIBLE);
            }
        }

        // With karma of 0 the text and item visibility keep their layout defaults.
        alertDialog.setView(dialogLayout);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        earnKarma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.logEvent("TJ_EARN_KARMA_CLICKED", activity);
                alertDialog.cancel();
                String siteUrl = "https://www.chatsite.example/" + KUtilsKt.getRootLocaleCode() + "/tutorial.htm#karma";
                openWebView(siteUrl, activity);
            }
        });

        sendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getCurrentUser() != null) {
                    startSendGiftActivity(false, null, getCurrentUser().getObjectId(), activity, true, "nekpop");
                }
                else {
                    showStatusMessage(activity, activity.getString(2131821042), 2);
                }
                alertDialog.cancel();
            }
        });

        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the store leaves this dialog open, unlike the other buttons.
                Intent intent = new Intent(activity, AntiCoinStore.class);
                activity.startActivity(intent);
            }
        });

        // show() can throw if the activity's window is no longer valid. The failure is only
        // logged.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the insufficient karma dialog
     */
    public static void showPurchaseDialog(final Activity activity, int karma, int spent, boolean showUserProfileButton, boolean showUserProfileIcon, String purchaseReason, boolean onlyIntro, final CustomCallback finished) {

        String title = activity.getString(2131821391);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setIcon(2131689472);
        alertDialog.setTitle(title);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(2131558545, (ViewGroup) activity.findViewById(2131362350));

        //Buttons
        final ImageView close = (ImageView) dialogLayout.findViewById(2131362361);
        final ImageView sendGift = (ImageView) dialogLayout.findViewById(2131361935);

        final TextView openUserProfile = (TextView) dialogLayout.findViewById(2131362519);
        final ImageView openUserProfileIcon = (ImageView) dialogLayout.findViewById(2131362515);


        //Info text
        final TextView infoText = (TextView) dialogLayout.findViewById(R.id.text);

        final FrameLayout firstItem = (FrameLayout) dialogLayout.findViewById(2131361936);
        final FrameLayout earnMoreKarma = (FrameLayout) dialogLayout.findViewById(2131362084);
        final FrameLayout userProfileContainer = (FrameLayout) dialogLayout.findViewById(2131362518);

        // Both onlyIntro and showUserProfileButton hide the first item. Either one is enough.
        if(onlyIntro) {
            firstItem.setVisibility(View.GONE);
        }

        if(karma!=0) {
            String str  = activity.getString(2131821394);
            final String[] splitStr = str.split("\\[\\[\\[[A-Z]+\\]\\]\\]");

            String karmaStr = activity.getString(2131821247);

            int under = karma - spent;

            // A known reason replaces the template's first fragment with its own sentence. Any
            // other value keeps the template text.
            if (purchaseReason != null) {
                if (purchaseReason.equals("private")) {
                    splitStr[0] = activity.getString(2131821324) + " ";
                }
                else if(purchaseReason.equals("minkarma")) {
                    splitStr[0] = activity.getString(2131822077) + " ";
                }
            }


            NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

            numberFormat.setMaximumFractionDigits(0);

            String karmaValue = keepNumericChars(numberFormat.format(karma));
            String priceValue = keepNumericChars(numberFormat.format(spent));
            String restValue = keepNumericChars(numberFormat.format(under));

            String mc  = splitStr[0] + "<u> " + karmaStr + karmaValue + "</u>"
                    + splitStr[1] + "<u> "+ karmaStr + priceValue + "</u>"
                    + splitStr[2]  + "<u> "+ karmaStr + restValue + "</u>"
                    + splitStr[3];

            infoText.setText(Html.fromHtml(mc));
        }

        // finished is dereferenced only in this branch. It must be non-null whenever
        // showUserProfileButton is true, and the two wrappers below pass null with the button off.
        if(showUserProfileButton) {
            firstItem.setVisibility(View.GONE);
            userProfileContainer.setVisibility(View.VISIBLE);

            if(showUserProfileIcon) {
                openUserProfile.setText(2131821707);
            }

            openUserProfileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The value 1 tells the caller that the profile was chosen.
                    finished.onFinished(1);
                    alertDialog.cancel();
                }
            });
        }

        alertDialog.setView(dialogLayout);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        earnMoreKarma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.logEvent("TJ_EARN_KARMA_CLICKED", activity);
                alertDialog.cancel();
                String siteUrl = "https://www.chatsite.example/" + KUtilsKt.getRootLocaleCode() + "/tutorial.htm#karma";
                openWebView(siteUrl, activity);
            }
        });

        sendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getCurrentUser() != null) {
                    startSendGiftActivity(false, null, getCurrentUser().getObjectId(), activity, true, "nekpop");
                }
                else {
                    showStatusMessage(activity, activity.getString(2131821042), 2);
                }
                alertDialog.cancel();
            }
        });

        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the insufficient karma dialog with the given reason
     */
    public static void showKarmaNotice(Activity activity, int karma, int spent, String purchaseReason) {
        showPurchaseDialog(activity, karma, spent, false, false, purchaseReason, false, null);
    }

    public static void showKarmaNoticeWithFlag(Activity activity, int karma, int spent, boolean onlyIntro) {
        showPurchaseDialog(activity, karma, spent, false, false, null, onlyIntro, null);
    }

    /**
     * Sends the stored purchase receipts to the server
     */
    public static void sendReceiptsToServer(final Activity activity) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Runs on a background thread. The status messages and progress dialog below are
                // started from that thread.
                String receipts = DBHelper.getInstance(activity).getReceipts();

                if(receipts == null || receipts.isEmpty()) {
                    showStatusMessage(activity, "no receipts found", 1);
                    return;
                }


                ParseObject currentUser = getCurrentParseUser();

                if(currentUser != null) {
                    // Prefixes the user id so the server can attribute the receipts: "user: <id>",
                    // a blank line, then the data.
                    receipts = "user: " + currentUser.getObjectId() + "\n\n" + receipts;
                }

                showNonCancelableProgressDialog(activity);

                Map<String, Object> params = new HashMap<>();
                params.put("data", receipts);
                params.put("androidFlavor", getAndroidFlavor());

                ParseCloud.callFunctionInBackground("sendReceipts", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, ParseException e) {
                        if(e == null) {
                            showStatusMessage(activity, "OK", 1);
                        }
                        else {
                            showStatusMessage(activity, activity.getString(2131821042), 1);
                        }
                        dismissProgressOnUi(activity);
                    }
                });
            }
        });
        t.start();
    }

    public static void processGiftPurchase(final Activity activity, final Gift gift, final CustomCallback callback) {
        Log.i("purchases_test", "processSendingGift called");
        // Without a product the method returns without invoking the callback at all.
        if(gift.getProduct() == null) return;

        Map<String, Object> params = new HashMap<>();
        params.put("product", gift.getProduct());
        params.put("v", String.valueOf(getVersionCode(activity)));
        if(gift.getReceiptData() != null) {
            params.put("receiptData", gift.getReceiptData());
        }
        params.put("androidFlavor", getAndroidFlavor());
        if(gift.getOrderId() != null) {
            params.put("orderId", gift.getOrderId());
        }

        Log.i("purchases_test", "making purchase "+gift.getProduct());

        ParseCloud.callFunctionInBackground("purchaseAntiTokens", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if(e == null) {
                    if(callback != null) {
                        callback.onFinished("");
                    }
                }
                else {
                    if(callback != null) {
                        // On failure the ParseException itself is handed to onSuccess. On success
                        // an empty string goes to onFinished.
                        callback.onSuccess(e);
                    }
                }
            }
        });
    }

    /**
     * The checks run in order: at least 6 characters, not all digits, not blank, and not one of
     * four common choices. "123456" is already rejected as digits only, so the list matters for
     * values like "password" and "qwerty".
     */
    public static boolean isStrongPassword(String password) {
        if(password == null || password.isEmpty())
            return false;
        else if(password.length() < 6)
            return false;
        else if(isDigitsOnly(password))
            return false;
        else if(isBlank(password))
            return false;
        else if(password.equals("123456") || password.equals("password") || password.equals("12345678") || password.equals("qwerty"))
            return false;

        return true;
    }

    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidUsername(String target) {
        // Only letters, digits and underscores are allowed, and the name may not be all digits.
        // "user_1" passes, "12345" fails, and an empty string fails the regex.
        return target.matches("[A-Za-z0-9_]+") && keepDigitChars(target).length() != target.length();
    }

    /**
     * Picks the exclusive, premium or regular avatar of the user
     */
    public static int getAvatarId(ParseUser user) {
        int avatar = user.getInt("avatar");
        // A premium avatar applies only to VIP users who have one set.
        int regularAvatar = user.getBoolean("isVIP") && user.has("premiumAvatar") ? user.getInt("premiumAvatar") : avatar;
        // A non-zero exclusive avatar wins over both the premium and the regular one.
        return user.has("exclusiveAvatar") && user.getInt("exclusiveAvatar") != 0 ? user.getInt("exclusiveAvatar") : regularAvatar;
    }

    /**
     * Checks if the VIP status of the user has expired and stores the result
     */
    public static boolean isVipExpired(ParseUser user) {
        if (user != null) {
            Date expirationDate = user.getDate("vipExpDate");
            Date now = new Date();
            // Expiry is strict: a date exactly equal to now still counts as active. A missing date
            // never counts as expired.
            if (expirationDate != null && now.getTime() > expirationDate.getTime()) {
                // This method only ever writes true to the stored flag. A non-expired result
                // leaves it unchanged.
                PrefsRepository.getInstance().setVipExpired(true);
                return true;
            }
        }
        return false;
    }

    public static final List adminIds = Arrays.asList("ZY1Nl9w6MP", "r9xVQxTrYF","ZegKL2s3nA");
    public static final List avatarIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");
    private static ParseUser currentUser;
}
