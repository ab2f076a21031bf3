/*
 * Pre-fills the name, age and about fields from the current user and draws the avatar with its
 * accessories. Save puts the edited values on the user and saves in the background. Success stores
 * the user again through Utils.setCurrentUser and closes the screen; failure reverts the unsaved
 * puts and passes the error to handleParseError.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import chat.anti.R;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.Utils;

/**
 * Edits the own profile: profile name, age and "about me". Saving writes them on the user;
 * server refusals (an age changed more than once a month) go through Utils.handleParseError.
 * Extra clicked="profilename" puts the cursor in the name field.
 */
public class Profile extends BaseDesignActivity {

    private EditText nameField;
    private EditText ageField;
    private EditText aboutField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        final ParseUser user = Utils.getCurrentParseUser();
        if (user == null) {
            finish();
            return;
        }

        nameField = findViewById(R.id.profile_name_field);
        ageField = findViewById(R.id.profile_age_field);
        aboutField = findViewById(R.id.profile_about_field);
        ImageView avatarView = findViewById(R.id.profile_avatar);

        // An avatar extra overrides the user's own avatar id; a result of 0 means no avatar is
        // drawn.
        int avatar = getIntent().getIntExtra("avatar", Utils.getAvatarId(user));
        if (avatar != 0) {
            avatarView.setImageBitmap(AccessoryUtilsKt.buildAvatarBitmap(avatar, user.<String>getList("accessories"), this, 1f, 0, null));
        }

        nameField.setText(user.getString("profileName"));
        // An unset or zero age leaves the box empty instead of showing "0".
        if (user.getInt("age") > 0) {
            ageField.setText(String.valueOf(user.getInt("age")));
        }
        aboutField.setText(user.getString("aboutMe"));

        if ("profilename".equals(getIntent().getStringExtra("clicked"))) {
            nameField.requestFocus();
        }

        findViewById(R.id.profile_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(user);
            }
        });
    }

    private void save(ParseUser user) {
        String name = nameField.getText().toString().trim();
        // An emptied name is ignored, so the stored profile name is never blanked; about-me, in
        // contrast, can be cleared.
        if (!name.isEmpty()) {
            user.put("profileName", name);
        }
        user.put("aboutMe", aboutField.getText().toString().trim());
        try {
            int age = Integer.parseInt(ageField.getText().toString().trim());
            // Age is put only when it differs from the stored value, so a save that keeps the same
            // age sends no age change.
            if (age != user.getInt("age")) {
                user.put("age", age);
            }
        } catch (NumberFormatException e) {
            // an empty or non-numeric age leaves the stored one
        }

        Utils.showProgressDialog(this, false);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Utils.dismissProgressOnUi(Profile.this);
                if (e == null) {
                    Utils.setCurrentUser(user, Profile.this);
                    finish();
                } else {
                    // revert drops every unsaved put, including the name and about text, so the
                    // in-memory user matches the last saved state again.
                    user.revert();
                    Utils.handleParseError(e, Profile.this);
                }
            }
        });
    }
}
