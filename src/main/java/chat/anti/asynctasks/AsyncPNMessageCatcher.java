package chat.anti.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.JsonObject;

import chat.anti.helpers.Utils;

/**
 * Handles one real-time message off the main thread: Utils.handleIncomingMessage parses, stores
 * and shows it. channelId is the channel it came on (a notification is shown for messages on the
 * user's own channel); with updateDialogues the chat list is told to refresh.
 */
public class AsyncPNMessageCatcher extends AsyncTask<Void, Void, Void> {
    private final JsonObject push;
    private final Activity activity;
    private final String channelId;
    private final boolean updateDialogues;

    public AsyncPNMessageCatcher(JsonObject push, Activity activity, String channelId, boolean updateDialogues) {
        this.push = push;
        this.activity = activity;
        this.channelId = channelId;
        this.updateDialogues = updateDialogues;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Utils.handleIncomingMessage(push, activity, channelId, updateDialogues);
        return null;
    }
}
