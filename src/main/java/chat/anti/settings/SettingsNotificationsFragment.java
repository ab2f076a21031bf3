/*
 * Notification settings screen with two actions: a spam-filter checkbox mirrored to
 * PrefsRepository, and a group picker that chooses which group chats notify. Picking groups loads
 * dialogues from DBHelper on a background thread and filters them. It marks those whose title is
 * already a saved notification group and passes the list to showDialogueSelector, which builds the
 * dialog on the UI thread. Saving writes each listed group's choice to both PrefsRepository and
 * FirebaseHelper, keyed by title. onCreate must run first, because it caches the host activity,
 * user and DBHelper that the other methods use.
 */
package chat.anti.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.anti.R;
import chat.anti.adapters.DialogueCheckAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.FirebaseHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class SettingsNotificationsFragment extends PreferenceFragmentCompat {
    private DBHelper dbHelper;
    private ParseUser user;
    /**
     * Cached in onCreate so that the background thread and the dialog can reach the activity.
     */
    private FragmentActivity hostActivity;

    /**
     * Can be called from the background loader, because all view and dialog work is posted to the
     * UI thread. Each row's check state lives on its SDialogue, and Save reads those flags back
     * from the adapter's dialogues.
     */
    public void showDialogueSelector(final List dialogues) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                final AlertDialog alert = builder.create();
                alert.setIcon(R.mipmap.ic_launcher);
                alert.setTitle(getString(R.string.select_group_u));
                LayoutInflater inflater = hostActivity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.base_dialog_multiselect, (ViewGroup) hostActivity.findViewById(R.id.layout_multiselect_root));
                ListView dialoguesList = (ListView) dialogView.findViewById(R.id.list_multi);
                TextView checkAll = (TextView) dialogView.findViewById(R.id.button_select_all);
                TextView uncheckAll = (TextView) dialogView.findViewById(R.id.button_deselect_all);

                final DialogueCheckAdapter adapter = new DialogueCheckAdapter(dialogues, hostActivity);
                dialoguesList.setAdapter(adapter);
                alert.setView(dialogView);
                // A row tap toggles that position's check through the adapter.
                dialoguesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView adapterView, View view, int position, long l) {
                        adapter.toggleAt(position);
                    }
                });

                checkAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.checkAll();
                    }
                });

                uncheckAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.uncheckAll();
                    }
                });

                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Writes every listed dialogue, not only changed ones. Groups are keyed by
                        // title, so two dialogues with the same title share one setting and the
                        // later one in the list decides it: checked then unchecked ends up
                        // removed.
                        for (SDialogue item : (List<SDialogue>) adapter.getDialogues()) {
                            boolean checked = item.isChecked();
                            String title = item.getTitle();
                            // Skips untitled entries, because there is no title to store them
                            // under.
                            if (title == null) {
                                continue;
                            }
                            if (checked) {
                                // For each title, the local preference is written first, then the
                                // Firebase group setting.
                                PrefsRepository.getInstance().addNotificationGroup(title);
                                FirebaseHelper.INSTANCE.enableGroupNotifications(title);
                            } else {
                                PrefsRepository.getInstance().removeNotificationGroup(title);
                                FirebaseHelper.INSTANCE.disableGroupNotifications(title);
                            }
                        }
                    }
                });

                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closes without writing anything.
                        dialogInterface.cancel();
                    }
                });
                alert.show();
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        String key = preference.getKey(); // get the "key" value for different Preference

        switch (key) {
            // Stores the checkbox's current state as the spam-filter setting.
            case "enable_notificataion_spam_filter":
                boolean newValue = ((CheckBoxPreference) findPreference("enable_notificataion_spam_filter")).isChecked();
                PrefsRepository.getInstance().setNotificationSpamFilterEnabled(newValue);
                break;
            case "group_select":
                // Database work runs off the UI thread, and the result goes to
                // showDialogueSelector, which posts the dialog back to the UI thread. With no
                // user, nothing is shown.
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (user != null) {
                                    List dialogues = dbHelper.getDialogues(user.getObjectId(), false, false);
                                    List filteredDialogues = new ArrayList<>();
                                    List selectedItems = PrefsRepository.getInstance().getNotificationGroups();
                                    SDialogue dialogue;
                                    String title;
                                    boolean isDefaultTitle, isRussianDefaultName, isBlankTitle, isAd, isPinned;
                                    for (Object item : dialogues) {
                                        dialogue = (SDialogue) item;
                                        int kind = dialogue.getKind();
                                        int pinned = dialogue.getPinned();
                                        title = dialogue.getTitle();
                                        // A null title becomes empty so that the comparisons below
                                        // work and the entry is filtered out as blank.
                                        title = title == null ? "" : title;
                                        isDefaultTitle = title.equals(hostActivity.getString(R.string.dialog_title_default));
                                        isRussianDefaultName = title.equals(hostActivity.getString(R.string.russian_dialog_title_default));
                                        isBlankTitle = title.isEmpty();
                                        isAd = kind == 1;
                                        isPinned = pinned == 1;
                                        // Sets the check state before filtering, from the saved
                                        // group titles.
                                        boolean isSelected = selectedItems.contains(title);
                                        dialogue.setChecked(isSelected);
                                        // Drops entries titled with either default dialogue name,
                                        // untitled ones, kind 1 and pinned 1. For example, a
                                        // dialogue titled "Cats" with kind 0 and pinned 0, where
                                        // "Cats" is already saved, is listed and checked.
                                        if (isDefaultTitle || isRussianDefaultName || isBlankTitle || isAd || isPinned) {
                                            continue;
                                        }

                                        filteredDialogues.add(dialogue);
                                    }

                                    showDialogueSelector(filteredDialogues);
                                }
                            }
                        }
                ).start();
                break;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_notifications);
        hostActivity = getActivity();

        user = Utils.getCurrentParseUser();
        dbHelper = DBHelper.getInstance(hostActivity);
        // Syncs the checkbox to the stored value on every create.
        boolean isEnabled = PrefsRepository.getInstance().isNotificationSpamFilterEnabled();
        ((CheckBoxPreference) findPreference("enable_notificataion_spam_filter")).setChecked(isEnabled);
    }
}
