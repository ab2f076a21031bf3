package chat.anti.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.List;

import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;

/**
 * Stores messages off the main thread (new ones counted unread when markUnread is set), then tells
 * the dialogue's open chat screen to reload (chat.anti.CONV_UPDATE).
 */
public class AsyncMessagePersister extends AsyncTask<Void, Void, Void> {
    private final List messages;
    private final String dialogueId;
    private final boolean markUnread;
    private final Activity activity;

    public AsyncMessagePersister(List messages, String dialogueId, boolean markUnread, Activity activity) {
        this.messages = messages;
        this.dialogueId = dialogueId;
        this.markUnread = markUnread;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DBHelper.getInstance(activity).saveMessages(messages, markUnread);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Utils.sendConversationUpdate(dialogueId, activity, false);
    }
}
