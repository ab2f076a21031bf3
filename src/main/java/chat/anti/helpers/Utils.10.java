package chat.anti.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;
import chat.anti.activities.RegOne;
import chat.anti.objects.Message;
import chat.anti.objects.NewMessagesObject;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {

    public static String defaultHat = "none";
    private static ParseUser currentUser = null;
    private static long lastSyncTime = 0;


    public static int acceptRandoms;

    public static SDialogue currentDialogue = null;

    public static final List<String> avatarIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5",
            "a10", "a9", "a3", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20",
            "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");

    public static boolean chatOpen = false;
    public static int mode = 1;

    public static boolean enabled = false;

    public static List<String> selectedItems = new ArrayList<>();
    public static boolean isActive = false;


    public static void saveDialoguesAsync(final List<SDialogue> dialogues, final Activity activity, final String meId) {
        if (dialogues == null || dialogues.isEmpty() || meId == null) {
            return;
        }

        // Runs off the caller's thread, so callers get no signal when saving ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(activity);
                    // Inside the loop, currentDialogue is the loop variable, not the static
                    // Utils.currentDialogue.
                    for (SDialogue currentDialogue : dialogues) {
                        int type = currentDialogue.getType();
                        String currentId = currentDialogue.getDialogueId();
                        if (type == 1) {
                            String otherId1 = currentDialogue.getUser1Id();
                            String otherId2 = currentDialogue.getUser2Id();
                            int hidden1 = currentDialogue.getUser1Hidden();
                            int hidden2 = currentDialogue.getUser2Hidden();
                            // A user slot counts only when it is this user and that user has not
                            // hidden the dialogue.
                            boolean viewer1 = meId.equals(otherId1) && hidden1 == 0;
                            boolean viewer2 = meId.equals(otherId2) && hidden2 == 0;

                            // if neither case is correct, skip
                            if (!viewer1 && !viewer2) {
                                continue;
                            }

                            // check if dialogue already exists
                            int currentLocalDR = dbHelper.getLocalDialogueRef(currentId, meId);
                            // Work on a copy so the caller's dialogue objects keep their refs.
                            SDialogue currentDialogue1 = currentDialogue.copy();

                            if (currentLocalDR != 0) {
                                // modify with new local
                                if (viewer1) {
                                    currentDialogue1.setUser1DialogueRef(currentLocalDR);
                                } else if (viewer2) {
                                    currentDialogue1.setUser2DialogueRef(currentLocalDR);
                                }
                                dbHelper.saveDialogue(currentDialogue1, meId);
                            } else {
                                // check if normal dialogue with the other user exists
                                String otherIdToCheck = otherId1;
                                // When this user is only user 1, the other party is user 2; in
                                // every other case user 1 is looked up.
                                if (viewer1 && !viewer2) {
                                    otherIdToCheck = otherId2;
                                }

                                int onetooneDR = dbHelper.getOneToOneDialogueRef(otherIdToCheck);
                                // With neither a local ref nor a one-to-one dialogue, nothing is
                                // saved for this dialogue.
                                if (onetooneDR != 0) {
                                    SDialogue currentDialogue2 = currentDialogue.copy();
                                    if (viewer1) {
                                        currentDialogue2.setUser1DialogueRef(onetooneDR);
                                    } else if (viewer2) {
                                        currentDialogue2.setUser2DialogueRef(onetooneDR);
                                    }
                                    dbHelper.saveDialogue(currentDialogue2, meId);
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean isDebuggable(Context ctx) {
        // Reads the debuggable flag of the running app's own ApplicationInfo.
        return (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }


    public static SProfile userToProfile(ParseUser parseUser) {
        SProfile sProfile = new SProfile();
        try {
            sProfile.setObjectId(parseUser.getObjectId());
            // Each field is set only when the key exists, so absent keys keep the SProfile
            // defaults.
            if (parseUser.containsKey("profileName")) {
                sProfile.setProfileName(parseUser.getString("profileName"));
            }
            if (parseUser.containsKey("age")) {
                sProfile.setAge(parseUser.getInt("age"));
            }
            if (parseUser.containsKey("avatar")) {
                sProfile.setAvatar(parseUser.getInt("avatar"));
            }
            if (parseUser.containsKey("rating")) {
                sProfile.setRating(parseUser.getInt("rating"));
            }
            if (parseUser.containsKey("isAdmin")) {
                sProfile.setIsAdmin(parseUser.getBoolean("isAdmin") ? 1 : 0);
            }
            if (parseUser.containsKey("female")) {
                sProfile.setFemale(parseUser.getBoolean("female"));
            }
            if (parseUser.containsKey("artifacts")){
                List<Integer> artifacts = parseUser.getList("artifacts");
                // Artifact counts are read only from a list of exactly four, in the order roses,
                // teddies, hearts, diamonds.
                if (artifacts.size() == 4) {
                    sProfile.setRoses(artifacts.get(0));
                    sProfile.setTeddies(artifacts.get(1));
                    sProfile.setHearts(artifacts.get(2));
                    sProfile.setDiamonds(artifacts.get(3));
                }
            }
            if (parseUser.containsKey("blessed")){
                sProfile.setBlessed(parseUser.getBoolean("blessed") ? 1 : 0);
            }
            if (parseUser.containsKey("likesFemale")) {
                sProfile.setLikesFemale(parseUser.getBoolean("likesFemale") ? 1 : 0);
            }
            if (parseUser.containsKey("likesMale")){
                sProfile.setLikesMale(parseUser.getBoolean("likesMale") ? 1 : 0);
            }
            if (parseUser.containsKey("isVIP")){
                sProfile.setVip(parseUser.getBoolean("isVIP") ? 1 : 0);
            }

            if (parseUser.containsKey("accessories")){
                sProfile.setAccessories(parseUser.getList("accessories"));
            }
            if (parseUser.containsKey("username")) {
                sProfile.setUsername(parseUser.getString("username"));
            }
            if (parseUser.containsKey("minKarma")){
                sProfile.setMinKarma(parseUser.getInt("minKarma"));
            }

            if (parseUser.containsKey("antiTokens")) {
                sProfile.setAntiTokens(parseUser.getInt("antiTokens"));
            }

            if (parseUser.containsKey("exclusiveAvatar")) {
                sProfile.setExclusiveAvatar(parseUser.getInt("exclusiveAvatar"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sProfile;
    }

    public static void addDefaultDialogues(Activity activity) {
        // No current user means no dialogues are added.
        if (currentUser == null) {
            return;
        }

        String sendRandomsStr = activity.getString(2131821798);
        String sendRandomsDetail = activity.getString(2131822012);
        String explore = activity.getString(2131821071);
        String exploreDetail = activity.getString(2131820974);

        // Fixed timestamps of 1 and 2 ms since the epoch give the two button entries distinct,
        // constant dates.
        SDialogue sDialogue1 = new SDialogue(sendRandomsStr, sendRandomsStr, sendRandomsStr, sendRandomsDetail,
                sendRandomsStr, true, true, new Date(1), sendRandomsStr, new Date(1), 0, 0);
        sDialogue1.setSendRandomsButton(1);
        sDialogue1.setExploreButton(0);
        sDialogue1.setIsButton(1);
        sDialogue1.setIsLocal(1);

        SDialogue sDialogue2 = new SDialogue(explore, explore, explore, exploreDetail, explore, true, true,
                new Date(2), explore, new Date(2), 0, 0);
        sDialogue2.setSendRandomsButton(0);
        sDialogue2.setExploreButton(1);
        sDialogue2.setIsButton(1);
        sDialogue2.setIsLocal(1);

        DBHelper dbHelper = DBHelper.getInstance(activity);

        long timeStart = new Date().getTime();
        List oldSD1List = dbHelper.getDialogues(sDialogue1.getDialogueId(), currentUser.getObjectId());
        List oldSD2List = dbHelper.getDialogues(sDialogue2.getDialogueId(), currentUser.getObjectId());

        // Saved only when absent for this user, so repeated calls do not duplicate the buttons.
        if (oldSD1List == null || oldSD1List.isEmpty()) {
            dbHelper.saveDialogue(sDialogue1, currentUser.getObjectId());
        }
        if (oldSD2List == null || oldSD2List.isEmpty()) {
            dbHelper.saveDialogue(sDialogue2, currentUser.getObjectId());
        }

        long timeEnd = new Date().getTime();
        Log.i("PERFORMANCE", "add button dialogues method took " + (timeEnd - timeStart));
    }



    public static String createAppDirectory(String folderName, Context context) {
        String path;
        // Falls back to the app's private files directory when external storage cannot be written.
        if (Utils.isExternalStorageWritable()) {
            path = Environment.getExternalStorageDirectory().getPath() + "/Documents/AntiChat/" + folderName;
        } else {
            path = context.getFilesDir().getAbsolutePath() + "/Documents/AntiChat/" + folderName;
        }
        File dir = new File(path);

        // Stays true when the directory already existed; the path is returned even if creation
        // failed.
        boolean create = true;
        if (!dir.exists()) {
            create = dir.mkdirs();
        }
        logDebug("creating directory: " + path + "\n" +
                "created: " + create);
        return path;
    }

    public static boolean isMediaMessage(String title) {
        // Only a leading tag counts; a tag later in the text does not.
        if (title.startsWith("[photo]") || title.startsWith("[video]")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills only keys the object lacks, copying from the message with the same object id; the same
     * list is returned after it has been changed in place.
     */
    private static List<ParseObject> fillObjectFields (List<ParseObject> toSync, List<Message> messages) {
        for (int k = 0; k < toSync.size(); k ++) {
            ParseObject currentObject = toSync.get(k);
            String currentId = currentObject.getObjectId();
            for (Message m : messages) {
                if (currentId.equals(m.getObjectId())) {
                    if (!currentObject.has("avatar")) {
                        currentObject.put("avatar", m.getAvatar());
                    }
                    if (!currentObject.has("accesories") && m.getAccessories() != null) {
                        currentObject.put("accesories", m.getAccessories());
                    }
                    if (!currentObject.has("dialogue") && m.getDialogueId() != null) {
                        currentObject.put("dialogue", m.getDialogueId());
                    }
                    if (!currentObject.has("blessed")) {
                        currentObject.put("blessed", m.isBlessed());
                    }
                    if (!currentObject.has("color")) {
                        currentObject.put("color", m.getColor());
                    }
                    if (!currentObject.has("receiver") && m.getReceiver() != null) {
                        currentObject.put("receiver", m.getReceiver());
                    }
                    if (!currentObject.has("sender") && m.getSender() != null) {
                        currentObject.put("sender", m.getSender());
                    }
                    // senderId is filled from the same sender value as sender.
                    if (!currentObject.has("senderId") && m.getSender() != null) {
                        currentObject.put("senderId", m.getSender());
                    }
                    if (!currentObject.has("message") && m.getText() != null) {
                        currentObject.put("message", m.getText());
                    }
                    if (!currentObject.has("dummyId") && m.getDummyId() != null) {
                        currentObject.put("dummyId", m.getDummyId());
                    }
                }
            }
        }

        return toSync;
    }

    private static Message parseGiftMessage(JsonObject o) {
        Message message = null;
        // Other keys missing from o make a getter throw, and then null is returned.
        if (o.has("giftname") && o.has("dialogue") && currentUser != null) {
            try {
                String dialogueId = o.get("dialogue").getAsString();
                String giftName = o.get("giftname").getAsString();
                String receiverName = o.get("receiverName").getAsString();
                String senderName = o.get("senderName").getAsString();
                int senderAvatar = o.get("senderAva").getAsInt();
                int receiverAvatar = o.get("receiverAva").getAsInt();
                String textId = o.get("objectId").getAsString();
                Date textDate = new Date();

                // A missing or unparsable createdAt keeps the current time and does not drop the
                // gift.
                try {
                    JsonElement dateElement = o.get("createdAt");
                    if (dateElement instanceof JsonPrimitive) {
                        String dateString = ((JsonPrimitive) dateElement).getAsString();
                        if (dateString != null)  {
                            // Server timestamps carry milliseconds and a literal Z, and they are
                            // read as UTC.
                            DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
                            textDate = iso8601.parse(dateString);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String gift = getGiftEmoji(giftName);
                int karma = o.get("karma").getAsInt();
                if (senderName == null) { senderName = "Anonymous"; }
                if (receiverName == null) { receiverName = "Anonymous"; }

                // The layout must match what mergeMessages parses; karma 5, gift "rose" and
                // avatars 3 and 7 give " (+₭5)<\n[rose][3][7]".
                String sufffix = " (+\u20AD" + karma + ")" + "<\n" + "[" + giftName + "]" + "[" + senderAvatar +
                        "]" + "[" + receiverAvatar + "]";
                String complete = senderName + " >> " + gift + " >> " + receiverName + sufffix;
                message = new Message(currentUser.getObjectId(), "sDQnEsu6TC", complete, dialogueId, textDate,
                        null, textId);
                message.setType(2002);
                message.setSender("sDQnEsu6TC");
                message.setSenderName(senderName);
                message.setIsGift(true);
                if (o.has("receiverAcc")) {
                    message.setReceiverAccessories(o.get("receiverAcc").getAsJsonArray().toString());
                }
                if (o.has("senderAcc")) {
                    message.setSenderAccessories(o.get("senderAcc").getAsJsonArray().toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    public static String getPlayStoreUrl(Activity activity) {
        return "https://play.google.com/store/apps/details?id=chat.anti";
    }

    public static boolean isDigitsOnly(String text) {
        // True when removing non-digit characters shortens nothing.
        String digitsOnly = keepDigitChars(text);
        boolean digitsOnlyBoolean = (text.length() == digitsOnly.length());
        return digitsOnlyBoolean;
    }

    public static SProfile objectToProfile(ParseObject object) {
        SProfile profile = new SProfile();
        // Absent keys read as null, 0 or false here, not as errors.
        String name = object.getString("profileName");
        int age = object.getInt("age");
        boolean female = false;
        if (object.has("female")) {
            female = object.getBoolean("female");
        }
        int avatar = object.getInt("avatar");
        int premiumAvatar = object.getInt("premiumAvatar");
        int rating = object.getInt("rating");
        if (name == null || name.isEmpty()) {
            name = "Anonymous";
        }

        int isAdmin = object.getBoolean("isAdmin") ? 1 : 0;
        int diamond = object.getInt("diamonds");

        int teddy = object.getInt("teddies");
        int rose = object.getInt("roses");
        int heart = object.getInt("hearts");

        int isBlessed = object.getBoolean("blessed") ? 1 : 0;
        int likesFemale = object.getBoolean("likesFemale") ? 1 : 0;
        int likesMale = object.getBoolean("likesMale") ? 1 : 0;

        int isVIP = object.getBoolean("isVIP") ? 1 : 0;
        // VIP users show their premium avatar in place of the regular one.
        if (isVIP == 1) {
            avatar = premiumAvatar;
        }

        profile.setTeddies(teddy);
        profile.setDiamonds(diamond);
        profile.setRoses(rose);
        profile.setHearts(heart);
        profile.setBlessed(isBlessed);

        profile.setLikesFemale(likesFemale);
        profile.setLikesMale(likesMale);
        profile.setVip(isVIP);

        profile.setPremiumAvatar(premiumAvatar);
        profile.setProfileName(name);
        profile.setAge(age);
        profile.setFemale(female);
        profile.setAvatar(avatar);
        profile.setRating(rating);
        profile.setIsAdmin(isAdmin);
        profile.setObjectId(object.getObjectId());
        return profile;
    }

    public static NewMessagesObject mergeMessages(List<Message> oldMessages, List<Message> newMessages, Context context, Activity activity) {

        int newMessagesCount = 0;
        int updatedMessagesCount = 0;

        if (oldMessages == null) {
            oldMessages = new ArrayList<Message>();
        }

        List<Message> result = new ArrayList<Message>(oldMessages);

        // Each message is keyed by its dummy id when it has one, else by its object id, so a
        // message still waiting for a server id matches its later echo.
        List<String> ids = new ArrayList<String>();
        for (Message m : oldMessages) {
            String idToKeep = m.getObjectId();
            if (m.getDummyId() != null) {
                idToKeep = m.getDummyId();
            }
            ids.add(idToKeep);
        }


        for (Message m : newMessages) {
            String idToKeep = m.getObjectId();
            if (m.getDummyId() != null) {
                idToKeep = m.getDummyId();
            }
            if (!ids.contains(idToKeep)) {
                result.add(m);
                newMessagesCount++;
            }
        }

        int resultSize = result.size();
        // The size is taken before the loop, and nothing is added inside it, so only the merged
        // entries are revisited.
        for (int k = 0; k < resultSize; k++) {
            Message m = result.get(k);
            String id = m.getObjectId();
            String dummyId = m.getDummyId();
            byte[] byteArray = m.getImageBytes();
            String pm = m.getMediaPath();

            for (Message m2 : newMessages) {
                String id2 = m2.getObjectId();
                byte[] byteArray2 = m2.getImageBytes();
                String title2 = m2.getText();
                String dummyId2 = m2.getDummyId();
                String pm2 = m2.getMediaPath();

                boolean isPhotoVideo = title2.contains("[photo]") || title2.contains("[video]");
                boolean dummiIdFine = dummyId != null && dummyId.equals(dummyId2);
                boolean idsFine = id != null && id.equals(id2);
                boolean byteArraysFine = byteArray == null && byteArray2 != null || byteArray != null
                        && byteArray2 != null && id == null && id2 != null;
                byteArraysFine = byteArraysFine || (pm.equals("none") && !pm2.equals("none"));
                boolean hiddenMessage = title2.equals("*****");
                boolean doubleDummyFine = dummyId != null && dummyId2 != null && id == null && id2 != null;

                if (idsFine || dummiIdFine) {
                    // copy the state of the newer copy onto the stored message
                    m.setStatus(m2.getStatus());
                    m.setReadState(m2.getReadState());
                    m.setMediaPath(pm2);

                    // The stored message is replaced only when the newer copy carries more: media
                    // where there was none, a hidden text, or a server id for a dummy-only
                    // message. Photo and video still need the media condition.
                    if ((idsFine && byteArraysFine) || (idsFine && hiddenMessage) ||
                            (doubleDummyFine && !isPhotoVideo) || ((doubleDummyFine && isPhotoVideo) && byteArraysFine)) {
                        // replace with the newer copy
                        result.set(k, m2);
                        updatedMessagesCount++;
                        // At most one replacement per stored message; later matches in newMessages
                        // are ignored.
                        break;
                    }
                }
            }
        }

        // eliminate doubles, first by dummy id, then by object id
        List<Message> deduped = new ArrayList<Message>(result);
        List<Message> deduped1 = new ArrayList<Message>();

        List<String> dummyIdsList = new ArrayList<String>();
        for (Message message : deduped) {
            String dummyId = message.getDummyId();
            if (dummyId != null) {
                if (!dummyIdsList.contains(dummyId)) {
                    dummyIdsList.add(dummyId);
                    deduped1.add(message);
                }
            } else {
                deduped1.add(message);
            }
        }

        List<Message> finalDeduped = new ArrayList<Message>(deduped1);
        List<Message> deduped2 = new ArrayList<Message>();

        List<String> idsList = new ArrayList<String>();
        for (Message message : finalDeduped) {
            String id = message.getObjectId();
            if (id != null) {
                if (!idsList.contains(id)) {
                    idsList.add(id);
                    deduped2.add(message);
                } else {
                    Log.i("utils", "duplicate id found, removed");
                }
            } else {
                deduped2.add(message);
            }
        }

        List<Message> finalDeduped2 = new ArrayList<>(deduped2);
        List<Message> messsageToPrepare = new ArrayList<>();
        for (Message m: finalDeduped2) {
            String sender = m.getSender();
            if (sender != null) {
                if (sender.equals("sDQnEsu6TC")) {
                    // if gift, turn into photo
                    String text = m.getText();
                    // Gift texts built by parseGiftMessage end in
                    // "<\n[gift][senderAva][receiverAva]"; a position of 0 or no marker leaves the
                    // message untouched.
                    int beforePos = text.indexOf("<\n");
                    if (beforePos > 0) {
                        String beforeText = text.substring(0, beforePos);
                        String next = text.substring(beforePos+2);
                        // Dropping the outer brackets turns "[rose][3][7]" into "rose][3][7",
                        // which the split below cuts into rose, 3 and 7.
                        next = next.substring(1, next.length()-1);
                        String[] parts = next.split("]\\[");
                        String giftName = parts[0];
                        String senderAva = parts[1];
                        String receiverAva = parts[2];

                        byte[] b = buildGiftImage(giftName, senderAva, receiverAva, context,
                                activity, m.getSenderAccessories(), m.getReceiverAccessories());
                        if (b != null) {
                            m.setImageBytes(b);
                        }
                        m.setText(beforeText);
                        m.setIsGift(true);
                    }
                }
                // Messages with a null sender are left out of the returned list.
                messsageToPrepare.add(m);
            }
        }

        NewMessagesObject newMessagesObject = new NewMessagesObject(messsageToPrepare, newMessagesCount, updatedMessagesCount);
        return newMessagesObject;
    }

    private static int phoneToIndex(String currentPhone) {
        String digits = keepDigitChars(currentPhone);

        // special account
        if (digits.equals("79000000000")) {
            return -1;
        }

        int code = 300; // values below 300 are returned as they are

        if (isDigitsOnly(currentPhone)) {
            String trimmed = keepDigitChars(currentPhone).trim();

            // keep only the last 9 digits
            while (trimmed.length() > 9) {
                trimmed = trimmed.substring(1);
            }

            if (!trimmed.isEmpty()) {
                code = Integer.parseInt(trimmed);
            }
        }

        // Only digit-only phones whose last nine digits are below 300 come back unchanged; every
        // other phone falls through to the division below.
        if (code < 300) {
            return code;
        }

        // else, map the last 9 digits of the phone to a small index
        if (digits.length() >= 9) {
            digits = digits.substring(digits.length() - 9);
        } else {
            // pad with zeros at the start
            int initialLength = digits.length();
            String zeroString = "0000000000";
            // The ten-zero string cut at initialLength + 1 leaves 9 - initialLength zeros, so the
            // result is always nine characters; "12345" becomes "000012345".
            zeroString = zeroString.substring(initialLength + 1);
            digits = zeroString + digits;
        }

        double phoneNumberAsDouble = Double.parseDouble(digits);

        // Integer division of the nine-digit value; even 999999999 / 3344481 truncates to 299, so
        // this path yields 0 to 299. For example, 123456789 gives 36.
        double combinedDouble = phoneNumberAsDouble / 3.344481E06;
        int finalCode = (int)combinedDouble;

        return finalCode;
    }


    private static void redirectToLogin(Activity activity) {
        Intent i = new Intent(activity, RegOne.class);
        // Clears activities above RegOne, and the extra marks the arrival as a logout.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("just_logged_out", true);
        activity.startActivity(i);
        // The calling activity is closed so that back does not return to it.
        activity.finish();
    }




    public static List filterVisibleList(List<String> blocked, List inputMessages, ParseUser meUser,
                                         List<String> blockedMessages, String meId, List<String> admins) {
        // Works on a copy, so inputMessages itself is never changed.
        List messages = new ArrayList<>(inputMessages);

        // change list if regular user
        boolean isAdmin = false;
        if (meUser != null) {
            isAdmin = meUser.getBoolean("isAdmin");
        }

        if (meUser != null) {
            String id = meUser.getObjectId();
            // The user named by meId, anyone in the dialogue's admin list, and anyone in admins
            // all bypass filtering like real admins.
            if (id.equals(meId)) {
                isAdmin = true;
            }
            if (Utils.currentDialogue != null) {
                if (Utils.currentDialogue.getAdminIds() != null) {
                    if (Utils.currentDialogue.getAdminIds().contains(id)) {
                        isAdmin = true;
                    }
                }
            }

            if (admins.contains(id)) {
                isAdmin = true;
            }
        }

        // Without a user no age filter runs, but the blocked lists below still apply.
        if (!isAdmin && meUser != null) {
            boolean hasProfileImageAndAbove16 = isMediaRestricted();
            String id = meUser.getObjectId();
            int age = meUser.getInt("age");

            if (hasProfileImageAndAbove16) {
                messages = Utils.filterVisibleMessages(messages, id);

                // Users under 17 always lose photo messages; isMediaRestricted only decides
                // whether other users also get the visible-message filter.
                if (age < 17) {
                    messages = Utils.filterPhotoMessages(messages, id);
                }
            } else if (age < 17) {
                messages = Utils.filterPhotoMessages(Utils.filterVisibleMessages(messages, id), id);
            }

        }


        // Both blocked lists are applied through the same sender filter.
        if (!isAdmin) {
            // remove blocked users, server or local variables
            if (!blocked.isEmpty()) {
                messages = Utils.excludeBlockedSenders(messages, blocked);
            }
            if (!blockedMessages.isEmpty()) {
                messages = Utils.excludeBlockedSenders(messages, blockedMessages);
            }
        }
        return messages;
    }


}
