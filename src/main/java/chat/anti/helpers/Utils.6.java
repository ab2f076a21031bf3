package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import chat.anti.R;
import chat.anti.SecureStuff;
import chat.anti.activities.GroupInfoActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.ProfileView;
import chat.anti.conversation.ConversationActivity;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Utils {
    private static boolean busy;
    private static ProgressDialog progressDialog;
    public static String currencyCode;
    public static boolean statusFlag;
    private static ParseUser currentUser;
    private static String sessionToken;
    private static long startTimestamp;
    private static long endTimestamp;

    public static final List avatarIds = Arrays
            .asList("a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3", "a11", "a12",
                    "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25",
                    "a26", "a27", "a28");
    public static boolean chatEnabled = false;
    public static boolean chatOpen = false;

    public static int acceptRandoms;
    public static boolean isActive;

    public static int mode = 1;
    public static String lastQuery = "";
    public static String defaultHat = "none";
    public static String countryCode = "none";
    public static boolean debugLogging = false;
    // countries in which prices are halved
    private static final List countryCodes = Arrays.asList("br", "cl", "co", "eg", "hu", "in", "id", "my", "mx", "ng",
            "pe", "ph", "pl", "ru", "sa", "za", "th", "tr", "ua", "vn");

    /**
     * The "chat" parameter takes precedence over "uid". When neither is present, no cloud call is
     * made.
     */
    public static void setReferrerFromUrl(String referrerUrl) {
        if (referrerUrl != null && !referrerUrl.isEmpty()) {
            Uri data = Uri.parse(referrerUrl);

            String pageId = data.getQueryParameter("chat");
            String userId = data.getQueryParameter("uid");

            String key, value;
            if (pageId != null) {
                key = "referrerGroupId";
                value = pageId;
            } else if (userId != null) {
                key = "referrerId";
                value = userId;
            } else {
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            params.put(key, value);

            ParseCloud.callFunctionInBackground("v1:user.setReferrer", params);
        }

    }

    /**
     * Only OK and the optional Cancel button report back to the callback. An outside touch is
     * ignored.
     */
    @SuppressWarnings("ConstantConditions")
    public static void showConfirmDialog(String title, String text, final boolean cancellable, final Activity activity, final CustomCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        if (title != null)
            alertDialog.setTitle(title);
        if (text != null) {
            // Placeholder message bodies are replaced with readable text before being shown.
            if (text.equals("[photo]"))
                text = "New Photo";
            if (text.equals("[video]"))
                text = "New Video";
            alertDialog.setMessage(text);
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null)
                    callback.onSuccess("");
            }
        });

        if (cancellable) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.onFailure("");
                }
            });
        }

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // A programmatic cancel counts as confirmation, not refusal.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.onSuccess("");
            }
        });

        try {
            // Showing a dialog for a finishing activity can throw, so it is skipped, and any other
            // exception while showing is swallowed.
            if (!activity.isFinishing())
                alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public static int randomInRange(int min, int max) {
        // Both ends are inclusive. min 3 and max 5 yield 3, 4 or 5.
        return min + (int) (Math.random() * ((max - min) + 1));
    }

    /**
     * A string counts as blank when keepDigitChars leaves nothing of it.
     */
    public static boolean isBlank(String str) {
        str = keepDigitChars(str);
        return str.isEmpty();
    }
    public static void restoreSession(Activity activity) {
        if (activity != null) {
            PrefsRepository prefs = PrefsRepository.getInstance();
            String username = prefs.getUsername();
            String password = prefs.getPassword();

            if (!username.isEmpty() && !password.isEmpty()) {
                logInWithCredentials(username, password, activity);
            } else {
                logOutAndRestart(activity);
            }
        }
    }

    /**
     * Matching is a case-insensitive substring test against trimmed patterns. A null message never
     * matches.
     */
    public static boolean containsBlockedWord(String message) {
        if (message != null) {
            for (String pattern : (List<String>) bannedWords) {
                pattern = pattern.toLowerCase().trim();
                if (message.toLowerCase().contains(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * The UUID string is 36 characters. A limit of 0, or one of 36 or more, returns it whole.
     */
    public static String randomId(int limit) {
        String id = UUID.randomUUID().toString();
        if (limit != 0 && limit < id.length())
            id = id.substring(0, limit);
        return id;
    }

    public static void openDialogue(SDialogue d, Activity activity) {
        dismissProgressOnUi(activity);
        startConversation(d, activity, false, false);
    }
    public static void setCurrentDialogueId(String dialogueId) {
        currencyCode = dialogueId;
    }

    /**
     * Builds a new, unsaved "Messages" object from the listed fields only. The photo is copied
     * only when present.
     */
    public static ParseObject buildMessageObject(ParseObject item) {
        String receiver = item.getString("receiver");
        boolean antiFlood = item.getBoolean("antiFlood");
        String message = item.getString("message");
        String dialogue = item.getString("dialogue");
        ParseFile photo = item.getParseFile("photo");

        final ParseObject newItem = new ParseObject("Messages");
        newItem.put("receiver", receiver);
        newItem.put("antiFlood", antiFlood);
        newItem.put("message", message);
        newItem.put("dialogue", dialogue);
        if (photo != null)
            newItem.put("photo", photo);
        return newItem;
    }

    /**
     * Returns a new bitmap of the same size with corners rounded by the given radius. If drawing
     * throws, the partially drawn output is still returned.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        try {
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The rounded rectangle must be drawn first. SRC_IN then keeps source pixels only
            // where it is opaque, so its colour matters only for its alpha.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return output;

    }

    /**
     * Any exception, including a null dialogue, is swallowed and no screen opens.
     */
    public static void startConversation(SDialogue dialogue, Activity activity, boolean fromTopChats, boolean fromNotification) {
        try {
            String guestName = KUtilsKt.replaceRestroomEmoji(dialogue.getGuestName());
            String founderName = dialogue.getFounder();
            String dialogueId = dialogue.getDialogueId();
            String founderUserName = KUtilsKt.stripLeadingSymbols(dialogue.getFounderName());
            String guestId = dialogue.getGuestId();
            String founderId = dialogue.getFounderId();
            int acceptRandomsValue = dialogue.getAcceptRandoms();
            boolean incognito = dialogue.isSecret();
            int publicNumber = dialogue.getPublicFlag();
            int privateNumber = dialogue.getPrivateFlag();

            // Only private dialogues carry per-user acceptRandoms. If the current user is both
            // guest and founder, the founder value wins. Every other case resets it to 0.
            if (privateNumber == 1 && currentUser != null) {
                try {
                   String currentUserId = currentUser.getObjectId();
                   int guestAcceptRandoms = dialogue.getGuestAcceptRandoms();
                   int founderAcceptRandoms = dialogue.getFounderAcceptRandoms();
                   int userAcceptRandoms = 0;
                   if ((guestId != null && guestId.equals(currentUserId)))
                       userAcceptRandoms = guestAcceptRandoms;
                   if ((founderId != null && founderId.equals(currentUserId)))
                       userAcceptRandoms = founderAcceptRandoms;
                   setAcceptRandoms(userAcceptRandoms);
               } catch (Exception e) {
                   e.printStackTrace();
               }
          } else {
               setAcceptRandoms(0);
            }

            Intent intent = new Intent(activity, ConversationActivity.class);
            intent.putExtra("new_dialogue", false);
            intent.putExtra("guestname", guestName);
            intent.putExtra("public", publicNumber);
            intent.putExtra("private", privateNumber);
            intent.putExtra("founder", founderName);
            intent.putExtra("guestId", guestId);
            intent.putExtra("founderId", founderId);
            intent.putExtra("foundername", founderUserName);
            intent.putExtra("dialogueId", dialogueId);
            intent.putExtra("from_top_chats", fromTopChats);
            // This extra is the dialogue-level value, not the per-user value stored above.
            intent.putExtra("acceptRandoms", acceptRandomsValue);
            intent.putExtra("secret", incognito);
            intent.putExtra("from_notification", fromNotification);
            if (dialogue.isIgnoreFlood())
                intent.putExtra("ignoreFlood", true);
            intent.putExtra("isJoined", dialogue.isJoined());
            activity.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void setCurrentUser(ParseUser currentUser, Activity a) {
        Utils.currentUser = currentUser;
        // The country is filled in once, from the network, and only when the user has none. An
        // empty network code leaves it unset.
        if (currentUser != null && countryCode != null && !currentUser.has("country") && (a != null && !a.isFinishing())) {
            String networkCountryCode = Utils.getNetworkCountry(a);
            if (networkCountryCode != null && !networkCountryCode.isEmpty()) {
                currentUser.put("country", networkCountryCode);
                currentUser.saveInBackground();
            }
        }
    }
    /**
     * Every element must be a Message, or the loop's cast fails.
     */
    public static int countUnread(List messages) {
        int count = 0;
        for (Message m : (List<Message>) messages) {
            if (!m.isRead())
                count++;
        }
        return count;
    }

    public static SpannableString toSpannableWithSpace(String text) {
        SpannableString newSpannableString = new SpannableString(text + " ");
        return newSpannableString;
    }

    /**
     * The profile is read off the main thread and the result is handled on the UI thread. The
     * progress dialog is always hidden, and the profile opens only if it was found with a user id.
     */
    public static void openProfileInBackground(final String userId, final Activity activity) {
        showProgressDialog(activity, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SProfile profile = DBHelper.getInstance(activity).getProfile(userId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(activity, false);
                        if (profile != null && profile.getUserId() != null)
                            openProfile(profile, activity);
                    }
                });
            }
        }).start();
    }
    public static void setBusy(boolean busy) {
        Utils.busy = busy;
    }

    // Draws both avatars and the gift icon onto the "gift sent" background
    private static byte[] buildGiftImage(String gift, String iconId, String iconId2, Context context, Activity activity, String hats, String hats2) {
        byte[] blob = null;
        try {
            // The 10-diamond gift reuses the single diamond artwork.
            if(gift.equals("diamond10")) {
                gift = "diamond";
            }

            // Scales assets down by the screen density. A density of 2.0 gives a ratio of 0.5.
            float ratio = 1 / context.getResources().getDisplayMetrics().density;

            final List tempList = parseAccessoryString(hats);
            Bitmap avatarBackground = AccessoryUtilsKt.buildAvatarBitmap(Integer.parseInt(iconId), null,
                    activity, ratio, 1, tempList);
            final List tempList2 = parseAccessoryString(hats2);
            Bitmap avatarBackground2 = AccessoryUtilsKt.buildAvatarBitmap(Integer.parseInt(iconId2), null,
                    activity, ratio, 1, tempList2);

            Bitmap iconBitmap = BitmapUtilsKt.loadRawBitmap("gift_" + gift, context, ratio);
            Bitmap attackBitmap = BitmapUtilsKt.loadRawBitmap("gift_sent", context, ratio);
            Bitmap bitmap = attackBitmap.copy(Bitmap.Config.ARGB_8888, true);

            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();

            int iconBackgroundHeight = avatarBackground.getHeight();
            int iconBackgroundWidth = avatarBackground.getWidth();

            int iconBackground2Height = avatarBackground2.getHeight();
            int iconBackground2Width = avatarBackground2.getWidth();

            int iconHeight = iconBitmap.getHeight();
            int iconWidth = iconBitmap.getWidth();

            Canvas canvas = new Canvas(bitmap);
            try {
                // Left avatar is inset by a tenth of its own width and the right avatar is
                // mirrored from the right edge. Both are centred vertically. The gift is centred
                // horizontally with its top at about a sixth of its height: a height of 90 gives
                // 45 - 30 = 15.
                canvas.drawBitmap(avatarBackground, (iconBackgroundWidth / 10), bitmapHeight / 2 - iconBackgroundHeight / 2, null);
                canvas.drawBitmap(avatarBackground2, bitmapWidth - iconBackground2Width - (iconBackground2Width / 10), bitmapHeight / 2 - iconBackground2Height / 2, null);
                canvas.drawBitmap(iconBitmap, bitmapWidth / 2 - iconWidth / 2, iconHeight / 2 - iconHeight / 3, null);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            boolean oldPhones = false;
            try {
                String theme = PrefsRepository.getInstance().getTheme();
                oldPhones = (theme.equals(context.getString(R.string.amoled)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The AMOLED theme gets PNG, which ignores the quality value and keeps transparency.
            // Every other theme gets JPEG at quality 50.
            if (oldPhones) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, bos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            }

            blob = bos.toByteArray();
            attackBitmap.recycle();
            iconBitmap.recycle();
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blob;
    }

    /**
     * Pads the hex to 8 digits and puts a dash before each group of four, counted from the right.
     * 255 gives "0000-00ff" and -1 gives "ffff-ffff".
     */
    public static String formatHexWithDashes(int decimalNumber) {
        StringBuilder builder = new StringBuilder();
        String hexNumber = Integer.toHexString(decimalNumber);
        char[] zeros = new char[8 - hexNumber.length()];
        Arrays.fill(zeros, '0');
        hexNumber = new String(zeros) + hexNumber;
        int cpt = 0;
        for (int i = hexNumber.length() - 1; i >= 0; i--) {
            cpt++;
            builder.insert(0, hexNumber.charAt(i));
            if (cpt == 4) {
                builder.insert(0, "-");
                cpt = 0;
            }
        }
        // With exactly 8 digits the loop also inserts a dash before the first group, so that
        // leading dash is dropped here.
        if (builder.toString().startsWith("-"))
            return (new StringBuilder(builder.substring(1, builder.length()))).toString();
        return builder.toString();
    }

    public static void openProfile(SProfile parseProfile, Activity activity) {
        int karma = parseProfile.getKarma();
        // Below the minimum rating, a message is shown instead of loading the profile.
        if (KUtilsKt.hasMinRating(karma)) {
            String profileId = parseProfile.getUserId();
            String currentUserId = parseProfile.getUsername();
            refreshMessages(profileId, currentUserId, activity, false, false);
        } else
            KUtilsKt.showMinKarmaMessage(activity, karma);

    }

    public static void broadcastDialogueId(String dialogueId, Context context) {
        Intent intent = new Intent("chat.anti.CONV_SET_ID");
        intent.putExtra("dialogueId", dialogueId);
        // On API levels above 33 the broadcast is limited to the "chat.anti" package, so only that
        // package receives it.
        if (Build.VERSION.SDK_INT > 33)
            intent.setPackage("chat.anti");
        context.sendBroadcast(intent);
    }
    /**
     * The result is never longer than maxLength. "abcdefgh" with 6 gives "abc...". maxLength must
     * be at least 3 whenever input can be longer, or substring receives a negative end.
     */
    public static String ellipsize(String input, int maxLength) {
        String ellip = "...";
        if (input.length() <= maxLength)
            return input;
        return input.substring(0, maxLength - ellip.length()) + ellip;
    }

    /**
     * A missing column, or one that is not a list, yields "".
     */
    public static String readListField(ParseObject user, String columnName) {
        String value = "";
        try {
            final Object obj = user.get(columnName);
            if (obj instanceof List) {
                value = joinWithCommas((List) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    /**
     * When a current user exists, the mail body is prefilled with that user's profile link.
     */
    public static void sendEmail(String email, Activity activity) {
        ParseObject me = getCurrentParseUser();
        String body = "";
        if (me != null) {
            String objectId = me.getObjectId();
            String link = KUtilsKt.buildProfileUrl(objectId);
            body = "My link: " + link + "\n\n\n\n";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String uriText = "mailto:" + email +
                "?body=" + body;
        Uri uri = Uri.parse(uriText);

        intent.setData(uri);
        activity.startActivity(intent);
    }
    /**
     * Only displayName is used. An empty name becomes "_", and null stays null.
     */
    public static String placeholderIfEmpty(String columnName, String coinsLeft, boolean coinsLeftChanged, String displayName, String objectId) {
        if (displayName != null && displayName.isEmpty())
            return "_";
        return displayName;
    }
    /**
     * The output keeps the input order and size.
     */
    public static List decodeStrings(List arr) {
        List<String> decodedStrings = new ArrayList<>();
        for (String key : (List<String>) arr)
            decodedStrings.add(SecureStuff.decode(key));
        return decodedStrings;
    }
    public static List getSharedList() {
        return supportedLanguages;
    }

    /**
     * Order matters: web-view links are checked before app links. URLs that match neither are
     * ignored.
     */
    public static void handleLink(String url, Activity activity) {
        if (url == null)
            return;
        if (UrlHelper.INSTANCE.isWebViewLink(url)) {
            openWebView(url, activity);
        } else if (UrlHelper.INSTANCE.isAppLink(url)) {
            // Profile links go through the local-database lookup. Other links with a target id
            // open ProfileView directly.
            if (UrlHelper.INSTANCE.hasTargetId(url) && UrlHelper.INSTANCE.isProfileLink(url)) {
                String userId = UrlHelper.INSTANCE.extractTargetId(url);
                openProfileInBackground(userId, activity);
            } else if (UrlHelper.INSTANCE.hasTargetId(url)) {
                String userId = UrlHelper.INSTANCE.extractTargetId(url);
                Intent intent = new Intent(activity, ProfileView.class);
                intent.putExtra("userId", userId);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(Intent.createChooser(intent, url));
            }
        }
    }

    public static void setAcceptRandoms(int acceptRandoms) {
        Utils.acceptRandoms = acceptRandoms;
    }

    static String getCurrencyCode() {
        return sessionToken;
    }
    /**
     * Reports failure as false and never throws.
     */
    public static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch ( Throwable ex ) {
            Log.i("AC_CUSTOM_LOGGING", "Utils.deleteFile()");
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps only the first word, so "Anna Maria" gives "Anna". If there is no word, the first
     * character of the untrimmed name is kept. On an exception, including a null name, the input
     * is returned unchanged.
     */
    public static String sanitizeName(String name) {
        try {
            String firstWord = extractFirstWord(name.trim());

            if (firstWord.isEmpty() && !name.isEmpty()) {
                name = name.substring(0, 1);
            } else {
                name = firstWord;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }
    public static void openUrl(String url, Activity a) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        a.startActivity(browserIntent);
    }

    public static void showKeyboard(View view, Activity activity) {
        try {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static ParseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Does nothing without a current user. From the group info screen it also returns to the main
     * screen, clearing the activities above it.
     */
    public static void leaveGroup(String groupId, Activity activity) {
        if (currentUser != null) {
            String objectId = currentUser.getObjectId();
            DBHelper dbHelper = DBHelper.getInstance(activity);
            dbHelper.leaveGroup(groupId, objectId);

            sendLocalPopBroadcast(activity);
            if (activity instanceof GroupInfoActivity) {
                activity.finish();
                Intent intent = new Intent(activity, MainSliderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Prices are in EUR. An unknown sku yields 0, and so does a matched country, since half of 0
     * is 0. sku must not be null, because the switch on a String dereferences it.
     */
    public static BigDecimal getProductPrice(String sku, String countryCode) {
        BigDecimal priceInEUR = new BigDecimal(0);

        boolean match = false;
        if (countryCode != null) {
            try {
                // The country code is lowercased before lookup, so "BR" and "br" both match.
                match = countryCodes.contains(countryCode.toLowerCase());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        switch (sku) {
            case "sp1week":
                priceInEUR = new BigDecimal("3.49");
                break;
            case "sp1month":
                priceInEUR = new BigDecimal("6.99");
                break;
            case "sp3months":
                priceInEUR = new BigDecimal("17.49");
                break;
            case "sp6months":
                priceInEUR = new BigDecimal("44.49");
                break;
            case "sp12months":
                priceInEUR = new BigDecimal("55.99");
                break;
            case "diamond":
                priceInEUR = new BigDecimal("6.99");
                break;
            case "diamond10":
                priceInEUR = new BigDecimal("62.99");
                break;
            case "rose":
                priceInEUR = new BigDecimal("0.69");
                break;
            case "heart":
                priceInEUR = new BigDecimal("3.49");
                break;
            case "teddy":
                priceInEUR = new BigDecimal("2.09");
                break;
        }

        if (match)
            priceInEUR = priceInEUR.divide(new BigDecimal(2));
        return priceInEUR;
    }

    /**
     * App links take priority over e-mail addresses. A single match is acted on at once, several
     * bring up a chooser, and none does nothing.
     */
    public static void openContact(String msg, final Activity a) {
        final List links = extractAppLinks(msg);
        if (!links.isEmpty()) {
            if (links.size() == 1) {
                handleLink((String)links.get(0), a);
            } else {
                showLinksDialog(links, null, null, a, new CustomCallback() {
                    @Override
                    public void onSuccess(Object item) {
                        if (item instanceof String)
                            handleLink((String)item, a);
                    }
                });
            }
        } else {
            final List emails = filterAntiEmails(msg);
            if (!emails.isEmpty()) {
                if (emails.size() == 1) {
                    Utils.sendEmail((String)emails.get(0), a);
                } else {
                    showLinksDialog(emails, null, null, a, new CustomCallback() {
                        @Override
                        public void onSuccess(Object item) {
                            if (item instanceof String)
                                Utils.sendEmail((String)item, a);
                        }
                    });
                }
            }
        }
    }
}
