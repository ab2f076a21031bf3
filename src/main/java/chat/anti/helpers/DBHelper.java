/*
 * Keeps the app's data in one SQLite database, reached through the single process-wide instance
 * from getInstance. Private helpers do most of the work: writeDialogue and writeState put a
 * dialogue's two rows; queryDialogues and toDialogue rebuild SDialogue objects and fill in their
 * local state and blocked mark; messageValues and queryMessages map messages; queryStrings and
 * queryInt run one-column queries. Calls that name no owner use owner(), which is the id set by
 * setOwnerId (setupChats sets the logged-in user) or else the current Parse user. Lists such as
 * accessories, lovers and admin ids are stored as comma-joined text.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import chat.anti.R;
import chat.anti.objects.DialogueSubType;
import chat.anti.objects.Gift;
import chat.anti.objects.Message;
import chat.anti.objects.NotificationObject;
import chat.anti.objects.PriceObject;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's local store. Dialogues are kept per owner (the logged-in user who fetched them), with
 * one row per dialogue and owner; the owner's local state of a dialogue (unread, seen, open) sits
 * beside it. Messages, dialogue members, profiles, blocks, favourites, hidden dialogues,
 * notification lines, pending purchases and store prices have tables of their own.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "antichat.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade only
     * reruns the create statements.
     */
    private static final int DATABASE_VERSION = 1;

    /** Messages older than this many days are dropped by cleanUp. */
    private static final long KEEP_MESSAGES_DAYS = 30;
    /** Pending messages older than this many minutes are taken as failed by cleanUp. */
    private static final long KEEP_PENDING_MINUTES = 60;

    /**
     * Every statement uses "if not exists", so running the whole list on an existing database only
     * adds missing tables; onUpgrade and prepareDatabase rely on this. The dialogues, messages,
     * notifications, gifts and contacts tables have no primary key. For that reason writeDialogue
     * deletes a dialogue's old row before inserting the new one. Keyed tables are written with
     * replace or ignore on conflict.
     */
    private static final String[] TABLES = {
            "create table if not exists dialogues (userId TEXT, dialogueId TEXT, founderAccs TEXT, guestAccs TEXT, "
                    + "favourite INTEGER DEFAULT 0, spguest INTEGER, spfounder INTEGER, lastmessage TEXT, guestname TEXT, "
                    + "guestId TEXT DEFAULT 'none', founderId TEXT, updatedAtByClient INTEGER, createdAt INTEGER, "
                    + "messagecount INTEGER, groupadmins TEXT, foundername TEXT, private INTEGER, public INTEGER, "
                    + "guestAvatar INTEGER, founderAvatar INTEGER, systemDialogue INTEGER, flags INTEGER, humanLink TEXT, "
                    + "topChat INTEGER, isJoined INTEGER, lastMessageIsSuper INTEGER, subType TEXT)",
            "create table if not exists dialogue_state (userId TEXT, dialogueId TEXT, unread INTEGER DEFAULT 0, "
                    + "unreadCount INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, active INTEGER DEFAULT 0, "
                    + "founderStatus INTEGER DEFAULT 0, guestStatus INTEGER DEFAULT 0, primary key (userId, dialogueId))",
            "create table if not exists favourites (userId TEXT, dialogueId TEXT, primary key (userId, dialogueId))",
            "create table if not exists hidden_dialogues (userId TEXT, dialogueId TEXT, primary key (userId, dialogueId))",
            "create table if not exists dialogue_users (dialogueId TEXT, userId TEXT, name TEXT, username TEXT, "
                    + "avatar INTEGER, age INTEGER, female INTEGER, rating INTEGER, accessories TEXT, role TEXT, "
                    + "isAdmin INTEGER, vip INTEGER, showOnline INTEGER, primary key (dialogueId, userId))",
            "create table if not exists profiles (owner TEXT, userId TEXT, name TEXT, username TEXT, age INTEGER, "
                    + "avatar INTEGER, premiumAvatar INTEGER, exclusiveAvatar INTEGER, female INTEGER, rating INTEGER, "
                    + "minKarma INTEGER, isAdmin INTEGER, role TEXT, vip INTEGER, blessed INTEGER, likesFemale INTEGER, "
                    + "likesMale INTEGER, roses INTEGER, teddies INTEGER, hearts INTEGER, diamonds INTEGER, "
                    + "antiTokens INTEGER, accessories TEXT, showOnline INTEGER, trusted INTEGER, updatedAt INTEGER, "
                    + "aboutMe TEXT, activity INTEGER, position TEXT, priority INTEGER, status INTEGER, "
                    + "unreadCount INTEGER, verified INTEGER, followerCount INTEGER, customStatus TEXT, "
                    + "contactStatus INTEGER, savedAt INTEGER, primary key (owner, userId))",
            "create table if not exists messages (messageId TEXT, dummyId TEXT, dialogueId TEXT, senderId TEXT, "
                    + "receiverId TEXT, text TEXT, createdAt INTEGER, mediaBytes BLOB, mediaUrl TEXT, mediaPath TEXT, "
                    + "mediaKey TEXT, senderName TEXT, avatar INTEGER, blessed INTEGER, accessories TEXT, "
                    + "senderAccessories TEXT, receiverAccessories TEXT, color INTEGER, sFlag INTEGER, "
                    + "highlighted INTEGER, systemMessage INTEGER, gift INTEGER, type INTEGER, status INTEGER, "
                    + "readState INTEGER, unread INTEGER, error TEXT, loved INTEGER, loves INTEGER, lovers TEXT, "
                    + "flagged INTEGER, hidden INTEGER, admin INTEGER, dialogueMember INTEGER, pending INTEGER)",
            "create table if not exists blocks (userId TEXT, blockedId TEXT, local INTEGER, primary key (userId, blockedId))",
            "create table if not exists blocked_by (userId TEXT, blockerId TEXT, primary key (userId, blockerId))",
            "create table if not exists allowed_users (userId TEXT, allowedId TEXT, primary key (userId, allowedId))",
            "create table if not exists notifications (dialogueId TEXT, title TEXT, text TEXT, color INTEGER, time INTEGER)",
            "create table if not exists gifts (orderId TEXT, product TEXT, name TEXT, price TEXT, receiptData TEXT, purchased INTEGER)",
            "create table if not exists prices (productId TEXT, type TEXT, priceText TEXT, title TEXT, currencyCode TEXT, "
                    + "priceMicros INTEGER, primary key (productId, type))",
            "create table if not exists sticker_images (name TEXT primary key, image BLOB)",
            "create table if not exists contacts (owner TEXT, name TEXT, number TEXT)",
    };

    /**
     * Created lazily by getInstance under the class lock, then shared by every caller in the
     * process.
     */
    private static DBHelper instance;

    /**
     * The application context passed in by getInstance. deleteDialoguesOfType uses it to read the
     * tab labels.
     */
    private final Context context;
    /**
     * Owner used by calls that take no owner argument. It is null until setOwnerId is called, and
     * owner() then falls back to the current Parse user.
     */
    private String ownerId;

    private DBHelper(Context context) {
        // No cursor factory is passed. The database file is opened, or created and filled by
        // onCreate, on the first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that two threads asking at the same moment cannot build two helpers over the
     * same file.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context means an Activity passed in is not held by the
            // process-wide instance.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when a new file is first opened, and again from onUpgrade and prepareDatabase. Each
        // create does nothing for a table that already exists.
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    /**
     * Version 1 is the only schema so far; a newer version only adds tables, which onCreate
     * creates when they are missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // "create table if not exists" leaves an existing table exactly as it is, so only whole
        // new tables appear this way.
        onCreate(db);
    }

    /**
     * Makes sure every table exists before a write that may run first after a data wipe.
     */
    public void prepareDatabase() {
        // getWritableDatabase opens the database first, and on a fresh file runs onCreate itself.
        // onCreate may then run twice here; the second pass changes nothing.
        onCreate(getWritableDatabase());
    }

    /**
     * The user whose dialogues, blocks and favourites are read when a call names no owner.
     */
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    private String owner() {
        // An owner set explicitly wins over the Parse session. With neither, the result is null,
        // and saveMessages then skips unread counting.
        if (ownerId != null) return ownerId;
        ParseUser user = ParseUser.getCurrentUser();
        return user != null ? user.getObjectId() : null;
    }

    /* ---------------------------------------------------------------------------------------
       dialogues
       --------------------------------------------------------------------------------------- */

    /**
     * The stored rows of one dialogue; all owners' rows when owner is null.
     */
    public List<SDialogue> getDialogues(String dialogueId, String owner) {
        if (owner == null) {
            return queryDialogues("dialogueId = ?", new String[]{dialogueId}, null);
        }
        return queryDialogues("dialogueId = ? and userId = ?", new String[]{dialogueId, owner}, null);
    }

    /**
     * The owner's dialogues, newest first: the top chats when topChats is set, otherwise the
     * owner's own list (everything that is not only a top chat, plus joined ones). joinedOnly
     * keeps only joined dialogues.
     */
    public List<SDialogue> getDialogues(String owner, boolean joinedOnly, boolean topChats) {
        // The non-top list keeps rows whose topChat is 0 or NULL (hence ifnull), plus top chats
        // the owner has joined. A joined top chat therefore shows in both lists.
        String selection = topChats
                ? "userId = ? and topChat = 1"
                : "userId = ? and (ifnull(topChat, 0) = 0 or isJoined = 1)";
        // Narrows either selection. Together with topChats it yields only the joined top chats.
        if (joinedOnly) {
            selection += " and isJoined = 1";
        }
        // Sorted by the client-side update time, stored in milliseconds, newest first.
        return queryDialogues(selection, new String[]{owner}, "updatedAtByClient desc");
    }

    /**
     * Ids of the dialogues the user founded, so moderates.
     */
    public List<String> getUserDialogues(String userId) {
        // Matches only rows where the owner is also the founder, so these are the user's own
        // copies. writeDialogue keeps one row per dialogue and owner, so each id appears once.
        return queryStrings("select dialogueId from dialogues where userId = ? and founderId = ?",
                new String[]{userId, userId});
    }

    /**
     * Private dialogues founded by founderId with guestId as the guest. Hidden ones are left out
     * unless includeHidden is set.
     */
    public List<SDialogue> getPrivateDialogues(String founderId, String guestId, boolean includeHidden) {
        String selection = "private = 1 and founderId = ? and guestId = ?";
        if (!includeHidden) {
            // The subquery matches a hide entry of the same owner as the row. A dialogue that one
            // owner hid still shows through another owner's copy.
            selection += " and not exists (select 1 from hidden_dialogues h where h.userId = dialogues.userId"
                    + " and h.dialogueId = dialogues.dialogueId)";
        }
        return queryDialogues(selection, new String[]{founderId, guestId}, "updatedAtByClient desc");
    }

    /**
     * Ids of the owner's most recently updated dialogues.
     */
    public List<String> getLastDialogueIds(String owner, int count) {
        return queryStrings("select dialogueId from dialogues where userId = ? order by updatedAtByClient desc limit ?",
                new String[]{owner, String.valueOf(count)});
    }

    /**
     * The local row number of the owner's copy of a dialogue; 0 when it is not stored.
     */
    public int getLocalDialogueRef(String dialogueId, String owner) {
        // rowid is SQLite's implicit row number, and automatic rowids start at 1. The 0 that
        // queryInt returns for no row therefore cannot be mistaken for a stored dialogue.
        return queryInt("select rowid from dialogues where dialogueId = ? and userId = ?", new String[]{dialogueId, owner});
    }

    /**
     * The local row number of a private dialogue with that user; 0 when there is none.
     */
    public int getOneToOneDialogueRef(String otherUserId) {
        // Without a limit the cursor holds every match, and queryInt takes the first, which is the
        // most recently updated. Rows of every owner are searched, and the other user may be
        // either founder or guest.
        return queryInt("select rowid from dialogues where private = 1 and (founderId = ? or guestId = ?) "
                + "order by updatedAtByClient desc", new String[]{otherUserId, otherUserId});
    }

    /**
     * Stores the dialogue for the owner, replacing the owner's earlier copy, with its local state.
     */
    public void saveDialogue(SDialogue dialogue, String owner) {
        SQLiteDatabase db = getWritableDatabase();
        // Both rows go in one transaction, so a failure while writing either one leaves neither
        // written.
        db.beginTransaction();
        try {
            writeDialogue(db, dialogue, owner);
            writeState(db, dialogue, owner);
            // Without this mark, endTransaction in the finally block rolls back both writes.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores a list of dialogues for the owner: SDialogue items as they are, Parse "Dialogues"
     * objects converted first. Each gets the top-chat mark; all are marked joined when joined is
     * set, otherwise those the owner had joined keep that mark. The owner's favourites keep their
     * mark; SDialogue items (the v2 list) also store their read state and unread count. Returns
     * the stored dialogues.
     */
    public List<SDialogue> saveDialogues(List items, String owner, boolean topChats, boolean joined) {
        List<SDialogue> saved = new ArrayList<>();
        // A null list writes nothing and returns an empty list.
        if (items == null) return saved;
        // The joined ids are read before any row is rewritten, because writeDialogue deletes the
        // old row that holds the isJoined mark. Favourites come from their own table, which this
        // method does not touch.
        List<String> joinedIds = getJoinedDialogueIds(owner);
        List<String> favourites = getFavouriteDialogueIds(owner);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object item : items) {
                // Items must be Parse objects or SDialogue. Anything else throws
                // ClassCastException, and the whole transaction rolls back.
                SDialogue dialogue = item instanceof ParseObject ? fromParseObject((ParseObject) item) : (SDialogue) item;
                dialogue.setTopChat(topChats ? 1 : 0);
                // Example: with joined false, a dialogue whose stored row had isJoined = 1 keeps
                // it, and one not stored before gets 0.
                dialogue.setJoined(joined || joinedIds.contains(dialogue.getDialogueId()));
                dialogue.setFavorite(favourites.contains(dialogue.getDialogueId()) ? 1 : 0);
                dialogue.setOwnerId(owner);
                writeDialogue(db, dialogue, owner);
                if (!(item instanceof ParseObject)) { // the v2 list carries the owner's unread count
                    // read == 1 is stored as unread 0, and any other value as unread 1.
                    // updateState opens the same writable database on this thread, so this write
                    // joins the open transaction.
                    updateState(dialogue.getDialogueId(), owner, "unread = ?, unreadCount = ?",
                            dialogue.getRead() == 1 ? 0 : 1, dialogue.getUnreadCount());
                }
                saved.add(dialogue);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return saved;
    }

    /**
     * Brings the local state of the given dialogues up to date: read state, favourite mark and
     * blocked partner, as stored for the owner. Hidden dialogues are left out.
     */
    public List<SDialogue> updateDialogues(List dialogues, String owner) {
        List<SDialogue> result = new ArrayList<>();
        if (dialogues == null) return result;
        // The hidden, favourite and blocked id lists are read once up front rather than once per
        // dialogue.
        List<String> hidden = getHiddenDialogueIds(owner);
        List<String> favourites = getFavouriteDialogueIds(owner);
        List<String> blocked = getBlockedUserIds(owner);
        // Items must be SDialogue. They are changed in place, and the same objects are returned.
        for (Object item : dialogues) {
            SDialogue dialogue = (SDialogue) item;
            // Hidden dialogues are dropped from the returned list only; their stored rows stay.
            if (hidden.contains(dialogue.getDialogueId())) continue;
            dialogue.setOwnerId(owner);
            dialogue.setFavorite(favourites.contains(dialogue.getDialogueId()) ? 1 : 0);
            // When the owner has no state row for the dialogue, readState leaves the object's
            // state fields as they were.
            readState(getReadableDatabase(), dialogue, owner);
            dialogue.setBlocked(isPartnerBlocked(dialogue, owner, blocked) ? 1 : 0);
            result.add(dialogue);
        }
        return result;
    }

    public void deleteDialogue(String dialogueId, String owner) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {dialogueId, owner};
        db.delete("dialogues", "dialogueId = ? and userId = ?", args);
        db.delete("dialogue_state", "dialogueId = ? and userId = ?", args);
        db.delete("favourites", "dialogueId = ? and userId = ?", args);
        // Messages are deleted by dialogue id alone, so they go for every owner. The dialogue,
        // state and favourite rows go only for this owner.
        db.delete("messages", "dialogueId = ?", new String[]{dialogueId});
    }

    /**
     * Deletes the owner's listed dialogues of the kind a tab of the list is labelled with: groups,
     * private chats, or all of them; the app's own entries stay.
     */
    public void deleteDialoguesOfType(String label, String owner) {
        // The label is compared with the localized tab titles, so it must be exactly the string of
        // R.string.groups or R.string.privates. Any other label adds no condition and matches both
        // kinds.
        String kind = label.equals(context.getString(R.string.groups)) ? " and private = 0"
                : label.equals(context.getString(R.string.privates)) ? " and private = 1" : "";
        // Uses the same selection as the owner's list in getDialogues (no top chats unless
        // joined), and also skips rows whose systemDialogue is 1.
        for (String dialogueId : queryStrings("select dialogueId from dialogues where userId = ? and ifnull(systemDialogue, 0) = 0"
                + " and (ifnull(topChat, 0) = 0 or isJoined = 1)" + kind, new String[]{owner})) {
            // queryStrings has already closed its cursor and returned a list, so deleting rows
            // inside this loop does not disturb the iteration.
            deleteDialogue(dialogueId, owner);
        }
    }

    /**
     * Drops a chat the other side deleted: every stored copy and its messages.
     */
    public void deleteChat(String dialogueId, String conversationId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {dialogueId};
        db.delete("dialogues", "dialogueId = ?", args);
        db.delete("dialogue_state", "dialogueId = ?", args);
        db.delete("messages", "dialogueId = ?", args);
    }

    /**
     * The owner has left the group: the group, its members and its messages are dropped.
     */
    public void leaveGroup(String dialogueId, String owner) {
        deleteDialogue(dialogueId, owner);
        // The member list is keyed by dialogue and member, not by owner, so it is removed for
        // every owner of the store.
        deleteDialogueUsers(dialogueId);
    }

    public void hideDialogue(String dialogueId, String owner) {
        ContentValues values = new ContentValues();
        values.put("userId", owner);
        values.put("dialogueId", dialogueId);
        // Replace on the (userId, dialogueId) key means hiding a dialogue twice still leaves one
        // row.
        getWritableDatabase().insertWithOnConflict("hidden_dialogues", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<String> getHiddenDialogueIds(String owner) {
        return queryStrings("select dialogueId from hidden_dialogues where userId = ?", new String[]{owner});
    }

    /**
     * Shows every hidden dialogue of the owner again.
     */
    public void restoreChats(String owner) {
        getWritableDatabase().delete("hidden_dialogues", "userId = ?", new String[]{owner});
    }

    /**
     * Hides all of the owner's dialogues.
     */
    public void archiveAllChats(String owner) {
        // Copies every dialogue id the owner has stored into the hide table in one statement.
        // Insert or replace keeps pairs that were already hidden as single rows.
        getWritableDatabase().execSQL("insert or replace into hidden_dialogues (userId, dialogueId) "
                + "select userId, dialogueId from dialogues where userId = ?", new Object[]{owner});
    }

    /**
     * The owner has opened the dialogue: it is seen and open.
     */
    public void touchDialogue(String dialogueId, String owner) {
        // updateState first inserts a state row with column defaults if none exists, so this works
        // even for a dialogue saved without state.
        updateState(dialogueId, owner, "seen = 1, active = 1");
    }

    public void closeDialogue(String dialogueId) {
        // Resolves the owner through owner(), so it relies on setOwnerId or a logged-in Parse
        // user.
        updateState(dialogueId, owner(), "active = 0");
    }

    public void resetUnreadCount(String dialogueId) {
        updateState(dialogueId, owner(), "unreadCount = 0");
    }

    /**
     * Marks the dialogue and its messages read for the owner.
     */
    public void markAsRead(String dialogueId) {
        updateState(dialogueId, owner(), "unread = 0, unreadCount = 0");
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // Message rows carry no owner, so the unread flag of this dialogue's messages is cleared
        // for every owner.
        getWritableDatabase().update("messages", values, "dialogueId = ?", new String[]{dialogueId});
    }

    /* ---------------------------------------------------------------------------------------
       favourites
       --------------------------------------------------------------------------------------- */

    public void addFavourite(String dialogueId, String owner) {
        ContentValues values = new ContentValues();
        values.put("userId", owner);
        values.put("dialogueId", dialogueId);
        SQLiteDatabase db = getWritableDatabase();
        // The favourites table is the record. The favourite column of the dialogue row is a copy
        // used by list reads, set right after this insert. saveDialogues and updateDialogues also
        // set the copy from this table.
        db.insertWithOnConflict("favourites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        setFavouriteMark(db, "dialogueId = ? and userId = ?", new String[]{dialogueId, owner}, 1);
    }

    public void removeFavourite(String dialogueId, String owner) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("favourites", "dialogueId = ? and userId = ?", new String[]{dialogueId, owner});
        setFavouriteMark(db, "dialogueId = ? and userId = ?", new String[]{dialogueId, owner}, 0);
    }

    public void clearFavourites(String owner) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("favourites", "userId = ?", new String[]{owner});
        // Clears the copy on all of the owner's dialogue rows in one update.
        setFavouriteMark(db, "userId = ?", new String[]{owner}, 0);
    }

    public List<String> getFavouriteDialogueIds(String owner) {
        return queryStrings("select dialogueId from favourites where userId = ?", new String[]{owner});
    }

    /**
     * The owner's stored dialogues that are favourites.
     */
    public List<SDialogue> getFavoriteDialogues(String owner) {
        // The owner is bound twice: once for the row and once for the subquery. Favourites of
        // another owner therefore do not count.
        return queryDialogues("userId = ? and dialogueId in (select dialogueId from favourites where userId = ?)",
                new String[]{owner, owner}, "updatedAtByClient desc");
    }

    private void setFavouriteMark(SQLiteDatabase db, String where, String[] args, int mark) {
        ContentValues values = new ContentValues();
        values.put("favourite", mark);
        db.update("dialogues", values, where, args);
    }

    /**
     * Ids of the dialogues the owner has joined.
     */
    public List<String> getJoinedDialogueIds(String owner) {
        // Read from the dialogue rows. A dialogue that is not stored for the owner counts as not
        // joined.
        return queryStrings("select dialogueId from dialogues where userId = ? and isJoined = 1", new String[]{owner});
    }

    /* ---------------------------------------------------------------------------------------
       dialogue members
       --------------------------------------------------------------------------------------- */

    public List<SProfile> getDialogueUsers(String dialogueId) {
        List<SProfile> users = new ArrayList<>();
        // Columns are read by name through str and num, so their order in the table does not
        // matter.
        Cursor c = getReadableDatabase().rawQuery("select * from dialogue_users where dialogueId = ?", new String[]{dialogueId});
        try {
            while (c.moveToNext()) {
                SProfile p = new SProfile();
                p.setObjectId(str(c, "userId"));
                p.setProfileName(str(c, "name"));
                p.setUsername(str(c, "username"));
                p.setAvatar(num(c, "avatar"));
                p.setAge(num(c, "age"));
                // Flags are stored as 0 or 1, and any value other than 1 reads as false.
                p.setFemale(num(c, "female") == 1);
                p.setRating(num(c, "rating"));
                p.setAccessories(split(str(c, "accessories")));
                p.setRole(str(c, "role"));
                p.setIsAdmin(num(c, "isAdmin"));
                p.setVip(num(c, "vip"));
                p.setShowOnline(num(c, "showOnline") == 1);
                users.add(p);
            }
        } finally {
            c.close();
        }
        return users;
    }

    /**
     * users must not be null. Each member is upserted by (dialogueId, userId). Members missing
     * from the list stay until deleteDialogueUsers or removeDialogueUser removes them.
     */
    public void saveDialogueUsers(List<SProfile> users, String dialogueId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (SProfile p : users) {
                ContentValues values = new ContentValues();
                values.put("dialogueId", dialogueId);
                values.put("userId", p.getUserId());
                values.put("name", p.getName());
                values.put("username", p.getUsername());
                values.put("avatar", p.getAvatar());
                values.put("age", p.getAge());
                values.put("female", p.isFemale() ? 1 : 0);
                values.put("rating", p.getRating());
                values.put("accessories", join(p.getAccessories()));
                values.put("role", p.getRole());
                values.put("isAdmin", p.getIsAdmin());
                // The vip column takes getNoble here and is read back with setVip in
                // getDialogueUsers.
                values.put("vip", p.getNoble());
                values.put("showOnline", p.isStatusVisible() ? 1 : 0);
                db.insertWithOnConflict("dialogue_users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteDialogueUsers(String dialogueId) {
        getWritableDatabase().delete("dialogue_users", "dialogueId = ?", new String[]{dialogueId});
    }

    public void removeDialogueUser(String dialogueId, String userId) {
        getWritableDatabase().delete("dialogue_users", "dialogueId = ? and userId = ?", new String[]{dialogueId, userId});
    }

    public List<String> getDialogueMemberIds(String dialogueId) {
        return queryStrings("select userId from dialogue_users where dialogueId = ?", new String[]{dialogueId});
    }

    /* ---------------------------------------------------------------------------------------
       profiles
       --------------------------------------------------------------------------------------- */

    /**
     * The most recently stored profile of the user; null when there is none.
     */
    public SProfile getProfile(String userId) {
        // Profiles are kept per owner, so the same user can have several rows. The one with the
        // latest savedAt wins, whichever owner saved it.
        Cursor c = getReadableDatabase().rawQuery("select * from profiles where userId = ? order by savedAt desc limit 1",
                new String[]{userId});
        try {
            if (!c.moveToFirst()) return null;
            SProfile p = new SProfile();
            p.setObjectId(str(c, "userId"));
            p.setProfileName(str(c, "name"));
            p.setUsername(str(c, "username"));
            p.setAge(num(c, "age"));
            p.setAvatar(num(c, "avatar"));
            p.setPremiumAvatar(num(c, "premiumAvatar"));
            p.setExclusiveAvatar(num(c, "exclusiveAvatar"));
            p.setFemale(num(c, "female") == 1);
            p.setRating(num(c, "rating"));
            p.setMinKarma(num(c, "minKarma"));
            p.setIsAdmin(num(c, "isAdmin"));
            p.setRole(str(c, "role"));
            p.setVip(num(c, "vip"));
            p.setBlessed(num(c, "blessed"));
            p.setLikesFemale(num(c, "likesFemale"));
            p.setLikesMale(num(c, "likesMale"));
            p.setRoses(num(c, "roses"));
            p.setTeddies(num(c, "teddies"));
            p.setHearts(num(c, "hearts"));
            p.setDiamonds(num(c, "diamonds"));
            p.setAntiTokens(num(c, "antiTokens"));
            p.setAccessories(split(str(c, "accessories")));
            p.setShowOnline(num(c, "showOnline") == 1);
            p.setTrusted(num(c, "trusted") == 1);
            // An updatedAt of 0 reads back as null, matching saveProfile, which writes 0 when the
            // profile has no date.
            long updatedAt = c.getLong(c.getColumnIndexOrThrow("updatedAt"));
            p.setUpdatedAt(updatedAt == 0 ? null : new Date(updatedAt));
            p.setAboutMe(str(c, "aboutMe"));
            p.setActivity(num(c, "activity"));
            p.setPosition(str(c, "position"));
            p.setPriority(num(c, "priority"));
            p.setStatus(num(c, "status"));
            p.setUnreadCount(num(c, "unreadCount"));
            p.setVerified(num(c, "verified"));
            p.setFollowerCount(num(c, "followerCount"));
            p.setCustomStatus(str(c, "customStatus"));
            p.setContactStatus(num(c, "contactStatus"));
            return p;
        } finally {
            c.close();
        }
    }

    /**
     * Stores the profile as the owner last saw it, replacing the owner's earlier copy.
     */
    public void saveProfile(SProfile p, String owner) {
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("userId", p.getUserId());
        values.put("name", p.getName());
        values.put("username", p.getUsername());
        values.put("age", p.getAge());
        values.put("avatar", p.getAvatar());
        values.put("premiumAvatar", p.getPremiumAvatar());
        values.put("exclusiveAvatar", p.getExclusiveAvatar());
        values.put("female", p.isFemale() ? 1 : 0);
        values.put("rating", p.getRating());
        values.put("minKarma", p.getMinKarma());
        values.put("isAdmin", p.getIsAdmin());
        values.put("role", p.getRole());
        values.put("vip", p.getNoble());
        values.put("blessed", p.getBlessed());
        values.put("likesFemale", p.getLikesFemale());
        values.put("likesMale", p.getLikesMale());
        values.put("roses", p.getRoseCount());
        values.put("teddies", p.getTeddyCount());
        values.put("hearts", p.getHeartCount());
        values.put("diamonds", p.getDiamondCount());
        values.put("antiTokens", p.getAntiTokens());
        values.put("accessories", join(p.getAccessories()));
        values.put("showOnline", p.isStatusVisible() ? 1 : 0);
        values.put("trusted", p.isTrusted() ? 1 : 0);
        values.put("updatedAt", p.getUpdatedAt() != null ? p.getUpdatedAt().getTime() : 0);
        values.put("aboutMe", p.getAboutMe());
        values.put("activity", p.getActivity());
        values.put("position", p.getPosition());
        values.put("priority", p.getPriority());
        values.put("status", p.getStatus());
        values.put("unreadCount", p.getUnreadCount());
        values.put("verified", p.getVerified());
        values.put("followerCount", p.getFollowerCount());
        values.put("customStatus", p.getCustomStatus());
        values.put("contactStatus", p.getContactStatus());
        // The local save time, which getProfile sorts by to pick the newest copy.
        values.put("savedAt", System.currentTimeMillis());
        // Replace on (owner, userId) keeps one row per owner and user, so saving again overwrites
        // that owner's copy.
        getWritableDatabase().insertWithOnConflict("profiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The accessory codes ("h12", "e3") of the user's stored profile; empty when none is stored.
     */
    public List<String> getUserAccessories(String userId) {
        SProfile p = getProfile(userId);
        return p != null ? p.getAccessories() : new ArrayList<String>();
    }

    /**
     * Stores the logged-in user's own profile from the Parse user record.
     */
    public void updateUser(String userId) {
        ParseUser user = ParseUser.getCurrentUser();
        // Only the logged-in user's own record is at hand here, so any other id is ignored.
        if (user != null && userId.equals(user.getObjectId())) {
            saveProfile(profileOf(user), userId);
        }
    }

    /**
     * Fetches the logged-in user's record from the server and stores the profile. Blocks; run it
     * off the main thread.
     */
    public void loadUserData(String userId) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null || !userId.equals(user.getObjectId())) return;
        try {
            // fetch blocks on the network. On failure the error is printed, and the locally cached
            // user record is stored anyway.
            user.fetch();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        saveProfile(profileOf(user), userId);
    }

    /**
     * Replaces the stored block lists with the server's: who blocked the user (from the user
     * record) and whom the user blocked. Blocks; run it off the main thread.
     */
    public void syncUserData(String userId) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null || !userId.equals(user.getObjectId())) return;
        // getList returns null when the user record has no such list, and replaceBlockedBy then
        // clears the stored list.
        replaceBlockedBy(user.getList("blockedBy"), userId);
        try {
            // A blocking cloud call. Its result is read as a list of maps; items that are not
            // maps, or that have no userId, are skipped.
            Object result = ParseCloud.callFunction("getBlockedUsers", new HashMap<String, Object>());
            List<String> blocked = new ArrayList<>();
            if (result instanceof List) {
                for (Object item : (List) result) {
                    if (item instanceof Map && ((Map) item).get("userId") != null) {
                        blocked.add(String.valueOf(((Map) item).get("userId")));
                    }
                }
            }
            // Reached only when the cloud call succeeds. A failed call leaves the stored blocks
            // unchanged.
            replaceBlockedUsers(blocked, userId);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private SProfile profileOf(ParseUser user) {
        SProfile p = new SProfile();
        p.setObjectId(user.getObjectId());
        p.setUsername(user.getUsername());
        p.setProfileName(user.getString("profileName"));
        p.setAge(user.getInt("age"));
        p.setAvatar(user.getInt("avatar"));
        p.setFemale(user.getBoolean("female"));
        p.setRating(user.getInt("rating"));
        p.setMinKarma(user.getInt("minKarma"));
        // Booleans on the user record become 0 or 1 in the profile.
        p.setIsAdmin(user.getBoolean("isAdmin") ? 1 : 0);
        p.setVip(user.getBoolean("isVIP") ? 1 : 0);
        p.setBlessed(user.getBoolean("blessed") ? 1 : 0);
        p.setAntiTokens(user.getInt("antiTokens"));
        p.setAccessories(user.getList("accessories"));
        p.setAboutMe(user.getString("aboutMe"));
        // A user record without the showOnline field counts as showing online.
        p.setShowOnline(!user.has("showOnline") || user.getBoolean("showOnline"));
        p.setUpdatedAt(user.getUpdatedAt());
        return p;
    }

    /**
     * After a complaint, the reported user's message is shown masked.
     */
    public void markComplained(String userId, String message) {
        ContentValues values = new ContentValues();
        // Masks every stored message of that sender with exactly this text, in all dialogues.
        values.put("text", "*****");
        values.put("flagged", 1);
        getWritableDatabase().update("messages", values, "senderId = ? and text = ?", new String[]{userId, message});
    }

    /* ---------------------------------------------------------------------------------------
       messages
       --------------------------------------------------------------------------------------- */

    /**
     * Stores one message and, when it belongs to a dialogue the owner is not looking at, counts
     * it as unread there.
     */
    public void saveMessage(Message message, Context context) {
        List<Message> list = new ArrayList<>();
        list.add(message);
        // A message already read is stored without unread counting, so saving it does not touch
        // the dialogue's state.
        saveMessages(list, !message.isRead());
    }

    /**
     * Stores the messages. A message already stored under its message id, or under its dummy id
     * while it was pending, is updated in place; others are added. With markUnread, each new
     * message raises the unread count of its dialogue unless the dialogue is open.
     */
    public void saveMessages(List messages, boolean markUnread) {
        SQLiteDatabase db = getWritableDatabase();
        // The owner is needed only for unread counting. If it resolves to null, new messages are
        // still stored but counted nowhere.
        String owner = markUnread ? owner() : null;
        db.beginTransaction();
        try {
            for (Object item : messages) {
                Message m = (Message) item;
                ContentValues values = messageValues(m);
                values.put("unread", markUnread ? 1 : 0);
                // a copy without media bytes keeps the bytes already stored for the message
                if (m.getMediaBytes() == null) values.remove("mediaBytes");
                int updated = 0;
                // Example: a sent message is stored pending under dummy id d. The copy that
                // carries both d and server id m is matched here by d, which sets m and pending 0.
                // A later copy with only m is matched below by m, and dropping dummyId from its
                // values keeps d on the row.
                if (m.getDummyId() != null) {
                    updated = db.update("messages", values, "dummyId = ?", new String[]{m.getDummyId()});
                }
                // Tried only when no row matched the dummy id, or the message has none.
                if (updated == 0 && m.getMessageId() != null) {
                    // a copy without one (the server's echo) keeps the dummy id of the pending row it became
                    if (m.getDummyId() == null) values.remove("dummyId");
                    updated = db.update("messages", values, "messageId = ?", new String[]{m.getMessageId()});
                }
                // Only newly inserted messages are counted, so updating a known message does not
                // raise the unread count again.
                if (updated == 0) {
                    db.insert("messages", null, values);
                    if (markUnread && owner != null && m.getDialogueId() != null) {
                        // Runs inside the open transaction on the same database. A rollback
                        // therefore undoes the count along with the insert.
                        countUnread(db, m.getDialogueId(), owner);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps a message that is being sent as a pending row, under a new dummy id that its server
     * copy will carry. Returns the dummy id.
     */
    public String saveDummyMessage(ParseObject parseObject, List messages, Activity activity) {
        // A random UUID, so the pending rows of different sends cannot share an id.
        String dummyId = UUID.randomUUID().toString();
        // The object being sent may have no createdAt yet, in which case the current time is used.
        Date createdAt = parseObject.getDate("createdAt");
        // Receiver, sender, text and dialogue come from the "receiver", "senderId", "message" and
        // "dialogue" fields. The message id stays null until the server copy arrives.
        Message m = new Message(parseObject.getString("receiver"), parseObject.getString("senderId"),
                parseObject.getString("message"), parseObject.getString("dialogue"),
                createdAt != null ? createdAt : new Date(), null, null);
        m.setDummyId(dummyId);
        m.setAvatar(parseObject.getInt("avatar"));
        m.setBlessed(parseObject.getBoolean("blessed") ? 1 : 0);
        m.setAccessories(parseObject.getList("accessories"));
        ContentValues values = messageValues(m);
        values.put("pending", 1);
        // Inserted directly, without the dummy-id matching of saveMessages and without unread
        // counting.
        getWritableDatabase().insert("messages", null, values);
        return dummyId;
    }

    /**
     * Drops the rows of messages still waiting for the server.
     */
    public void removePendingMessages() {
        // Removes pending rows of every dialogue and every owner.
        getWritableDatabase().delete("messages", "pending = 1", null);
    }

    /**
     * Makes the message the last one of its dialogue for the owner.
     */
    public void updateLastMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("lastmessage", message.getText());
        // Without a creation time only the text changes, and the dialogue keeps its place in lists
        // sorted by updatedAtByClient.
        if (message.getCreatedAt() != null) {
            values.put("updatedAtByClient", message.getCreatedAt().getTime());
        }
        // Only the row of owner() is updated. Other owners' copies of the dialogue keep their last
        // message.
        getWritableDatabase().update("dialogues", values, "dialogueId = ? and userId = ?",
                new String[]{message.getDialogueId(), owner()});
    }

    /**
     * The newest count messages of the dialogue, oldest first.
     */
    public List<Message> getRecentMessages(String dialogueId, int count) {
        // Takes the newest count rows by sorting in descending order with a limit, then reverses
        // them in the loop below. Example: for messages at times 1 to 10 and a count of 3, the
        // query returns 10, 9, 8 and the result is 8, 9, 10.
        List<Message> newestFirst = queryMessages("dialogueId = ?", new String[]{dialogueId},
                "createdAt desc", String.valueOf(count));
        List<Message> result = new ArrayList<>();
        for (int i = newestFirst.size() - 1; i >= 0; i--) {
            result.add(newestFirst.get(i));
        }
        return result;
    }

    /**
     * The stored message with this server id (or, while it is pending, this temporary id); null
     * when there is none.
     */
    public Message getMessage(String messageId) {
        // One id is matched against both columns, so a pending message can be found by its dummy
        // id before its server id is known. The limit keeps only the first match.
        List<Message> found = queryMessages("messageId = ? or dummyId = ?", new String[]{messageId, messageId},
                null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Every message the user sent, oldest first.
     */
    public List<Message> getUserMessages(String userId) {
        return queryMessages("senderId = ?", new String[]{userId}, "createdAt asc", null);
    }

    /**
     * The time of the newest message of the dialogue that the server has; null when none is
     * stored.
     */
    public Date getLastMessageDate(String dialogueId) {
        // Rows without a message id, such as pending ones, are left out, so the date is that of
        // the newest message with a server id.
        Cursor c = getReadableDatabase().rawQuery("select max(createdAt) from messages where dialogueId = ? "
                + "and messageId is not null", new String[]{dialogueId});
        try {
            // max over no rows still returns one row holding NULL. That is why NULL is checked,
            // not only whether a row exists.
            if (c.moveToFirst() && !c.isNull(0)) return new Date(c.getLong(0));
            return null;
        } finally {
            c.close();
        }
    }

    public void removeMessages(String dialogueId, List messageIds) {
        SQLiteDatabase db = getWritableDatabase();
        for (Object id : messageIds) {
            // One delete per id. Each id is turned into text with String.valueOf, so the list may
            // hold any object type.
            db.delete("messages", "dialogueId = ? and messageId = ?", new String[]{dialogueId, String.valueOf(id)});
        }
    }

    public void removeMessagesFrom(String senderId) {
        getWritableDatabase().delete("messages", "senderId = ?", new String[]{senderId});
    }

    /**
     * Records that likerId loved the message, with its new total.
     */
    public void saveMessageLikes(String messageId, String dialogueId, String likerId, int likes, Context context) {
        // Reads every stored row with this message id to get its lovers. The update below touches
        // only rows in the given dialogue.
        List<Message> stored = queryMessages("messageId = ?", new String[]{messageId}, null, null);
        for (Message m : stored) {
            List<String> lovers = new ArrayList<>(m.getLovers());
            // The liker is added at most once, and likes is stored as given rather than counted
            // from the list. Example: lovers [a], liker a and likes 3 leave lovers [a] and loves
            // 3.
            if (!lovers.contains(likerId)) lovers.add(likerId);
            ContentValues values = new ContentValues();
            values.put("loves", likes);
            values.put("lovers", join(lovers));
            // loved marks that the user from owner() is among the likers. Another liker leaves the
            // mark as it was.
            if (likerId.equals(owner())) values.put("loved", 1);
            getWritableDatabase().update("messages", values, "messageId = ? and dialogueId = ?",
                    new String[]{messageId, dialogueId});
        }
    }

    /**
     * Ids of the photo and video messages in the list whose media is not stored yet.
     */
    public List<String> getMissingPhotoIds(List messages, String dialogueId) {
        List<String> missing = new ArrayList<>();
        for (Object item : messages) {
            Message m = (Message) item;
            // Only messages with a server id whose text starts with [photo] or [video] are
            // checked.
            if (m.getMessageId() == null || m.getText() == null || !(m.getText().startsWith("[photo]") || m.getText().startsWith("[video]"))) continue;
            // Runs one count query per message. A stored row without media bytes counts as
            // missing, and so does a message not stored at all.
            int stored = queryInt("select count(*) from messages where messageId = ? and dialogueId = ? and mediaBytes is not null",
                    new String[]{m.getMessageId(), dialogueId});
            if (stored == 0) missing.add(m.getMessageId());
        }
        return missing;
    }

    /**
     * Drops messages older than the kept period and pending rows that never got an answer.
     */
    public void cleanUp() {
        long now = System.currentTimeMillis();
        // Example: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That is past the int range, and
        // the long constant keeps the whole product in long arithmetic.
        long oldest = now - KEEP_MESSAGES_DAYS * 24 * 60 * 60 * 1000L;
        // 60 minutes × 60,000 ms = 3,600,000 ms before now.
        long oldestPending = now - KEEP_PENDING_MINUTES * 60 * 1000L;
        SQLiteDatabase db = getWritableDatabase();
        // createdAt holds milliseconds, the same unit messageValues writes.
        db.delete("messages", "createdAt < ?", new String[]{String.valueOf(oldest)});
        // Catches pending rows that are over an hour old but younger than the message cut-off
        // above.
        db.delete("messages", "pending = 1 and createdAt < ?", new String[]{String.valueOf(oldestPending)});
    }

    /**
     * Frees the space of stored photos of the owner's dialogues; they are fetched again when shown.
     */
    public void clearRecentPhotos(String owner) {
        ContentValues values = new ContentValues();
        // Only the bytes are cleared. mediaUrl, mediaPath and mediaKey stay on the row.
        values.putNull("mediaBytes");
        // Limited to dialogues stored for the owner. Message rows have no owner, so a dialogue
        // that another owner also stores loses the bytes for both.
        getWritableDatabase().update("messages", values,
                "mediaBytes is not null and dialogueId in (select dialogueId from dialogues where userId = ?)", new String[]{owner});
    }

    /* ---------------------------------------------------------------------------------------
       blocks and allowed photo senders
       --------------------------------------------------------------------------------------- */

    /**
     * A block the server knows of.
     */
    public void addBlockedUser(String userId, String owner) {
        putBlock(userId, owner, 0);
    }

    public void removeBlockedUser(String userId, String owner) {
        // Removes the block whether it is known to the server or kept only locally.
        getWritableDatabase().delete("blocks", "userId = ? and blockedId = ?", new String[]{owner, userId});
    }

    /**
     * A block kept only on this device; replacing the server's list keeps it.
     */
    public void insertBlockLocal(String userId, String owner) {
        putBlock(userId, owner, 1);
    }

    public void deleteBlockLocal(String userId, String owner) {
        // Removes only a local block. A server-known row for the same pair stays.
        getWritableDatabase().delete("blocks", "userId = ? and blockedId = ? and local = 1", new String[]{owner, userId});
    }

    private void putBlock(String userId, String owner, int local) {
        ContentValues values = new ContentValues();
        values.put("userId", owner);
        values.put("blockedId", userId);
        values.put("local", local);
        // Replace on (userId, blockedId): adding a block that already exists changes its local
        // mark to the new value.
        getWritableDatabase().insertWithOnConflict("blocks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Everyone the owner has blocked, on the server or only here.
     */
    public List<String> getBlockedUserIds(String owner) {
        return queryStrings("select blockedId from blocks where userId = ?", new String[]{owner});
    }

    /**
     * Replaces the server-known blocks of the owner; blocks kept only here stay.
     */
    public void replaceBlockedUsers(List<String> userIds, String owner) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes only the server-known rows (local = 0) before the new list is inserted.
            db.delete("blocks", "userId = ? and local = 0", new String[]{owner});
            for (String userId : userIds) {
                ContentValues values = new ContentValues();
                values.put("userId", owner);
                values.put("blockedId", userId);
                values.put("local", 0);
                // Ignore on conflict keeps an existing local block of the same user as local, so
                // the next replace keeps it too.
                db.insertWithOnConflict("blocks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the list of users who blocked the owner; null clears it.
     */
    public void replaceBlockedBy(List<String> userIds, String owner) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("blocked_by", "userId = ?", new String[]{owner});
            if (userIds != null) {
                for (String userId : userIds) {
                    ContentValues values = new ContentValues();
                    values.put("userId", owner);
                    values.put("blockerId", userId);
                    // Replace means duplicate ids in the list collapse into one row.
                    db.insertWithOnConflict("blocked_by", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<String> getBlockedBy(String owner) {
        return queryStrings("select blockerId from blocked_by where userId = ?", new String[]{owner});
    }

    /**
     * The owner lets this user's photos show.
     */
    public void addAllowedUser(String userId, String owner) {
        ContentValues values = new ContentValues();
        values.put("userId", owner);
        values.put("allowedId", userId);
        getWritableDatabase().insertWithOnConflict("allowed_users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<String> getAllowedUsers(String owner) {
        return queryStrings("select allowedId from allowed_users where userId = ?", new String[]{owner});
    }

    /* ---------------------------------------------------------------------------------------
       notifications
       --------------------------------------------------------------------------------------- */

    public void insertNotification(NotificationObject notification) {
        ContentValues values = new ContentValues();
        values.put("dialogueId", notification.getDialogueId());
        values.put("title", notification.getTitle());
        values.put("text", notification.getText());
        values.put("color", notification.getColor());
        values.put("time", notification.getTime());
        // The notifications table has no key, so every call adds a line, duplicates included.
        getWritableDatabase().insert("notifications", null, values);
    }

    /**
     * The notification lines shown for the dialogue, oldest first.
     */
    public List<NotificationObject> getNotificationObjects(String dialogueId) {
        List<NotificationObject> result = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("select * from notifications where dialogueId = ? order by time asc",
                new String[]{dialogueId});
        try {
            while (c.moveToNext()) {
                result.add(new NotificationObject(str(c, "title"), str(c, "text"), str(c, "dialogueId"),
                        num(c, "color"), c.getLong(c.getColumnIndexOrThrow("time"))));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * The dialogue's notification was dismissed or its chat opened: its lines start over.
     */
    public void clearDialogueNotifications(String dialogueId) {
        getWritableDatabase().delete("notifications", "dialogueId = ?", new String[]{dialogueId});
    }

    /* ---------------------------------------------------------------------------------------
       purchases, prices, stickers, contacts
       --------------------------------------------------------------------------------------- */

    /**
     * Keeps a paid purchase until the server has credited it. Returns the row number, or -1 when
     * it could not be stored.
     */
    public long saveGift(Gift gift) {
        ContentValues values = new ContentValues();
        values.put("orderId", gift.getOrderId());
        values.put("product", gift.getProduct());
        values.put("name", gift.getName());
        values.put("price", gift.getPrice());
        values.put("receiptData", gift.getReceiptData());
        values.put("purchased", gift.getPurchased());
        return getWritableDatabase().insert("gifts", null, values);
    }

    public void deleteGift(Gift gift) {
        // Deletes every row with this order id, so a purchase saved twice is removed in one call.
        getWritableDatabase().delete("gifts", "orderId = ?", new String[]{gift.getOrderId()});
    }

    /**
     * The kept purchases, newest first.
     */
    public List<Gift> getGifts() {
        List<Gift> gifts = new ArrayList<>();
        // rowid desc orders by insertion, newest first, since rows here are only inserted and
        // deleted. Columns are read by position, and the Gift arguments follow the order of this
        // select.
        Cursor c = getReadableDatabase().rawQuery("select product, name, price, orderId, receiptData, purchased "
                + "from gifts order by rowid desc", null);
        try {
            while (c.moveToNext()) {
                gifts.add(new Gift(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getInt(5)));
            }
        } finally {
            c.close();
        }
        return gifts;
    }

    /**
     * The kept purchases as text for the support report, one per line:
     * "product|orderId|purchase token"; empty when there are none.
     */
    public String getReceipts() {
        StringBuilder receipts = new StringBuilder();
        Cursor c = getReadableDatabase().rawQuery("select product, orderId, receiptData from gifts", null);
        try {
            while (c.moveToNext()) {
                // A newline goes before every record except the first, so there is no trailing
                // one. Example: two rows give "p1|o1|t1\np2|o2|t2".
                if (receipts.length() > 0) receipts.append('\n');
                receipts.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2));
            }
        } finally {
            c.close();
        }
        return receipts.toString();
    }

    /**
     * Stores the store's prices of one product type ("inapp" or "subs"), replacing earlier ones.
     */
    public void savePrices(List<PriceObject> prices, String type) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (PriceObject price : prices) {
                ContentValues values = new ContentValues();
                values.put("productId", price.getProductId());
                values.put("type", type);
                values.put("priceText", price.getPriceText());
                values.put("title", price.getTitle());
                values.put("currencyCode", price.getCurrencyCode());
                values.put("priceMicros", price.getPriceMicros());
                // Replace on (productId, type) overwrites the listed products. Products missing
                // from the list keep their old rows.
                db.insertWithOnConflict("prices", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<PriceObject> getPrices(String type) {
        List<PriceObject> prices = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("select * from prices where type = ?", new String[]{type});
        try {
            while (c.moveToNext()) {
                PriceObject price = new PriceObject(str(c, "productId"), str(c, "priceText"));
                price.setTitle(str(c, "title"));
                price.setCurrencyCode(str(c, "currencyCode"));
                price.setPriceMicros(c.getLong(c.getColumnIndexOrThrow("priceMicros")));
                prices.add(price);
            }
        } finally {
            c.close();
        }
        return prices;
    }

    /**
     * The stored image of a sticker; null when it is not stored.
     */
    public byte[] getStickerImage(String name) {
        Cursor c = getReadableDatabase().rawQuery("select image from sticker_images where name = ?", new String[]{name});
        try {
            // name is the key, so there is at most one blob; null when the sticker is not stored.
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    public void addContact(String owner, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("name", name);
        values.put("number", number);
        // The contacts table has no key, so the same name and number added twice is stored twice.
        // clearContacts removes all rows of an owner.
        getWritableDatabase().insert("contacts", null, values);
    }

    public void clearContacts(String owner) {
        getWritableDatabase().delete("contacts", "owner = ?", new String[]{owner});
    }

    /**
     * Empties every table.
     */
    public void clearAllData() {
        SQLiteDatabase db = getWritableDatabase();
        // Table names come from sqlite_master, so tables created later are emptied too. SQLite's
        // own tables and android_metadata, which holds the database locale, are skipped.
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite_%' "
                + "and name != 'android_metadata'", null);
        List<String> tables = new ArrayList<>();
        try {
            while (c.moveToNext()) tables.add(c.getString(0));
        } finally {
            // The names are collected and the cursor closed before deleting, so no query over
            // sqlite_master is open while tables change.
            c.close();
        }
        for (String table : tables) {
            // Only rows are deleted; the tables and their schema stay.
            db.delete(table, null, null);
        }
    }

    /* ---------------------------------------------------------------------------------------
       start of a session
       --------------------------------------------------------------------------------------- */

    /**
     * Makes the logged-in user the owner of the store and has the dialogue list fetched.
     */
    public void setupChats(Activity activity) {
        // The tables exist before anything is written to them.
        prepareDatabase();
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            // Without a logged-in Parse user, the owner stays as it was.
            setOwnerId(user.getObjectId());
        }
        // This call only sends the broadcast. The fetch happens wherever the broadcast is
        // received.
        syncDialogues(activity);
    }

    /**
     * Asks the dialogue list to fetch the owner's dialogues from the server and store them.
     */
    public void syncDialogues(Activity activity) {
        Intent intent = new Intent("chat.anti.DIAL_UPDATE");
        // On releases newer than Android 13 (TIRAMISU), the intent is limited to the app's own
        // package. On older releases it goes out without a package.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("chat.anti");
        }
        activity.sendBroadcast(intent);
    }

    /* ---------------------------------------------------------------------------------------
       rows
       --------------------------------------------------------------------------------------- */

    private void writeDialogue(SQLiteDatabase db, SDialogue d, String owner) {
        ContentValues values = new ContentValues();
        values.put("userId", owner);
        values.put("dialogueId", d.getDialogueId());
        // Lists are stored comma-joined. A null or empty list becomes NULL, which split reads back
        // as an empty list.
        values.put("founderAccs", join(d.getLeftAccessories()));
        values.put("guestAccs", join(d.getRightAccessories()));
        values.put("favourite", d.getFavorite());
        values.put("spguest", d.getGuestSuper());
        values.put("spfounder", d.getFounderSuper());
        // A missing last message is stored as an empty string. A missing guestId is stored as
        // "none", the column's default.
        values.put("lastmessage", d.getLastMessage() != null ? d.getLastMessage() : "");
        values.put("guestname", d.getTitle());
        values.put("guestId", d.getGuestId() != null ? d.getGuestId() : "none");
        values.put("founderId", d.getFounderId() != null ? d.getFounderId() : "");
        // A missing date is stored as 0, which toDialogue reads back as the epoch, not null.
        values.put("updatedAtByClient", d.getDate() != null ? d.getDate().getTime() : 0);
        values.put("createdAt", d.getCreatedAt() != null ? d.getCreatedAt().getTime() : 0);
        values.put("messagecount", d.getMessageCount());
        values.put("groupadmins", join(d.getAdminIds()));
        values.put("foundername", d.getFounderName());
        values.put("private", d.getPrivateChat());
        values.put("public", d.getPublicFlag());
        values.put("guestAvatar", d.getRightAccessoryCount());
        values.put("founderAvatar", d.getLeftAccessoryCount());
        values.put("systemDialogue", d.getSystem());
        values.put("flags", d.getFlags());
        values.put("humanLink", d.getHumanLink() != null ? d.getHumanLink() : "");
        values.put("topChat", d.getTopChat());
        values.put("isJoined", d.isJoined() ? 1 : 0);
        values.put("lastMessageIsSuper", d.getLastMessageIsSuper());
        // A dialogue from the server carries no sub-type: the stored one (the user's accept) stays.
        List<String> subType = d.getSubType() != null ? Collections.singletonList(d.getSubType().name())
                : queryStrings("select subType from dialogues where dialogueId = ? and userId = ?", new String[]{d.getDialogueId(), owner});
        // Stored as the enum constant's name, or NULL when neither the dialogue nor its stored row
        // has a sub-type.
        values.put("subType", subType.isEmpty() ? null : subType.get(0));
        // One row per dialogue and owner, with the newest values.
        db.delete("dialogues", "dialogueId = ? and userId = ?", new String[]{d.getDialogueId(), owner});
        // Inserted after the delete above. The stored subType had to be read before that delete,
        // which is why its query runs first.
        db.insert("dialogues", null, values);
    }

    private void writeState(SQLiteDatabase db, SDialogue d, String owner) {
        ContentValues values = new ContentValues();
        values.put("userId", owner);
        values.put("dialogueId", d.getDialogueId());
        // read 1 becomes unread 0, and any other value unread 1; readState maps it back the same
        // way.
        values.put("unread", d.getRead() == 1 ? 0 : 1);
        values.put("unreadCount", d.getUnreadCount());
        values.put("seen", d.getSeen());
        values.put("active", d.getActive());
        values.put("founderStatus", d.getFounderStatus());
        values.put("guestStatus", d.getGuestStatus());
        // Replace on (userId, dialogueId) writes every state column, overwriting an earlier unread
        // count and the open mark.
        db.insertWithOnConflict("dialogue_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Sets the owner's state of the dialogue by assignments, whose ? take values in order. */
    private void updateState(String dialogueId, String owner, String assignments, Object... values) {
        SQLiteDatabase db = getWritableDatabase();
        // Makes sure a row with column defaults exists, so the update below has a row to change.
        db.execSQL("insert or ignore into dialogue_state (userId, dialogueId) values (?, ?)", new Object[]{owner, dialogueId});
        // The caller's values fill the ? marks in assignments, then owner and dialogue id fill the
        // where clause. Example: "unread = ?, unreadCount = ?" with values (0, 5) gives args (0,
        // 5, owner, dialogueId).
        Object[] args = Arrays.copyOf(values, values.length + 2);
        args[values.length] = owner;
        args[values.length + 1] = dialogueId;
        // assignments is pasted into the SQL text. It must be fixed SQL from this class, with a ?
        // for every value.
        db.execSQL("update dialogue_state set " + assignments + " where userId = ? and dialogueId = ?", args);
    }

    private void countUnread(SQLiteDatabase db, String dialogueId, String owner) {
        db.execSQL("insert or ignore into dialogue_state (userId, dialogueId) values (?, ?)", new Object[]{owner, dialogueId});
        // Only a dialogue that is not open (active = 0) is counted. Example: unreadCount 2 becomes
        // 3 and unread becomes 1; with active 1 nothing changes.
        db.execSQL("update dialogue_state set unread = 1, unreadCount = unreadCount + 1 "
                + "where userId = ? and dialogueId = ? and active = 0", new Object[]{owner, dialogueId});
    }

    private void readState(SQLiteDatabase db, SDialogue d, String owner) {
        Cursor c = db.rawQuery("select * from dialogue_state where userId = ? and dialogueId = ?",
                new String[]{owner, d.getDialogueId()});
        try {
            if (c.moveToFirst()) {
                d.setUnreadCount(num(c, "unreadCount"));
                // Reverse of writeState: unread 1 gives read 0, and anything else read 1.
                d.setRead(num(c, "unread") == 1 ? 0 : 1);
                d.setSeen(num(c, "seen"));
                d.setActive(num(c, "active"));
                d.setFounderStatus(num(c, "founderStatus"));
                d.setGuestStatus(num(c, "guestStatus"));
            }
        } finally {
            c.close();
        }
    }

    private boolean isPartnerBlocked(SDialogue d, String owner, List<String> blocked) {
        // Only private chats have a single partner, so a group is not marked blocked.
        if (d.getPrivateChat() != 1) return false;
        // The partner is the guest when the owner founded the dialogue, otherwise the founder.
        // Example: owner u, founder u, guest v gives partner v; owner v gives u.
        String partner = owner != null && owner.equals(d.getFounderId()) ? d.getGuestId() : d.getFounderId();
        return partner != null && blocked.contains(partner);
    }

    private List<SDialogue> queryDialogues(String selection, String[] args, String orderBy) {
        List<SDialogue> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("dialogues", null, selection, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                result.add(toDialogue(c));
            }
        } finally {
            c.close();
        }
        // State and blocked marks are read after the cursor is closed. This takes one state query
        // and one block list per dialogue, each for that row's own owner.
        for (SDialogue d : result) {
            readState(db, d, d.getOwnerId());
            d.setBlocked(isPartnerBlocked(d, d.getOwnerId(), getBlockedUserIds(d.getOwnerId())) ? 1 : 0);
        }
        return result;
    }

    private SDialogue toDialogue(Cursor c) {
        // Dates are rebuilt from their millisecond columns, and a stored 0 gives the epoch. The
        // message count is read as a long.
        SDialogue d = new SDialogue(str(c, "dialogueId"), str(c, "founderId"), str(c, "guestId"), str(c, "lastmessage"),
                str(c, "guestname"), num(c, "systemDialogue") == 1, true, new Date(c.getLong(c.getColumnIndexOrThrow("updatedAtByClient"))),
                str(c, "foundername"), new Date(c.getLong(c.getColumnIndexOrThrow("createdAt"))),
                c.getLong(c.getColumnIndexOrThrow("messagecount")), 0);
        d.setOwnerId(str(c, "userId"));
        d.setLeftAccessories(split(str(c, "founderAccs")));
        d.setRightAccessories(split(str(c, "guestAccs")));
        d.setFavorite(num(c, "favourite"));
        d.setGuestSuper(num(c, "spguest"));
        d.setFounderSuper(num(c, "spfounder"));
        d.setAdminIds(split(str(c, "groupadmins")));
        d.setPrivateChat(num(c, "private"));
        d.setPublicFlag(num(c, "public"));
        d.setRightAccessoryCount(num(c, "guestAvatar"));
        d.setLeftAccessoryCount(num(c, "founderAvatar"));
        d.setIsLocal(num(c, "systemDialogue"));
        d.setFlags(num(c, "flags"));
        d.setHumanLink(str(c, "humanLink"));
        d.setTopChat(num(c, "topChat"));
        d.setJoined(num(c, "isJoined") == 1);
        d.setLastMessageIsSuper(num(c, "lastMessageIsSuper"));
        // A stored name that is not a DialogueSubType constant makes valueOf throw
        // IllegalArgumentException. Renaming a constant affects rows written before.
        if (str(c, "subType") != null) d.setSubType(DialogueSubType.valueOf(str(c, "subType")));
        return d;
    }

    /**
     * A dialogue of the Parse "Dialogues" class, as the cloud functions return it.
     */
    private SDialogue fromParseObject(ParseObject o) {
        // The update time falls back from the client field to Parse's updatedAt and then to now.
        // The creation time falls back to that update time.
        Date updated = o.getDate("updatedAtByClient");
        if (updated == null) updated = o.getUpdatedAt();
        if (updated == null) updated = new Date();
        Date created = o.getCreatedAt() != null ? o.getCreatedAt() : updated;
        SDialogue d = new SDialogue(o.getObjectId(), o.getString("founderId"), o.getString("guestId"),
                o.getString("lastmessage"), o.getString("guestname"), false, true, updated,
                o.getString("foundername"), created, 0L, 0);
        // private and public may arrive as booleans or as numbers, and flag maps both to 0 or 1.
        d.setPrivateChat(flag(o.get("private")));
        d.setPublicFlag(flag(o.get("public")));
        d.setRightAccessoryCount(o.getInt("guestAvatar"));
        d.setLeftAccessoryCount(o.getInt("founderAvatar"));
        d.setAdminIds(o.getList("groupAdmins"));
        d.setHumanLink(o.getString("humanLink"));
        int flags = o.getInt("flags");
        // secret adds the FLAG_SECRET bit to the flags already present. OR-ing a bit that is
        // already set changes nothing.
        if (flag(o.get("secret")) == 1) flags |= SDialogue.FLAG_SECRET;
        d.setFlags(flags);
        d.setAcceptRandoms(flag(o.get("acceptRandoms")));
        return d;
    }

    /**
     * true and nonzero numbers give 1; false, 0, null and any other type give 0. Example: 2 gives
     * 1, while the string "1" gives 0.
     */
    private static int flag(Object value) {
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof Number) return ((Number) value).intValue() != 0 ? 1 : 0;
        return 0;
    }

    private ContentValues messageValues(Message m) {
        ContentValues values = new ContentValues();
        values.put("messageId", m.getMessageId());
        values.put("dummyId", m.getDummyId());
        values.put("dialogueId", m.getDialogueId());
        values.put("senderId", m.getSenderId());
        values.put("receiverId", m.getReceiverId());
        values.put("text", m.getText());
        // A message without a time is stored with the current time, which cleanUp and the sort
        // order then use.
        values.put("createdAt", m.getCreatedAt() != null ? m.getCreatedAt().getTime() : System.currentTimeMillis());
        // Null bytes would be written as NULL. saveMessages removes this key in that case, so
        // bytes already stored stay.
        values.put("mediaBytes", m.getMediaBytes());
        values.put("mediaUrl", m.getPhotoUrl());
        values.put("mediaPath", m.getMediaPath());
        values.put("mediaKey", m.getMediaKey());
        values.put("senderName", m.getSenderName());
        values.put("avatar", m.getAvatar());
        values.put("blessed", m.isBlessed() ? 1 : 0);
        values.put("accessories", join(m.getAccessories()));
        values.put("senderAccessories", m.getSenderAccessories());
        values.put("receiverAccessories", m.getReceiverAccessories());
        values.put("color", m.getColor());
        values.put("sFlag", m.getSFlag() ? 1 : 0);
        values.put("highlighted", m.isHighlighted() ? 1 : 0);
        values.put("systemMessage", m.isServiceMessage() ? 1 : 0);
        values.put("gift", m.isGift() ? 1 : 0);
        values.put("type", m.getType());
        values.put("status", m.getStatus());
        values.put("readState", m.getReadState());
        values.put("error", m.getError());
        values.put("loved", m.isLoved() ? 1 : 0);
        values.put("loves", m.getLoves());
        values.put("lovers", join(m.getLovers()));
        values.put("flagged", m.isFlagged() ? 1 : 0);
        values.put("hidden", m.isHidden() ? 1 : 0);
        values.put("admin", m.isAdmin() ? 1 : 0);
        values.put("dialogueMember", m.isDialogueMember() ? 1 : 0);
        // Pending means a dummy id but no server id yet. A later save that brings the message id
        // clears the mark.
        values.put("pending", m.getMessageId() == null && m.getDummyId() != null ? 1 : 0);
        return values;
    }

    private List<Message> queryMessages(String selection, String[] args, String orderBy, String limit) {
        List<Message> result = new ArrayList<>();
        Cursor c = getReadableDatabase().query("messages", null, selection, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                // The blob is checked with isNull, so a missing one becomes null in the Message.
                int blob = c.getColumnIndexOrThrow("mediaBytes");
                Message m = new Message(str(c, "receiverId"), str(c, "senderId"), str(c, "text"), str(c, "dialogueId"),
                        new Date(c.getLong(c.getColumnIndexOrThrow("createdAt"))), c.isNull(blob) ? null : c.getBlob(blob),
                        str(c, "messageId"));
                m.setDummyId(str(c, "dummyId"));
                m.setMediaUrl(str(c, "mediaUrl"));
                m.setMediaPath(str(c, "mediaPath"));
                m.setMediaKey(str(c, "mediaKey"));
                m.setSenderName(str(c, "senderName"));
                m.setAvatar(num(c, "avatar"));
                m.setBlessed(num(c, "blessed"));
                m.setAccessories(split(str(c, "accessories")));
                m.setSenderAccessories(str(c, "senderAccessories"));
                m.setReceiverAccessories(str(c, "receiverAccessories"));
                m.setColor(num(c, "color"));
                m.setSFlag(num(c, "sFlag") == 1);
                m.setHighlighted(num(c, "highlighted") == 1);
                m.setSystemMessage(num(c, "systemMessage") == 1);
                m.setIsGift(num(c, "gift") == 1);
                m.setType(num(c, "type"));
                m.setStatus(num(c, "status"));
                m.setReadState(num(c, "readState"));
                m.setUnread(num(c, "unread") == 1);
                m.setError(str(c, "error"));
                m.setLoved(num(c, "loved") == 1);
                m.setLoves(num(c, "loves"));
                m.setLovers(split(str(c, "lovers")));
                m.setFlagged(num(c, "flagged") == 1);
                m.setHidden(num(c, "hidden") == 1);
                m.setAdmin(num(c, "admin") == 1);
                m.setDialogueMember(num(c, "dialogueMember") == 1);
                result.add(m);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns the first column of every row as text.
     */
    private List<String> queryStrings(String sql, String[] args) {
        List<String> result = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private int queryInt(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // 0 when the query returns no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column instead of
        // returning -1.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static String join(List<String> items) {
        // A null or empty list gives null, so the column holds NULL rather than an empty string.
        if (items == null || items.isEmpty()) return null;
        // An item containing a comma would come back from split as several items.
        return android.text.TextUtils.join(",", items);
    }

    private static List<String> split(String joined) {
        // Example: "h12,e3" gives [h12, e3], and null or "" gives an empty list. The copy into
        // ArrayList makes the result modifiable.
        if (joined == null || joined.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(joined.split(",")));
    }
}
