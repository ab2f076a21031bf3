/*
 * Collects the user's email address as a registration step, saves it on the server and moves on to
 * the next screen. A text watcher checks each edit with Utils.isValidEmail and switches the submit
 * button through disableSubmit and enableSubmit, which keep the emailValid flag in step with the
 * button. submitEmail checks the address again and runs Utils.validateEmailWithRetry. Its
 * onFinished callback calls the saveUserData cloud function, and on success it starts
 * completeRegistration, sets the saved and completed preference flags, and opens either RegSix or,
 * for a short registration, MainSliderActivity. The retention_notification and notificationCount
 * extras read in onCreate are passed unchanged to whichever screen comes next.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.RegistrationHelper;
import chat.anti.helpers.RetentionNotificationHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SignupMethod;
import chat.anti.repositories.PrefsRepository;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegFive extends BaseDesignActivity implements UserCallback {

    private EditText emailField;
    /**
     * Current Parse user, taken in onCreate or delivered later through onUserLoaded; submitEmail
     * will not save while it is null.
     */
    private ParseUser user;
    private Button submitButton;
    /**
     * Mirrors whether the submit button is enabled, so a Done key press cannot submit an address
     * that failed validation.
     */
    private boolean emailValid;
    private TextView errorView;
    /**
     * Read from the launching intent only so it can be forwarded to the next screen.
     */
    private int notificationCount;
    private boolean retentionNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_five);
        Utils.logFlurryEvent("fifth screen (enter email)", this);

        this.emailField = (EditText) findViewById(R.id.emailField);
        this.submitButton = (Button) findViewById(R.id.doneButton);
        this.errorView = (TextView) findViewById(R.id.errorView);

        TextView privacyPolicyLink = (TextView) findViewById(R.id.privacyPolicyLink);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPrivacyPolicy(RegFive.this);
            }
        });
        this.retentionNotification = getIntent().getBooleanExtra("retention_notification", false);
        this.notificationCount = getIntent().getIntExtra("notificationCount", 0);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegFive.this.submitEmail();
            }
        });
        this.emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on a hardware Enter key-down or the keyboard's Done action; returning
                // false also leaves the event to the default editor handling.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    RegFive.this.submitEmail();
                }
                return false;
            }
        });
        this.emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    RegFive.this.disableSubmit();
                    String email = s.toString().trim().toLowerCase();
                    if (!email.isEmpty()) {
                        RegFive.this.errorView.setVisibility(View.VISIBLE);
                        if (Utils.isValidEmail(email)) {
                            RegFive.this.errorView.setVisibility(View.INVISIBLE);
                            RegFive.this.enableSubmit();
                        } else {
                            RegFive.this.errorView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        RegFive.this.errorView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Without a current user, ensureLoggedIn is asked to restore the session; a user delivered
        // later through the UserCallback interface is stored by onUserLoaded.
        this.user = Utils.getCurrentParseUser();
        if (this.user == null) {
            Utils.ensureLoggedIn(this);
        }
        disableSubmit();
        // Only the first suggested address is used to prefill the field.
        List<String> emails = RegistrationHelper.getSuggestedEmails(this);
        if (!emails.isEmpty()) {
            // setText fires the text watcher, which validates the suggestion; the enableSubmit
            // call that follows then turns the button on whatever the watcher decided.
            this.emailField.setText(emails.get(0));
            enableSubmit();
            // an email coming from Google sign-up can't be edited
            if (PrefsRepository.getInstance().getSignupMethod() == SignupMethod.Google) {
                emailField.setFocusable(false);
                emailField.setEnabled(false);
                emailField.setCursorVisible(false);
            } else {
                emailField.setFocusable(true);
                emailField.setEnabled(true);
                emailField.setCursorVisible(true);
            }
        }
        // Hides any error the watcher showed while the suggestion was being set.
        this.errorView.setVisibility(View.INVISIBLE);
        this.emailField.requestFocus();
        AnalyticsHelper.logEvent("oldregfix_reg_five", this);
    }

    /**
     * Turns the button off and clears emailValid together, so the button click and the Done key
     * are both blocked.
     */
    private void disableSubmit() {
        this.emailValid = false;
        this.submitButton.setEnabled(false);
        this.submitButton.setTextColor(getResources().getColor(R.color.grey_3));
        submitButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_button_disabled));
    }

    /**
     * Counterpart of disableSubmit: sets emailValid and swaps in the enabled background, while the
     * text colour stays the same in both states.
     */
    private void enableSubmit() {
        this.emailValid = true;
        this.submitButton.setEnabled(true);
        this.submitButton.setTextColor(getResources().getColor(R.color.grey_3));
        submitButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_button));
    }

    /**
     * Does nothing unless emailValid is set. The address, lower-cased and trimmed, must still pass
     * isValidEmail, otherwise only the error view is shown. A non-cancelable progress dialog
     * covers the whole server exchange.
     */
    private void submitEmail() {
        if (this.emailValid) {
            final String email = this.emailField.getText().toString().toLowerCase().trim();
            if (Utils.isValidEmail(email)) {
                Utils.showNonCancelableProgressDialog(this);
                this.errorView.setVisibility(View.INVISIBLE);
                // Only onFinished goes on to save the address; onSuccess just shows the error view
                // and closes the progress dialog.
                Utils.validateEmailWithRetry(email, RegFive.this, new CustomCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        RegFive.this.errorView.setVisibility(View.VISIBLE);
                        Utils.dismissProgressOnUi(RegFive.this);
                    }

                    @Override
                    public void onFinished(Object response) {
                        super.onFinished(response);
                        RegFive.this.errorView.setVisibility(View.INVISIBLE);
                        // Without a user the save cannot go ahead, so a generic error is shown, a
                        // login is requested and the dialog is closed before returning.
                        if (RegFive.this.user == null || email == null) {
                            Utils.showStatusMessage(RegFive.this, RegFive.this.getString(R.string.error_generic), 2);
                            Utils.ensureLoggedIn(RegFive.this);
                            Utils.dismissProgressOnUi(RegFive.this);
                            return;
                        }
                        Map<String, String> params = new HashMap<>();
                        params.put("email", email);
                        // The app version code and build flavor are sent with the address to the
                        // saveUserData cloud function.
                        params.put("v", String.valueOf(Utils.getVersionCode(RegFive.this.getApplicationContext())));
                        params.put("androidFlavor", Utils.getAndroidFlavor());

                        ParseCloud.callFunctionInBackground("saveUserData", params, (FunctionCallback<Object>) (object, exception) -> {
                            if (exception == null) {
                                // The referrer is sent only once the save has succeeded.
                                String referrer = PrefsRepository.getInstance().getReferrer();
                                RegFive.this.completeRegistration(referrer);
                                RemoteConfigManager manager = RemoteConfigManager.getInstance();
                                PrefsRepository pr = PrefsRepository.getInstance();
                                pr.setEmailSaved(true);
                                pr.setUserDataSaved(true);
                                pr.setRegFiveCompleted(true);
                                Utils.logFlurryEvent("finished fifth screen (email)", RegFive.this);
                                // RegSix is the default next screen, opened with CLEAR_TOP.
                                Intent intent = new Intent(RegFive.this, RegSix.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // When remote config reports a short registration, RegSix is
                                // skipped: the email is stored locally and MainSliderActivity
                                // opens as a fresh task with from_reg set.
                                if (manager != null && manager.isShortRegistration()) {
                                    pr.setEmail(email);
                                    intent = new Intent(RegFive.this, MainSliderActivity.class);
                                    intent.putExtra("from_reg", true);
                                    // The intent was replaced just above, so this sets the full set.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }
                                intent.putExtra("retention_notification", RegFive.this.retentionNotification);
                                intent.putExtra("notificationCount", RegFive.this.notificationCount);
                                RegFive.this.startActivity(intent);
                                RegFive.this.overridePendingTransition(R.anim.abc_fade_in,
                                        R.anim.abc_fade_out);
                            } else {
                                String message = exception.getMessage();
                                // Server messages that mention email together with exists or taken
                                // get the dedicated address-in-use message; any other error goes
                                // to the generic Parse error handler.
                                if ((message.contains("email") && message.contains("exists")) || (message.contains("email") && message.contains("taken"))) {
                                    Utils.showStatusMessage(RegFive.this, RegFive.this.getString(R.string.error_email_exists), 2);
                                } else {
                                    Utils.handleParseError(exception, RegFive.this);
                                }
                            }
                            // Runs after both the success and the error branch, so the dialog
                            // closes once the cloud call answers.
                            Utils.dismissProgressOnUi(RegFive.this);
                        });
                    }
                });
                return;
            }
            // Reached when the button was enabled but the current text no longer passes
            // validation.
            this.errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tells the server that registration is finished. The callback ignores the exception, so the
     * retention reset, referrer update and user reload run whether or not the call failed.
     */
    private void completeRegistration(final String referrer) {
        HashMap<String, String> params = new HashMap<>();
        params.put("v", String.valueOf(Utils.getVersionCode(this)));
        ParseCloud.callFunctionInBackground("v1:user.completeRegistration", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException exception) {
                // Sign-up is complete: the install check stops reminding to finish it.
                RetentionNotificationHelper.resetRetentionState(RegFive.this);
                Utils.setReferrerFromUrl(referrer);
                Utils.loadUserAsync(RegFive.this, null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // currentScreen and debugLogging are static state shared through Utils; this screen clears
        // them when it leaves the foreground.
        Utils.currentScreen = "none";
        Utils.debugLogging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as register5 and turns debug logging on while it is in the foreground.
        Utils.currentScreen = "register5";
        Utils.debugLogging = true;
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        // Stores a user that arrives after onCreate, so a later submitEmail passes its user check.
        this.user = user;
    }
}
