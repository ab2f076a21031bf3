/*
 * Preference screen that shows the user's profile URL, built from the ParseUser object id, as the
 * coloured title of the "mylink" preference. Tapping that preference copies the URL. Tapping
 * "send_link" opens a share chooser with the share text followed by the URL. If no user is cached,
 * login is requested, and onUserLoaded shows the link once a user arrives.
 */
package chat.anti.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.anti.R;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;

import com.parse.ParseUser;

public class SettingsMyLinkFragment extends PreferenceFragmentCompat implements UserCallback {
    private ParseUser user;
    private String link;
    private Preference linkPreference;

    /**
     * Needs user and linkPreference to be set. A missing colour resource is printed and leaves the
     * title unchanged.
     */
    private void showLink() {
        try {
            link = KUtilsKt.buildProfileUrl(user.getObjectId());
            SpannableString spannableString = new SpannableString(link);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary_text)), 0, spannableString.length(), 0);
            linkPreference.setTitle(spannableString);
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Preferences are loaded in onCreate instead, so this stays empty.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        String key = preference.getKey(); // get the "key" value for different Preference

        // Both actions use link, which stays null until showLink has run. Other keys go straight
        // to the default handling.
        switch (key) {
            case "mylink":
                KUtilsKt.copyToClipboard(getActivity(), link);
                break;
            case "send_link":
                String message = getString(R.string.share_text_c);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, link);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
                Intent chooserIntent = Intent.createChooser(sendIntent, "Share with");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooserIntent);
                break;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onUserLoaded(ParseUser cUser) {
        this.user = cUser;
        showLink();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_mylink);

        // Must be looked up before showLink, which writes this preference's title.
        linkPreference = findPreference("mylink");
        user = Utils.getCurrentParseUser();

        if (user != null) {
            showLink();
        } else {
            Utils.ensureLoggedIn(this);
        }
    }
}
