/*
 * Holds one dialogue row for one owner and derives owner-relative values from it. Unread state is
 * kept twice, as unreadCount and as the 0/1 value unread; the constructors and setUnreadCount keep
 * them in step, while setRead can change unread alone. The side getters and getStatus compare
 * ownerId with founderId and guestId. No constructor sets ownerId, so before setOwnerId both side
 * getters report unread and getStatus gives the founder's status. Dialogue flags share one int as
 * bits tested with the FLAG_ masks.
 */
package chat.anti.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One dialogue as the local store keeps it for one owner. The founder (user 1) started it and the
 * guest (user 2) is the other side; in a group chat the guest id is "none" and the title is the
 * group name. Stored fields match the columns of the dialogues table; the rest is state that
 * DBHelper adds when it reads a row (unread, seen, blocked, hidden) or that only lives in memory.
 */
public class SDialogue {

    // dialogue flags kept in the "flags" value
    public static final int FLAG_SECRET = 1;
    /**
     * Each mask is a distinct power of two, so no two flags share a bit and any mix of them fits
     * in the one int.
     */
    public static final int FLAG_IGNORE_FLOOD = 2;
    public static final int FLAG_JOIN_REQUEST = 4;
    public static final int FLAG_SYSTEM = 8;

    /**
     * Whose copy of the dialogue this is. Only setOwnerId and copy set it, and it decides which
     * side the owner-relative getters pick.
     */
    private String ownerId;
    private String dialogueId;
    private String founderId;
    private String guestId;
    private String founderName;
    private String title;
    private String lastMessage;
    private Date date;
    private Date createdAt;
    private long messageCount;
    private String description;
    private List<String> leftAccessories = new ArrayList<>();
    private List<String> rightAccessories = new ArrayList<>();
    private int leftAccessoryCount;
    private int rightAccessoryCount;
    private int founderSuper;
    private int guestSuper;
    private List<String> adminIds = new ArrayList<>();
    private int privateChat;
    private int publicFlag;
    /**
     * Stored as 0 or 1 from the constructor's boolean. There is no setter, so after construction
     * only copy passes it on.
     */
    private int system;
    private int flags;
    private String humanLink;
    private int topChat;
    private boolean joined;
    private int lastMessageIsSuper;
    private int favorite;
    private boolean lastMessageRead;

    // local state
    private int unreadCount;
    /**
     * The 0/1 twin of unreadCount: it is 1 while the count is positive after the constructor or
     * setUnreadCount, though setRead can set it on its own.
     */
    private int unread;
    private int seen;
    private int active;
    private int synced;
    private int founderStatus;
    private int guestStatus;
    private int blocked;
    private int user1Hidden;
    private int user2Hidden;
    private int user1DialogueRef;
    private int user2DialogueRef;

    // in memory only
    private String username;
    private String accessType;
    private int user1FlagAnim;
    private int user2FlagAnim;
    private int user1IconWidth;
    private int user2IconWidth;
    private String user1IconUrl;
    private String user2IconUrl;
    /**
     * No constructor sets it, so getSubType returns null until setSubType is called.
     */
    private DialogueSubType subType;
    private int acceptRandoms;
    private int founderAcceptRandoms;
    private int guestAcceptRandoms;
    private int anonymous;
    private int translated;
    /**
     * Starts as an empty string and has no setter, so getTags never returns null.
     */
    private String tags = "";
    private boolean approved;
    private int kind;
    private int pinned;
    private boolean muted;
    private int sendRandomsButton;
    private int exploreButton;
    private int isButton;
    private int isLocal;
    /**
     * These four list-screen marks are set by no constructor and not carried over by copy, so a
     * new or copied dialogue starts with all of them false.
     */
    private boolean selected;
    private boolean checked;
    private boolean highlighted;
    private boolean animated;

    /**
     * Leaves each field at its Java default, with the three lists and tags starting empty; copy
     * fills one of these field by field.
     */
    public SDialogue() {
    }

    /**
     * systemDialogue marks the app's own entries; lastMessageRead is the read state of the last
     * message. messageCount counts the messages known when the dialogue was made.
     */
    public SDialogue(String dialogueId, String founderId, String guestId, String lastMessage, String title,
                     boolean systemDialogue, boolean lastMessageRead, Date date, String founderName,
                     Date createdAt, long messageCount, int unreadCount) {
        // Every field not passed in keeps its default: ownerId and subType are null, the lists are
        // empty, and all other flags and states are 0.
        this.dialogueId = dialogueId;
        this.founderId = founderId;
        this.guestId = guestId;
        this.lastMessage = lastMessage;
        this.title = title;
        // The boolean is stored as the 0/1 value that getSystem returns.
        this.system = systemDialogue ? 1 : 0;
        this.lastMessageRead = lastMessageRead;
        this.date = date;
        this.founderName = founderName;
        this.createdAt = createdAt;
        this.messageCount = messageCount;
        this.unreadCount = unreadCount;
        // Example: an unreadCount of 3 gives unread 1, so getRead is 0 and getBadgeState is 0. A
        // count of 0 gives unread 0, getRead 1 and getBadgeState 1.
        this.unread = unreadCount > 0 ? 1 : 0;
    }

    /**
     * The form the v2 API gives: a description instead of a message count.
     */
    public SDialogue(String dialogueId, String founderId, String guestId, String lastMessage, String title,
                     boolean systemDialogue, boolean lastMessageRead, Date date, String founderName,
                     Date createdAt, String description, int unreadCount) {
        // Delegates with a messageCount of 0, so a dialogue built from this form reports no
        // messages through getMessageCount.
        this(dialogueId, founderId, guestId, lastMessage, title, systemDialogue, lastMessageRead, date,
                founderName, createdAt, 0L, unreadCount);
        this.description = description;
    }

    /**
     * Stands in when no dialogue could be loaded: no id, no users, dated now.
     */
    public static SDialogue createEmpty() {
        Date now = new Date();
        // A lastMessageRead of true and an unreadCount of 0 keep the placeholder from counting as
        // unread; date and createdAt share the one Date instance.
        return new SDialogue(null, null, null, null, null, false, true, now, null, now, 0L, 0);
    }

    /**
     * Copies field by field into a fresh instance. Everything except the three lists is assigned
     * directly, so Date objects and strings are shared with the source.
     */
    public SDialogue copy() {
        // Starting from the no-argument constructor means any field this method leaves out keeps
        // its default rather than the source's value.
        SDialogue d = new SDialogue();
        d.ownerId = ownerId;
        d.dialogueId = dialogueId;
        d.founderId = founderId;
        d.guestId = guestId;
        d.founderName = founderName;
        d.title = title;
        d.lastMessage = lastMessage;
        // The Date is shared, not cloned, so mutating it through either instance changes both.
        d.date = date;
        d.createdAt = createdAt;
        d.messageCount = messageCount;
        d.description = description;
        // The lists are copied into new ArrayLists, so adding to or removing from the copy's lists
        // leaves the source's lists unchanged. Their String elements are still shared.
        d.leftAccessories = new ArrayList<>(leftAccessories);
        d.rightAccessories = new ArrayList<>(rightAccessories);
        d.leftAccessoryCount = leftAccessoryCount;
        d.rightAccessoryCount = rightAccessoryCount;
        d.founderSuper = founderSuper;
        d.guestSuper = guestSuper;
        d.adminIds = new ArrayList<>(adminIds);
        d.privateChat = privateChat;
        d.publicFlag = publicFlag;
        d.system = system;
        d.flags = flags;
        d.humanLink = humanLink;
        d.topChat = topChat;
        d.joined = joined;
        d.lastMessageIsSuper = lastMessageIsSuper;
        d.favorite = favorite;
        d.lastMessageRead = lastMessageRead;
        // unreadCount and unread are copied separately, so if the two disagree in the source they
        // also disagree in the copy.
        d.unreadCount = unreadCount;
        d.unread = unread;
        d.seen = seen;
        d.active = active;
        d.synced = synced;
        d.founderStatus = founderStatus;
        d.guestStatus = guestStatus;
        d.blocked = blocked;
        d.user1Hidden = user1Hidden;
        d.user2Hidden = user2Hidden;
        d.user1DialogueRef = user1DialogueRef;
        d.user2DialogueRef = user2DialogueRef;
        d.username = username;
        d.accessType = accessType;
        d.user1FlagAnim = user1FlagAnim;
        d.user2FlagAnim = user2FlagAnim;
        d.user1IconWidth = user1IconWidth;
        d.user2IconWidth = user2IconWidth;
        d.user1IconUrl = user1IconUrl;
        d.user2IconUrl = user2IconUrl;
        d.subType = subType;
        d.acceptRandoms = acceptRandoms;
        d.founderAcceptRandoms = founderAcceptRandoms;
        d.guestAcceptRandoms = guestAcceptRandoms;
        d.anonymous = anonymous;
        d.translated = translated;
        d.tags = tags;
        d.approved = approved;
        d.kind = kind;
        d.pinned = pinned;
        d.muted = muted;
        d.sendRandomsButton = sendRandomsButton;
        d.exploreButton = exploreButton;
        d.isButton = isButton;
        d.isLocal = isLocal;
        return d;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Null for a dialogue made by createEmpty, which sets no id.
     */
    public String getDialogueId() {
        return dialogueId;
    }

    public String getFounderId() {
        return founderId;
    }

    public String getGuestId() {
        return guestId;
    }

    public String getFounderName() {
        return founderName;
    }

    /**
     * The group name, or in a private chat the guest's name.
     */
    public String getTitle() {
        return title;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Time of the last change, which is the time of the last message.
     */
    public Date getDate() {
        return date;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public long getMessageCount() {
        return messageCount;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The founder's accessories.
     */
    public List<String> getLeftAccessories() {
        return leftAccessories;
    }

    public void setLeftAccessories(List<String> leftAccessories) {
        // Null becomes a new empty list so getLeftAccessories never returns null. A non-null list
        // is kept by reference, so later changes by the caller show here.
        this.leftAccessories = leftAccessories == null ? new ArrayList<String>() : leftAccessories;
    }

    /**
     * The guest's accessories.
     */
    public List<String> getRightAccessories() {
        return rightAccessories;
    }

    public void setRightAccessories(List<String> rightAccessories) {
        // Same rule as setLeftAccessories: null turns into an empty list, and anything else is
        // kept as given.
        this.rightAccessories = rightAccessories == null ? new ArrayList<String>() : rightAccessories;
    }

    /**
     * The founder's avatar, drawn under the left accessories; 0 when there is none.
     */
    public int getLeftAccessoryCount() {
        return leftAccessoryCount;
    }

    public void setLeftAccessoryCount(int leftAccessoryCount) {
        this.leftAccessoryCount = leftAccessoryCount;
    }

    /**
     * The guest's avatar, drawn under the right accessories; 0 when there is none.
     */
    public int getRightAccessoryCount() {
        return rightAccessoryCount;
    }

    public void setRightAccessoryCount(int rightAccessoryCount) {
        this.rightAccessoryCount = rightAccessoryCount;
    }

    public int getFounderSuper() {
        return founderSuper;
    }

    public void setFounderSuper(int founderSuper) {
        this.founderSuper = founderSuper;
    }

    public int getGuestSuper() {
        return guestSuper;
    }

    public void setGuestSuper(int guestSuper) {
        this.guestSuper = guestSuper;
    }

    public List<String> getAdminIds() {
        return adminIds;
    }

    public void setAdminIds(List<String> adminIds) {
        // Null becomes an empty list, keeping getAdminIds non-null; a given list is stored, not
        // copied.
        this.adminIds = adminIds == null ? new ArrayList<String>() : adminIds;
    }

    public int getPrivateChat() {
        return privateChat;
    }

    public void setPrivateChat(int privateChat) {
        this.privateChat = privateChat;
    }

    public int getPublicFlag() {
        return publicFlag;
    }

    public void setPublicFlag(int publicFlag) {
        this.publicFlag = publicFlag;
    }

    /**
     * 1 for the app's own entries (buttons, notices).
     */
    public int getSystem() {
        return system;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        // Replaces every bit at once, so passing a single mask such as FLAG_SYSTEM clears any flag
        // set before.
        this.flags = flags;
    }

    public boolean isSecret() {
        // Example: flags 5 is 1 + 4, so isSecret and hasJoinRequest return true while
        // isIgnoreFlood and hasSystemFlag return false.
        return (flags & FLAG_SECRET) != 0;
    }

    public boolean isIgnoreFlood() {
        return (flags & FLAG_IGNORE_FLOOD) != 0;
    }

    public boolean hasJoinRequest() {
        return (flags & FLAG_JOIN_REQUEST) != 0;
    }

    public boolean hasSystemFlag() {
        // Tests the flag bit only. It is separate from the system field that getSystem returns,
        // and neither one updates the other.
        return (flags & FLAG_SYSTEM) != 0;
    }

    public String getHumanLink() {
        return humanLink;
    }

    public void setHumanLink(String humanLink) {
        this.humanLink = humanLink;
    }

    public int getTopChat() {
        return topChat;
    }

    public void setTopChat(int topChat) {
        this.topChat = topChat;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public int getLastMessageIsSuper() {
        return lastMessageIsSuper;
    }

    public void setLastMessageIsSuper(int lastMessageIsSuper) {
        this.lastMessageIsSuper = lastMessageIsSuper;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setLastMessageRead(boolean lastMessageRead) {
        this.lastMessageRead = lastMessageRead;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        // Derives unread from the count: any positive count gives 1, while 0 or a negative count
        // gives 0.
        this.unread = unreadCount > 0 ? 1 : 0;
    }

    /**
     * 1 when the owner has read everything in this dialogue.
     */
    public int getRead() {
        // Looks only at unread, so after setRead(0) it reports 0 even when unreadCount is 0.
        return unread == 0 ? 1 : 0;
    }

    public void setRead(int read) {
        this.unread = read == 1 ? 0 : 1;
        // Marking read also zeroes the count. Any value other than 1 marks the dialogue unread
        // without raising unreadCount, which can leave the count at 0 so that getUnreadMark gives
        // 0.
        if (read == 1) unreadCount = 0;
    }

    /**
     * The founder's side has unread messages: the owner is the founder, or in a group chat the
     * owner is neither side.
     */
    public int getLeftUnread() {
        // Example: with founder u1, guest u2 and unread 1, owner u1 gives left 1 and right 0, and
        // owner u2 gives left 0 and right 1. A group owner u3 gets 1 on both sides.
        boolean ownerIsGuest = ownerId != null && ownerId.equals(guestId);
        return ownerIsGuest ? 0 : unread;
    }

    /**
     * The guest's side has unread messages (see getLeftUnread).
     */
    public int getRightUnread() {
        boolean ownerIsFounder = ownerId != null && ownerId.equals(founderId);
        // If ownerId equals both founderId and guestId, this and getLeftUnread both return 0. A
        // null ownerId matches neither side, so it returns unread.
        return ownerIsFounder ? 0 : unread;
    }

    /**
     * 0 while there are unread messages, which shows the badge.
     */
    public int getBadgeState() {
        // Only an unread value of exactly 1 gives 0; any other stored value reads as no badge.
        return unread == 1 ? 0 : 1;
    }

    /**
     * 1 when more than one message is unread.
     */
    public int getUnreadMark() {
        // Example: a count of 1 gives 0 and a count of 2 gives 1, so a single unread message is
        // not marked; zero or negative counts give 0.
        return unreadCount > 1 ? 1 : 0;
    }

    public boolean hasSticker() {
        // Tests a case-sensitive prefix only, so a leading space or "[Sticker=" gives false. A
        // null last message also gives false rather than throwing.
        return lastMessage != null && lastMessage.startsWith("[sticker=");
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }

    /**
     * The founder's status in a private chat; 1 once the founder is ready.
     */
    public int getFounderStatus() {
        return founderStatus;
    }

    public void setFounderStatus(int founderStatus) {
        this.founderStatus = founderStatus;
    }

    public int getGuestStatus() {
        return guestStatus;
    }

    public void setGuestStatus(int guestStatus) {
        this.guestStatus = guestStatus;
    }

    /**
     * The owner's own status in this dialogue: the founder's or the guest's side, whichever the
     * owner is.
     */
    public int getStatus() {
        // Only an owner equal to guestId gets the guest's status. A null ownerId, an owner who is
        // the founder, and a group owner who is neither side all get founderStatus.
        if (ownerId != null && ownerId.equals(guestId)) return guestStatus;
        return founderStatus;
    }

    /**
     * 1 when the other side of a private chat is on the owner's blocked list.
     */
    public int getBlocked() {
        return blocked;
    }

    public void setBlocked(int blocked) {
        this.blocked = blocked;
    }

    public int getUser1Hidden() {
        return user1Hidden;
    }

    public int getUser2Hidden() {
        return user2Hidden;
    }

    public void setUser1DialogueRef(int user1DialogueRef) {
        this.user1DialogueRef = user1DialogueRef;
    }

    public void setUser2DialogueRef(int user2DialogueRef) {
        this.user2DialogueRef = user2DialogueRef;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public void setUser1FlagAnim(int user1FlagAnim) {
        this.user1FlagAnim = user1FlagAnim;
    }

    public void setUser2FlagAnim(int user2FlagAnim) {
        this.user2FlagAnim = user2FlagAnim;
    }

    public void setUser1IconWidth(int user1IconWidth) {
        this.user1IconWidth = user1IconWidth;
    }

    public void setUser2IconWidth(int user2IconWidth) {
        this.user2IconWidth = user2IconWidth;
    }

    public void setUser1IconUrl(String user1IconUrl) {
        this.user1IconUrl = user1IconUrl;
    }

    public void setUser2IconUrl(String user2IconUrl) {
        this.user2IconUrl = user2IconUrl;
    }

    public DialogueSubType getSubType() {
        return subType;
    }

    public void setSubType(DialogueSubType subType) {
        this.subType = subType;
    }

    public int getAcceptRandoms() {
        return acceptRandoms;
    }

    public void setAcceptRandoms(int acceptRandoms) {
        this.acceptRandoms = acceptRandoms;
    }

    public int getFounderAcceptRandoms() {
        return founderAcceptRandoms;
    }

    public int getGuestAcceptRandoms() {
        return guestAcceptRandoms;
    }

    public int getAnonymous() {
        return anonymous;
    }

    public int getTranslated() {
        return translated;
    }

    public String getTags() {
        return tags;
    }

    public boolean isApproved() {
        return approved;
    }

    public int getKind() {
        return kind;
    }

    public int getPinned() {
        return pinned;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setSendRandomsButton(int sendRandomsButton) {
        this.sendRandomsButton = sendRandomsButton;
    }

    public void setExploreButton(int exploreButton) {
        this.exploreButton = exploreButton;
    }

    public void setIsButton(int isButton) {
        this.isButton = isButton;
    }

    /**
     * 1 for dialogues that exist only on this device.
     */
    public int getLocal() {
        return isLocal;
    }

    public void setIsLocal(int isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }
}
