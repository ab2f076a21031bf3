/*
 * Shows one input whose hint and keyboard depend on the email_method extra. Submitting disables
 * the button, records the request time in PrefsRepository and runs the matching request. Both
 * callbacks re-enable the button and write the outcome, including any server error message, into
 * the status line.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.util.HashMap;
import java.util.Map;

import chat.anti.R;
import chat.anti.helpers.Utils;
import chat.anti.repositories.PrefsRepository;

/**
 * Password recovery. With email_method the server mails a reset link to the address; otherwise
 * the phone number is looked up and the account's username is shown and kept for login. Each
 * request is timed, for LoginActivity's cooldown.
 */
public class RecoverPasswordActivity extends BaseDesignActivity {

    private boolean emailMethod;
    private EditText input;
    private TextView status;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);

        // Defaults to true, so a caller that passes no extra gets the email flow.
        emailMethod = getIntent().getBooleanExtra("email_method", true);

        TextView hint = findViewById(R.id.recover_hint);
        input = findViewById(R.id.recover_input);
        status = findViewById(R.id.recover_status);
        button = findViewById(R.id.recover_button);

        if (emailMethod) {
            hint.setText(R.string.screens_recover_email);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            hint.setText(R.string.screens_recover_phone);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = input.getText().toString().trim();
                // Blank input does nothing: no request, no timestamp, and the button stays
                // enabled.
                if (value.isEmpty()) {
                    return;
                }
                // Stays disabled until the callback runs, which prevents repeat requests while one
                // is in flight.
                button.setEnabled(false);
                // Stamped before the request goes out, so even a request that fails counts toward
                // the cooldown.
                PrefsRepository.getInstance().setLastCodeRequestTime(System.currentTimeMillis());
                if (emailMethod) {
                    requestReset(value);
                } else {
                    lookUpPhone(value);
                }
            }
        });
    }

    private void requestReset(String email) {
        ParseUser.requestPasswordResetInBackground(email.toLowerCase(), new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                button.setEnabled(true);
                if (e == null) {
                    status.setText(R.string.screens_recover_sent);
                } else {
                    status.setText(e.getMessage());
                }
            }
        });
    }

    private void lookUpPhone(String phone) {
        Map<String, Object> params = new HashMap<>();
        // Strips every non-digit and prefixes a plus, so "(49) 170-123" becomes "+49170123"; the
        // typed digits must therefore include the country code.
        params.put("phone", "+" + phone.replaceAll("[^0-9]", ""));
        params.put("v", String.valueOf(Utils.getVersionCode(this)));
        params.put("androidFlavor", Utils.getAndroidFlavor());
        ParseCloud.callFunctionInBackground("getUsernameByPhone", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                button.setEnabled(true);
                // A null result without an error is treated as a failure too.
                if (e == null && result != null) {
                    String username = result.toString();
                    // Saved in preferences before it is displayed, so it persists even if the
                    // screen is closed right away.
                    PrefsRepository.getInstance().setLoginUsername(username);
                    status.setText(getString(R.string.screens_recover_username, username));
                } else {
                    // e is null here only when the result was null, which is why the generic
                    // message is used.
                    status.setText(e != null ? e.getMessage() : getString(R.string.error_generic));
                }
            }
        });
    }
}
