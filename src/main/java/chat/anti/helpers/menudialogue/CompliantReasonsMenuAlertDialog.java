package chat.anti.helpers.menudialogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import chat.anti.R;
import chat.anti.helpers.KUtilsKt;
import chat.anti.interfaces.CustomCallback;

/**
 * The complaint menu of a message or profile: the message text as title, the sender's avatar as
 * icon, and the ban reasons to pick from; admins and the chat's moderators also get "delete"
 * (remove the message without a ban). The picked reason key goes to callback.onFinished; closing
 * the menu without a pick calls callback.onSuccess(null).
 */
public class CompliantReasonsMenuAlertDialog {
    private final boolean isAdmin;
    private final boolean canModerate;
    private final String text;
    private final Drawable icon;
    private final CustomCallback callback;

    public CompliantReasonsMenuAlertDialog(boolean isAdmin, boolean canModerate, String text, Drawable icon, CustomCallback callback) {
        this.isAdmin = isAdmin;
        this.canModerate = canModerate;
        this.text = text;
        this.icon = icon;
        this.callback = callback;
    }

    public AlertDialog build(Activity activity) {
        final boolean withDelete = isAdmin || canModerate;
        int offset = withDelete ? 1 : 0;
        final String[] keys = new String[ChatDeletionMenuAlertDialog.REASONS.length + offset];
        String[] labels = new String[keys.length];
        if (withDelete) {
            keys[0] = "delete";
            labels[0] = activity.getString(R.string.moderation_delete_only);
        }
        for (int i = 0; i < ChatDeletionMenuAlertDialog.REASONS.length; i++) {
            keys[i + offset] = ChatDeletionMenuAlertDialog.REASONS[i];
            labels[i + offset] = KUtilsKt.getBanReasonText(ChatDeletionMenuAlertDialog.REASONS[i], activity);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(text != null ? text : activity.getString(R.string.COMPLAIN))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFinished(keys[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onSuccess(null);
                    }
                });
        if (icon != null) {
            builder.setIcon(icon);
        }
        return builder.create();
    }
}
