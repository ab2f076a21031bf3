/*
 * Handles Parse push broadcasts by parsing the JSON in the "com.parse.Data" extra and posting a
 * notification through processNotification. onReceive is overridden without calling the
 * superclass. The title defaults to the app name. An alert containing a colon supplies the title
 * from its first part; otherwise a nonzero avatar sets the title to "Anonymous". Parse errors and
 * missing extras are caught and printed.
 */
package chat.anti.receivers;

import android.content.Context;
import android.content.Intent;

import chat.anti.R;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.NotificationHelperKt;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try{
            // If the intent has no extras this throws, and the catch below swallows it.
            String data = intent.getExtras().getString("com.parse.Data");
            if (data == null){ return; }

            KUtilsKt.logWithTag("parsePush received " + data, "NOTIFICATIONS_DEBUG");

            JSONObject json = new JSONObject(data);

            String title = (json.has("title") ? json.getString("title") : context.getResources().getString(R.string.APP_NAME));
            // A non-integer "avatar" makes getInt throw JSONException, which is caught, so nothing
            // is posted.
            int inputAvatar = (json.has("avatar") ? json.getInt("avatar") : 0);
            String alert = "";
            // The empty-string default means a push without a dialogueId still passes both checks
            // below and is posted.
            String dialogueId = "";

            if (json.has("alert")) {
                alert = json.getString("alert");

                //the text before ':' becomes the title
                if (alert.contains(":")){
                    String[] input = alert.split(":", 2);
                    if (input.length == 2){
                        title = input[0];
                        alert = input[1];
                    }
                }else if (inputAvatar != 0){
                    title = "Anonymous";
                }
            }

            if (json.has("dialogueId")){
                dialogueId = json.getString("dialogueId");
            }

            // As with GCM messages, a dialogueId longer than 11 characters is dropped without a
            // notification.
            if (dialogueId != null && dialogueId.length() > 11) {
                return;
            }

            if (alert != null && dialogueId != null && title != null) {
                NotificationHelperKt.processNotification(context, dialogueId, alert, title, inputAvatar, false, false, true, false);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
