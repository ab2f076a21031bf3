/*
 * Signs a user in to a Parse backend in one of three ways: with a username or email and a
 * password, with a phone number and a password, or with a Google account. Phone logins first ask
 * the getUsernameByPhone cloud function for the matching username. Both password paths may show a
 * EULA request first, and both end in logInWithPassword, which passes a successful user to
 * LoginHelper. The selected country supplies the dial prefix for building and formatting phone
 * numbers. A recovery link opens password recovery, after a two-minute cooldown on code requests
 * that is checked against a stored timestamp.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.Const;
import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.adapters.CountryAdapter;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.GoogleSignInHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.LoginHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.Country;
import chat.anti.objects.ParseError;
import chat.anti.objects.SignupMethod;
import chat.anti.repositories.PrefsRepository;
import chat.anti.usecases.DoNeedToShowEULA;
import chat.anti.usecases.RequestEULA;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Fields are shared across callbacks; emailMode, selectedCountry and the text fields are read by
 * submitLogin at click time rather than captured when the screen is built.
 */
public class LoginActivity extends BaseDesignActivity {

    /**
     * Raw list from Utils.getCountries at first; loadCountries replaces it with the ordered picker
     * list, which holds duplicates and "none" separator rows.
     */
    private List countries;
    private Country selectedCountry;
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    protected TextView switchModeView;
    protected EditText countryField;
    private EditText emailField;
    protected EditText phoneField;
    protected EditText passwordField;
    private Button loginButton;
    private Button secondaryButton;
    private GoogleSignInHelper googleSignInHelper;
    private LoginHelper loginHelper;
    private Button googleButton;
    protected TextView requestCodeView;
    private RelativeLayout phoneLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout rootLayout;
    private boolean emailMode;
    /**
     * Makes the first click on a prefilled phone field clear it only once per activity instance.
     */
    private boolean phoneHintShown;
    private TextWatcher phoneFormatWatcher;
    boolean fieldTouched = false;
    /**
     * Guards against posting more than one pending cooldown recheck at a time.
     */
    private boolean codeRequestPending = false;

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK with login_back set, so it can tell a back press from a
        // finished login; the result must be set before super.onBackPressed finishes the activity.
        Intent intent = new Intent();
        intent.putExtra("login_back", true);
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        googleSignInHelper = new GoogleSignInHelper(this);
        loginHelper = new LoginHelper(this);

        phoneHintShown = false;
        switchModeView = findViewById(R.id.to_legacy_button);
        requestCodeView = findViewById(R.id.textView3);
        countryField = findViewById(R.id.country_field);
        emailField = findViewById(R.id.email_field);
        phoneField = findViewById(R.id.set_phone_number);
        passwordField = findViewById(R.id.password);
        emailLayout = findViewById(R.id.email_block);
        // Enter pressed down on a hardware keyboard, or the IME Done action, submits the form;
        // returning false still lets the system run its default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    submitLogin();
                }
                return false;
            }
        });
        loginButton = findViewById(R.id.login_button);
        secondaryButton = findViewById(R.id.secondary_button);
        googleButton = findViewById(R.id.google_button);
        // The secondary button is hidden here and no other code in this class shows it.
        secondaryButton.setVisibility(View.GONE);
        phoneLayout = findViewById(R.id.phone_block);

        rootLayout = findViewById(R.id.root_relative_layout);

        // Called before any listeners are set, so the recovery link starts in the right cooldown
        // state.
        updateCodeButton();

        // Set up touch listener for non-text box views to hide keyboard.
        int childrenCount = rootLayout.getChildCount();
        for (int i=0; i < childrenCount; i++) {
            // Only direct children of the root layout get this listener; returning false keeps the
            // touch going to the child, so the keyboard hides without swallowing taps.
            rootLayout.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(LoginActivity.this);
                    return false;
                }
            });
        }

        phoneField.setText("");
        // Disabled until loadCountries has built the ordered list that the picker needs;
        // loadCountries enables it again at its end.
        countryField.setEnabled(false);

        // Country selection
        countryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldTouched = true;
                showCountryPicker();
            }
        });

        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fieldTouched = true;
            }
        });

        loadCountries();

        PrefsRepository prefs = PrefsRepository.getInstance();
        prefs.getLastPhone();
        final String lastLogin = prefs.getLastLogin();
        prefs.getLastCountry();

        getIntent().getBooleanExtra("just_logged_out", false);

        // A caller can ask for the first saved username to be prefilled; showEmailMode below keeps
        // the email block visible so the prefilled value is shown.
        if (getIntent().getBooleanExtra("stick_to_mainacc", false)) {
            fillSavedUsername();
        }

        // Email mode is the default; a remembered phone login switches to phone mode below.
        showEmailMode();

        if(!lastLogin.isEmpty())
        {
            // The remembered login is compared with the normalized text of the country field,
            // which selectCountry filled. If it starts with that prefix, the rest goes into the
            // phone field. If the prefix normalizes to an empty string, startsWith is true for any
            // login, so phone mode is chosen.
            String cc = countryField.getText().toString();
            cc = Utils.normalizePhoneNumber(cc);
            if(lastLogin.startsWith(cc))
            {
                String phone = lastLogin.substring(cc.length(), lastLogin.length());
                showPhoneMode();
                phoneField.setText(phone);
            }
            else {
                // Switch to email mode
                showEmailMode();
                emailField.setText(lastLogin);
            }

            // Focus goes to the phone field even when email mode was chosen.
            phoneField.requestFocus();
        }

        phoneField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldTouched = true;
                // Clears a prefilled number on the first click, so the user types a fresh one;
                // later clicks leave the text alone.
                if(!phoneField.getText().toString().isEmpty() && !phoneHintShown)
                {
                    phoneHintShown = true;
                    phoneField.setText("");
                }
            }
        });

        phoneFormatWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // formatPhoneNumber calls setText, which would fire this watcher again and
                // recurse; detaching it for the duration breaks that loop.
                phoneField.removeTextChangedListener(phoneFormatWatcher);
                formatPhoneNumber();
                phoneField.addTextChangedListener(phoneFormatWatcher);
            }
        };
        // Formats any text already in the field before the watcher is attached.
        formatPhoneNumber();
        phoneField.addTextChangedListener(phoneFormatWatcher);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });

        RemoteConfigManager rc = RemoteConfigManager.getInstance();

        // The Google button is shown only when Play Services is available, the remote config
        // singleton exists and it enables Google login; otherwise the button is hidden and gets no
        // listener.
        if(KUtilsKt.isPlayServicesAvailable(this) && rc != null && rc.isGoogleLoginEnabled()) {
            googleButton.setVisibility(View.VISIBLE);
            googleButton.setOnClickListener(
                view -> handleGoogleButtonClick(rc, view)
            );
        } else {
            googleButton.setVisibility(View.GONE);
        }

        enableLoginButton();
    }

    /**
     * Returns Unit so it can serve as the Kotlin decline callback for RequestEULA.request.
     */
    private static Unit doNothing()
    {
        return Unit.INSTANCE;
    }

    /**
     * Returns Unit so it fits the Kotlin accept callback of RequestEULA.request; it starts the
     * Google flow, whose result arrives in onActivityResult.
     */
    private Unit startGoogleSignIn()
    {
        googleSignInHelper.signIn();
        return Unit.INSTANCE;
    }

    private void handleGoogleButtonClick(RemoteConfigManager rc, View view)
    {
        // Check EULA conditions
        boolean needEula = rc.isEulaEnabled() && DoNeedToShowEULA.shouldShowEula();
        // If the EULA is needed, Google sign-in starts only after acceptance; declining does
        // nothing.
        if (needEula) {
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("call_reason", "EULA on GoogleLogin");
            AnalyticsHelper.logEvent("EULA_request", eventParams, LoginActivity.this);
            RequestEULA.request(this, this::startGoogleSignIn, LoginActivity::doNothing);
        } else {
            googleSignInHelper.signIn();
        }
    }

    /**
     * Turns a Parse error from the token exchange into a toast, using the parsed message when
     * ParseError yields one and a generic string otherwise, then logs it to Crashlytics and signs
     * out through the helper.
     */
    private void handleGoogleSignInError(ParseException e)
    {
        Log.e("GOOGLE","Login exception");
        e.printStackTrace();
        ParseError error = ParseError.Companion.fromMessage(e.getMessage());
        FirebaseCrashlytics.getInstance().log("Google signin error");
        if (error != null && error.getMessage() != null) {
            Utils.showToast(this, error.getMessage(), -2);
        }
        else {
            Utils.showToast(this, getString(R.string.error_happened), -2);
        }
        FirebaseCrashlytics.getInstance().recordException(e);
        googleSignInHelper.signOut();
    }

    /**
     * Called from onActivityResult with the intent result. The Google ID token is sent to the
     * backend through the helper. The session token that comes back is used with
     * ParseUser.becomeInBackground, and the logged-in user is given to LoginHelper.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task)
    {
        try {
            // getResult throws when Google sign-in failed or was cancelled. The catch below logs
            // it and, unless the user cancelled, shows a generic error message.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account.getIdToken();
            // The rest of the chain needs the token; without it the flow stops after a generic
            // error toast.
            if (idToken == null) {
                Utils.showToast(this, getString(R.string.error_happened), 2);
                return;
            }
            googleSignInHelper.loginWithIdToken(
                    idToken,
                    (result, e) -> {
                        if (e != null) {
                            handleGoogleSignInError(e);
                            // The callback is a Kotlin lambda that needs a return value, so each
                            // branch returns null.
                            return null;
                        }
                        // Sign in with the Parse session returned for the token
                        ParseUser.becomeInBackground(
                                googleSignInHelper.getSessionToken(result),
                                new LogInCallback() {
                                    @Override
                                    public void done(ParseUser user, ParseException e) {
                                        if (e == null && user != null) {
                                            // Google users have no password here, so an empty one
                                            // is given; the sign-up method is then saved as
                                            // Google. If both the user and the exception are null,
                                            // neither branch runs.
                                            loginHelper.onLogin(user, user.getUsername(), "");
                                            PrefsRepository.getInstance().setSignupMethod(SignupMethod.Google);
                                        } else if (e != null) {
                                            String exceptionMessage = e.getMessage();
                                            exceptionMessage = exceptionMessage == null ? getString(R.string.error_happened) : exceptionMessage;
                                            Utils.showToast(LoginActivity.this, exceptionMessage, 2);
                                        }
                                    }
                                }
                        );
                        return null;
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            // A cancelled sign-in stays silent; every other failure, including a null account,
            // shows the generic error.
            if (!(e instanceof ApiException) || ((ApiException) e).getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Utils.showToast(this, getString(R.string.error_happened), 2);
            }
        }
    }

    /**
     * Runs synchronously during onCreate. The selection comes from the network country first, and
     * a saved country name overrides it. The list is then rebuilt as: current selection,
     * separator, top countries, NO CODE, separator, full list. With DE selected and top codes US
     * and GB, it begins DE, none, US, GB, NO CODE, none, and then every country.
     */
    private void loadCountries()
    {
        countries = Utils.getCountries(getApplicationContext());

        // First preset by device country
        try {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // The network ISO code is upper-cased and matched with contains against each country's
            // ISO code; an empty code matches nothing. Any failure leaves the selection unchanged.
            String cc = tm.getNetworkCountryIso();
            cc = cc.toUpperCase();
            for(Object c : countries)
            {
                Country country = (Country)c;
                if(!cc.isEmpty() && country.getIsoCode().contains(cc))
                {
                    selectCountry(country);
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Second preset by saved country
        String savedCountry = PrefsRepository.getInstance().getSavedCountry();
        savedCountry = savedCountry.toUpperCase();
        // A saved country is matched against the upper-cased country name. "NO CODE"
        // selects a placeholder with an empty prefix and region "UN".
        if(savedCountry != null && !savedCountry.isEmpty() && !savedCountry.equals("NO CODE")) {
            for(Object c : countries)
            {
                Country country = (Country) c;
                String cOrCode = country.getName();
                cOrCode = cOrCode.toUpperCase();
                if(cOrCode.equals(savedCountry))
                {
                    selectCountry(country);
                    break;
                }
            }
        } else if(savedCountry.equals("NO CODE")) {
            // special option
            selectCountry(new Country("NO CODE", "", "UN"));
        }

        Country customOption = new Country("none", "none", "none");
        Country noCodeOption = new Country("NO CODE", "", "UN");

        List orderedCountries = new ArrayList<Country>();
        // Without a selection, a "none" separator takes the first slot.
        orderedCountries.add(selectedCountry != null ? selectedCountry : customOption);
        // Add none option
        orderedCountries.add(customOption);

        // Preferred countries first
        for(String code : Const.getTopCountryCodes())
        {
            for(Object co : countries)
            {
                Country country = (Country)co;
                if(code.equals(country.getIsoCode()))
                {
                    orderedCountries.add(country);
                    break;
                }
            }
        }

        // add special option2
        orderedCountries.add(noCodeOption);

        // add none option2
        orderedCountries.add(customOption);
        orderedCountries.addAll(countries);
        // From here on, countries holds the display order that showCountryPicker hands to
        // CountryAdapter.
        countries = orderedCountries;

        countryField.setEnabled(true);
    }

    /**
     * Single exit for every password login path. The login is lowercased before the Parse call,
     * and the progress dialog is dismissed whether the call succeeds or fails.
     */
    private void logInWithPassword(final String loginString, final String password)
    {
        if(selectedCountry != null)
        {
            Utils.selectedCountryName = selectedCountry.getName();
        }
        final String login = loginString.toLowerCase();
        ParseUser.logInInBackground(login, password, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if(e != null) {
                    // Parse returns this code for a wrong username or password. The password
                    // field is cleared for a retry.
                    if(e.getCode() == ParseException.OBJECT_NOT_FOUND)
                    {
                        // Invalid password
                        Utils.showToast(LoginActivity.this, getString(R.string.invalid_password), 2);
                        passwordField.setText("");
                    }
                    else {
                        Utils.handleParseError(e, LoginActivity.this);
                    }
                } else {
                    // The lowercased login and the original password are passed on, so LoginHelper
                    // sees the same credentials that Parse accepted.
                    loginHelper.onLogin(parseUser, login, password);
                }
                Utils.dismissProgressOnUi(LoginActivity.this);
            }
        });
    }

    /**
     * Unit-returning wrappers like this one let RequestEULA.request call Java methods as Kotlin
     * lambdas; the accept wrappers log in and the decline wrappers only dismiss the progress
     * dialog.
     */
    private Unit logInAfterEulaFromForm(final String login, final String password)
    {
        logInWithPassword(login, password);
        return Unit.INSTANCE;
    }

    private Unit hideLoadingOnEulaDeclined()
    {
        Utils.dismissProgressOnUi(this);
        return Unit.INSTANCE;
    }

    private Unit hideLoading() {
        Utils.dismissProgressOnUi(this);
        return Unit.INSTANCE;
    }

    private Unit hideLoadingOnLookupEulaDeclined()
    {
        Utils.dismissProgressOnUi(this);
        return Unit.INSTANCE;
    }

    private Unit logInAfterEulaWithUsername(String login, String password)
    {
        logInWithPassword(login, password);
        return Unit.INSTANCE;
    }

    private Unit logInAfterEulaWithPhone(String login, String password)
    {
        logInWithPassword(login, password);
        return Unit.INSTANCE;
    }

    /**
     * Handles the getUsernameByPhone reply. A String result is the username to log in with. The
     * "no users found" error falls back to using the phone number itself as the login. Any other
     * error only dismisses the progress dialog. In the first two cases, the EULA request comes
     * between the lookup and the login.
     */
    private void onUsernameLookupResult(final boolean needEula, final String password, final String login,
            Object object, ParseException exception) {
        if (exception == null) {
            if (object instanceof String) {
                String username = (String) object;
                if (needEula) {
                    RequestEULA.request(
                            LoginActivity.this,
                            () -> logInAfterEulaWithUsername(username, password),
                            () -> hideLoadingOnLookupEulaDeclined()
                    );
                } else {
                    logInWithPassword(username, password);
                }
            }
        } else if (exception.getMessage().toLowerCase().contains("no users found with such a phone number")) {
            if (needEula) {
                RequestEULA.request(
                        LoginActivity.this,
                        () -> logInAfterEulaWithPhone(login, password),
                        () -> hideLoading()
                );
            } else {
                logInWithPassword(login, password);
            }
        } else {
            Utils.dismissProgressOnUi(LoginActivity.this);
        }
    }

    /**
     * Builds the login from the email field or from dial code plus phone, normalized, depending on
     * emailMode. It does nothing when the login or the password is empty after trimming. Otherwise
     * it shows a non-cancelable progress dialog, which each later branch is responsible for
     * dismissing.
     */
    private void submitLogin()
    {
        String phone = phoneField.getText().toString().trim();
        String email = emailField.getText().toString().trim().toLowerCase();
        String countryCode;
        if(selectedCountry != null)
        {
            countryCode = selectedCountry.getDialCode();
        }
        else
        {
            countryCode = "";
        }
        String password = passwordField.getText().toString().trim();
        // For example, dial code "+49" and phone "1512345" give "+491512345" before normalization;
        // with no country selected, only the typed phone is used.
        String fullPhoneNumber = countryCode + phone;
        fullPhoneNumber = Utils.normalizePhoneNumber(fullPhoneNumber);

        String loginString = email;

        if(!emailMode)
        {
            loginString = fullPhoneNumber;
        }

        if(!loginString.isEmpty() && !password.isEmpty()) {
            if(selectedCountry != null)
            {
                Utils.selectedCountryName = selectedCountry.getName();
            }
            // Show loading icon
            Utils.showNonCancelableProgressDialog(this);
            RemoteConfigManager rc = RemoteConfigManager.getInstance();
            // Evaluated once here and captured by the lambdas, so the lookup callback uses this
            // value even if the config changes meanwhile.
            boolean needEula = DoNeedToShowEULA.shouldShowEula() && rc != null && rc.isEulaEnabled();

            final String login = loginString;
            if(emailMode) {
                // In email mode the EULA is requested before any network call, and only this path
                // logs the EULA_request analytics event.
                if (needEula) {
                    Map<String, String> eventParams = new HashMap<>();
                    eventParams.put("call_reason", "EULA on Login");
                    AnalyticsHelper.logEvent("EULA_request", eventParams, LoginActivity.this);
                    RequestEULA.request(
                            LoginActivity.this,
                            () -> logInAfterEulaFromForm(login, password),
                            () -> hideLoadingOnEulaDeclined()
                    );
                } else {
                    logInWithPassword(login, password);
                }
            }
            else {
                // Phone mode
                HashMap params = new HashMap();
                params.put("phone", login);
                params.put("v", String.valueOf(Utils.getVersionCode(this)));
                params.put("androidFlavor", Utils.getAndroidFlavor());
                ParseCloud.callFunctionInBackground("getUsernameByPhone", params, (FunctionCallback<Object>) (o, e) -> {
                    onUsernameLookupResult(needEula, password, login, o, e);
                });
            }
        }
    }

    /**
     * Shows the ordered list from loadCountries in a dialog. Clicking a "none" separator row does
     * nothing and keeps the dialog open; any other row becomes the selection and closes the
     * dialog.
     */
    private void showCountryPicker()
    {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(
                    this).create();
            dialog.setIcon(R.drawable.icon);

            LayoutInflater inflater = getLayoutInflater();
            View convertView = inflater.inflate(R.layout.country_list, (ViewGroup) findViewById(R.id.list_layout));
            final ListView listView = (ListView) convertView.findViewById(R.id.listView);

            CountryAdapter adapter = new CountryAdapter(getApplicationContext(), countries);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    Country country = (Country) listView.getItemAtPosition(position);

                    if(!country.getName().equals("none"))
                    {
                        selectCountry(country);

                        dialog.hide();
                        dialog.dismiss();
                    }
                }
            });

            dialog.setView(convertView);
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(this, getString(R.string.error_happened), 2);
        }
    }

    /**
     * showPhoneMode and showEmailMode each rebind the switch link to call the other, so the link
     * always toggles; emailMode decides which field submitLogin reads.
     */
    private void showPhoneMode()
    {
        phoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);
        emailMode = false;
        switchModeView.setText(getString(R.string.legacy_login));
        switchModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEmailMode();
            }
        });
    }

    private void showEmailMode()
    {
        phoneLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        emailMode = true;
        try {
            // The action bar may be absent, so the exception is caught and the mode switch still
            // completes.
            getSupportActionBar().setTitle(getString(R.string.username) + ":");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        switchModeView.setText(getString(R.string.email_login));
        switchModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoneMode();
            }
        });
    }

    /**
     * Also writes the shared Utils.selectedCountryName. The field shows the mapped ISO code, two
     * spaces and the dial code. The phone field is not reformatted here, only on its next text
     * change.
     */
    private void selectCountry(Country country)
    {
        Utils.selectedCountryName = country.getName();

        String cCode = country.getIsoCode();
        String cPrefix = country.getDialCode();

        selectedCountry = country;
        countryField.setText(Utils.toSpannable(Utils.mapCharacters(cCode)+"  "+cPrefix));
    }

    /**
     * Returns the input unchanged unless it is non-empty, the region is not "UN" (the NO CODE
     * placeholder), its length is between 6 and 19, and libphonenumber parses it as a valid number
     * for that region. For example, a 14-character input passes the length check, while 5 or 20
     * characters do not.
     */
    private String toInternationalFormat(String phone, String regionCode)
    {
        if(phone != null && !phone.isEmpty() && !regionCode.equals("UN")) {
            if (phone.length() > 5 && phone.length() < 20)
            {
                try {
                    Phonenumber.PhoneNumber number = phoneUtil.parse(phone, regionCode);
                    if(phoneUtil.isValidNumber(number)) {
                        phone = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return phone;
    }

    /**
     * Formats the dial code plus the typed digits as one international number, then strips the
     * dial code back off so the field holds only the local part. If formatting was skipped, the
     * string still starts with the dial code, so stripping gives back the field's own text. The
     * caret is moved to the end.
     */
    private void formatPhoneNumber()
    {
        if(selectedCountry != null)
        {
            String phone = phoneField.getText().toString();
            String countryCode = selectedCountry.getDialCode();
            String cCode = selectedCountry.getIsoCode();
            phone = countryCode + phone;
            phone = toInternationalFormat(phone, cCode);

            if(phone.startsWith(countryCode))
            {
                phone = phone.substring(countryCode.length(), phone.length());
            }

            phoneField.setText(phone);
            phoneField.setSelection(phone.length());
        }
    }

    /**
     * Lets the user choose email or phone recovery; the dialog is cancelled before
     * RecoverPasswordActivity opens with the matching flag.
     */
    private void showLoginMethodDialog()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this
        ).create();
        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(getString(R.string.login_kind));

        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.code_kind_dialog, null);
        dialog.setView(convertView);

        Button emailButton = convertView.findViewById(R.id.email_send);
        Button phoneButton = convertView.findViewById(R.id.phone_send);
        Button cancelButton = convertView.findViewById(R.id.cancel_send);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                openRecoverPassword(true);
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                openRecoverPassword(false);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void fillSavedUsername()
    {
        PrefsRepository prefs = PrefsRepository.getInstance();
        List<String> savedUsers = prefs.getSavedUsernames();
        // Only the first saved username is used; the password is cleared so a stale one is never
        // submitted with it.
        if(savedUsers.size() > 0)
        {
            String mainUser = savedUsers.get(0);
            emailField.setText(mainUser);
            passwordField.setText("");
            Utils.showToast(this, getString(R.string.username_is_auto_retrieved), 3);
        }
    }

    private void openRecoverPassword(boolean emailOption)
    {
        Intent intent = new Intent(this, RecoverPasswordActivity.class);
        intent.putExtra("email_method", emailOption);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These shared Utils fields record which screen is in the foreground; onResume sets them
        // back.
        Utils.currentScreen = "none";
        Utils.screenActive =false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Login_WillAppear");
        Utils.currentScreen = "login";
        Utils.screenActive = true;
        // The cooldown may have run out while the screen was hidden, so the link state is checked
        // again.
        updateCodeButton();
    }

    /**
     * Greys out the recovery link and makes a tap show the cooldown alert. While the window lasts,
     * a recheck runs every 5 seconds: each recheck clears the flag and calls updateCodeButton,
     * which posts the next one. The Handler posts to the looper of the thread that creates it.
     */
    private void enableCodeCooldown() {
        requestCodeView.setTextColor(getResources().getColor(R.color.cooldownText));
        requestCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showAlertDialog(null, getString(R.string.code_cooldown), LoginActivity.this);
                updateCodeButton();
            }
        });

        if (!codeRequestPending) {
            codeRequestPending = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    codeRequestPending = false;
                    updateCodeButton();
                }
            }, 5000);
        }
    }

    private void enableLoginButton() {
        loginButton.setEnabled(true);
        loginButton.setTextColor(getResources().getColor(R.color.blackText));
        loginButton.setBackground(ExtensionsKt.getDrawableCompat(this,R.drawable.round_corners_button));
    }

    /**
     * Restores the link colour and makes a tap open the recovery method dialog; the flag is
     * cleared so a later cooldown can schedule its own recheck.
     */
    private void disableCodeCooldown() {
        codeRequestPending = false;
        requestCodeView.setTextColor(getResources().getColor(R.color.darkerColorSelector));
        requestCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginMethodDialog();
            }
        });
    }

    /**
     * The cooldown lasts 120000 ms after the stored time of the last code request. For example, a
     * request 90 seconds ago gives diff 90000, which keeps the cooldown; one 130 seconds ago gives
     * 130000 and enables the link.
     */
    private void updateCodeButton() {
        PrefsRepository prefs = PrefsRepository.getInstance();
        long lastCodeTime = prefs.getLastCodeRequestTime();
        long now = new Date().getTime();
        long diff = now - lastCodeTime;
        if (diff < 1000 * 120) {
            enableCodeCooldown();
        } else {
            disableCodeCooldown();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request code is handled here; getSignedInAccountFromIntent wraps
        // success or failure in the Task, which handleGoogleSignInResult unpacks.
        if (requestCode == GoogleSignInHelper.SIGN_IN_REQUEST_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }
}
