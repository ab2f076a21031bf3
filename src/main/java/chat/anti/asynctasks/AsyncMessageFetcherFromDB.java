package chat.anti.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.List;

import chat.anti.helpers.DBHelper;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.objects.Message;

/**
 * Reads the newest count stored messages of a dialogue (oldest first) off the main thread and
 * hands them to the chat screen's onMessagesLoaded. With markRead the dialogue's unread count is
 * reset as its messages are read. A cancelled fetch delivers nothing.
 */
public class AsyncMessageFetcherFromDB extends AsyncTask<Void, Void, List<Message>> {
    private final Activity activity;
    private final String dialogueId;
    private final int count;
    private final boolean markRead;

    public AsyncMessageFetcherFromDB(Activity activity, String dialogueId, int count, boolean markRead) {
        this.activity = activity;
        this.dialogueId = dialogueId;
        this.count = count;
        this.markRead = markRead;
    }

    @Override
    protected List<Message> doInBackground(Void... params) {
        DBHelper dbHelper = DBHelper.getInstance(activity);
        List<Message> messages = dbHelper.getRecentMessages(dialogueId, count);
        if (markRead) {
            dbHelper.resetUnreadCount(dialogueId);
        }
        return messages;
    }

    @Override
    protected void onPostExecute(List<Message> messages) {
        if (activity instanceof ConversationActivityUtils) {
            ((ConversationActivityUtils) activity).onMessagesLoaded(messages);
        }
    }
}
