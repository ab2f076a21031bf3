/*
 * Holds one chat message as a plain mutable object. The constructor sets the receiver, sender,
 * text, dialogue, creation time, media bytes and server id. Every other field starts at its Java
 * default or the initial value shown and is filled through setters. Several setters normalise
 * their input: the media URL and path setters turn null into "none", and the accessory and lover
 * setters replace null with an empty list. As a result those four getters never return null.
 */
package chat.anti.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One chat message. A message sent from this device carries a dummy id until the server's copy,
 * with its message id, replaces it. "none" stands for an absent media path or URL.
 */
public class Message {
    private String receiverId;
    private String senderId;
    private String text;
    private String dialogueId;
    private Date createdAt;
    private byte[] mediaBytes;
    private String messageId;
    private String dummyId;
    private String senderName;
    private int avatar;
    private int blessed;
    private List<String> accessories = new ArrayList<>();
    private String senderAccessories;
    private String receiverAccessories;
    private int color;
    private String colorHex;
    private boolean sFlag;
    private boolean highlighted;
    private boolean systemMessage;
    private boolean gift;
    private int type;
    private String dataType;
    private String chatType;
    /**
     * Starts as "none" rather than null, so getPhotoUrl has a non-null value even before
     * setMediaUrl is called.
     */
    private String mediaUrl = "none";
    private String mediaPath = "none";
    private String mediaKey;
    private int status;
    private int readState;
    /**
     * Kept as its inverse: the default false makes every new message read until setUnread(true) is
     * called, and isRead returns the negation.
     */
    private boolean unread;
    private String error;
    private boolean loved;
    private int loves;
    private List<String> lovers = new ArrayList<>();
    private boolean flagged;
    private boolean hidden;
    private boolean admin;
    private boolean dialogueMember;
    private String userIconUrl;
    private int userIconWidth;
    private int flagAnim;

    /**
     * The media bytes are stored by reference, so changes the caller makes to the array afterwards
     * also change this message's media.
     */
    public Message(String receiverId, String senderId, String text, String dialogueId, Date createdAt,
                   byte[] mediaBytes, String messageId) {
        this.receiverId = receiverId;
        this.senderId = senderId;
        this.text = text;
        this.dialogueId = dialogueId;
        this.createdAt = createdAt;
        this.mediaBytes = mediaBytes;
        this.messageId = messageId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDialogueId() {
        return dialogueId;
    }

    public void setDialogueId(String dialogueId) {
        this.dialogueId = dialogueId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The photo, video or gift image bytes; null until they are loaded.
     */
    public byte[] getMediaBytes() {
        return mediaBytes;
    }

    /**
     * Stores into the same field getMediaBytes returns, whatever kind of media the bytes are;
     * passing null clears them.
     */
    public void setPhotoData(byte[] mediaBytes) {
        this.mediaBytes = mediaBytes;
    }

    /**
     * The server's id; null while the message is pending.
     */
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        // Setting the server id leaves dummyId as it was; the two are independent fields.
        this.messageId = messageId;
    }

    public String getDummyId() {
        return dummyId;
    }

    public void setDummyId(String dummyId) {
        this.dummyId = dummyId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getAvatar() {
        return avatar;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }

    /**
     * Only an exact 1 counts as blessed; 0, 2 or any other value gives false.
     */
    public boolean isBlessed() {
        return blessed == 1;
    }

    public void setBlessed(int blessed) {
        this.blessed = blessed;
    }

    public List<String> getAccessories() {
        return accessories;
    }

    /**
     * Copies each element through String.valueOf into a fresh list, so [3, "7"] becomes ["3", "7"]
     * and a null element becomes the text "null". A null argument gives an empty list, and the
     * caller's list itself is not kept.
     */
    public void setAccessories(List accessories) {
        List<String> list = new ArrayList<>();
        if (accessories != null) {
            for (Object o : accessories) {
                list.add(String.valueOf(o));
            }
        }
        this.accessories = list;
    }

    /**
     * The sender's accessories of a system or gift message, as JSON array text.
     */
    public String getSenderAccessories() {
        return senderAccessories;
    }

    public void setSenderAccessories(String senderAccessories) {
        this.senderAccessories = senderAccessories;
    }

    public String getReceiverAccessories() {
        return receiverAccessories;
    }

    public void setReceiverAccessories(String receiverAccessories) {
        this.receiverAccessories = receiverAccessories;
    }

    /**
     * Index into the message colour palette; 0 means the default colour.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getColorHex() {
        return colorHex;
    }

    public boolean getSFlag() {
        return sFlag;
    }

    public void setSFlag(boolean sFlag) {
        this.sFlag = sFlag;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Reads the field written by setSystemMessage; the getter and setter names differ but share
     * that one field.
     */
    public boolean isServiceMessage() {
        return systemMessage;
    }

    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }

    public boolean isGift() {
        return gift;
    }

    public void setIsGift(boolean gift) {
        this.gift = gift;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * "group" or "public" for messages of those chats.
     */
    public String getChatType() {
        return chatType;
    }

    /**
     * Returns the URL set through setMediaUrl for any media kind; the value is "none" until a
     * non-null URL has been set.
     */
    public String getPhotoUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        // Null becomes "none", keeping the field non-null; an empty string is stored as given and
        // is not turned into "none".
        this.mediaUrl = mediaUrl == null ? "none" : mediaUrl;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        // Same rule as setMediaUrl: null is stored as "none", and any other string is stored as
        // given.
        this.mediaPath = mediaPath == null ? "none" : mediaPath;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public void setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public boolean isRead() {
        return !unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Why a pending message was not sent, e.g. "flood..."; null when it was not refused.
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Whether the current user has loved this message.
     */
    public boolean isLoved() {
        return loved;
    }

    public void setLoved(boolean loved) {
        this.loved = loved;
    }

    public int getLoves() {
        return loves;
    }

    /**
     * The count is independent of the lovers list; setting one leaves the other as it was, so the
     * two can disagree.
     */
    public void setLoves(int loves) {
        this.loves = loves;
    }

    public List<String> getLovers() {
        return lovers;
    }

    public void setLovers(List<String> lovers) {
        // Null becomes a new empty list so that isLovedBy can call contains without a null check.
        // A non-null list is kept by reference, so later changes by the caller show here.
        this.lovers = lovers == null ? new ArrayList<String>() : lovers;
    }

    public boolean isLovedBy(String userId) {
        // A null user id gives false before the list is searched, so a null entry in the list
        // never matches.
        return userId != null && lovers.contains(userId);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isDialogueMember() {
        return dialogueMember;
    }

    public void setDialogueMember(boolean dialogueMember) {
        this.dialogueMember = dialogueMember;
    }

    public void setUserIconUrl(String userIconUrl) {
        this.userIconUrl = userIconUrl;
    }

    public void setUserIconWidth(int userIconWidth) {
        this.userIconWidth = userIconWidth;
    }

    public int getFlagAnim() {
        return flagAnim;
    }

    public void setFlagAnim(int flagAnim) {
        this.flagAnim = flagAnim;
    }
}
