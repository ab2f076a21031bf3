/*
 * Screen that shows the user's human-readable link. It reads the humanLink field of the current
 * ParseUser, shows the built link, and fills the "open" text with that link highlighted. Tapping
 * the link opens a share chooser, and tapping the open text copies the link to the clipboard. With
 * no cached user it calls Utils.ensureLoggedIn, and onUserLoaded fills the views later.
 */
package chat.anti.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.activities.BaseDesignActivity;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;

import com.parse.ParseUser;

public class SettingsCustomLinkActivity extends BaseDesignActivity implements UserCallback {
    private TextView linkView, openView;
    /**
     * Built link, shared by the share and copy actions; it stays null until updateLinkViews has
     * run.
     */
    private String link;
    private ParseUser user;

    /**
     * The link goes both in the subject and after the share text. The NEW_TASK flag is set on the
     * chooser intent.
     */
    private void shareLink() {
        String message = getString(R.string.share_text_c);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, link);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
        Intent chooserIntent = Intent.createChooser(sendIntent, "Share with");
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooserIntent);
    }

    /**
     * Needs user and both views to be set. The colour span covers the first place the link appears
     * after the [[[LINK]]] marker is replaced. For example, "Visit [[[LINK]]]" with a 10-character
     * link colours characters 6 to 16.
     */
    private void updateLinkViews() {
        final String link_name = user.getString("humanLink");
        String openText = getResources().getString(R.string.open);
        link = Utils.buildHumanLink(Boolean.FALSE, link_name);
        linkView.setText(link);
        openText = openText.replace("[[[LINK]]]", link);
        Spannable spannable = new SpannableString(openText);
        int start = openText.indexOf(link);
        int end = start + link.length();
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary_text)), start, end, 0);
        openView.setText(spannable);
    }

    @Override
    public void onUserLoaded(ParseUser cUser) {
        this.user = cUser;
        updateLinkViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_link_activity);
        user = Utils.getCurrentParseUser();
        linkView = (TextView) findViewById(R.id.link);
        openView = (TextView) findViewById(R.id.open);
        if (user != null) {
            updateLinkViews();
        } else {
            // The views stay empty until onUserLoaded supplies a user.
            Utils.ensureLoggedIn(this);
        }
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLink();
            }
        });

        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KUtilsKt.copyToClipboard(SettingsCustomLinkActivity.this, link);
            }
        });
    }
}
