package chat.anti.helpers;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import chat.anti.asynctasks.POtoSMParser;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.AccesorieObject;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {

    public static final List adminIds =
            Arrays.asList("ZY1Nl9w6MP", "r9xVQxTrYF", "ZegKL2s3nA");
    public static boolean chatEnabled = false;
    public static int mode = 1;
    private static final List cachedItems = new ArrayList<>();
    public static List dialoguePartners;
    private static ParseUser currentUser;
    private static String sessionToken;
    public static boolean enabled;
    public static int acceptRandoms;
    public static boolean isActive;
    public static SDialogue currentDialogue;
    private static long lastSyncTime;
    private static final String[] storagePermissions = {
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE
    };
    private static ProgressDialog progressDialog;
    private static long endTime;
    private static long lastRefreshTime;
    private static long fourthTimestamp;
    private static long fifthTimestamp;

    public static List filterHiddenDialogues(List dialogues, String currentUserId, Activity activity) {
        DBHelper helper = DBHelper.getInstance(activity);
        List hiddenDialogues = helper.getHiddenDialogueIds(currentUserId);
        try {
            List visibleDialogues = new ArrayList<>();
            for (SDialogue dialogue : (List<SDialogue>) dialogues) {
                String dialogueId = dialogue.getDialogueId();
                if (!hiddenDialogues.contains(dialogueId)) {
                    visibleDialogues.add(dialogue);
                }
            }
            dialogues = visibleDialogues;
        } catch (Exception ex) {
            // On any error, the unfiltered input list is returned.
            ex.printStackTrace();
        }
        return dialogues;
    }

    // Maps an object id to a numeric id built from its last 8 characters
    private static String normalizeUserId(String id) {
        // Ids made only of digits pass through unchanged.
        if (isDigitsOnly(id)) {
            return id;
        }
        if (id.equals("sDQnEsu6TC")) {
            return "70000000000";
        }
        // Only the last 8 characters count; shorter ids are used whole.
        if (id.length() >= 8) {
            id = id.substring(id.length() - 8);
        }
        final String hashChars = "0123456789abcdefghijklmnopqrstuvxywz";
        // The id is lowercased first, because the alphabet has no capitals.
        id = id.toLowerCase();
        int size = id.length();
        int resultIndex = 0;
        // The sum starts at 100000000, and each character adds its alphabet index times a power of
        // ten set by its position. For example, "ab" gives 10*10 + 11*1, so "100000111". A
        // character absent from the alphabet has index -1 and subtracts. With at most 8
        // characters, the largest total, 100000000 + 35*11111111, stays within int.
        int hash = 100000000;
        for (int idx = 0; idx < size; idx++) {
            int pow = size - resultIndex - 1;
            int charIdx = hashChars.indexOf(id.charAt(idx));
            hash += charIdx * (int) Math.pow(10, pow);
            resultIndex++;
        }
        return String.valueOf(hash);
    }

    // Regional indicator symbol for a letter, used to build flag emoji
    private static String letterToFlagEmoji(char c) {
        // Only uppercase A to Z map; anything else yields an empty string. The symbols for the two
        // letters of a region code, placed side by side, render as that region's flag.
        switch (c) {
            case 'A':
                return "\ud83c\udde6";
            case 'B':
                return "\ud83c\udde7";
            case 'C':
                return "\ud83c\udde8";
            case 'D':
                return "\ud83c\udde9";
            case 'E':
                return "\ud83c\uddea";
            case 'F':
                return "\ud83c\uddeb";
            case 'G':
                return "\ud83c\uddec";
            case 'H':
                return "\ud83c\udded";
            case 'I':
                return "\ud83c\uddee";
            case 'J':
                return "\ud83c\uddef";
            case 'K':
                return "\ud83c\uddf0";
            case 'L':
                return "\ud83c\uddf1";
            case 'M':
                return "\ud83c\uddf2";
            case 'N':
                return "\ud83c\uddf3";
            case 'O':
                return "\ud83c\uddf4";
            case 'P':
                return "\ud83c\uddf5";
            case 'Q':
                return "\ud83c\uddf6";
            case 'R':
                return "\ud83c\uddf7";
            case 'S':
                return "\ud83c\uddf8";
            case 'T':
                return "\ud83c\uddf9";
            case 'U':
                return "\ud83c\uddfa";
            case 'V':
                return "\ud83c\uddfb";
            case 'W':
                return "\ud83c\uddfc";
            case 'X':
                return "\ud83c\uddfd";
            case 'Y':
                return "\ud83c\uddfe";
            case 'Z':
                return "\ud83c\uddff";
        }
        return "";
    }

    public static void refreshMessages(String dialogueId, String senderId, Activity activity, boolean showProgress, boolean isRefresh) {
        // A refresh starts at load count 0 and passes isRefresh on as the notify flag.
        loadMessagesInBackground(dialogueId, senderId, activity, showProgress, isRefresh, 0);
    }

    static void setLastUpdateTime(long time) {
        lastRefreshTime = time;
    }

    public static List filterByAge(List dialogues, ParseUser currentUser) {
        List filteredDialogues = new ArrayList<>();
        // With no user, the input list is returned unchanged.
        if (currentUser != null) {
            int age = currentUser.getInt("age");
            for (SDialogue dialogue : (List<SDialogue>) dialogues) {
                boolean isAnonymous = dialogue.getAnonymous() == 1;
                boolean isTranslated = dialogue.getTranslated() == 1;
                if (!isAnonymous && !isTranslated) {
                    String tags = dialogue.getTags();
                    // getInt yields 0 when age is unset, so a user with no age is treated as under
                    // 18. Anonymous or translated dialogues skip the age check entirely.
                    if (age < 18) {
                        // minors only see approved dialogues not marked 18+
                        boolean notAdultOnly = !tags.contains("18+");
                        if (dialogue.isApproved() && notAdultOnly)
                            filteredDialogues.add(dialogue);
                    } else {
                        filteredDialogues.add(dialogue);
                    }
                } else {
                    filteredDialogues.add(dialogue);
                }
            }
            dialogues = filteredDialogues;
        }
        return dialogues;
    }

    public static void ensureLoggedIn(UserCallback callback) {
        Activity loginActivity = null;
        if (callback instanceof Activity) {
            loginActivity = (Activity) callback;
        }
        if (callback instanceof Fragment) {
            loginActivity = ((Fragment) callback).getActivity();
        }
        // A callback that is neither an Activity nor an attached Fragment ends here without being
        // called.
        if (loginActivity == null)
            return;

        Context appContext = loginActivity.getApplicationContext();
        if (currentUser == null) {
            currentUser = getCurrentParseUser();
        }
        PrefsRepository prefs = PrefsRepository.getInstance();

        // With no cached user and no complete saved credentials, the callback is never called.
        if (currentUser == null) {
            boolean cachedLogin = prefs.hasSavedLogin();
            String savedUsername = prefs.getUsername();
            String savedPassword = prefs.getPassword();
            if (cachedLogin && !savedUsername.isEmpty() && !savedPassword.isEmpty()) {
                Activity callbackActivity = loginActivity;
                ParseUser.logInInBackground(savedUsername.toLowerCase(), savedPassword, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException exception) {
                        // The steps run in this order: save the user, refresh the cached current
                        // user, link the installation, and only then notify the callback, so it
                        // sees the new user. Dialogue sync follows only when chat is enabled.
                        if (exception == null) {
                            storeLoggedInUser(user, callbackActivity);
                            setCurrentUser(getCurrentParseUser());
                            linkInstallationToUser(callbackActivity);
                            onUserLoaded(callback, getCurrentUser());
                            if (chatEnabled) {
                                DBHelper.getInstance(appContext).syncDialogues(callbackActivity);
                            }
                        } else {
                            handleParseError(exception, callbackActivity);
                        }
                    }
                });
            }
        } else {
            onUserLoaded(callback, currentUser);
            // When already logged in, the callback runs synchronously, then the avatar preference
            // is refreshed from the user.
            prefs.setAvatar(currentUser.getInt("avatar"));
        }
    }

    public static SProfile profileFromMap(Map map) {
        SProfile profile = new SProfile();
        // Fields are read in this fixed order. A value that fails to parse as an integer stops the
        // rest, leaving a partly filled profile rather than throwing. Boolean fields count as true
        // only when their text is exactly "true".
        try {
            if (map.containsKey("profileName")) {
                profile.setProfileName(map.get("profileName").toString());
            }
            if (map.containsKey("age")) {
                profile.setAge(Integer.parseInt(map.get("age").toString()));
            }
            if (map.containsKey("avatar")) {
                profile.setAvatar(Integer.parseInt(map.get("avatar").toString()));
            }
            if (map.containsKey("karma")) {
                profile.setKarma(Integer.parseInt(map.get("karma").toString()));
            }
            if (map.containsKey("isAdmin")) {
                profile.setIsAdmin(map.get("isAdmin").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("female")) {
                profile.setFemale(map.get("female").toString().equals("true"));
            }
            if (map.containsKey("teddies")) {
                profile.setTeddies(Integer.parseInt(map.get("teddies").toString()));
            }
            if (map.containsKey("diamonds")) {
                profile.setDiamonds(Integer.parseInt(map.get("diamonds").toString()));
            }
            if (map.containsKey("roses")) {
                profile.setRoses(Integer.parseInt(map.get("roses").toString()));
            }
            if (map.containsKey("hearts")) {
                profile.setHearts(Integer.parseInt(map.get("hearts").toString()));
            }
            if (map.containsKey("blessed")) {
                profile.setBlessed(map.get("blessed").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("likesFemale")) {
                profile.setLikesFemale(map.get("likesFemale").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("likesMale")) {
                profile.setLikesMale(map.get("likesMale").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("isVIP")) {
                profile.setIsVip(map.get("isVIP").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("accessories")) {
                profile.setAccessories((List) map.get("accessories"));
            }
            if (map.containsKey("objectId")) {
                profile.setObjectId(map.get("objectId").toString());
            }
            if (map.containsKey("username")) {
                profile.setUsername(map.get("username").toString());
            }
            if (map.containsKey("position")) {
                profile.setPosition(map.get("position").toString());
            }
            if (map.containsKey("priority")) {
                profile.setPriority(Integer.parseInt(map.get("priority").toString()));
            }
            if (map.containsKey("activity")) {
                profile.setActivity(Integer.parseInt(map.get("activity").toString()));
            }
            if (map.containsKey("minKarma")) {
                profile.setMinKarma(Integer.parseInt(map.get("minKarma").toString()));
            }
            if (map.containsKey("showOnline")) {
                profile.setShowOnline(map.get("showOnline").toString().equals("true"));
            }
            if (map.containsKey("aboutMe")) {
                profile.setAboutMe(map.get("aboutMe").toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return profile;
    }

    public static void loadMessagesInBackground(String dialogueId, String userId, Activity activity, boolean showProgress, boolean doNotify, int loadCount) {
        DBHelper helper = DBHelper.getInstance(activity);
        // Preparation runs on the calling thread before the loader thread starts.
        prepareMessageLoading(activity);
        Thread worker = new Thread(new MessagesLoader(helper, dialogueId, activity, userId, showProgress, loadCount, doNotify));
        worker.start();
    }

    static void setLastSendTime(long time) {
        fourthTimestamp = time;
    }

    // Drops repeated service messages and merges pending duplicates into the message they were sent as
    public static List collapseConsecutiveMessages(List messages) {
        String lastText = "";
        long lastThrottledTime = 0L, lastMessageSentAt = 0, groupStartIndex = 0L;
        String previousUser = "";
        List collapsedMessages = new ArrayList<>();
        for (int cursor = 0; cursor < messages.size(); cursor++) {
            Message msg = (Message) messages.get(cursor);
            boolean showImmediately = msg.isServiceMessage();
            String senderName = msg.getSenderId();
            if (senderName != null && senderName.equals("sDQnEsu6TC"))
                showImmediately = true;
            if (showImmediately) {
                // Service messages, and any message from that sender id, pass only when at least
                // 3000 ms after the last one let through. For example, at 0, 2000 and 3500 ms only
                // the first and third are kept.
                if (msg.getCreatedAt().getTime() - lastThrottledTime > 3000) {
                    collapsedMessages.add(msg);
                    lastThrottledTime = msg.getCreatedAt().getTime();
                }
            } else {
                String messageText = msg.getText();
                showImmediately = true;
                // A message without a dummy id that repeats the text and sender of the last
                // pending (dummy id) message is taken as the server copy of it. Within 25 seconds
                // either side of the pending one, its id is moved onto the pending message, the
                // pending message's dummy id is cleared, and the copy itself is dropped. The
                // pending message is the same object already added to the output, so the merge
                // shows there.
                if (msg.getDummyId() == null && messageText.equals(lastText) && previousUser.equals(senderName)) {
                    long timeDiff = msg.getCreatedAt().getTime() - lastMessageSentAt;
                    if (timeDiff > -25000 && timeDiff < 25000) {
                        ((Message) messages.get((int) groupStartIndex)).setMessageId(msg.getMessageId());
                        ((Message) messages.get((int) groupStartIndex)).setDummyId(null);
                        showImmediately = false;
                    }
                }
                // Only messages still carrying a dummy id become the anchor for later merges. The
                // anchor stays put after a merge, so further identical copies in the same window
                // are dropped too.
                if (msg.getDummyId() != null) {
                    lastText = messageText;
                    groupStartIndex = cursor;
                    lastMessageSentAt = msg.getCreatedAt().getTime();
                    previousUser = senderName;
                }
                if (showImmediately) {
                    collapsedMessages.add(msg);
                }
            }
        }
        return collapsedMessages;
    }

    public static void sendBanScreenBroadcast(Activity activity) {
        Intent broadcastIntent = new Intent("chat.anti.BAN_SCREEN");
        // From API level 34 the broadcast is limited to this app's package.
        if (Build.VERSION.SDK_INT > 33)
            broadcastIntent.setPackage("chat.anti");
        activity.sendBroadcast(broadcastIntent);
    }

    public static Message parseMessage(ParseObject parseMessage, Activity activity) {
        String recipientName = parseMessage.getString("receiver");
        String senderId = parseMessage.getString("senderId");
        String body = parseMessage.getString("message");
        String dialogueId = parseMessage.getString("dialogue");
        Date sentDate = parseMessage.getCreatedAt();
        ParseFile photoFile = parseMessage.getParseFile("photo");
        String messageId = parseMessage.getObjectId();
        int senderAvatar = parseMessage.getInt("avatar");
        int senderBlessed = parseMessage.getBoolean("blessed") ? 1 : 0;

        String dummyId = null;
        // createdAt is read as a plain field only for messages carrying a dummy id, and only when
        // the object's own creation date is null.
        if (parseMessage.has("dummyId")) {
            dummyId = parseMessage.getString("dummyId");
            if (sentDate == null)
                sentDate = parseMessage.getDate("createdAt");
        }

        byte[] photoData = null;
        if (photoFile != null) {
            // getData fetches the file synchronously, so this method must not run on the main
            // thread. On failure the message is still built, without a photo.
            try {
                photoData = photoFile.getData();
            } catch (ParseException parseEx) {
                parseEx.printStackTrace();
                handleParseError(parseEx, activity);
            }
        }

        // The sender argument is null here; the sender id is set separately below.
        Message message = new Message(recipientName, null, body, dialogueId, sentDate, photoData, messageId);
        if (dummyId != null) {
            message.setDummyId(dummyId);
        }
        message.setBlessed(senderBlessed);
        message.setAvatar(senderAvatar);
        message.setSenderId(senderId);
        message.setAccessories(parseMessage.getList("accessories"));
        return message;
    }

    private static void updateDialogueStatus(String recipientName, String dialogueId, int newStatus, Context context) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                DBHelper helper = DBHelper.getInstance(context);
                List dialogs = helper.getDialogues(dialogueId, recipientName);
                // Only the first matching dialogue is updated.
                if (dialogs != null && !dialogs.isEmpty()) {
                    SDialogue dialogue = (SDialogue) dialogs.get(0);
                    String senderName = dialogue.getSenderId();
                    String receiverName = dialogue.getReceiverId();
                    boolean userMatchesSender = recipientName.equals(senderName);
                    boolean userMatchesReceiver = recipientName.equals(receiverName);
                    // The sender side is checked first, so a user who is both sender and receiver
                    // only has the sender status changed. A status is only written while it is
                    // still 0.
                    if (userMatchesSender) {
                        if (dialogue.getSenderStatus() == 0) {
                            dialogue.setSenderStatus(newStatus);
                            helper.updateDialogue(dialogue, recipientName);
                        }
                    } else if (userMatchesReceiver && dialogue.getReceiverStatus() == 0) {
                        dialogue.setReceiverStatus(newStatus);
                        helper.updateDialogue(dialogue, recipientName);
                    }
                }
            }
        });
        worker.start();
    }

    static void resetCaches() {
        dismissProgressDialog();
    }

    public static List filterUniquePartners(List dialogues, String currentUser) {
        List uniqueDialogues = new ArrayList<>();
        // The shared partner list is rebuilt on every call.
        dialoguePartners = new ArrayList<>();
        if (dialogues != null && !dialogues.isEmpty()) {
            for (SDialogue dialogue : (List<SDialogue>) dialogues) {
                boolean isAnonymous = dialogue.getAnonymous() == 1;
                String senderId = dialogue.getSenderId();
                String partnerId = dialogue.getReceiverId();
                String title = dialogue.getTitle();
                if (isAnonymous && senderId != null) {
                    if (!senderId.equals(currentUser)) {
                        partnerId = senderId;
                    }
                    // Anonymous dialogues started by the current user whose title contains "±>"
                    // are kept once per partner. The first in list order wins, and later ones with
                    // the same receiver are dropped. All other dialogues pass through.
                    if (senderId.equals(currentUser) && title != null && title.contains("\u00b1>")) {
                        if (!dialoguePartners.contains(partnerId)) {
                            dialoguePartners.add(partnerId);
                            uniqueDialogues.add(dialogue);
                        } else {
                            dialogue.getTitle();
                        }
                    } else {
                        uniqueDialogues.add(dialogue);
                    }
                } else {
                    uniqueDialogues.add(dialogue);
                }
            }
        }
        return uniqueDialogues;
    }

    public static void sendConversationUpdate(String dialogueId, Context context, boolean hasChanged) {
        Intent updateIntent = new Intent("chat.anti.CONV_UPDATE");
        updateIntent.putExtra("dialogueId", dialogueId);
        updateIntent.putExtra("forceRecreate", hasChanged);
        if (Build.VERSION.SDK_INT > 33)
            updateIntent.setPackage("chat.anti");
        context.sendBroadcast(updateIntent);
    }

    public static void parseMessagesAsync(List messages, String recipientName, boolean isNew, Activity activity, List sentQuestions, List exclusions, List privacyList) {
        POtoSMParser parser = new POtoSMParser(messages, recipientName, isNew, activity, sentQuestions);
        if (exclusions != null)
            parser.setExclusions(exclusions);
        if (privacyList != null)
            parser.setPrivacyList(privacyList);
        parser.execute();
    }

    public static void requestStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            // The outcome arrives in the activity's permission-result callback under request code
            // 4823. Only the write permission is checked, though both permissions are requested.
            ActivityCompat.requestPermissions(activity, storagePermissions, 4823);
        }
    }

    static void showProgressDialog(Activity activity, String title) {
        applySubscriptionDiscount(activity, title);
    }

    private static List excludeBlockedSenders(List messages, List blockedUsers) {
        List filteredMessages = new ArrayList<>();
        String deletedText = "*****";
        for (Message msg : (List<Message>) messages) {
            boolean userBlocked = false;
            String senderName = msg.getSenderId();
            if (blockedUsers.contains(senderName)) {
                userBlocked = true;
            }
            boolean isDeleted = msg.getText().equals(deletedText);
            // Placeholder "*****" messages are kept even when the sender is blocked.
            if (!userBlocked || isDeleted) {
                filteredMessages.add(msg);
            }
        }
        return filteredMessages;
    }

    public static void sendDialogueUpdate(Context context) {
        Intent updateIntent = new Intent("chat.anti.DIAL_UPDATE");
        if (Build.VERSION.SDK_INT > 33)
            updateIntent.setPackage("chat.anti");
        context.sendBroadcast(updateIntent);
    }

    public static Message parseMessageJson(JsonObject messageObject, Activity activity) {
        // An "android" entry marks a removal. When it is true, the message "mid" is deleted from
        // dialogue "did" and listeners are told. This branch returns null.
        if (messageObject.has("android")) {
            try {
                if (messageObject.get("android").getAsBoolean()) {
                    String dialogueId = messageObject.get("did").getAsString();
                    String messageId = messageObject.get("mid").getAsString();
                    DBHelper helper = DBHelper.getInstance(activity);
                    List messageIds = new ArrayList<>();
                    messageIds.add(messageId);
                    helper.removeMessages(dialogueId, messageIds);
                    sendConversationUpdate(dialogueId, activity, shouldForceRecreate());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (messageObject.has("receiver")) {
            Message message = null;
            // Fields read without a has() check ("message", "dialogue", "createdAt", "blessed",
            // "senderId", "objectId") are required. If one is missing, the exception is caught and
            // whatever message was built so far is returned, which is null if the failure comes
            // before construction.
            try {
                String receiver = messageObject.get("receiver").getAsString();
                String sender = "none";
                if (messageObject.has("sender"))
                    sender = messageObject.get("sender").getAsString();
                String messageText = messageObject.get("message").getAsString();
                String dialogueId = messageObject.get("dialogue").getAsString();
                // createdAt is read as epoch milliseconds, and a value of 0 is replaced by the
                // current time.
                Date sentDate = new Date(messageObject.get("createdAt").getAsLong());
                if (sentDate.getTime() == 0) {
                    sentDate = new Date();
                }
                int senderAvatar = 0;
                if (messageObject.has("avatar"))
                    senderAvatar = messageObject.get("avatar").getAsInt();
                int senderBlessed = 0;
                if (messageObject.get("blessed").getAsBoolean())
                    senderBlessed = 1;
                String senderId = messageObject.get("senderId").getAsString();
                String sendersName = "Anonymous";
                if (messageObject.has("sendersName"))
                    sendersName = messageObject.get("sendersName").toString().replace("\"", "");
                int senderColor = 0;
                if (messageObject.has("color"))
                    senderColor = messageObject.get("color").getAsInt();
                boolean sFlag = false;
                if (messageObject.has("s"))
                    sFlag = messageObject.get("s").getAsBoolean();
                String messageId = messageObject.get("objectId").getAsString();
                boolean highlighted = false;
                if (messageObject.has("highlighted"))
                    highlighted = messageObject.get("highlighted").getAsBoolean();
                message = new Message(receiver, sender, messageText, dialogueId, sentDate, null, messageId);
                message.setAvatar(senderAvatar);
                message.setBlessed(senderBlessed);
                message.setSenderId(senderId);
                message.setColor(senderColor);
                message.setSFlag(sFlag);
                message.setSendersName(sendersName);
                message.setHighlighted(highlighted);
                if (messageObject.has("mediaUrl")) {
                    message.setMediaUrl(messageObject.get("mediaUrl").getAsString());
                }
                // Either marker makes this a system message, and only system messages keep the
                // accessory arrays, as raw JSON text.
                if (sender.equals("70000000000") || senderId.equals("sDQnEsu6TC")) {
                    message.setSystemMessage(true);
                    if (messageObject.has("receiverAcc"))
                        message.setReceiverAcc(messageObject.get("receiverAcc").getAsJsonArray().toString());
                    if (messageObject.has("senderAcc"))
                        message.setSenderAcc(messageObject.get("senderAcc").getAsJsonArray().toString());
                }
                List senderAccessories = new ArrayList<>();
                if (messageObject.has("accessories")) {
                    JsonArray rawArray = messageObject.get("accessories").getAsJsonArray();
                    // Accessories are set only when the array is non-empty, with the quotes
                    // stripped from each element.
                    if (rawArray != null && !rawArray.isEmpty()) {
                        for (int idx = 0; idx < rawArray.size(); idx++) {
                            senderAccessories.add(rawArray.get(idx).toString().replace("\"", ""));
                        }
                        message.setAccessories(senderAccessories);
                    }
                }
                return message;
            } catch (Exception ex) {
                ex.printStackTrace();
                return message;
            }
        } else if (messageObject.has("giftname") || messageObject.has("gift")) {
            // Gift payloads show an in-app notification before being parsed.
            handleInAppNotification(messageObject, activity, null);
            return parseGiftMessage(messageObject);
        }
        // Payloads matching none of these shapes return null.
        return null;
    }

    public static boolean hasStoragePermission2(Context context) {
        // From API level 33 this returns true without asking the system.
        if (Build.VERSION.SDK_INT >= 33)
            return true;
        return context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
    }

    static List excludeBlockedMessages(List messages, List blockedUsers) {
        return fillObjectFields(messages, blockedUsers);
    }

    // Keeps messages the user may see; if none remain, the last one is shown masked
    public static List filterVisibleMessages(List messages, String currentUserId) {
        List visibleMessages = new ArrayList<>();
        String loggedInUser = currentUserId;
        String deletedText = "*****";
        try {
            Message message = null;
            for (Iterator itr = messages.iterator(); itr.hasNext(); ) {
                message = (Message) itr.next();
                boolean canSee = false;
                if (!message.isHidden())
                    canSee = true;
                String senderName = message.getSenderId();
                String messageText = message.getText();
                // Without an explicit id, the cached logged-in user's id is used.
                if (loggedInUser == null && currentUser != null)
                    loggedInUser = currentUser.getObjectId();
                if (senderName != null && loggedInUser != null && senderName.equals(loggedInUser))
                    canSee = true;
                // Messages from these two sender ids, and any text containing "APPEAL", are
                // visible even when hidden.
                if (senderName != null && senderName.equals("ZY1Nl9w6MP"))
                    canSee = true;
                if (senderName != null && senderName.equals("r9xVQxTrYF"))
                    canSee = true;
                if (messageText.contains("APPEAL"))
                    canSee = true;
                if (canSee)
                    visibleMessages.add(message);
            }
            // If nothing is visible, the last message is returned with its text replaced by the
            // placeholder; this changes the caller's object. An empty input gives an empty list.
            if (visibleMessages.isEmpty() && message != null) {
                message.setText(deletedText);
                visibleMessages.add(message);
            }
        } catch (Exception ex) {
            // On an error, the messages collected so far are returned.
            ex.printStackTrace();
        }
        return visibleMessages;
    }

    public static void sendLocalPopBroadcast(Context context) {
        if (context == null)
            return;
        Intent updateIntent = new Intent("chat.anti.DIAL_POP_LOCAL");
        if (Build.VERSION.SDK_INT > 33)
            updateIntent.setPackage("chat.anti");
        context.sendBroadcast(updateIntent);
    }

    public static BigDecimal parseLocalizedNumber(String priceString) throws java.text.ParseException {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        if (numberFormat instanceof DecimalFormat) {
            ((DecimalFormat) numberFormat).setParseBigDecimal(true);
        }
        // Everything except digits, '.' and ',' is removed, then the rest is parsed in the default
        // locale. For example, "$1,234.56" under a US locale and "1.234,56 €" under a German
        // locale both give 1234.56. An empty result throws ParseException.
        String cleaned = priceString.replaceAll("[^\\d.,]", "");
        return (BigDecimal) numberFormat.parse(cleaned);
    }

    public static boolean hasAccessory(List accessories, String accessory) {
        boolean hasItem = false;
        for (AccesorieObject item : (List<AccesorieObject>) accessories) {
            String itemId = item.getItemId();
            // Accessories are matched as category + "_" + item id; for example, category "hat" and
            // item "3" give "hat_3".
            String fullId = item.getCategory() + "_" + itemId;
            if (accessory.equals(fullId)) {
                hasItem = true;
                break;
            }
        }
        return hasItem;
    }

}
