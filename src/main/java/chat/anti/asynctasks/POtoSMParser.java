package chat.anti.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.Message;

/**
 * Turns Parse "Messages" objects from the server into stored messages, off the main thread
 * (photos are downloaded on the way): each is stored (new ones counted unread when markUnread is
 * set), texts in the exclusions list keep their flagged mark, and the ids of removedIds and of the
 * privacy list (messages deleted on the server) are dropped. The dialogue's open chat screen then
 * reloads (chat.anti.CONV_UPDATE).
 */
public class POtoSMParser extends AsyncTask<Void, Void, Void> {
    private final List parseObjects;
    private final String dialogueId;
    private final boolean markUnread;
    private final Activity activity;
    private final List removedIds;
    private List exclusions;
    private List privacyList;

    public POtoSMParser(List parseObjects, String dialogueId, boolean markUnread, Activity activity, List removedIds) {
        this.parseObjects = parseObjects;
        this.dialogueId = dialogueId;
        this.markUnread = markUnread;
        this.activity = activity;
        this.removedIds = removedIds;
    }

    public void setExclusions(List exclusions) {
        this.exclusions = exclusions;
    }

    public void setPrivacyList(List privacyList) {
        this.privacyList = privacyList;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<Message> messages = new ArrayList<>();
        if (parseObjects != null) {
            for (Object item : parseObjects) {
                ParseObject parseObject = (ParseObject) item;
                Message message = Utils.parseMessage(parseObject, activity);
                if (parseObject.getBoolean("suspicious") || (exclusions != null && exclusions.contains(message.getText()))) {
                    message.setFlagged(true);
                }
                messages.add(message);
            }
        }
        DBHelper dbHelper = DBHelper.getInstance(activity);
        if (!messages.isEmpty()) {
            dbHelper.saveMessages(messages, markUnread);
        }
        if (removedIds != null && !removedIds.isEmpty()) {
            dbHelper.removeMessages(dialogueId, removedIds);
        }
        if (privacyList != null && !privacyList.isEmpty()) {
            dbHelper.removeMessages(dialogueId, privacyList);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Utils.sendConversationUpdate(dialogueId, activity, false);
    }
}
