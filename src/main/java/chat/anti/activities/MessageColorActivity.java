/*
 * Lists the palette colours with the user's stored index marked, and on a tap saves the tapped
 * position as the new index in the background. The adapter's selection marks change only after the
 * server confirms. On failure, the local put is reverted so the in-memory user keeps its old
 * index.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import chat.anti.R;
import chat.anti.adapters.MessageColorAdapter;
import chat.anti.helpers.Utils;
import chat.anti.objects.MessageColor;

/**
 * The message colour palette. The user's colour is stored on the user as its index in the
 * palette ("color"), which is what messages carry.
 */
public class MessageColorActivity extends BaseDesignActivity {

    private MessageColorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        setTitle(R.string.screens_message_color);

        final ParseUser user = Utils.getCurrentParseUser();
        if (user == null) {
            finish();
            return;
        }

        List colors = Utils.getMessageColors(this);
        int current = user.getInt("color");
        // A stored index outside the current palette, for example 7 with five colours, simply
        // leaves nothing marked.
        if (current >= 0 && current < colors.size()) {
            ((MessageColor) colors.get(current)).setSelected(true);
        }

        adapter = new MessageColorAdapter(this, colors);
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(user, position);
            }
        });
    }

    private void choose(final ParseUser user, final int position) {
        Utils.showProgressDialog(this, false);
        // The list position is stored as-is, so the palette order must match the index that
        // messages carry.
        user.put("color", position);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Utils.dismissProgressOnUi(MessageColorActivity.this);
                if (e == null) {
                    // Exactly one entry ends up selected: the one at the saved position.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getItem(i).setSelected(i == position);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // Undoes the unsaved put, so the in-memory user still holds the previous
                    // colour after a failed save.
                    user.revert();
                    Utils.handleParseError(e, MessageColorActivity.this);
                }
            }
        });
    }
}
