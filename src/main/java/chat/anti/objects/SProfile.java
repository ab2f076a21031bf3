/*
 * A mutable data holder for one user's profile, filled through setters and read through getters.
 * Several pairs use different names for the same field: setObjectId fills userId, setProfileName
 * fills name, and vip is read through getNoble. The chat role string is set either directly by
 * setRole or by the boolean setters setOwner, setModerator and setAdmin, and getChatMod derives a
 * 0/1 flag from it. setAccessories turns any list into a new list of strings.
 */
package chat.anti.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A user's profile as shown in profiles, member lists and chats. The role in a chat is "founder",
 * "moderator" or "admin", or null for a plain member.
 */
public class SProfile {
    /**
     * Written only by setObjectId and read by getUserId.
     */
    private String userId;
    private String username;
    /**
     * Written by setProfileName and read by getName.
     */
    private String name;
    private int age;
    private int avatar;
    private int premiumAvatar;
    private int exclusiveAvatar;
    private boolean female;
    private int rating;
    private int minKarma;
    /**
     * Read by both getIsAdmin and getModerator; the boolean setModerator does not touch it and
     * only changes role.
     */
    private int isAdmin;
    /**
     * Null until a setter assigns it. The boolean setters only ever assign and never clear, so
     * passing false keeps the earlier role. When several are called with true, the last call wins:
     * setOwner(true) then setAdmin(true) leaves "admin".
     */
    private String role;
    /**
     * Written by setVip and read by getNoble.
     */
    private int vip;
    private int blessed;
    private int likesFemale;
    private int likesMale;
    /**
     * The gift counts roses, teddies, hearts and diamonds are read through getRoseCount,
     * getTeddyCount, getHeartCount and getDiamondCount.
     */
    private int roses;
    private int teddies;
    private int hearts;
    private int diamonds;
    private int antiTokens;
    /**
     * Starts empty, and setAccessories always stores a new list, so this field is never null
     * through the setters.
     */
    private List<String> accessories = new ArrayList<>();
    /**
     * Defaults to true, so a profile that never calls setShowOnline counts as visible; read
     * through isStatusVisible.
     */
    private boolean showOnline = true;
    private boolean trusted;
    private Date updatedAt;
    private String aboutMe;
    private int activity;
    private String position;
    private int priority;
    private int status;
    private int unreadCount;
    private int verified;
    private int followerCount;
    private String customStatus;
    private int stub;
    private String action;
    private int contactStatus;

    public String getUserId() {
        return userId;
    }

    public void setObjectId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The profile name shown to others.
     */
    public String getName() {
        return name;
    }

    public void setProfileName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAvatar() {
        return avatar;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }

    public int getPremiumAvatar() {
        return premiumAvatar;
    }

    public void setPremiumAvatar(int premiumAvatar) {
        this.premiumAvatar = premiumAvatar;
    }

    public int getExclusiveAvatar() {
        return exclusiveAvatar;
    }

    public void setExclusiveAvatar(int exclusiveAvatar) {
        this.exclusiveAvatar = exclusiveAvatar;
    }

    public boolean isFemale() {
        return female;
    }

    public void setFemale(boolean female) {
        this.female = female;
    }

    /**
     * Karma.
     */
    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getMinKarma() {
        return minKarma;
    }

    public void setMinKarma(int minKarma) {
        this.minKarma = minKarma;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * 1 for the app's admins and moderators.
     */
    public int getModerator() {
        // Returns the same field as getIsAdmin, not anything derived from role.
        return isAdmin;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setOwner(boolean owner) {
        // With true, this overwrites any role set before, including one from setRole; with false,
        // nothing changes.
        if (owner) role = "founder";
    }

    public void setModerator(boolean moderator) {
        if (moderator) role = "moderator";
    }

    public void setAdmin(boolean admin) {
        if (admin) role = "admin";
    }

    /**
     * 1 when the user takes part in the chat as an admin of the app.
     */
    public int getChatMod() {
        // The literal is the receiver of equals, so a null role gives 0 without a
        // NullPointerException. "founder" and "moderator" also give 0.
        return "admin".equals(role) ? 1 : 0;
    }

    /**
     * 1 for users with super powers.
     */
    public int getNoble() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public int getBlessed() {
        return blessed;
    }

    public void setBlessed(int blessed) {
        this.blessed = blessed;
    }

    public int getLikesFemale() {
        return likesFemale;
    }

    public void setLikesFemale(int likesFemale) {
        this.likesFemale = likesFemale;
    }

    public int getLikesMale() {
        return likesMale;
    }

    public void setLikesMale(int likesMale) {
        this.likesMale = likesMale;
    }

    public int getRoseCount() {
        return roses;
    }

    public void setRoses(int roses) {
        this.roses = roses;
    }

    public int getTeddyCount() {
        return teddies;
    }

    public void setTeddies(int teddies) {
        this.teddies = teddies;
    }

    public int getHeartCount() {
        return hearts;
    }

    public void setHearts(int hearts) {
        this.hearts = hearts;
    }

    public int getDiamondCount() {
        return diamonds;
    }

    public void setDiamonds(int diamonds) {
        this.diamonds = diamonds;
    }

    public int getAntiTokens() {
        return antiTokens;
    }

    public void setAntiTokens(int antiTokens) {
        this.antiTokens = antiTokens;
    }

    public List<String> getAccessories() {
        // Returns the stored list itself, not a copy, so a caller's changes to it change this
        // profile.
        return accessories;
    }

    public void setAccessories(List accessories) {
        // The parameter is a raw List, so it accepts elements of any type; each one is converted
        // to a string.
        List<String> list = new ArrayList<>();
        // A null argument leaves the new list empty, so the profile ends up with no accessories
        // rather than a null field.
        if (accessories != null) {
            for (Object o : accessories) {
                // String.valueOf turns each element into text: the Integer 7 becomes "7", and a
                // null element becomes the string "null" rather than being skipped.
                list.add(String.valueOf(o));
            }
        }
        // The field is replaced only after the whole list is built, so the caller's list is never
        // stored or referenced.
        this.accessories = list;
    }

    public boolean isStatusVisible() {
        return showOnline;
    }

    public void setShowOnline(boolean showOnline) {
        this.showOnline = showOnline;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The online status: 1 away, 2 online, 0 unknown.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public String getCustomStatus() {
        return customStatus;
    }

    public void setCustomStatus(String customStatus) {
        this.customStatus = customStatus;
    }

    /**
     * 1 for a placeholder row that stands for no real user.
     */
    public int getStub() {
        return stub;
    }

    public void setStub(int stub) {
        this.stub = stub;
    }

    /**
     * "more" for the row that opens the rest of a list.
     */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * 1 when the user is one of the owner's mates.
     */
    public int getContactStatus() {
        return contactStatus;
    }

    public void setContactStatus(int contactStatus) {
        this.contactStatus = contactStatus;
    }
}
