package chat.anti.objects;

import java.util.List;

/**
 * The result of merging fetched messages into the shown ones: the merged list, how many messages
 * were new and how many replaced a shown one.
 */
public class NewMessagesObject {
    private final List<Message> messages;
    private final int userCount;
    private final int otherCount;

    public NewMessagesObject(List<Message> messages, int userCount, int otherCount) {
        this.messages = messages;
        this.userCount = userCount;
        this.otherCount = otherCount;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public int getUserCount() {
        return userCount;
    }

    public int getOtherCount() {
        return otherCount;
    }
}
