/*
 * Runs the privacy and security settings screen against the currently logged-in Parse user.
 * onCreate loads the preference XML and caches the activity, user, DB helper and three checkbox
 * preferences; loadSettings then copies three boolean user fields into those checkboxes and into
 * shadow fields, and onUserLoaded repeats this for a user that arrives later. Each click goes
 * through onPreferenceTreeClick. Checkbox clicks only write into the user object and set
 * settingsChanged, and onPause later sends one background save if a value ends different from its
 * shadow. Other keys open dialogs, start an activity or run DB work on new threads that post their
 * toasts back to the UI thread; the min-karma dialog saves its value at once.
 */
package chat.anti.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.anti.R;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.repositories.PrefsRepository;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.NumberFormat;

/**
 * Implements UserCallback so that a user supplied after Utils.ensureLoggedIn can be handed in
 * through onUserLoaded.
 */
public class SettingsSecurityFragment extends PreferenceFragmentCompat implements UserCallback {

    private DBHelper dbHelper;
    private FragmentActivity activity;
    private ParseUser user;
    /**
     * Looked up by key in onCreate, after the preference XML is added; findPreference yields null
     * for a key the XML lacks.
     */
    private CheckBoxPreference allowRandomChatsPref, autoAcceptRandomsPref, deleteAccountPref;

    /**
     * The three booleans hold the values last loaded or saved, which onPause compares against the
     * user object; settingsChanged is set true by any of the three checkbox clicks.
     */
    private boolean settingsChanged = false, randomChatsEnabled, autoAcceptRandoms, deleteEnabled;


    /**
     * Needs a non-null user and all three preferences. Each user field sets both its shadow field
     * and its checkbox, so right after a load nothing differs and onPause has nothing to save;
     * Parse's getBoolean reads a missing key as false.
     */
    private void loadSettings() {
        deleteEnabled = user.getBoolean("delete");
        deleteAccountPref.setChecked(deleteEnabled);

        randomChatsEnabled = user.getBoolean("getRandoms");
        allowRandomChatsPref.setChecked(randomChatsEnabled);

        autoAcceptRandoms = user.getBoolean("acceptRandoms");
        autoAcceptRandomsPref.setChecked(autoAcceptRandoms);
    }

    /**
     * restoreChats runs on the calling thread, which is the UI thread here. The toast is skipped
     * once the fragment is detached, because getString needs an attached fragment.
     */
    private void recoverChats(String userId) {
        dbHelper.restoreChats(userId);
        if (isAdded()) {
            Utils.showStatusMessage(activity, getString(R.string.chats_recovered), Toast.LENGTH_LONG);
        }
    }

    private void showMinKarmaDialog() {
        // Re-reads the current user because this dialog opens after Utils.loadUserAsync, so rating
        // and minKarma come from the refreshed object and replace the cached field.
        user = Utils.getCurrentParseUser();
        if (user == null || !isAdded()) return;
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setIcon(R.mipmap.icon);
        alert.setTitle(R.string.min_karma);

        // Get a layout inflater in order to inflate the custom view
        LayoutInflater inflater = activity.getLayoutInflater();

        // If the activity has no min_karma_container view, findViewById returns null and the
        // layout is inflated with no parent.
        final View minKarmaLayout = inflater.inflate(R.layout.dialog_min_karma, (ViewGroup) activity.findViewById(R.id.min_karma_container));
        final EditText karmaInput = (EditText) minKarmaLayout.findViewById(R.id.min_karma_input);
        final TextView numericalKarma = (TextView)minKarmaLayout.findViewById(R.id.current_karma_num);

        int currentKarma = user.getInt("rating");
        // Formats karma with the default locale's currency format and no fraction digits, e.g.
        // 12345 becomes "$12,345" in a US locale; Utils.keepNumericChars then filters that string
        // before the ₭ sign is added.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setMaximumFractionDigits(0);
        String karmaString = formatter.format(currentKarma);
        karmaString = Utils.keepNumericChars(karmaString);

        // The HTML underline tags are turned into styled text by Html.fromHtml on the next line.
        String styledText = getString(R.string.your_karma) + "<u>" + " ₭" + karmaString + "</u>";

        numericalKarma.setText(Html.fromHtml(styledText));

        int minKarma = user.getInt("minKarma");
        // Prefills the input with the stored minimum; getInt gives 0 when the key is unset.
        karmaInput.setText(minKarma + "");

        alert.setView(minKarmaLayout);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getUser reads the user field at click time, so it uses whatever user is cached
                // when OK is pressed.
                if (getUser() == null || karmaInput == null) return;
                int minKarma;
                // Empty input, non-digits, or a number outside the int range all fall back to a
                // minimum of 0.
                try {
                    minKarma = Integer.parseInt(karmaInput.getText().toString());
                } catch (NumberFormatException e) {
                    minKarma = 0;
                    e.printStackTrace();
                }

                int karma = getUser().getInt("rating");
                // Caps the value before it is compared, e.g. an input of 5000000 becomes 1000000.
                if (minKarma > 1_000_000) minKarma = 1_000_000;

                // The minimum may not exceed the user's own karma. With karma 300 and input 500, a
                // notice is shown, the input is reset to "300", and nothing is put or saved; with
                // input 200, minKarma is set to 200 and saved.
                if (minKarma > karma) {
                    Utils.showKarmaNotice(getHostActivity(), minKarma, karma, "minkarma");
                    karmaInput.setText(karma + "");
                    return;
                } else {
                    getUser().put("minKarma", minKarma);
                }

                // On success the saved user is stored through Utils.setCurrentUser; a failure goes
                // to Utils.handleParseError instead.
                getUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Utils.setCurrentUser(getUser(), getHostActivity());
                        } else {
                            Utils.handleParseError(e, getHostActivity());
                        }
                    }
                });
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Two checkboxes act as one choice between today/yesterday labels and exact times, and each
     * row click checks one box and clears the other. OK stores only the exact-time flag, while the
     * negative button clears the stored recent photos instead.
     */
    private void showPhotoSettingsDialog() {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setIcon(R.mipmap.icon);
        alert.setTitle(R.string.show_recent_photos);

        // The stored flag picks which of the two boxes starts checked.
        boolean showWithExactTime = PrefsRepository.getInstance().shouldShowExactPhotoTime();

        // Get a layout inflater in order to inflate the custom view
        LayoutInflater inflater = activity.getLayoutInflater();
        final View photosSettingsLayout = inflater.inflate(R.layout.layout_dialog_photos, (ViewGroup) activity.findViewById(R.id.photos_time_container));
        final CheckBox todayYesterdayCb = (CheckBox) photosSettingsLayout.findViewById(R.id.today_yesterday_cb);
        final CheckBox exactTimeCb = (CheckBox) photosSettingsLayout.findViewById(R.id.last_month_cb);

        if (showWithExactTime) {
            exactTimeCb.setChecked(true);
            todayYesterdayCb.setChecked(false);
        }
        else {
            todayYesterdayCb.setChecked(true);
            exactTimeCb.setChecked(false);
        }

        RelativeLayout todayYesterdayRL = (RelativeLayout)photosSettingsLayout.findViewById(R.id.today_yesterday_rl);
        RelativeLayout lastMonthRL = (RelativeLayout)photosSettingsLayout.findViewById(R.id.last_month_rl);

        todayYesterdayRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                todayYesterdayCb.setChecked(true);
                exactTimeCb.setChecked(false);
            }
        });

        lastMonthRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                todayYesterdayCb.setChecked(false);
                exactTimeCb.setChecked(true);
            }
        });

        alert.setView(photosSettingsLayout);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the exact-time box is read; an unchecked box stores false, which means the
                // today/yesterday mode.
                boolean shouldShowExactTime = exactTimeCb.isChecked();
                PrefsRepository.getInstance().setShowExactPhotoTime(shouldShowExactTime);
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.label_clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the photos off the UI thread and then posts the toast back through
                // runOnUiThread, since toasts must be shown on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // With no user cached, nothing is cleared and no toast appears.
                        if (getUser() != null) {
                            getDbHelper().clearRecentPhotos(getUser().getObjectId());

                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showStatusMessage(getHostActivity(), getHostActivity().getString(R.string.alert_button_ok), Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        alert.show();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, since those keys only exist once the XML
        // is added.
        addPreferencesFromResource(R.xml.preferences_security);

        this.activity = getActivity();
        user = Utils.getCurrentParseUser();
        dbHelper = DBHelper.getInstance(activity);

        allowRandomChatsPref = findPreference("allow_random_chats");
        autoAcceptRandomsPref = findPreference("auto_accept_randoms");
        deleteAccountPref = findPreference("delete_acc");

        if (user != null) {
            loadSettings();
        } else {
            // When no user is cached, the settings stay unloaded and this fragment, as a
            // UserCallback, is passed to Utils.ensureLoggedIn.
            Utils.ensureLoggedIn(this);
        }

    }


    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
        // Reloading also resets the shadow fields, so onPause compares against this user's values.
        loadSettings();
    }

    @Override
    public void onPause() {
        // A save happens only if a toggle ends different from the last loaded or saved value.
        // Toggling one on and off again sets settingsChanged, but no save follows.
        if (settingsChanged) {
            boolean deleteNow = user.getBoolean("delete");
            boolean randomsNow = user.getBoolean("getRandoms");
            boolean autoAcceptNow = user.getBoolean("acceptRandoms");

            // For example, delete loaded as false and checked on: deleteNow is true, it differs,
            // and one save is sent. The shadows are then updated, so a later pause with no new
            // change sends nothing.
            if (deleteEnabled != deleteNow || autoAcceptRandoms != autoAcceptNow
                                    || randomChatsEnabled != randomsNow) {
                user.saveInBackground();
                deleteEnabled = deleteNow;
                autoAcceptRandoms = autoAcceptNow;
                randomChatsEnabled = randomsNow;
            }
        }

        super.onPause();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        // Every action needs a cached user; without one, a click only reaches the default handling
        // below.
        if (user != null) {
            switch (key) {
                case "logout":
                    Utils.showConfirmationDialog(activity);
                    break;

                case "who_can_private":
                    // onSuccess and onFinished both open the dialog, and showMinKarmaDialog itself
                    // re-reads the current user.
                    Utils.loadUserAsync(activity, new CustomCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            showMinKarmaDialog();
                        }

                        @Override
                        public void onFinished(Object object) {
                            showMinKarmaDialog();
                        }
                    });
                    break;

                case "unblock_users":
                    Intent intent = new Intent(activity, BlockedUsersActivity.class);
                    startActivity(intent);
                    break;

                case "archive_all_chats":
                    // Archiving and adding default dialogues run on a new thread; the broadcast
                    // and the toast are then posted back to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getDbHelper().archiveAllChats(getUser().getObjectId());
                            Utils.addDefaultDialogues(getHostActivity());

                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.sendLocalPopBroadcast(getHostActivity());
                                    Utils.showStatusMessage(getHostActivity(), getString(R.string.alert_button_ok), Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }).start();
                    break;

                case "recover_chats":
                    // Runs on the UI thread, unlike the archive and clear actions.
                    recoverChats(user.getObjectId());
                    break;

                case "delete_acc" :
                    if (deleteAccountPref != null) {
                        // A CheckBoxPreference toggles itself before the click reaches this
                        // method, so isChecked already holds the new state. The value is only
                        // staged in the user object and is saved in onPause.
                        boolean delete = deleteAccountPref.isChecked();
                        user.put("delete", delete);
                        settingsChanged = true;
                    }
                    break;

                case "auto_accept_randoms" :
                    // Same staging as delete_acc: the value goes into the user now, and the
                    // network save waits for onPause.
                    boolean acceptRandoms = autoAcceptRandomsPref.isChecked();
                    user.put("acceptRandoms", acceptRandoms);
                    settingsChanged = true;
                    break;

                case "allow_random_chats" :
                    boolean getRandoms = allowRandomChatsPref.isChecked();
                    user.put("getRandoms", getRandoms);
                    settingsChanged = true;
                    break;

                case "allow_photos":
                    showPhotoSettingsDialog();
                    break;


            }
        }

        // The key is handled above, and the result of the default handling is returned as is.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * These accessors are used inside the anonymous listeners and threads, and read the fields
     * when they are called.
     */
    private FragmentActivity getHostActivity() { return activity; }
    private DBHelper getDbHelper() { return dbHelper; }
    private ParseUser getUser() { return user; }
}
