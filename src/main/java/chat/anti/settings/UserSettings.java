/*
 * Lets the signed-in user edit their username, e-mail and phone and sends the changes to the Parse
 * cloud function "saveUserData". onCreate binds the views and builds the country list, and
 * fetchCurrentUser then loads the user and snapshots its values into the save* fields. fillFields
 * writes that snapshot back into the form, splitting the stored phone into a country and a local
 * part. A phone TextWatcher reformats the local part through libphonenumber on every edit.
 * saveProfile checks the input and, for users who already have an e-mail, asks for the password
 * and logs in again before saveProfileRemote sends only the changed keys.
 */
package chat.anti.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.Const;
import chat.anti.R;
import chat.anti.adapters.CountryAdapter;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Country;
import chat.anti.repositories.PrefsRepository;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also receives a loaded user through UserCallback.onUserLoaded, which refills the form from the
 * save* snapshot.
 */
public class UserSettings extends Activity implements UserCallback{

    /**
     * Shared preferences holder, used to persist the username and the country key after a
     * successful save.
     */
    private PrefsRepository prefs = PrefsRepository.getInstance();

    private EditText usernameTextView;
    private EditText emailTextView;
    private EditText phoneTextView;
    private EditText countryTextView;

    /**
     * Starts as Utils.getCountries output; loadCountries then replaces it with a list that has
     * extra header rows, and the dialog and fillFields both read that final list.
     */
    private List<Country> countries;
    /**
     * Stays null until selectCountry runs. Without it, applyPhoneFormat does nothing and
     * saveProfile sends the phone digits with no dial code.
     */
    private Country selectedCountry;
    /**
     * Kept as a field so every call to formatPhoneNumber uses the same instance.
     */
    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    /**
     * Held in a field so afterTextChanged can detach and re-attach this exact watcher around its
     * own edit.
     */
    private TextWatcher phoneWatcher;
    private ParseUser currentUser;

    /**
     * Snapshot of the server values from fetchCurrentUser. fillFields shows these, so a failed
     * save puts the form back to them and drops the user's edits.
     */
    private String saveUsername;
    private String saveEmail;
    private String savePhone;

    /**
     * Selection order matters: the network country is chosen first, and a non-empty saved key then
     * overrides it, because each selectCountry call overwrites selectedCountry.
     */
    private void loadCountries() {
        final Country noCodeCountry;
        final Country noneCountry;
        countries = Utils.getCountries(getApplicationContext());
        // try to select device's country by network country
        try {
            // Any failure here, such as a missing telephony service, is caught below and just
            // leaves the country unselected.
            TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
            String networkCountryCode = telephonyManager.getNetworkCountryIso().toUpperCase();
            for (Country c : countries) {
                String countryIso = c.getIsoCode();
                // The list's ISO codes are lower case; without a SIM (empty ISO) nothing matches.
                // A match also stores the country key in Utils.lastQuery, which is
                // persisted only after a successful save.
                if (countryIso != null && countryIso.equalsIgnoreCase(networkCountryCode)) {
                    Utils.lastQuery = c.getName();
                    selectCountry(c);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // select country by saved key
        String prefContryKey = PrefsRepository.getInstance().getSavedCountryKey();
        // The key "NO CODE" matches no list entry, so it is rebuilt by hand with an empty dial
        // code and region "UN", which turns off phone formatting.
        if (!prefContryKey.isEmpty()) {
            if (prefContryKey.equals("NO CODE")) {
                Country c = new Country("NO CODE", "", "UN");
                Utils.lastQuery = c.getName();
                selectCountry(c);
            } else {
                for (Country c : countries) {
                    String countryKey = c.getName();
                    if (countryKey != null && countryKey.equals(prefContryKey)) {
                        Utils.lastQuery = c.getName();
                        selectCountry(c);
                        break;
                    }
                }
            }
        }

        // selected country and priority countries first, "none" entries act as separators
        noneCountry = new Country("none", "none", "none");
        noCodeCountry = new Country("NO CODE", "", "UN");
        final List<Country> customizedList = new ArrayList<>();
        // Final order: selected country (or a separator), separator, each top country found, NO
        // CODE, separator, then the full list. A top country appears twice, once here and once in
        // the full list.
        customizedList.add(selectedCountry != null ? selectedCountry : noneCountry);
        customizedList.add(noneCountry);
        for(String code : Const.getTopCountryCodes() ){
            for(Country country : countries){
                // Exact, case-sensitive comparison with the list's ISO code; a top code with no
                // match adds nothing.
                if(code.equals(country.getIsoCode())){
                    customizedList.add(country);
                    break;
                }
            }
        }
        customizedList.add(noCodeCountry);
        customizedList.add(noneCountry);
        customizedList.addAll(countries);
        countries = customizedList;
        // The country field was disabled in onCreate until this list exists, since
        // showCountryDialog reads it.
        countryTextView.setEnabled(true);
    }

    /**
     * Must run after loadCountries, because the dial-code search walks the customized list.
     */
    private void fillFields() {
        usernameTextView.setText(saveUsername);
        emailTextView.setText(saveEmail);
        String phone = "";
        if (savePhone != null && !savePhone.isEmpty()) {
            // the phone is shown without its dial code; without a matching country it stays empty
            for (Country c : countries) {
                String dial = c.getDialCode();
                // The first match wins. The selected country and the top countries come first in
                // the list, so they win any shared prefix. Empty dial codes (NO CODE) are skipped,
                // because every string starts with "".
                if (!dial.isEmpty() && savePhone.startsWith(dial)) {
                    phone = savePhone.substring(dial.length(), savePhone.length());
                    selectCountry(c);
                    break;
                }
            }
        }
        // Setting the text fires phoneWatcher, so the local part is reformatted for the country
        // chosen above.
        phoneTextView.setText(phone);
    }

    /**
     * Only updates the selection and the label. The phone text is not reformatted until it changes
     * next.
     */
    private void selectCountry(Country country) {
        String isoCode = country.getIsoCode();
        String dialCode = country.getDialCode();
        selectedCountry = country;
        SpannableString selection = Utils.toSpannableWithSpace(Utils.mapCharacters(isoCode) + "  " + dialCode);
        countryTextView.setText(selection);
    }

    /**
     * Formats the full number and then shows it without the dial code. With dial code "+49",
     * "3012345678" becomes "+49 30 12345678" and is shown as " 30 12345678". The leading space is
     * removed later by trim in saveProfile.
     */
    private void applyPhoneFormat() {
        if (selectedCountry != null) {
            String userInputDataWithoutRegionCode = phoneTextView.getText().toString();
            String dialCode = selectedCountry.getDialCode();
            String regionCode = selectedCountry.getIsoCode();
            String formattedPhoneNumber = formatPhoneNumber(dialCode + userInputDataWithoutRegionCode, regionCode);
            // If the formatter returned the input unchanged, it still starts with the dial code,
            // so the user's raw digits are shown again.
            if (formattedPhoneNumber.startsWith(dialCode)) {
                int beginIdx = dialCode.length();
                int endIdx = formattedPhoneNumber.length();
                formattedPhoneNumber = formattedPhoneNumber.substring(beginIdx, endIdx);
            }
            phoneTextView.setText(formattedPhoneNumber);
            try {
                // Keeps the cursor at the end after the text is replaced. The exception is only
                // logged.
                phoneTextView.setSelection(formattedPhoneNumber.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the input unchanged when it is empty, when the region is "UN", when it is 5
     * characters or fewer or 20 or more, when parsing fails, or when libphonenumber calls it
     * invalid. A half-typed number therefore stays raw until it becomes valid.
     */
    private String formatPhoneNumber(String phoneNumberOriginal, String regionCode) {
        if(phoneNumberOriginal == null || phoneNumberOriginal.isEmpty() ||
                regionCode.equals("UN") || phoneNumberOriginal.length() <= 5 || phoneNumberOriginal.length() >= 20)
            return phoneNumberOriginal;

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phoneNumberOriginal, regionCode);
            // INTERNATIONAL format starts with "+", the country code and a space, which
            // applyPhoneFormat relies on when it strips the prefix.
            if(phoneNumberUtil.isValidNumber(phoneNumber))
                return  phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {e.printStackTrace();}
        return phoneNumberOriginal;
    }

    private void showCountryDialog() {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        dialog.setIcon(R.drawable.chat_logo);
        LayoutInflater inflater = getLayoutInflater();
        // The list shows countries in the customized order built by loadCountries.
        View convertView = inflater.inflate(R.layout.custom_country, (ViewGroup) findViewById(R.id.root));
        final ListView listView = (ListView) convertView.findViewById(R.id.listView1);
        CountryAdapter adapter = new CountryAdapter(getApplicationContext(), countries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country) listView.getItemAtPosition(position);
                // Separator rows are named "none". Tapping one returns early, so the dialog stays
                // open.
                if(country.getName().equals("none")){
                    return;
                }
                selectCountry(country);
                dialog.hide();
                dialog.dismiss();
            }

        });
        dialog.setView(convertView);
        dialog.show();
    }

    /**
     * Both paths of saveProfile end here, with the progress dialog already showing. Every branch
     * below dismisses it.
     */
    private void saveProfileRemote(final String email, final String username, final Map params) {
        Utils.validateEmailWithRetry(email, this, new CustomCallback() {
            @Override
            public void onSuccess(Object success) {
                // This is the callback path for a rejected e-mail. It stops the save before any
                // cloud call is made.
                Utils.showStatusMessage(UserSettings.this, getString(R.string.wrong_email), 2);
                Utils.dismissProgressOnUi(UserSettings.this);
            }

            @Override
            public void onFinished(Object finished) {
                // Version and flavor are added to every save request, next to the changed keys.
                params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
                params.put("androidFlavor", Utils.getAndroidFlavor());

                ParseCloud.callFunctionInBackground("saveUserData", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        Utils.dismissProgressOnUi(UserSettings.this);
                        if (e == null) {
                            // Only a returned ParseUser updates the local session, savePhone and
                            // the saved country key. Any other result still counts as success.
                            if (object instanceof ParseUser) {
                                ParseUser user = (ParseUser) object;
                                Utils.setCurrentUser(user, UserSettings.this);
                                currentUser = user;
                                savePhone = currentUser.getString("phone");
                                String lastQuery = Utils.lastQuery;
                                if (lastQuery != null && !lastQuery.isEmpty()) {
                                    // Utils.lastQuery holds the name of the last country matched
                                    // in loadCountries. It is written to prefs only here, once the
                                    // server has accepted the save.
                                    prefs.setSavedCountryKey(lastQuery);
                                }
                            }
                            prefs.setUsername(username);
                            prefs.setLoginUsername(username);
                            Utils.autoLogin(UserSettings.this, null);
                            Handler handler = new Handler();
                            // finish is posted to run after autoLogin has been started, rather
                            // than being called inside this callback.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            }, 1L);

                        } else {
                            String errorMessage = e.getMessage();
                            // The server error text is matched by substring, in order. For
                            // example, "username already exists" gives username_taken, and "email
                            // exists" gives the e-mail message.
                            if (errorMessage.contains("username") && (errorMessage.contains("taken") || errorMessage.contains("exists"))) {
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.username_taken), 2);
                                if (saveUsername != null) {
                                    // Resets the local ParseUser to its loaded values. fillFields
                                    // then shows the same snapshot.
                                    currentUser.setUsername(saveUsername);
                                }

                            } else if (errorMessage.contains("email") && errorMessage.contains("exists")) {
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.email_exists_error), 2);
                                if (saveEmail != null) {
                                    currentUser.setEmail(saveEmail);
                                }
                            } else if (errorMessage.contains("once") && errorMessage.contains("month")) {
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.username_change_error), 2);
                            } else if (errorMessage.contains("phone") && errorMessage.contains("taken")) {
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.phone_taken), 2);
                            } else {
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.unknown_error), 2);
                            }
                            // Runs for every error, so the form goes back to the loaded values.
                            fillFields();
                        }
                    }
                });

            }
        });
    }

    /**
     * Compares the form with the currentUser values and sends only the keys that differ. It
     * finishes without a request when nothing changed.
     */
    private void saveProfile() {
        if (currentUser == null) {
            finish();
            return;
        }
        String username = currentUser.getUsername();
        String email = currentUser.getEmail();
        String phone = currentUser.getString("phone");
        // Username and e-mail are lower-cased before they are compared, so a change in case alone
        // is not a change.
        String newUsername = usernameTextView.getText().toString().trim().toLowerCase();
        String newEmail = emailTextView.getText().toString().toLowerCase().trim();
        String phoneTxt = phoneTextView.getText().toString().trim();
        String newPhone = "";
        String dialCode = "";
        if (!phoneTxt.isEmpty()) {
            if (selectedCountry != null) {
                dialCode = selectedCountry.getDialCode();
            }
            newPhone = dialCode + phoneTxt;
            newPhone = Utils.keepDigitChars(newPhone);

        }
        // After keepDigitChars, a result longer than one character gets a leading '+' if it has
        // none, so "49151234" becomes "+49151234".
        if (newPhone.length() > 1 && newPhone.charAt(0) != '+') {
            newPhone = "+" + newPhone;
        }
        boolean checks = true;
        // Only the first failed check raises an alert, because each later check needs checks still
        // true.
        if (newUsername.length() < 4) {
            checks = false;
            Utils.showAlertDialog(getString(R.string.alert_title), getString(R.string.wrong_username_length_4_20), this);
        } else if (!Utils.isValidUsername(newUsername)) {
            checks = false;
            Utils.showAlertDialog(getString(R.string.alert_title), getString(R.string.no_spaces), this);
        }
        if (checks && !Utils.isValidEmail(newEmail)) {
            checks = false;
            Utils.showAlertDialog(getString(R.string.alert_title), getString(R.string.wrong_email), this);
        }
        if (checks && newEmail.isEmpty()) {
            checks = false;
            Utils.showAlertDialog(getString(R.string.alert_title), getString(R.string.wrong_email), this);
        }

        if (checks) {
            final Map params = new HashMap<String, Object>();
            boolean change = false;
            if (username != null && !username.equals(newUsername)) {
                if (newUsername.length() >= 2) {
                    change = true;
                    params.put("username", newUsername);
                } else {
                    Utils.showAlertDialog(getString(R.string.alert_title), getString(R.string.wrong_username_length_4_20), this);
                }
            }

            // An emptied phone field sends no phone key, so the stored phone is kept. A changed
            // phone also sends the device's network country.
            if ((phone == null || !phone.equals(newPhone)) && !newPhone.isEmpty()) {
                change = true;
                params.put("phone", newPhone);
                params.put("country", Utils.getNetworkCountry(this));
            }
            // An e-mail that is null on the server counts as changed whenever the form passes
            // validation.
            if (email == null || !email.equals(newEmail)) {
                change = true;
                params.put("email", newEmail);
            }
            if (change) {
                // A user with no e-mail saves straight away. Otherwise the password prompt below
                // runs first.
                boolean noEmail = (email == null || email.isEmpty());
                if (noEmail) {
                    Utils.showNonCancelableProgressDialog(this);
                    saveProfileRemote(newEmail, newUsername, params);
                } else {
                    // an existing e-mail can only be changed after re-entering the password
                    Utils.showTextInputDialog(getString(R.string.enter_password), this, new CustomCallback() {

                        @Override
                        public void onSuccess(Object success) {
                            // The prompt reports this path as a wrong password, and nothing is
                            // sent.
                            super.onSuccess(success);
                            Utils.showStatusMessage(UserSettings.this, getString(R.string.wrong_password), 3);
                        }

                        @Override
                        public void onFinished(Object finished) {
                            super.onFinished(finished);
                            final ParseUser user = Utils.getCurrentParseUser();
                            // Needs a live session user and a String password. Anything else shows
                            // a generic error and nothing is sent.
                            if (user != null && finished instanceof String) {
                                Utils.showNonCancelableProgressDialog(UserSettings.this);
                                final String pass = (String) finished;

                                // The login uses the lower-cased username of the current user, not
                                // the edited one. On failure, the progress dialog is dismissed and
                                // an error message is shown.
                                ParseUser.logInInBackground(user.getUsername().toLowerCase(), pass, new LogInCallback() {
                                    public void done(ParseUser loginUser, ParseException e) {
                                        if (e == null) {
                                            saveProfileRemote(newEmail, newUsername, params);
                                        } else {
                                            Utils.dismissProgressOnUi(UserSettings.this);
                                            // OBJECT_NOT_FOUND from the login is shown as a wrong
                                            // password; any other code is shown as an unknown
                                            // error.
                                            Utils.showStatusMessage(UserSettings.this, getString(e.getCode() == ParseException.OBJECT_NOT_FOUND ? R.string.wrong_password : R.string.unknown_error), 3);
                                        }
                                    }
                                });
                            } else {
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.unknown_error), 3);
                            }
                        }
                    });
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Sends the e-mail currently typed in the field, which may differ from the saved one, along
     * with a version string from KUtilsKt.getDottedDigits.
     */
    private void resendVerification() {
        String email = emailTextView.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("version", "android/antichat/" + KUtilsKt.getDottedDigits());
        ParseCloud.callFunctionInBackground("v2:profile.resendEmailVerification", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e == null) {
                    Utils.showStatusMessage(UserSettings.this, getString(R.string.email_validation_was_sent), -1);
                } else {
                    Utils.showStatusMessage(UserSettings.this, getString(R.string.unknown_error), -1);
                }

            }
        });

    }

    /**
     * Shows a progress dialog and loads the user. The onSuccess path calls this method again,
     * repeating the whole load.
     */
    private void fetchCurrentUser() {
        Utils.showNonCancelableProgressDialog(this);
        Utils.loadUserAsync(this, new CustomCallback() {
            @Override
            public void onSuccess(Object success) {
                fetchCurrentUser();
            }

            @Override
            public void onFinished(Object finished) {
                // The snapshot and the form are updated, and the progress dialog is dismissed,
                // only when the result is a ParseUser.
                if (finished instanceof ParseUser) {
                    currentUser = (ParseUser) finished;
                    saveUsername = currentUser.getUsername();
                    saveEmail = currentUser.getEmail();
                    savePhone = currentUser.getString("phone");
                    Utils.dismissProgressOnUi(UserSettings.this);
                    fillFields();
                }
            }
        });
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        currentUser = user;
        fillFields();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        Button saveButton = (Button) findViewById(R.id.saveButton);
        Button resendButton = (Button) findViewById(R.id.resendButton);
        TextView privacyButton = (TextView) findViewById(R.id.privacyTextView);
        usernameTextView = (EditText) findViewById(R.id.usernameEditText);
        emailTextView = (EditText) findViewById(R.id.emailEditText);
        phoneTextView = (EditText) findViewById(R.id.phoneEditText);
        countryTextView = (EditText) findViewById(R.id.countryEditText);

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showPrivacyDialog(UserSettings.this);
            }
        });
        // Set now so saveProfile has a user even before fetchCurrentUser completes. The fetch then
        // replaces it.
        currentUser = Utils.getCurrentParseUser();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
        // The resend button is shown only while the e-mail is unverified, checked once here.
        boolean emailVerified = Utils.isEmailVerified();
        if (!emailVerified) {
            resendButton.setVisibility(View.VISIBLE);
        } else {
            resendButton.setVisibility(View.GONE);
        }

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendVerification();
            }
        });

        // Stays disabled until loadCountries finishes building the list the dialog shows.
        countryTextView.setEnabled(false);
        countryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });
        phoneWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // detach while reformatting so the watcher does not fire on its own change
                phoneTextView.removeTextChangedListener(phoneWatcher);
                applyPhoneFormat();
                phoneTextView.addTextChangedListener(phoneWatcher);
            }
        };
        phoneTextView.addTextChangedListener(phoneWatcher);
        // The "(optional)" suffix matches saveProfile, which treats an empty phone as no change.
        String hint = phoneTextView.getHint().toString();
        String optional = getString(R.string.optional);
        phoneTextView.setHint(hint + " (" + optional + ")");

        // The order is needed: the watcher and views must exist before loadCountries selects a
        // country, and the country must be set before applyPhoneFormat and before fetchCurrentUser
        // triggers fillFields.
        loadCountries();
        applyPhoneFormat();
        fetchCurrentUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a verification flow re-checks. The red
        // background is never cleared here once it has been set.
        if (!Utils.isEmailVerified()) {
            emailTextView.setBackgroundColor(getResources().getColor(R.color.red2));
        }
    }

}
