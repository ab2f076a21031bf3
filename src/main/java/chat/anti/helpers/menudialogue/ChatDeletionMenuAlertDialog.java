package chat.anti.helpers.menudialogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import chat.anti.R;
import chat.anti.helpers.KUtilsKt;
import chat.anti.interfaces.CustomCallback;

/**
 * The "leave this private chat" menu: the user picks why they leave (a ban reason key, reported
 * through callback.onFinished(reason)), or leaves without reporting (callback.onFailure(null)).
 * Cancelling does nothing.
 */
public class ChatDeletionMenuAlertDialog {
    static final String[] REASONS = {"spam", "annoying", "annoying_nick", "fraud", "personal_data",
            "mildly_sexual_content", "genitals", "underage", "cp"};

    private final String title;
    private final CustomCallback callback;

    public ChatDeletionMenuAlertDialog(String title, CustomCallback callback) {
        this.title = title;
        this.callback = callback;
    }

    public AlertDialog build(Activity activity) {
        String[] labels = new String[REASONS.length];
        for (int i = 0; i < REASONS.length; i++) {
            labels[i] = KUtilsKt.getBanReasonText(REASONS[i], activity);
        }
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFinished(REASONS[which]);
                    }
                })
                .setNeutralButton(R.string.chat_delete_without_report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFailure(null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
