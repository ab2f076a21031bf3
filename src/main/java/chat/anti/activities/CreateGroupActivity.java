/*
 * Provides the form for creating a group chat. The create button follows the rules checkbox.
 * Tapping it shows a progress dialog, uses the untitled string when the name is empty, and calls
 * createGroup. createGroup sends the name and the public and private flags to the
 * "createGroupChat" cloud function. A ParseObject reply is saved locally as one dialogue, which is
 * then opened and this screen closed. The progress dialog is dismissed at the end of every
 * callback.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SDialogue;

import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGroupActivity extends BaseDesignActivity implements UserCallback {

    private Button createButton;
    private EditText nameInput;
    private TextView rulesLink;
    private TextView helpLink;
    private CheckBox agreeCheck;
    private CheckBox publicCheck;
    private CheckBox secretCheck;

    /**
     * Set in onCreate and replaced by onUserLoaded; a null user makes a successful reply do
     * nothing beyond dismissing the progress dialog.
     */
    private ParseUser user;

    private void createGroup(final String name) {
        // Checkbox states are read when the request starts, so changes made during the call do not
        // affect it.
        final boolean isPublic = publicCheck.isChecked();
        final boolean isSecret = secretCheck.isChecked();
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        // The description is always sent empty; this form has no description field.
        params.put("description", "");
        params.put("public", isPublic);
        params.put("secret", isSecret);
        params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        if (name == null) {
            return;
        }

        ParseCloud.callFunctionInBackground("createGroupChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // The local save is keyed by the user's object id, so a reply is handled only when
                // a user is known.
                if (e == null && user != null) {
                    if (object instanceof ParseObject) {
                        ParseObject dialogueObject = (ParseObject) object;
                        DBHelper dbHelper = DBHelper.getInstance(CreateGroupActivity.this);

                        List<SDialogue> dialogues = null;
                        List<ParseObject> dialoguesObjects = new ArrayList<>();

                        dialoguesObjects.add(dialogueObject);
                        // A one-element list goes in; any result other than exactly one saved
                        // dialogue is reported as a join error.
                        dialogues = dbHelper.saveDialogues(dialoguesObjects, user.getObjectId(), false, true);

                        if (dialogues == null || dialogues.size() != 1) {
                            Utils.showStatusMessage(CreateGroupActivity.this, getString(R.string.join_error), 2);
                        } else {
                            SDialogue dialogue = dialogues.get(0);
                            Utils.openDialogue(dialogue, CreateGroupActivity.this);
                            // Brings the app to the front and then finishes this screen, so the
                            // opened dialogue is what the user sees.
                            Utils.bringAppToFront(CreateGroupActivity.this);
                            finish();
                        }
                    }
                } else if (e != null) {
                    // An error whose message contains "prison", in any case, gets a fixed English
                    // message; every other error goes to the shared handler.
                    if (e.getMessage().toLowerCase().contains("prison")) {
                        Utils.showStatusMessage(CreateGroupActivity.this,
                                "You are in prison, you can't create group chats now",
                                3);
                    } else {
                        Utils.handleParseError(e, CreateGroupActivity.this);
                    }
                }
                // Runs for every outcome, including a dropped reply, so the dialog shown by the
                // create button is always dismissed.
                Utils.dismissProgressOnUi(CreateGroupActivity.this);
            }
        });
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        nameInput = (EditText)findViewById(R.id.group_name_field);
        rulesLink = (TextView)findViewById(R.id.rules_link_text);
        agreeCheck = (CheckBox)findViewById(R.id.agree_rules_checkbox);
        publicCheck = (CheckBox)findViewById(R.id.public_checkbox);
        createButton = (Button)findViewById(R.id.create_button);
        secretCheck = (CheckBox)findViewById(R.id.private_checkbox);
        helpLink = (TextView)findViewById(R.id.private_questionmark);

        // The user is read before the login check, and onUserLoaded can later replace it.
        user = Utils.getCurrentParseUser();

        Utils.ensureLoggedIn(this);

        rulesLink.setText(Html.fromHtml(getString(R.string.rules_agree) + "<font color='#226cff'> " + getString(R.string.rules_agree_link) + "</font>"));
        rulesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openWebView("https://www.chatsite.example/" + KUtilsKt.getRootLocaleCode() + "/grouprules", CreateGroupActivity.this);
            }
        });

        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showAlertDialog(getString(R.string.whats_private_group_title), getString(R.string.whats_private_group_text), CreateGroupActivity.this);
            }
        });

        // Tapping the name field clears whatever was typed there.
        nameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameInput.setText("");
            }
        });

        // The create button stays usable only while the rules are accepted; its starting state
        // comes from the layout.
        agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    createButton.setEnabled(true);
                } else {
                    createButton.setEnabled(false);
                }
            }
        });


        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog appears before the request and is dismissed only by
                // createGroup's callback.
                Utils.showNonCancelableProgressDialog(CreateGroupActivity.this);
                String name = nameInput.getText().toString();
                if (name == null || name.isEmpty()) {
                    name = getString(R.string.untitled);
                }
                createGroup(name);
            }
        });

        // New groups default to public; the private checkbox keeps its layout default.
        publicCheck.setChecked(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("EditGroup_WillAppear");
    }
}
