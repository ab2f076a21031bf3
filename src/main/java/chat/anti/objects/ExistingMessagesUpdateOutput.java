package chat.anti.objects;

import java.util.List;

/**
 * What updating the shown messages found: the time of the last admin message, the latest message
 * time, and the server ids and temporary ids already shown.
 */
public class ExistingMessagesUpdateOutput {
    private final long adminMessageTime;
    private final long latestTime;
    private final List ids;
    private final List tempIds;

    public ExistingMessagesUpdateOutput(long adminMessageTime, long latestTime, List ids, List tempIds) {
        this.adminMessageTime = adminMessageTime;
        this.latestTime = latestTime;
        this.ids = ids;
        this.tempIds = tempIds;
    }

    public long getAdminMessageTime() {
        return adminMessageTime;
    }

    public long getLatestTime() {
        return latestTime;
    }

    public List getIds() {
        return ids;
    }

    public List getTempIds() {
        return tempIds;
    }
}
