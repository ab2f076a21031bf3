/*
 * Lists two support actions and runs the one tapped. The tapped position picks the action:
 * position 0 sends the receipts through Utils, and any other position copies the current user's
 * object id to the clipboard and shows it in a status message.
 */
package chat.anti.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import chat.anti.R;
import chat.anti.activities.BaseDesignActivity;
import chat.anti.helpers.Utils;

/**
 * The hidden menu behind 25 taps on the settings version: support tools. It sends the purchase
 * receipts kept on the device to the server and copies the user id.
 */
public class SecretMenuActivity extends BaseDesignActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        setTitle(R.string.screens_secret_menu);

        // The order here must match the position checks in the click listener; moving an item
        // changes which action its row runs.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.screens_send_receipts));
        items.add(getString(R.string.screens_copy_user_id));

        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every position other than 0 counts as the copy action, so an added third item
                // would also copy the id.
                if (position == 0) {
                    Utils.sendReceiptsToServer(SecretMenuActivity.this);
                } else {
                    ParseUser user = Utils.getCurrentParseUser();
                    // With no logged-in user the tap does nothing.
                    if (user != null) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("userId", user.getObjectId()));
                        // The copied id is also shown on screen so the user sees what went to the
                        // clipboard.
                        Utils.showStatusMessage(SecretMenuActivity.this, user.getObjectId(), -1);
                    }
                }
            }
        });
    }
}
