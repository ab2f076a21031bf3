package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;
import java.util.Random;

import chat.anti.R;
import chat.anti.interfaces.CustomCallback;

/**
 * The anti-flood check after many sends in a short time: the user types the shown four-digit code;
 * the right code calls callback.onFinished, a wrong one asks again with a new code. The dialog
 * can't be cancelled.
 */
public class CaptchaHelper {

    public static void show(final Activity activity, final CustomCallback callback) {
        final String code = String.format(Locale.ROOT, "%04d", new Random().nextInt(10000));
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.captcha_title))
                .setMessage(activity.getString(R.string.captcha_message, code))
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (code.equals(input.getText().toString().trim())) {
                            callback.onFinished(null);
                        } else {
                            show(activity, callback);
                        }
                    }
                })
                .show();
    }
}
