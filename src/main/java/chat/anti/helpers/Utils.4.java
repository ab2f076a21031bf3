package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import chat.anti.R;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.asynctasks.AsyncPNMessageCatcher;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.PriceObject;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    public static String sharedText;
    public static boolean isActive;
    public static boolean sharedFlag;
    /**
     * Users with these object ids get founder-level rows in showProfileOptionsDialog even without
     * the isAdmin flag.
     */
    final public static List adminIds = Arrays.asList("ZY1Nl9w6MP", "r9xVQxTrYF", "ZegKL2s3nA");
    public  static boolean cameraReady = false;

    public final static List avatarIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3","a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");

    static public boolean chatOpen = false;

    /*
     *   generally static variables
     * */

    public static int mode = 1;
    public static String lastQuery = "";
    public static List selectedItems = new ArrayList();
    public static String countryCode = "none";
    public static boolean debugLogging = false;
    public static boolean isSyncing = false;
    public static boolean autoScroll = true;

    // default maximum size for scaled images
    public static int maxImageSize = 800;

    private static final List countryCodes = Arrays.asList("br", "cl", "co", "eg", "hu", "in", "id", "my", "mx", "ng", "pe", "ph", "pl", "ru", "sa", "za", "th", "tr", "ua", "vn");

    private static final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Null until a user is set. isEmailVerified returns false while it is null.
     */
    private static ParseUser currentUser;

    private static String sessionToken;
    private static long lastRefreshTime;
    private static long lastSyncTime;
    private static long fifthTimestamp;



    /**
     * Runs on a new thread because it reads prices from DBHelper. The currency setter is called
     * for every row that has a product id, so the last such row wins.
     */
    private static void applySubscriptionDiscount(final Activity activity, final String sku) {
    	new Thread(new Runnable() {
            @Override
            public void run() {
                List<PriceObject> objects = DBHelper.getInstance(activity).getPrices("subs");

                for (PriceObject obj : objects) {
                    String productId = obj.getProductId();
                    if (productId == null) continue;

                    Utils.setSessionToken(obj.getCurrency());

                    switch (productId) {
                        case "sp1week":
                            Utils.setLastDialogueRefresh(obj.getPrice());
                            break;
                        case "sp1month":
                            Utils.setLastProfileRefresh(obj.getPrice());
                            break;
                        case "sp3months":
                            Utils.setLastUpdateTime(obj.getPrice());
                            break;
                        case "sp6months":
                            Utils.setLastSendTime(obj.getPrice());
                            break;
                        case "sp12months":
                            Utils.setLastMessageRefresh(obj.getPrice());
                            break;
                    }
                }

                // If sku is not one of the five ids, the price from getProductPrice is kept. A
                // null sku throws in the switch and is caught and printed below.
                BigDecimal price = Utils.getProductPrice(sku, null);

                try {
                    switch (sku) {
                        case "sp1week":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getFirstTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp1month":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getSecondTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp3months":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getThirdTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp6months":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getFourthTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp12months":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getFifthTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                    }

                    if (Utils.getCurrencyCode() != null && !Utils.getCurrencyCode().isEmpty()) {
                        Utils.getCurrencyCode().toUpperCase();
                    }
                    price.multiply(new BigDecimal("0.7"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The removeMod call starts only from the confirmation callback. A null modId or dialogId
     * stops it silently there.
     */
    static public void removeModFromChat(final String userName, final String modId, final Activity activity, final String dialogId, final CustomCallback callback) {
        showConfirmDialog(activity.getString(R.string.rem_mod), activity.getString(R.string.rem_mod) + " " + userName + "?", true, activity, new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                super.onFinished(result);
                if (modId == null || dialogId == null)
                    return;

                Map<String, String> params = new HashMap<>();
                params.put("modId", modId);
                params.put("dialogue",dialogId);
                Utils.showNonCancelableProgressDialog(activity);
                ParseCloud.callFunctionInBackground("removeMod", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(final Object s, ParseException e) {
                        // callback must not be null on success. The progress dialog is dismissed
                        // whether or not the call failed.
                        if (e == null) {
                            callback.onFinished("");
                        }
                        Utils.dismissProgressOnUi(activity);
                    }
                });
            }
        });
    }

    static public void showBlockDialog(final String userId, final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(R.string.block_user);
        dialog.setMessage(activity.getString(R.string.block_user_conf));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BlockHelperKt.blockUser(userId, activity, null);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Splits on whitespace and keeps the tokens that contain either listed domain, ignoring case.
     * The tokens keep their original case.
     */
    public static List filterAntiEmails(String s) {
        List<String> list = new ArrayList<>();
        String[] arraySpace = s.split("\\s+");

        for (String item: arraySpace) {
            if (item.toLowerCase().contains("@antichat.me") || item.toLowerCase().contains("@antiland.com") ){
                list.add(item);
            }
        }

        return list;
    }

    /**
     * The username is lower-cased before logging in. Only an error whose message mentions both
     * "invalid" and "password" triggers a logout. Success and other errors do nothing.
     */
    public static void logInWithCredentials(String username, final String pw, final Activity activity) {
        ParseUser.logInInBackground(username.toLowerCase(), pw, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e != null) {
                    String message = e.getMessage().toLowerCase();

                    if (message.contains("invalid") && message.contains("password")) {
                        logOutAndRestart(activity);
                    }
                }
            }
        });
    }

    /**
     * Detaches the user from this device's installation and turns off group pushes. The save
     * result is ignored.
     */
    public static void unlinkInstallation() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove("user");
        installation.put("groupPushes", false);

        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {}
        });
    }

    /**
     * From API 34 on, the broadcast is limited to this app's package, so only the app's own
     * receivers get it.
     */
    static public void bringAppToFront(Activity activity) {
        Intent intent = new Intent("chat.anti.BRING_MF_TOFRONT");
        if(Build.VERSION.SDK_INT > 33) {
            intent.setPackage("chat.anti");
        }
        activity.sendBroadcast(intent);
    }

    static public String getAndroidFlavor() {
        return "antichat";
    }

    /**
     * Empty stored credentials fall back to loadUserAsync. A failed login returns without calling
     * the callback.
     */
    static public void autoLogin(final Activity activity, final CustomCallback callback) {
        final PrefsRepository settings = PrefsRepository.getInstance();
        final String username = settings.getUsername();
        final String password = settings.getPassword();


        if (username.isEmpty() || password.isEmpty()) {
            loadUserAsync(activity, callback);
        }
        else {
            ParseUser.logInInBackground(username.toLowerCase(), password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        return;
                    }

                    setCurrentUser(user, activity);

                    if (callback != null) {
                        callback.onFinished("");
                    }
                }
            });
        }
    }

    /**
     * Uses maxImageSize, which is mutable and starts at 800.
     */
    public static Bitmap scaleBitmapToDefault(Bitmap bitmap) {
        return scaleBitmap(bitmap, Utils.maxImageSize);
    }

    /**
     * A null context is ignored. Otherwise the persisted message id is sent in the "messageId"
     * extra.
     */
    static public void broadcastMessagePersisted(Context context, String objectId) {
        if(context == null) return;
        Intent intent = new Intent("chat.anti.MESSAGE_PERSISTED");
        intent.putExtra("messageId", objectId);
        if(Build.VERSION.SDK_INT > 33) {
            intent.setPackage("chat.anti");
        }
        context.sendBroadcast(intent);
    }

    /**
     * Every result starts with the base gift emoji. An id not listed here returns only that
     * prefix. giftId must not be null, because a String switch throws on null.
     */
    static public String getGiftEmoji(String giftId) {
        String emoji = "\uD83C\uDF81";

        switch (giftId) {
        case "rose":
            emoji += "\uD83C\uDF39";
            break;
        case "heart":
            emoji += "\u2764\uFE0F";
            break;
        case "teddy":
            emoji += "\uD83D\uDC3B";
            break;
        case "diamond":
            emoji += "\uD83D\uDC8E";
            break;
        case "diamond10":
            emoji += "10X\uD83D\uDC8E";
            break;
        case "100diamonds":
            emoji += "100X\uD83D\uDC8E";
            break;
        }

        return emoji;
    }

    /**
     * The flag is stored before the dialog appears, so the dialog counts as shown even if the user
     * cancels it.
     */
    static public void showConfirmationDialog(final Activity activity) {
        final PrefsRepository settings = PrefsRepository.getInstance();
        settings.setLogoutDialogShown(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.logout_msg));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(activity.getString(R.string.logout));

        builder.setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> onLogoutConfirmed(activity, settings, dialog, which));
        builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Scales so the width becomes size; if the height would then exceed size, both sides shrink so
     * the height is size instead. Smaller images are enlarged too. Examples with size 800:
     * 1600x1200 gives 800x600, 600x1200 gives 400x800, and 400x300 gives 800x600.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        double w0 = bitmap.getWidth();
        double h0 = bitmap.getHeight();

        // fit the width to size, then shrink both sides if the height exceeds it
        double w1 = size;
        double h1 = h0 * w1 / w0;

        if (h1 > w1) {
            double w2 = w1 * w1 / h1;
            h1 = w1;
            w1 = w2;
        }

        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) w1, (int) h1, true);
        // The input bitmap is recycled here, so callers must use only the returned bitmap
        // afterwards.
        bitmap.recycle();
        return bitmap2;
    }

    static public void catchPushMessage(JsonObject push, Activity activity, String objectId, boolean sameParty) {
        try {
            AsyncPNMessageCatcher catcher = new AsyncPNMessageCatcher(push, activity, objectId, sameParty);
            catcher.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "androidURLPatterns" map from the cached Parse config and replaces "{id}" with
     * humanId. Any failure, including a null forGroup, a missing pattern or a missing map, is
     * logged to Crashlytics and yields "".
     */
    static public String buildHumanLink(Boolean forGroup, String humanId) {
        String link = "";

        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            HashMap<String, String> urlPatterns = (HashMap<String, String>) config.get("androidURLPatterns");
            link = forGroup ? urlPatterns.get("groups") : urlPatterns.get("profiles");
            link = link.replace("{id}", humanId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Error while human link generation");
            FirebaseCrashlytics.getInstance().recordException(e);
            link = "";
        }

        return link;
    }

    /**
     * Returns without showing anything if the dialog has no window or no user is logged in.
     */
    static public void showProfileOptionsDialog(final SProfile profile, final Activity activity, final String dialogId, final String chatOwnerId, final CustomCallback callback, boolean isGroup) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        final AlertDialog finalDialog = dialog;
        if (dialog.getWindow() == null) {
            return;
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setIcon(R.mipmap.ic_launcher);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.profile_settings_dialog, (ViewGroup) activity.findViewById(R.id.dialog_list_profile_root));

        LinearLayout addModLayout = dialogView.findViewById(R.id.dialog_list_add_mod);
        LinearLayout removeModLayout = dialogView.findViewById(R.id.dialog_list_remove_mod);
        LinearLayout showProfileLayout = dialogView.findViewById(R.id.dialog_list_profile_show_profile);
        LinearLayout blockUserLayout = dialogView.findViewById(R.id.dialog_list_profile_block_user);
        LinearLayout removeFromChatLayout = dialogView.findViewById(R.id.dialog_list_profile_remove_from_chat);
        LinearLayout sendGiftToProfile = dialogView.findViewById(R.id.dialog_list_profile_send_gift);

        boolean isFounder;


        final ParseObject currentUser = Utils.getCurrentParseUser();
        if (currentUser == null)
            return;

        isFounder = chatOwnerId != null && chatOwnerId.equals(currentUser.getObjectId());


        // Only the chat founder sees a moderator action: "remove" if the profile is already a
        // moderator, otherwise "add".
        if (isFounder) {
            if (profile.getRole() != null && profile.getRole().equals("moderator")) {
                removeModLayout.setVisibility(View.VISIBLE);
                addModLayout.setVisibility(View.GONE);
            } else {
                removeModLayout.setVisibility(View.GONE);
                addModLayout.setVisibility(View.VISIBLE);
            }
        } else {
            removeModLayout.setVisibility(View.GONE);
            addModLayout.setVisibility(View.GONE);
        }

        boolean isAdmin = currentUser.getBoolean("isAdmin");

        // Users who are neither founder, nor flagged isAdmin, nor listed in adminIds keep only the
        // show-profile and send-gift rows. Users flagged isAdmin get remove-from-chat instead of
        // block. Founders and users listed in adminIds who lack the flag get block.
        if (!isFounder && !isAdmin && !Utils.adminIds.contains(currentUser.getObjectId())){
            addModLayout.setVisibility(View.GONE);
            removeModLayout.setVisibility(View.GONE);
            blockUserLayout.setVisibility(View.GONE);
            removeFromChatLayout.setVisibility(View.GONE);
        } else {
            if(isAdmin) {
                removeFromChatLayout.setVisibility(View.VISIBLE);
                blockUserLayout.setVisibility(View.GONE);
            } else {
                removeFromChatLayout.setVisibility(View.GONE);
                blockUserLayout.setVisibility(View.VISIBLE);

            }
        }


        showProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(profile, activity);
                finalDialog.cancel();
            }
        });

        addModLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddModDialog(profile.getName(), profile.getUserId(), dialogId, activity, callback);
                finalDialog.cancel();
            }
        });

        removeModLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeModFromChat(profile.getName(), profile.getUserId(), activity, dialogId, callback);
                finalDialog.cancel();
            }
        });

        blockUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalDialog.cancel();
                // The block confirmation opens only for non-admins outside a group chat. Otherwise
                // the click just closes the menu.
                if (!isAdmin && !isGroup) {
                    Utils.showBlockDialog(profile.getUserId(), activity);
                }
            }
        });

        removeFromChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalDialog.cancel();
            }
        });

        sendGiftToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalDialog.cancel();
                Utils.openSendGift(false, dialogId, profile.getUserId(), activity, "usr_list");
            }
        });

        dialog.setView(dialogView);
        dialog.show();

    }

    /**
     * The logout and the preference changes run off the UI thread. The restart is posted back to
     * it.
     */
    static public void logOutAndRestart(final Activity activity) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Utils.unlinkInstallation();
                    ParseUser.logOut();
                    PrefsRepository settings = PrefsRepository.getInstance();
                    settings.setLoggedIn(false);
                    settings.setUserId("");
                    settings.setVerified(false);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // These flags clear the task, so the login screen becomes the only
                                // activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.finish();
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }

    /**
     * Drops every space-separated token that contains a listed word, compared in lower case. Since
     * garbage is matched by equality, each repeat of a dropped token is removed as well.
     */
    public static String stripFilteredWords(String message) {
        StringBuilder stringBuilder = new StringBuilder();
        String[] words = message.split(" ");
        List<String> garbage = new ArrayList<>();

        // find garbage;

        for (Object item : bannedWords) {
            String word = ((String) item).toLowerCase();
            if (message.toLowerCase().contains(word)) {
                for (String w : words) {
                    if (w.toLowerCase().contains(word)) {
                        garbage.add(w);
                    }
                }
            }
        }

        for (String w : words) {
            if (!garbage.contains(w)){
                stringBuilder.append(w.trim());
                stringBuilder.append(" ");
            }
        }

        StringBuilder s = new StringBuilder(stringBuilder.toString().trim());

        // drop a remaining "new", alone or at the end
        if (s.toString().toLowerCase().equals("new")) {
            s = new StringBuilder();
        }
        if (s.toString().toLowerCase().endsWith("new")) {
            try {
                s = new StringBuilder(s.substring(0, s.length() - 3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return s.toString();
    }

    /**
     * Returns one id per input, in the same order. A null entry becomes "none". Otherwise the
     * result is "ui" followed by a letter and a random digit for each digit of the input. The
     * random digits mean the same input gives a different id on each call.
     */
    public static List generateAnonymousIds(List userIds) {
        List anonymousIds = new ArrayList();

        for (int h = 0; h < userIds.size(); h++) {
            String s = (String) userIds.get(h);

            if (s != null) {
                s = s.replaceAll("[^0-9]", "");
            }

            StringBuilder builder = new StringBuilder("ui");

            if (s == null) {
                builder = new StringBuilder("none");
            } else {
                String chars = "abcdefghijklmnopqrstuvxywzabcdefghijklmnopqrstuvxywz";

                // The digit d at position i picks chars[d + i]. For example, "a1b2" keeps "12" and
                // gives "ui", then 'b' and a random digit, then 'd' and a random digit. chars has
                // 52 letters, so once d + i passes 51, charAt throws and that digit is skipped by
                // the catch.
                for (int i = 0; i < s.length(); i++) {
                    try {
                        builder.append(chars.charAt(Integer.parseInt(String.valueOf(s.charAt(i))) + i));
                        final int randomNumberOrigin = 0;
                        final int randomNumberBound = 10;
                        builder.append((int) ((Math.random() * (randomNumberBound - randomNumberOrigin)) + randomNumberOrigin));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            anonymousIds.add(builder.toString());
        }

        return anonymousIds;
    }

    public static boolean isEmailVerified() {
        if (currentUser == null) {
            return false;
        }

        return currentUser.getBoolean("emailIsVerified");
    }

    /**
     * Every object must be an SDialogue, or the cast throws on the worker thread. Each one's
     * selected flag is set to the opposite of toggleStatus.
     */
    public static void runBatchOperation(final Activity activity, final List objects, boolean matters, final boolean toggleStatus, final CustomCallback callback) {
        if (matters) {
            showNonCancelableProgressDialog(activity);
        }

        Thread t = new Thread(new Runnable() {
            public void run() {

                for (Object obj: objects) {
                    ((SDialogue) obj).setSelected(!toggleStatus);
                }

                // The callback runs on the worker thread, not the UI thread, and before the
                // progress dialog is dismissed.
                if (callback != null) {
                    callback.onFinished("");
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (matters) {
                            dismissProgressOnUi(activity);
                        }
                    }
                });
            }
        });

        t.start();
    }


    /**
     * Needs Utils.currentUser to be set, because its object id is read right away. The server
     * receives up to 20 recent dialogue ids plus version and flavor data.
     */
    public static void startRandomChat(final Activity activity) {
        final DBHelper db = DBHelper.getInstance(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        final AlertDialog finalDialog = dialog;
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle(activity.getString(R.string.search_random_chat));
        dialog.setMessage(activity.getString(R.string.connecting));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finalDialog.hide();
            }
        });

        List recentChats = db.getLastDialogueIds(Utils.currentUser.getObjectId(), 20);

        Map<String, Object> params = new HashMap<>();
        params.put("platform", "android");

        if (recentChats != null) {
            params.put("myLastChats", recentChats);
        }

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo("chat.anti", 0);
            params.put("appversion", pInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        ParseCloud.callFunctionInBackground("startRandomChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object map, ParseException e) {
                if (e == null) {
                    boolean proceed = true;
                    ParseObject dialog = null;

                    // The server may answer with a ParseObject or a plain map. A map must carry
                    // "objectId", or the lookup below throws. Any other reply type is ignored and
                    // leaves the waiting dialog open.
                    if (map instanceof ParseObject) {
                        dialog = (ParseObject) map;
                    } else if (map instanceof  HashMap) {
                        HashMap<String, Object> newMap = (HashMap<String, Object>) map;
                        // create dialog on the fly here
                        dialog = new ParseObject("Dialogues");

                        if (newMap.containsKey("guestname")) {
                            dialog.put("guestname", newMap.get("guestname"));
                        }

                        if (newMap.containsKey("guestId")) {
                            dialog.put("guestId", newMap.get("guestId"));
                        }

                        if (newMap.containsKey("acceptRandoms")) {
                            dialog.put("acceptRandoms", newMap.get("acceptRandoms"));
                        }

                        if (newMap.containsKey("avatar")) {
                            dialog.put("guestAvatar", newMap.get("avatar"));
                        }

                        dialog.setObjectId(newMap.get("objectId").toString());
                    } else {
                        proceed = false;
                    }

                    if (proceed && dialog != null) {
                        final String dialogId = dialog.getObjectId();
                        final long timestamp = PrefsRepository.getInstance().getLastUpdateTime();

                        // Fields the server left out are filled in locally. The dialogue is always
                        // marked private.
                        if (!dialog.has("updatedAtByClient")) {
                            dialog.put("updatedAtByClient", new Date(timestamp));
                        }

                        if (!dialog.has("founderId")) {
                            dialog.put("founderId", Utils.getCurrentUser().getObjectId());
                        }

                        dialog.put("private", true);

                        Utils.hideObjectInBackground(dialog, activity, true, new CustomCallback() {
                            @Override
                            public void onFinished(Object result) {
                                super.onFinished("");
                                // Hiding the waiting dialog has to run on the UI thread. Opening
                                // the dialogue and bringing the app forward follow right after.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalDialog.isShowing()) {
                                            finalDialog.hide();
                                        }
                                    }
                                });

                                Utils.openLocalDialogue(dialogId, activity, false);
                                Utils.bringAppToFront(activity);
                            }
                        });
                    }
                } else {
                    // cancel can throw if the activity's window is already gone, so it is guarded
                    // here. The error is still passed to handleParseError.
                    try {
                        finalDialog.cancel();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    Utils.handleParseError(e, activity);
                }
            }
        });
        // The request is sent before the waiting dialog is shown. A failed show is only printed.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An id not listed here, such as "100diamonds", gets 999999999. gift must not be null.
     */
    public static int getGiftPrice(String gift) {
        int price = 999999999;

        switch (gift) {
        case "rose":
            price = 1000;
            break;
        case "heart":
            price = 5000;
            break;
        case "teddy":
            price = 3000;
            break;
        case "diamond":
            price = 10000;
            break;
        case "diamond10":
            price = 90000;
            break;
        }

        return price;
    }


    public static void showRefreshDialog(final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        dialog.setTitle(activity.getString(R.string.out_of_sync));
        dialog.setMessage(activity.getString(R.string.refreshing));

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                di.cancel();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.refresh_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The refresh runs only from MainSliderActivity. In any other activity, the button
                // just closes the dialog.
                if (activity instanceof MainSliderActivity) {
                    ((MainSliderActivity) activity).refreshData();
                }
            }
        });

        // show throws if the activity's window is no longer valid, so the failure is printed
        // instead of crashing.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
