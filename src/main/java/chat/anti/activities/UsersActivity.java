/*
 * Shows the users of one chat and reacts to taps on them. onCreate reads the extras, finishes at
 * once when dialogueId is missing, wires the list to the users field through ProfilesAdapter and
 * then calls loadUsers. loadUsers fetches the active users asynchronously, gives each a role from
 * the stored dialogue on the UI thread, and refreshes the list and the empty view. A tap either
 * opens gift sending or the profile options, whose callback toggles the user's moderator status in
 * the stored dialogue, saves it and calls loadUsers again.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import chat.anti.R;
import chat.anti.adapters.ProfilesAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;

/**
 * The users of a chat (extras dialogueId, chatname, public, private). Tapping one opens the
 * profile options of that user in this chat, or with extra gift the gift sending for them.
 */
public class UsersActivity extends BaseDesignActivity {

    /**
     * The adapter holds this same list object, so it is only cleared and refilled in place, on the
     * UI thread, and never replaced.
     */
    private final List<SProfile> users = new ArrayList<>();
    private ProfilesAdapter adapter;
    private String dialogueId;
    private boolean isPrivate;
    private boolean forGift;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);

        dialogueId = getIntent().getStringExtra("dialogueId");
        isPrivate = getIntent().getBooleanExtra("private", false);
        forGift = getIntent().getBooleanExtra("gift", false);
        String chatName = getIntent().getStringExtra("chatname");
        if (chatName != null) {
            setTitle(chatName);
        }
        // The title is set before this check, but without a dialogueId nothing is loaded and the
        // screen closes before any list setup.
        if (dialogueId == null) {
            finish();
            return;
        }

        emptyView = findViewById(R.id.screen_empty);
        adapter = new ProfilesAdapter(this, users);
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes users directly, which holds because the adapter was built on
                // this same list.
                onUserClicked(users.get(position));
            }
        });

        loadUsers();
    }

    private void loadUsers() {
        // The callback's result is cast to a list of SProfile, so the loader must hand back
        // exactly that.
        KUtilsKt.loadActiveUsersAsync(this, dialogueId, isPrivate, new CustomCallback() {
            @Override
            public void onFinished(final Object result) {
                // The stored dialogue is read here, before the UI-thread post, so only the list
                // updates run on the main thread.
                final SDialogue dialogue = storedDialogue();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        users.clear();
                        users.addAll((List<SProfile>) result);
                        // The members' roles follow the stored dialogue's founder and admins.
                        if (dialogue != null) {
                            for (SProfile user : users) {
                                // The founder check comes first, so a founder also listed among
                                // the admins shows as founder. A user matching neither gets null,
                                // so a demoted member loses a stale role on reload. Example:
                                // founder A with admins [B] gives A founder, B moderator and C
                                // null.
                                user.setRole(user.getUserId().equals(dialogue.getFounderId()) ? "founder"
                                        : dialogue.getAdminIds().contains(user.getUserId()) ? "moderator" : null);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // The empty view is only decided after each load, so it follows the newest
                        // result.
                        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private void onUserClicked(SProfile profile) {
        // Gift mode skips the stored-dialogue lookup and the options dialog entirely.
        if (forGift) {
            Utils.openSendGift(isPrivate, dialogueId, profile.getUserId(), this, "usr_list");
            return;
        }
        final SDialogue dialogue = storedDialogue();
        String ownerId = dialogue != null ? dialogue.getFounderId() : null;
        // Captured at tap time, so the callback toggles against the role the user had when the
        // dialog opened.
        final boolean wasModerator = "moderator".equals(profile.getRole());
        // Moderator changes and removals update the stored dialogue's admins and reload the list.
        Utils.showProfileOptionsDialog(profile, this, dialogueId, ownerId, new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                // The user is removed first and added back only if they were not a moderator,
                // which toggles admin status without duplicates. Example: for a moderator B,
                // admins [B] become []; for a plain member C, [B] becomes [B, C].
                dialogue.getAdminIds().remove(profile.getUserId());
                if (!wasModerator) dialogue.getAdminIds().add(profile.getUserId());
                // It is saved under the current user's id, the same key storedDialogue reads with,
                // so the reload sees the new admins.
                DBHelper.getInstance(UsersActivity.this).saveDialogue(dialogue, Utils.getCurrentParseUser().getObjectId());
                loadUsers();
            }
        }, !isPrivate);
    }

    /** The current user's stored copy of this dialogue, or null. */
    private SDialogue storedDialogue() {
        List<SDialogue> dialogues = DBHelper.getInstance(this).getDialogues(dialogueId, Utils.getCurrentParseUser().getObjectId());
        // Only the first stored match is used; a null or empty result gives null.
        return dialogues != null && !dialogues.isEmpty() ? dialogues.get(0) : null;
    }
}
