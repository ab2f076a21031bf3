/*
 * Shows the blocked list in two passes: first from the local store at once, then from the server
 * once fetchBlockedUsers answers, after the ids the store lacked are added to it. Both passes go
 * through showUsers, which rebuilds the users list the adapter displays. For each id with no
 * stored profile it starts a profile load that later swaps its placeholder row in place.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import chat.anti.R;
import chat.anti.activities.BaseDesignActivity;
import chat.anti.adapters.BlockedUsersAdapter;
import chat.anti.helpers.BlockHelperKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.SProfile;

/**
 * The users the current user blocked, fetched from the server and kept in the local store; each
 * row can unblock (and block again) through BlockedUsersAdapter.
 */
public class BlockedUsersActivity extends BaseDesignActivity {

    /**
     * Shared by reference with the adapter, so showUsers changes it in place and then notifies the
     * adapter instead of handing over a new list.
     */
    private final List<SProfile> users = new ArrayList<>();
    private BlockedUsersAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        setTitle(R.string.screens_blocked_users);

        emptyView = findViewById(R.id.screen_empty);
        adapter = new BlockedUsersAdapter(this, users);
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(adapter);

        final ParseUser user = Utils.getCurrentParseUser();
        // With no logged-in user there is no id to key the blocked list on, so the screen closes
        // before any lookup.
        if (user == null) {
            finish();
            return;
        }
        // The stored list fills the screen at once; the server answer below then replaces it.
        showUsers(BlockHelperKt.getBlockedUsers(user.getObjectId(), this));

        BlockHelperKt.fetchBlockedUsers(new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                // Unchecked cast: the callback result is taken to be the list of blocked user ids.
                final List<String> ids = (List<String>) result;
                DBHelper db = DBHelper.getInstance(BlockedUsersActivity.this);
                List<String> known = db.getBlockedUserIds(user.getObjectId());
                // Only ids not yet stored are added, so repeated fetches add no duplicates; ids
                // stored but absent from the answer stay in the store, though the second pass
                // shows only the server's ids.
                for (String id : ids) {
                    if (!known.contains(id)) {
                        db.addBlockedUser(id, user.getObjectId());
                    }
                }
                // List and adapter are touched on the UI thread, since the fetch callback may
                // arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUsers(ids);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds users in the order of ids. Example: ids [a, b] with only a stored gives a's profile
     * plus a placeholder named b, replaced once b's profile loads.
     */
    private void showUsers(List<String> ids) {
        DBHelper db = DBHelper.getInstance(this);
        users.clear();
        for (final String id : ids) {
            SProfile profile = db.getProfile(id);
            if (profile == null) {
                profile = new SProfile();
                profile.setObjectId(id);
                profile.setProfileName(id);
                // A user not stored locally is fetched, and the row then shows the name.
                final SProfile placeholder = profile;
                Utils.loadUserProfile(id, this, new CustomCallback() {
                    @Override
                    public void onFinished(Object result) {
                        SProfile loaded = (SProfile) result;
                        loaded.setObjectId(id);
                        // The row is looked up again because a later showUsers may have cleared
                        // the list; when the placeholder is gone, the loaded profile is dropped.
                        int row = users.indexOf(placeholder);
                        if (row >= 0) {
                            users.set(row, loaded);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            users.add(profile);
        }
        adapter.notifyDataSetChanged();
        // Rows still waiting for their profile count as present, so the empty view shows only when
        // there are no ids.
        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
