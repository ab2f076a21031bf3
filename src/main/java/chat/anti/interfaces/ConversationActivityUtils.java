package chat.anti.interfaces;

import chat.anti.objects.Message;

import java.util.List;

/**
 * What the chat screen offers to the helpers, loaders and adapters that work for it.
 */
public interface ConversationActivityUtils {
    List getMessages();

    void onMessagesLoaded(List newMessages);

    void refreshMessages();

    boolean isPrivateChat();

    boolean isOffline();

    boolean isMediaEnabled();

    void markFetchDone();

    void openProfile(Message message);

    void onBanned();

    void endConversation();
}
