package chat.anti.helpers;

import android.app.Activity;

import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.objects.Message;

import java.util.List;

/**
 * Reads a dialogue's newest stored messages on a worker thread and hands the ones the user may
 * see to the chat screen on the UI thread.
 */
public class MessagesLoader implements Runnable {
    private static final int PAGE_SIZE = 50;

    private final DBHelper dbHelper;
    private final String dialogueId;
    private final Activity activity;
    private final String userId;
    private final boolean showProgress;
    private final int loadCount;
    private final boolean doNotify;

    public MessagesLoader(DBHelper dbHelper, String dialogueId, Activity activity, String userId,
                          boolean showProgress, int loadCount, boolean doNotify) {
        this.dbHelper = dbHelper;
        this.dialogueId = dialogueId;
        this.activity = activity;
        this.userId = userId;
        this.showProgress = showProgress;
        this.loadCount = loadCount;
        this.doNotify = doNotify;
    }

    /**
     * A load count of 0 reads one page. With doNotify the dialogue list is told that the
     * conversation changed.
     */
    @Override
    public void run() {
        List<Message> messages = dbHelper.getRecentMessages(dialogueId, loadCount > 0 ? loadCount : PAGE_SIZE);
        final List visibleMessages = Utils.filterVisibleMessages(messages, userId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showProgress) {
                    Utils.dismissProgressOnUi(activity);
                }
                if (activity instanceof ConversationActivityUtils) {
                    ((ConversationActivityUtils) activity).onMessagesLoaded(visibleMessages);
                }
                if (doNotify) {
                    Utils.sendConversationUpdate(dialogueId, activity, true);
                }
            }
        });
    }
}
