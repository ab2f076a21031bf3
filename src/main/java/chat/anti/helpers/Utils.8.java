package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import chat.anti.R;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.AccesorieObject;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper for most common methods
*/

public class Utils {

    public static boolean enabled;
    private static ParseUser currentUser;
    private static ProgressDialog progressDialog;

    private static long lastSyncTime, endTime, fifthTimestamp;

    public static boolean isActive;
    public static SDialogue currentDialogue;

    public static final List adminIds = Arrays.asList("ZY1Nl9w6MP", "r9xVQxTrYF", "ZegKL2s3nA");
    public static final List avatarIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3",
                                                "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20",
                                                "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");


    public static boolean chatEnabled = false;

    public static int mode = 1;

    private static final List cachedItems = new ArrayList();

    public static String defaultHat = "none", countryCode = "none";

    public static boolean debugLogging = false;
    public static boolean isSyncing = false;

    /**
     * Target size for the larger side in decodeScaledBitmap.
     */
    public static int maxImageSize = 800;

    // Set current user
    static void setCurrentUser(ParseUser mCurrentUser) {
                currentUser = mCurrentUser;
    }

    /**
     * Asks the getDialogue cloud function for one dialogue, copies only the listed keys into a new
     * local Dialogues object and saves it. A null id returns with no callback. A server error
     * reports onSuccess(""). A reply that is not a map ends with no callback at all.
     */
    public static void fetchDialogue(final String dialogueId, final Context context, final boolean should_update, final CustomCallback callback) {
        if(dialogueId == null)
            return;

        // Fetch dialogue info from the server

        Map<String, String> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        params.put("v", String.valueOf(Utils.getVersionCode(context)));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        ParseCloud.callFunctionInBackground("getDialogue", params, new FunctionCallback<Object>() {
            public void done(Object pingCallback, ParseException e) {
                ParseObject parseObject = null;
                if (e == null) {
                    if(pingCallback instanceof HashMap) {
                        HashMap<String, Object> dCache = (HashMap<String, Object>) pingCallback;

                        parseObject = new ParseObject("Dialogues");
                        if (dCache.containsKey("guestname")) {
                            parseObject.put("guestname", dCache.get("guestname"));
                        }
                        if (dCache.containsKey("foundername")) {
                            parseObject.put("foundername", dCache.get("foundername"));
                        }
                        if(dCache.containsKey("guestId")) {
                            parseObject.put("guestId", dCache.get("guestId"));
                        }

                        if(dCache.containsKey("private")) {
                            parseObject.put("private", dCache.get("private"));
                        }

                        if(dCache.containsKey("public")) {
                            parseObject.put("public", dCache.get("public"));
                        }

                        if(dCache.containsKey("objectId")) {
                            parseObject.setObjectId(dCache.get("objectId").toString());
                        }

                        if(dCache.containsKey("founderId")) {
                            parseObject.put("founderId", dCache.get("founderId").toString());
                        }

                        if(dCache.containsKey("founderAvatar")) {
                            parseObject.put("founderAvatar", dCache.get("founderAvatar"));
                        }
                        if(dCache.containsKey("guestAvatar")) {
                            parseObject.put("guestAvatar", dCache.get("guestAvatar"));
                        }

                        if(dCache.containsKey("lastmessage")) {
                            parseObject.put("lastmessage", dCache.get("lastmessage").toString());
                        }

                        if(dCache.containsKey("secret")) {
                            parseObject.put("secret", dCache.get("secret"));
                        }

                        if(dCache.containsKey("groupAdmins")) {
                            parseObject.put("groupAdmins", dCache.get("groupAdmins"));
                        }

                        if(dCache.containsKey("lang")) {
                            parseObject.put("lang", dCache.get("lang"));
                        }

                        if(dCache.containsKey("flags")) {
                            parseObject.put("flags", dCache.get("flags"));
                        }

                        if(dCache.containsKey("humanLink")) {
                            parseObject.put("humanLink", dCache.get("humanLink"));
                        }
                    }

                    if(parseObject != null) {
                        long serverTime = PrefsRepository.getInstance().getServerTime();
                        // Stamped with the server time kept in preferences, not the device clock.
                        if(!parseObject.has("updatedAtByClient"))
                            parseObject.put("updatedAtByClient", new Date(serverTime));

                        // The server's objectId wins over the requested id when present. The
                        // callback receives this id rather than the saved object.
                        final String id = parseObject.getObjectId() != null ? parseObject.getObjectId() : dialogueId;

                        Utils.saveDialogue(parseObject, context, should_update, new CustomCallback() {
                            @Override
                            public void onFinished(Object result) {
                                if (callback != null)
                                    callback.onFinished(id);
                            }
                        });
                    }
                } else {
                    if (callback != null)
                        callback.onSuccess("");
                }
            }
        });
    }

    public static boolean hasMessageWithText(final List<Message> messages, String text) {
        // Hidden messages never match, and neither does a message without content.
        for(Message m: messages) {
            if(!m.isHidden() && m.getContent() != null && m.getContent().equals(text))
                return true;
        }
        return false;
    }

    /**
     * Turns stored codes such as h12 into exactly three entries, always hat, eyes and mouth in
     * that order, each defaulting to "0". Null or empty input gives an empty list. When a type
     * appears more than once, the last one wins, and unknown first letters are ignored.
     */
    public static synchronized List parseAccessories(final List<String> items) {
        final List<AccesorieObject> accessories = new ArrayList<>();

        if (items != null && !items.isEmpty()) {
            String[] tempArray = new String[3];
            tempArray[0] = "0"; tempArray[1] = "0"; tempArray[2] = "0";

            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                if (item == null || item.equals("none") || item.length() <= 1)
                    continue;

                // Quotes and every x2 or x3 are stripped anywhere in the string, so "h12x2"
                // becomes h12 with value 12.
                String cleanStr = item.replace("\"", "")
                        .replace("x2", "")
                        .replace("x3", "");

                // First character is the accessory type, the rest is its value
                String key = cleanStr.substring(0, 1);

                switch (key) {
                    case "h": tempArray[0] = cleanStr.substring(1); break; // Hat
                    case "e": tempArray[1] = cleanStr.substring(1); break; // Eyes
                    case "c": tempArray[2] = cleanStr.substring(1); break; // Mouth
                }
            }
            accessories.add(new AccesorieObject(null, tempArray[0], "acc_hat"));
            accessories.add(new AccesorieObject(null, tempArray[1], "acc_eyes"));
            accessories.add(new AccesorieObject(null, tempArray[2], "acc_mouth"));

        }

        return accessories;
    }

    // AlertDialog with privacy policy
    public static void showPrivacyDialog(final Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(R.mipmap.ic_launcher_round);
        alertDialog.setTitle(activity.getString(R.string.privacy));
        // The app name replaces the placeholder in the localized text.
        alertDialog.setMessage(activity.getString(R.string.privacy_text).replace("[[[APP_NAME]]]", "AntiChat"));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.page_rules),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWebView("https://www.chatsite.example/" + KUtilsKt.getRootLocaleCode() + "/confidential", activity);
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    // Open the dialogue if it is stored locally
    public static boolean openLocalDialogue(final String itemId, final Activity activity, boolean pingCallback) {
        DBHelper dbHelper = DBHelper.getInstance(activity);

        List<SDialogue> dialogueList = dbHelper.getDialogues(itemId, null);
        if(dialogueList != null && !dialogueList.isEmpty()) {
            SDialogue sDialogue = dialogueList.get(0);
            if (sDialogue != null) {
                startConversation(sDialogue, activity, true, pingCallback);
                return true;
            }
        }
        return false;
    }

    /* Hide keyboard */
    public static void hideKeyboard(final Activity activity) {
        // Does nothing when no view has focus. Any exception is only printed.
        try {
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                View v = activity.getCurrentFocus();
                if (v != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse of parseAccessories: a name like acc_hat_5 becomes h5. Elements must be Strings or
     * null. The result always holds three codes in the order hat, eyes, mouth, with h0, e0 or c0
     * where no name of that type was given. A later name of the same type overrides an earlier
     * one.
     */
    public static List toAccessoryCodes(List inputArray) {
        String hatCode = "h0";  // Defaults when no accessory of this type is given
        String eyesCode = "e0";
        String clothesCode = "c0";

        for(Object object: inputArray) {
            final String inputString = (String) object;
            if(inputString == null) continue;

            if(inputString.startsWith("acc_hat")) {
                hatCode = inputString.replace("acc_hat_", "h");
            } else if (inputString.startsWith("acc_eyes")) {
                eyesCode = inputString.replace("acc_eyes_", "e");
            } else if (inputString.startsWith("acc_mouth")) {
                clothesCode = inputString.replace("acc_mouth_", "c");
            }
        }

        List accessoryCode = new ArrayList();
        accessoryCode.add(hatCode);
        accessoryCode.add(eyesCode);
        accessoryCode.add(clothesCode);

        return accessoryCode;
    }

    // Get text message from AlertDialog
    public static void showTextInputDialog(final String text, final Activity activity, final CustomCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher_round);
        if(text != null) {
            builder.setMessage(text);
        }
        LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();
        View textDialogView = layoutInflaterAndroid.inflate(R.layout.input_text_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
        final EditText input = (EditText) textDialogView.findViewById(R.id.note);
        builder.setView(textDialogView);

        builder.setPositiveButton(activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();

                        if(!value.isEmpty())
                            callback.onFinished(value);
                        else callback.onSuccess("");

                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        callback.onSuccess("");
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        input.requestFocus();
    }

    static void setProgressDialog(ProgressDialog dialog) {
        progressDialog = dialog;
    }

    // Decode bitmap with sampling
    public static Bitmap decodeScaledBitmap(Context context, Uri imageUri) throws FileNotFoundException {
        // Decode the dimensions of the bitmap first
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inScaled = false;
        o.inDither = false;
        // With inJustDecodeBounds set, this first pass only fills outWidth and outHeight and
        // returns no bitmap, which is why the stream is opened a second time below.
        o.inJustDecodeBounds = true;

        InputStream is = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(is, null, o);

        // Scale the larger side down to about maxImageSize
        o.inJustDecodeBounds = false;
        int heightRatio = o.outHeight;
        int widthRatio = o.outWidth;

        // inSampleSize is the integer ratio of the larger side to maxImageSize. For example,
        // 2000x1500 gives 2000/800 = 2 and decodes at about 1000x750. A ratio of 0 or 1 decodes at
        // full size. The decoder rounds other values down to a power of two, so 3000/800 = 3 still
        // decodes at half size.
        if(widthRatio > heightRatio)
            o.inSampleSize = widthRatio / maxImageSize;
        else o.inSampleSize = heightRatio / maxImageSize;
        Bitmap d = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, o);
        return d;
    }

    /**
     * Keeps every non-photo message, and keeps photo messages only when their content equals
     * imageUrl. If any message throws, the messages collected so far are returned.
     */
    private static List filterPhotoMessages(final List<Message> input, final String imageUrl) {
        final List<Message> items = new ArrayList<>();

        try {
            for(final Message message: input) {
                String content = message.getContent();
                boolean isPhotoMessage = message.getText().equals("[photo]");
                boolean equalUrl = content != null && content.equals(imageUrl) ? true : false;

                if(isPhotoMessage && equalUrl)
                    items.add(message);
                else if(!isPhotoMessage)
                    items.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    // Map each character of the text and join the results
    public static String mapCharacters(String inputText) {
        final StringBuilder output = new StringBuilder();

        if(inputText == null || inputText.isEmpty())
            return output.toString();

        for (int i = 0; i < inputText.length(); i++) {
            char inputChar = inputText.charAt(i);
            String outputCode = letterToFlagEmoji(inputChar);
            output.append(outputCode);
        }
        return output.toString();
    }

    /**
     * Sets each accessory's position from indexes ordered hat, eyes, mouth, then sorts by
     * position. An empty array leaves every position as it is, but the list is still sorted. A
     * shorter array leaves eyes or mouth unchanged.
     */
    public static List applyAccessoryIndexes(final List<AccesorieObject> items, int[] indexes) {
        final int size = items.size();
        if (indexes.length > 0) {
            for (int m = 0; m < size; m++) {
                AccesorieObject obj = items.get(m);
                String code = obj.getType();
                if(code != null) {
                    code = code.replace("acc_hat", "h")
                                .replace("acc_eyes", "e")
                                .replace("acc_mouth", "c");

                    // Only a type of exactly acc_hat, acc_eyes or acc_mouth reaches a case after
                    // the replacements. Any other type keeps its position.
                    switch (code) {
                        case "h":
                            obj.setPosition(indexes[0]); // Apply Hat Index
                            break;
                        case "e":
                            if (indexes.length > 1) obj.setPosition(indexes[1]); // Apply Eyes index
                            break;
                        case "c":
                            if (indexes.length > 2) obj.setPosition(indexes[2]); // Apply Mouth index
                            break;
                    }
                }
            }
        }

        // Sorting
        for (int m = 0; m < size; m++) {
            // Bubble sort by position in ascending order. It swaps only when a position is
            // strictly greater, so entries with equal positions keep their list order. The passed
            // list itself is reordered and returned.
            for (int i = 1; i < (size - m); i++) {
                AccesorieObject a = items.get(i - 1);
                AccesorieObject b = items.get(i);
                if (a.getPosition() > b.getPosition()) {
                    items.set(i - 1, b);
                    items.set(i, a);
                }
            }
        }

        return items;
    }

    static void setLastMessageRefresh(long mLastMessageRefresh) {
        fifthTimestamp = mLastMessageRefresh;
    }

    /**
     * A null userId or no current user returns with no callback. An empty or "none" id shows an
     * error message and also never calls back. With votesOnly, the profile status is forced to 0
     * before it is saved and returned.
     */
    public static void fetchUserProfile(final String userId, final Activity activity, final CustomCallback callback, final boolean votesOnly) {
        if(userId == null)
            return;

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("v", String.valueOf(Utils.getVersionCode(activity)));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        final ParseUser parseUser = currentUser;

        if(parseUser == null) return;
        final String currentUserId = parseUser.getObjectId();

        // If viewing profile of its own - ignore getUserData request
        if(!userId.isEmpty() && !userId.equals("none")) {
            // The own profile comes from the loaded user instead of getUserData, and it is saved
            // on the callback's thread.
            if (currentUserId != null && currentUserId.equals(userId)) {
                Utils.loadUserAsync(activity, new CustomCallback() {
                    @Override
                    public void onFinished(Object result) {
                        if (result instanceof ParseUser) {
                            final SProfile myProfile = Utils.userToProfile((ParseUser) result);

                            if (votesOnly) {
                                myProfile.setStatus(0);
                            }

                            if (Utils.getCurrentUser() != null) {
                                DBHelper.getInstance(activity).saveProfile(myProfile, Utils.getCurrentUser().getObjectId());
                            }

                            if (callback != null)
                                callback.onFinished(myProfile);
                        }
                    }

                    @Override
                    public void onSuccess(Object result) {
                        if (callback != null)
                            callback.onSuccess("");
                    }
                });
                return;
            }

            ParseCloud.callFunctionInBackground("getUserData", params, new FunctionCallback<Map>() {
                public void done(final Map pingCallback, ParseException e) {
                    if (e == null) {
                        final SProfile itemProfile = Utils.profileFromMap(pingCallback);
                        itemProfile.setUserId(userId);
                        if (votesOnly)
                            itemProfile.setStatus(0);

                        // Saving runs on a separate thread, so the callback below may fire before
                        // the profile is stored.
                        new Thread(new Runnable() {
                            public void run() {
                                if(Utils.getCurrentUser() != null) {
                                    DBHelper.getInstance(activity).saveProfile(itemProfile, Utils.getCurrentUser().getObjectId());
                                }
                            }
                        }).start();

                        if (callback != null)
                            callback.onFinished(itemProfile);
                    } else {
                        handleParseError(e, activity);

                        if (callback != null)
                            callback.onSuccess("");
                    }
                }
            });
        } else {
            showStatusMessage(activity, activity.getString(R.string.oops_user), 2);
            Log.i("AC_ERROR", "userId is incorrect");
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one. The stored reference is cleared even when no dialog was set.
     */
    private static void dismissProgressDialog() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(Utils.getProgressDialog() != null) {
                        Utils.getProgressDialog().cancel();
                        Utils.getProgressDialog().dismiss();
                    }
                    Utils.setProgressDialog(null);
                } catch ( IllegalStateException ignore ) {
                    ignore.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike parseAccessories, this keeps every entry in input order and adds no defaults. For
     * ["h3","e1"] it gives acc_hat with value 3 and acc_eyes with value 1. An unknown first letter
     * stays as the type. A space after a comma becomes the key, so the input must have none. Null
     * input gives null, not an empty list.
     */
    public static List parseAccessoryString(final String data) {
        if(data == null) return null;
        // Parse h0,c0,e0 to array

        // Remove quotes and brackets
        String cleanStr = data.replace("\"", "").replace("[", "").replace("]", "");
        String[] inputArray = cleanStr.split(",");

        final List<AccesorieObject> result = new ArrayList<>();
        for(int i = 0; i < inputArray.length; i++) {
            String item = inputArray[i];

            if (item == null || item.equals("none") || item.length() <= 1)
                continue;

            String cleanContent = item.replace("\"", "");
            String key = cleanContent.substring(0, 1);
            String value = cleanContent.substring(1, cleanContent.length());

            switch (key) {
                case "h": key = "acc_hat"; break;
                case "c": key = "acc_mouth"; break;
                case "e": key = "acc_eyes"; break;
            }

            result.add(new AccesorieObject(null, value, key));
        }

        return result;
    }

    // Dialogues that are ready for the given user and have no seen mark come first
    public static List sortDialoguesByPriority(final List<SDialogue> items, final String currentUser) {
        final List<SDialogue> result = new ArrayList<>();
        final List<SDialogue> others = new ArrayList<>();
        final List<SDialogue> top = new ArrayList<>();

        for(SDialogue item: items) {
            String founderId = item.getFounderId();
            String guestId = item.getGuestId();

            int founderStat = item.getFounderStatus();
            int guestStat = item.getGuestStatus();

            boolean ready = false;
            // This may set ready to false, but the later checks only ever set it to true, so
            // either of them still marks the dialogue ready.
            if(founderId != null && founderId.equals(currentUser))
                ready = founderStat == 1;

            if(guestId != null && guestId.equals(currentUser) && guestStat == 1)
                ready = true;

            if(founderStat == 1 && guestStat == 1)
                ready = true;

            if(item.getSeen() == 0 && ready) {
                top.add(item);
            } else others.add(item);
        }

        result.addAll(top);
        result.addAll(others);

        return result;
    }

    static void setLastProfileRefresh(long mLastProfileRefresh) {
        endTime = mLastProfileRefresh;
    }


    public static void loadUserProfile(final String userId, final Activity activity, final CustomCallback callback) {
        final DBHelper dbHelper = DBHelper.getInstance(activity);

        SProfile localProfile = dbHelper.getProfile(userId);
        // A cached profile named Anonymous is treated as missing and fetched again. The callback
        // must not be null. A failed fetch reports onSuccess(null).
        if(localProfile != null && !localProfile.getName().equals("Anonymous")){
            callback.onFinished(localProfile);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("userId", userId);

            // Fetch fresh data
            ParseCloud.callFunctionInBackground("getUserData", params, new FunctionCallback<Map>() {
                public void done(final Map pingCallback, ParseException e) {
                    if (e == null) {
                        final SProfile itemProfile = Utils.profileFromMap(pingCallback);
                        // Saved with an empty owner id, whereas fetchUserProfile passes the
                        // current user's id.
                        dbHelper.saveProfile(itemProfile, "");
                        callback.onFinished(itemProfile);
                    } else {
                        callback.onSuccess(null);
                    }
                }
            });
        }
    }

    /**
     * With an activity, this runs resetCaches on the UI thread. Only without one does it dismiss
     * the progress dialog.
     */
    public static void dismissProgressOnUi(final Activity activity) {
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetCaches();
                }
            });
        } else {
            dismissProgressDialog();
        }
    }

    // Convert language code to its native language name
    public static String getLanguageName(String lang) {
        // Matching ignores case, and an unknown code is returned unchanged. Both zh_cn with an
        // underscore and the hyphenated zh-hans are covered. lang must not be null.
        String langName = lang;
        switch (lang.toLowerCase()) {
            case "id": langName = "Bahasa Indonesia"; break;
            case "ms": langName = "Bahasa Melayu"; break;
            case "da": langName = "Dansk"; break;
            case "de": langName = "Deutsch"; break;
            case "en": langName = "English"; break;
            case "es": langName = "Español"; break;
            case "fr": langName = "Français"; break;
            case "hr": langName = "Hrvatski"; break;
            case "it": langName = "Italiano"; break;
            case "lv": langName = "Latviešu"; break;
            case "hu": langName = "Magyar"; break;
            case "nl": langName = "Nederlands"; break;
            case "nb": langName = "Norsk bokmål"; break;
            case "pl": langName = "Polski"; break;
            case "pt": langName = "Português"; break;
            case "ro": langName = "Română"; break;
            case "sk": langName = "Slovenčina"; break;
            case "fi": langName = "Suomi"; break;
            case "sv": langName = "Svenska"; break;
            case "vi": langName = "Tiếng Việt"; break;
            case "tr": langName = "Türkçe"; break;
            case "cs": langName = "Čeština"; break;
            case "el": langName = "Ελληνικά"; break;
            case "ru": langName = "Русский"; break;
            case "uk": langName = "Українська"; break;
            case "ca": langName = "Català"; break;
            case "he": langName = "עברית"; break;
            case "ar": langName = "العربية"; break;
            case "th": langName = "ไทย"; break;
            case "zh": langName = "傳統的中國人"; break;
            case "zh_cn": langName = "简体中文"; break;
            case "zh-hant": langName = "傳統的中國人"; break;
            case "zh-hans": langName = "简体中文"; break;
            case "ja": langName = "日本語"; break;
            case "ko": langName = "한국어"; break;
            default: break;
        }
        return langName;
    }

    // Sort messages array by time
    public static List sortMessagesByDate(final List<Message> inputArray) {
        final List<Message> output = new ArrayList<>(inputArray);
        int i, j;
        int n = output.size();

        for (i = 0; i < n; i++) {
            for (j = i + 1; j < n; j++) {
                Long first = output.get(i).getCreatedAt() != null ? output.get(i).getCreatedAt().getTime() : null ;
                Long second = output.get(j).getCreatedAt() != null ? output.get(j).getCreatedAt().getTime() : null ;
                if(first != null && second != null) {
                    if (first > second) {
                        Message temp = output.get(i);
                        output.set(i, output.get(j));
                        output.set(j, temp);
                    }
                }
            }
        }
        return output;
    }

    static void setLastDialogueRefresh(long mLastDialogueRefresh) {
        lastSyncTime = mLastDialogueRefresh;
    }
}
