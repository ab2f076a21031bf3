package chat.anti.helpers;

import android.app.Activity;

import com.parse.ParseUser;

import chat.anti.MainApplication;
import chat.anti.objects.SDialogue;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * Opens the private chat with another user, as the profile's message button asks: dialogueId is
 * that user's id and userId the name shown for them. On a worker thread the private dialogue is
 * looked up locally, else asked of the server (v2:chat.getPrivate), and then opened on the UI
 * thread; when none can be had, a new private chat is started, created by its first message.
 */
public class MessagesLoader implements Runnable {
    private final String dialogueId;
    private final Activity activity;
    private final String userId;
    private final boolean showProgress;

    public MessagesLoader(DBHelper dbHelper, String dialogueId, Activity activity, String userId,
                          boolean showProgress, int loadCount, boolean doNotify) {
        this.dialogueId = dialogueId;
        this.activity = activity;
        this.userId = userId;
        this.showProgress = showProgress;
    }

    @Override
    public void run() {
        final ParseUser me = Utils.getCurrentParseUser();
        if (me == null) return;
        SDialogue found = null;
        try {
            found = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                    MainApplication.getDialoguesRepository().createPrivateDialogueIfNotExists(me.getObjectId(), dialogueId, continuation));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        final SDialogue dialogue = found;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showProgress) {
                    Utils.dismissProgressOnUi(activity);
                }
                if (dialogue != null) {
                    Utils.openDialogue(dialogue, activity);
                } else {
                    Utils.startTempConversation(activity, userId, dialogueId, false, 1, false);
                }
            }
        });
    }
}
