/*
 * Registration screen that collects a phone number and sends it to the Parse cloud function
 * "saveUserData", or lets the user skip that step from the options menu. onCreate wires the views,
 * then detectCountry preselects a country from the network ISO code or the saved preference and
 * builds the list that the country dialog shows. The phone field enables the submit button, and
 * submitPhone assembles the number from selectedCountry's dial code. Both the save and skip paths
 * mark the registration steps done in PrefsRepository and end in openMainScreen. The user may be
 * null at first; Utils.ensureLoggedIn later delivers it through onUserLoaded.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Country;
import chat.anti.repositories.PrefsRepository;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegSix extends BaseDesignActivity implements UserCallback{

    /**
     * Logged-in Parse user, or null until Utils.getCurrentParseUser or onUserLoaded supplies one;
     * submitPhone only calls the cloud function when it is set.
     */
    private ParseUser user;
    private boolean retentionNotification;
    private int notificationCount;
    /**
     * Holds the raw list from Utils.getCountries at first, then the display list with separator
     * and shortcut rows built at the end of detectCountry; CountryAdapter reads the second form.
     */
    private List countries;
    /**
     * Set only through setCountry; submitPhone takes its dial code from here, and uses an empty
     * code when it is still null.
     */
    private Country selectedCountry;
    private EditText countryInput;
    private EditText phoneInput;
    private Button submitButton;

    /**
     * The text colour is the same in both states, so only the enabled flag and the background
     * drawable show the difference.
     */
    private void disableSubmit(){
        submitButton.setEnabled(false);
        submitButton.setTextColor(getResources().getColor(R.color.grey800));
        submitButton.setBackground(ExtensionsKt.getDrawableCompat(this,R.drawable.button_rounded_unpressed));
    }

    private void enableSubmit(){
        submitButton.setEnabled(true);
        submitButton.setTextColor(getResources().getColor(R.color.grey800));
        submitButton.setBackground(ExtensionsKt.getDrawableCompat(this,R.drawable.button_rounded_pressed));
    }

    /**
     * Runs two selection passes in order, so a saved country preference overrides the one found
     * from the network. The first pass uses contains, so the first country in list order whose ISO
     * code includes the upper-cased network code is taken. Each match also stores its dial code in
     * Utils.lastQuery.
     */
    private void detectCountry(){
        countries = Utils.getCountries(getApplicationContext());
        try {
            TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            // getNetworkCountryIso can return an empty string, and the isEmpty check then skips
            // matching. Any exception here is caught, and the saved preference is still checked.
            String countryCode = manager.getNetworkCountryIso().toUpperCase();
            for (Country country : (List<Country>) countries) {
                String isoCode = country.getIsoCode();
                if (isoCode != null && !countryCode.isEmpty() && isoCode.contains(countryCode)) {
                    Utils.lastQuery = country.getDialCode();
                    setCountry(country);
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The saved code is compared with the lower-cased ISO code, so it only matches when it is
        // stored in lower case. The marker "NO CODE" instead selects a placeholder country built
        // the same way as the list's no-code row.
        String savedCountryCode = PrefsRepository.getInstance().getSavedCountryCode();
        if (savedCountryCode != null) {
            if(!savedCountryCode.isEmpty()) {
                if (!savedCountryCode.equals("NO CODE")) {
                    for (Country country : (List<Country>) countries) {
                        if (country.getIsoCode().toLowerCase().equals(savedCountryCode)) {
                            Utils.lastQuery = country.getDialCode();
                            setCountry(country);
                            break;
                        }
                    }
                }else{
                    Country noCountry = new Country("NO CODE","","UN");
                    Utils.lastQuery = noCountry.getDialCode();
                    setCountry(noCountry);
                }
            }
        }
        // Selected country, separator, top countries, "no code" entry, separator, then all countries
        Country lineCountry = new Country("none","none","none");
        Country noCodeCountry = new Country("NO CODE","","UN");
        List countriesSorted = new ArrayList();
        // When no country was selected, a separator fills the first slot so the other rows keep
        // their positions.
        countriesSorted.add(selectedCountry != null ? selectedCountry : lineCountry);
        countriesSorted.add(lineCountry);
        // Shortcut rows follow the order of Const.getTopCountryCodes and use exact ISO equality,
        // unlike the contains match above; codes with no match add nothing.
        for(String countryCode : Const.getTopCountryCodes()){
            for(Country country : (List<Country>) countries){
                if(countryCode.equals(country.getIsoCode())){
                    countriesSorted.add(country);
                    break;
                }
            }
        }
        countriesSorted.add(noCodeCountry);
        countriesSorted.add(lineCountry);
        // The full list follows, so each shortcut country appears twice; with 3 matched shortcuts
        // and n countries the list holds 3 + 4 + n rows.
        countriesSorted.addAll(countries);
        countries = countriesSorted;
        // The country field is enabled here, once countries has been replaced by the display list.
        countryInput.setEnabled(true);
    }

    /**
     * With savePhone false, the step and registration flags are set but phoneSaved is not, and no
     * server call is made.
     */
    private void submitPhone(boolean savePhone){
        if(savePhone){
            if(user != null){
                Utils.showNonCancelableProgressDialog(this);
                String phoneSuffix = phoneInput.getText().toString();
                // The dial code comes from selectedCountry; the country field shows only its flag
                // and name.
                String dialCode = selectedCountry != null ? selectedCountry.getDialCode() : "";
                // The dial code and the typed suffix are joined before Utils.keepDigitChars runs,
                // and one "+" is put in front. For example, "44" and "7700 900" are passed in as
                // "447700 900".
                String phone = "+" + Utils.keepDigitChars(dialCode + phoneSuffix);
                Map<String,String> params = new HashMap<>();
                params.put("v",String.valueOf(Utils.getVersionCode(getApplicationContext())));
                params.put("phone",phone);
                // The country parameter is only sent when the network country is known and
                // non-empty.
                String country = Utils.getNetworkCountry(this);
                if(country != null && !country.isEmpty())
                    params.put("country",country);
                params.put("androidFlavor", Utils.getAndroidFlavor());
                ParseCloud.callFunctionInBackground("saveUserData", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        if(e == null){
                            final PrefsRepository instance = PrefsRepository.getInstance();
                            instance.setPhoneStepDone(true);
                            instance.setRegistrationDone(true);
                            instance.setPhoneSaved(true);
                            Utils.logFlurryEvent("finished sixth screen (number)", RegSix.this);
                            openMainScreen();
                        }else{
                            String errorMsg = e.getMessage();
                            // Only a server message that contains both "phone" and "taken" gets
                            // the dedicated message; every other error goes to
                            // Utils.handleParseError.
                            if(errorMsg != null && errorMsg.contains("phone") && errorMsg.contains("taken")){
                                Utils.showStatusMessage(RegSix.this, getString(R.string.error_phone_taken), 2);
                            }else {
                                Utils.handleParseError(e, RegSix.this);
                            }
                        }
                        // The dialog is dismissed on both branches, so it always closes once the
                        // call returns.
                        Utils.dismissProgressOnUi(RegSix.this);
                    }
                });
            }else{
                // Without a user the number is not sent. onUserLoaded only stores the user and
                // closes the progress dialog, so the user has to tap submit again.
                Utils.showNonCancelableProgressDialog(this);
                Utils.ensureLoggedIn(this);
            }
        }else{
            final PrefsRepository instance = PrefsRepository.getInstance();
            instance.setPhoneStepDone(true);
            instance.setRegistrationDone(true);
            Utils.logFlurryEvent("skipped sixth screen (number)", this);
            openMainScreen();
        }
    }

    /**
     * Builds a new dialog on each call, with an adapter over the current countries list, so
     * detectCountry must have run first.
     */
    private void showCountryDialog(){
        try {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setIcon(R.mipmap.ic_launcher);
            final LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_country, (ViewGroup) findViewById(R.id.countryLayout));
            final ListView listView = (ListView) dialogView.findViewById(R.id.countryList);
            CountryAdapter adapter = new CountryAdapter(getApplicationContext(), countries);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Positions index the display list, including separator and shortcut rows.
                    final Country country = (Country) listView.getItemAtPosition(position);
                    if (country != null) {
                        String dialCode = country.getDialCode();
                        if(dialCode == null){
                            dialCode = "";
                        }
                        // Separator rows are not selectable
                        if (!dialCode.equals("none")) {
                            setCountry(country);
                            dialog.hide();
                            dialog.dismiss();
                        }
                    }
                }
            });
            dialog.setView(dialogView);
            dialog.show();
        }catch(Exception e){
            e.printStackTrace();
            Utils.showStatusMessage(this,getString(R.string.general_error),2);
        }
    }

    /**
     * setLoggedIn(true) runs before user.getEmail, so the logged-in flag is stored even when a
     * null user makes the email step throw into the catch.
     */
    private void openMainScreen(){
        Intent intent;
        try {
            final PrefsRepository instance = PrefsRepository.getInstance();
            instance.setLoggedIn(true);
            instance.setEmail(user.getEmail());
        }catch(Exception e){
            e.printStackTrace();
        }
        intent = new Intent(this,MainSliderActivity.class);
        // The retention extras received in onCreate are passed on unchanged, and finish removes
        // this screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from_reg",true);
        intent.putExtra("retention_notification",retentionNotification);
        intent.putExtra("notificationCount",notificationCount);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in,
                R.anim.abc_fade_out);
        finish();
    }

    /**
     * This is the only place selectedCountry changes, so the country field's label and the dial
     * code that gets submitted always stay in step.
     */
    private void setCountry(Country country){
        String countryCode = country.getIsoCode();
        String countryName = country.getName();
        selectedCountry = country;
        SpannableString countryString = Utils.toSpannableWithSpace(Utils.mapCharacters(countryCode) + "  " + countryName);
        countryInput.setText(countryString);
    }

    @Override
    public void onUserLoaded(ParseUser parseUser) {
        user = parseUser;
        Utils.dismissProgressOnUi(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_six);
        Utils.logFlurryEvent("sixth screen (enter number)", this);
        retentionNotification = getIntent().getBooleanExtra("retention_notification",false);
        notificationCount = getIntent().getIntExtra("notificationCount",0);
        final TextView idCheck = (TextView) findViewById(R.id.regIdCheck);
        // The views must be looked up before detectCountry runs, because setCountry writes into
        // countryInput.
        countryInput = findViewById(R.id.regCountry);
        phoneInput = findViewById(R.id.regPhone);
        submitButton = (Button) findViewById(R.id.regSubmit);
        TextView idSubtext = (TextView) findViewById(R.id.regIdText);
        idSubtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPrivacyPolicy(RegSix.this);
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    final String input = s.toString().trim().toLowerCase();
                    // Counts trimmed characters, not digits: "12345" keeps submit disabled and
                    // "123456" enables it.
                    if (input.length() > 5) {
                        enableSubmit();
                    } else {
                        disableSubmit();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        detectCountry();
        countryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });
        idCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showPrivacyDialog(RegSix.this);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhone(true);
            }
        });
        // Submit starts disabled whatever the field holds, and only the text watcher enables it.
        disableSubmit();
        user = Utils.getCurrentParseUser();
        phoneInput.requestFocus();
        if(user == null){
            Utils.showNonCancelableProgressDialog(this);
            Utils.ensureLoggedIn(this);
        }
        final String hint = getString(R.string.region_hint);
        final String example = getString(R.string.register_six_input_example);
        // The hint and the example are joined with no space, as hint + "(example)".
        final String combinedHint = hint + "(" + example + ")";
        phoneInput.setHint(combinedHint);
        AnalyticsHelper.logEvent("oldregfix_reg_six",this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sixth_register, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // "Later" takes the skip path; the item is still passed to super.
        if(item.getItemId() == R.id.regLater){
            submitPhone(false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Utils.currentScreen holds this screen's tag only while it is resumed.
        Utils.currentScreen = "none";
        Utils.debugLogging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The "register6" tag and debug logging are active only while this screen is resumed.
        Utils.currentScreen = "register6";
        Utils.debugLogging = true;
    }
}
