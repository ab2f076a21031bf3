/*
 * Checks the password length, creates a new ParseUser from the username extra and that password,
 * and signs it up in the background. On success, onSignedUp makes the new user current, links the
 * installation and writes a set of registration preferences. It then starts RegThree, passing on
 * the two retention extras read in onCreate. A taken username and other errors are shown in the
 * error line instead.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import chat.anti.R;
import chat.anti.helpers.Utils;
import chat.anti.objects.SignupMethod;
import chat.anti.repositories.PrefsRepository;

/**
 * Second registration step: a password for the username picked on RegOne. It signs the account
 * up on the server, stores the credentials RegOne and RegThree log in with, and goes on to
 * RegThree with the retention extras.
 */
public class RegTwo extends BaseDesignActivity {

    /**
     * Checked before anything else, so a short password never reaches the server.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private String username;
    private boolean fromRetentionNotification;
    private int notificationCount;

    private EditText passwordField;
    private TextView errorView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_two);

        username = getIntent().getStringExtra("username");
        fromRetentionNotification = getIntent().getBooleanExtra("retention_notification", false);
        notificationCount = getIntent().getIntExtra("notificationCount", 0);

        passwordField = findViewById(R.id.passwordField);
        errorView = findViewById(R.id.errorView);
        doneButton = findViewById(R.id.doneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    private void showError(String text) {
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
    }

    private void signUp() {
        final String password = passwordField.getText().toString();
        if (password.length() < MIN_PASSWORD_LENGTH) {
            showError(getString(R.string.screens_password_too_short));
            return;
        }
        // With no username from the previous step there is nothing to sign up, so the screen
        // closes.
        if (username == null || username.isEmpty()) {
            finish();
            return;
        }
        errorView.setVisibility(View.GONE);
        // The disabled button and the progress dialog block a second sign-up while one is running;
        // the callback resets both whatever the outcome.
        doneButton.setEnabled(false);
        Utils.showProgressDialog(this, false);

        final ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                Utils.dismissProgressOnUi(RegTwo.this);
                doneButton.setEnabled(true);
                if (e == null) {
                    // Uses ParseUser.getCurrentUser() because a successful sign-up makes the new
                    // user the current one.
                    onSignedUp(ParseUser.getCurrentUser(), password);
                } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                    // A taken name gets its own message and skips the generic error handling.
                    showError(getString(R.string.username_taken));
                } else {
                    showError(getString(R.string.error_generic));
                    Utils.handleParseError(e, RegTwo.this);
                }
            }
        });
    }

    private void onSignedUp(ParseUser user, String password) {
        Utils.setCurrentUser(user, this);
        Utils.linkInstallationToUser(this);

        PrefsRepository prefs = PrefsRepository.getInstance();
        prefs.setSignupMethod(SignupMethod.Login);
        prefs.setUsername(username);
        prefs.setPassword(password);
        prefs.setValidationToken(password);
        prefs.setChatUsername(username);
        prefs.setSelectedId("");
        // Together with the next line, this marks an account that exists but has not finished
        // registering.
        prefs.setLoggedInNotSubscribed(true);
        prefs.setRegistrationPending(true);
        Utils.logFlurryEvent("finished second screen (password)", this);

        Intent goToRegFlow = new Intent(this, RegThree.class);
        // CLEAR_TOP removes any activities above an existing RegThree, and finish() drops this
        // screen, so Back cannot return to the password step.
        goToRegFlow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goToRegFlow.putExtra("retention_notification", fromRetentionNotification);
        goToRegFlow.putExtra("notificationCount", notificationCount);
        startActivity(goToRegFlow);
        finish();
    }
}
