/*
 * Mutable record built from a name, code, usage totals, a verification flag and a status. Score,
 * title, members, mute and extra are set afterwards. Its text form is the name followed by the
 * remaining quota that getRemaining works out.
 */
package chat.anti.objects;

import java.util.List;

public class Contact {
    private String name, code;
    private int total, limit, used, remaining, score;
    private String status, title;
    private boolean active, muted = false, verified;
    private List members;
    private int extra;

    public Contact(String name, String code, int total, int limit, int used, boolean verified, String status) {
        this.name = name;
        this.code = code;
        this.active = false;
        this.status = status;
        this.total = total;
        this.limit = limit;
        this.used = used;
        this.verified = verified;
    }

    public int getScore() {
        return score;
    }

    /**
     * Caches limit minus used on the first call. Because 0 also means "not yet computed", a true
     * result of 0 is worked out again on every call, and a nonzero cached value does not follow
     * later changes to limit or used. Example: limit 10 and used 4 give 6.
     */
    public int getRemaining() {
        if (remaining == 0) {
            remaining = limit - used;
        }
        return remaining;
    }

    public void setMembers(List members) {
        this.members = members;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        int remaining = getRemaining();

        return name + " " + remaining;
    }
}
