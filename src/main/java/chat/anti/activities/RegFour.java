/*
 * Registration step where the user chooses which genders interest them and which languages they
 * speak, then saves both to the Parse user. Eleven on-screen labels mirror an eleven-entry
 * languages list, built from the device locale plus a fixed list of codes. Extra languages chosen
 * on MyLanguagesActivity come back through onActivityResult into selectedLangs. collectUserLangs
 * merges both sources, and refreshNextButton enables Next only when a gender has been chosen and
 * that merged list is not empty. saveProfile writes userLangs, likesFemale and likesMale, and on
 * success opens RegFive with the retention extras forwarded and finishes this screen.
 */
package chat.anti.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Country;
import chat.anti.objects.Language;
import chat.anti.repositories.PrefsRepository;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegFour extends BaseDesignActivity implements UserCallback {

    /**
     * Request code that onActivityResult matches to recognise the languages picker's result.
     */
    private static final int LANGUAGES_REQUEST = 1023;
    /**
     * Number of default languages, equal to the eleven languageLabel views; labels are painted
     * only when the list has exactly this size.
     */
    private static final int LANGUAGES_LIMIT = 11;
    private static final String FLAVOR_LESBIAN = "lesbian";
    /**
     * Candidate defaults that follow the locale language. Because the locale language takes the
     * first slot, at most ten of these eleven fit: if the locale matches none of them, AR is left
     * out.
     */
    private static final String[] LANGUAGE_CODES = {"EN", "ES", "DE", "IT", "FR", "RU", "PT", "zh-Hans",
            "KO", "JA", "AR"};

    /**
     * Set by any of the three gender selectors and cleared only by resetGenderSelection; Next
     * needs it.
     */
    private boolean genderChosen = false;
    private boolean likesMale;
    private boolean likesFemale;
    private TextView maleView;
    private TextView femaleView;
    private TextView bothGendersView;
    private Button nextButton;
    private ParseUser user;
    /**
     * Snapshot of collectUserLangs taken by saveProfile and written to the user.
     */
    private List<String> userLangs;
    /**
     * Upper-cased network country ISO code, used only to find a matching country in
     * loadDefaultLanguages.
     */
    private String countryCode;
    private List<Country> countries;
    private List<Language> languages;
    private TextView languageLabel0;
    private TextView languageLabel1;
    private TextView languageLabel2;
    private TextView languageLabel3;
    private TextView languageLabel4;
    private TextView languageLabel5;
    private TextView languageLabel6;
    private TextView languageLabel7;
    private TextView languageLabel8;
    private TextView languageLabel9;
    private TextView languageLabel10;
    /**
     * Codes returned by the languages screen, replaced as a whole on each result; entries that are
     * also default codes count as defaults, not as extras.
     */
    private List<String> selectedLangs;
    private TextView moreLanguagesView;
    /**
     * Cleared on each picker result, so updateLanguageViews re-syncs the default selections with
     * the new result exactly once.
     */
    private boolean languagesInitialized;
    private boolean retentionNotification;
    private int notificationCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_four);
        Utils.logFlurryEvent("fourth screen (enter interested/languages)", this);

        bothGendersView = (TextView) findViewById(R.id.bothGendersView);
        femaleView = (TextView) findViewById(R.id.femaleView);
        maleView = (TextView) findViewById(R.id.maleView);

        nextButton = (Button) findViewById(R.id.doneButton);

        retentionNotification = getIntent().getBooleanExtra("retention_notification", false);
        notificationCount = getIntent().getIntExtra("notificationCount", 0);

        userLangs = new ArrayList<>();

        selectedLangs = new ArrayList<>();

        languageLabel0 = (TextView) findViewById(R.id.languageLabel0);
        languageLabel1 = (TextView) findViewById(R.id.languageLabel1);
        languageLabel2 = (TextView) findViewById(R.id.languageLabel2);
        languageLabel3 = (TextView) findViewById(R.id.languageLabel3);
        languageLabel4 = (TextView) findViewById(R.id.languageLabel4);
        languageLabel5 = (TextView) findViewById(R.id.languageLabel5);
        languageLabel6 = (TextView) findViewById(R.id.languageLabel6);
        languageLabel7 = (TextView) findViewById(R.id.languageLabel7);
        languageLabel8 = (TextView) findViewById(R.id.languageLabel8);
        languageLabel9 = (TextView) findViewById(R.id.languageLabel9);
        languageLabel10 = (TextView) findViewById(R.id.languageLabel10);

        moreLanguagesView = (TextView) findViewById(R.id.moreLanguagesView);

        TextView privacyPolicyLink = (TextView) findViewById(R.id.privacyPolicyLink);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPrivacyPolicy(RegFour.this);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegFour.this.saveProfile();
            }
        });

        femaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegFour.this.selectFemale();
            }
        });

        maleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegFour.this.selectMale();
            }
        });
        bothGendersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBothGenders();
            }
        });

        languageLabel0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(0);
            }
        });
        languageLabel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(1);
            }
        });
        languageLabel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(2);
            }
        });
        languageLabel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(3);
            }
        });
        languageLabel4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(4);
            }
        });
        languageLabel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(5);
            }
        });
        languageLabel6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(6);
            }
        });
        languageLabel7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(7);
            }
        });
        languageLabel8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(8);
            }
        });
        languageLabel9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(9);
            }
        });
        languageLabel10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(10);
            }
        });

        moreLanguagesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegFour.this, MyLanguagesActivity.class);
                ArrayList<String> langs = new ArrayList<>();
                List<String> langEntries = new ArrayList<>();
                // Builds the same merged list as collectUserLangs, so the picker opens with the
                // current choices: the selected defaults plus earlier picks that are not defaults.
                for (Language lang : RegFour.this.languages) {
                    if (lang.isSelected()) {
                        langs.add(lang.getCode().toLowerCase());
                    }
                    langEntries.add(lang.getCode().toLowerCase());
                }
                if (!(RegFour.this.selectedLangs == null || RegFour.this.selectedLangs.isEmpty())) {
                    for (String selectedEntry : RegFour.this.selectedLangs) {
                        if (!langEntries.contains(selectedEntry.toLowerCase())) {
                            langs.add(selectedEntry);
                        }
                    }
                }
                intent.putExtra("selected_langs", langs);
                intent.putExtra("from_registration", true);
                // The picked list comes back in onActivityResult under LANGUAGES_REQUEST.
                RegFour.this.startActivityForResult(intent, RegFour.LANGUAGES_REQUEST);
            }
        });

        // Empty placeholder; loadDefaultLanguages replaces it with the defaults list.
        languages = new ArrayList<>();

        // Order matters: resetGenderSelection disables Next first, and loadDefaultLanguages must
        // fill languages before any gender selector calls refreshNextButton, which reads them
        // through collectUserLangs. Because the locale language is preselected and a gender is
        // then chosen, the screen opens with Next enabled.
        appendGenderSymbols();
        resetGenderSelection();
        loadDefaultLanguages();

        // interested in both by default; the lesbian flavor is limited to women
        selectBothGenders();
        if (Utils.getAndroidFlavor().equals(FLAVOR_LESBIAN)) {
            selectFemale();
            bothGendersView.setEnabled(false);
            maleView.setEnabled(false);
        }

        // Without a user, a blocking progress dialog stays up until onUserLoaded receives a user
        // and dismisses it.
        user = Utils.getCurrentParseUser();
        if (user == null) {
            Utils.showNonCancelableProgressDialog(this);
            Utils.ensureLoggedIn(this);
        }
        AnalyticsHelper.logEvent("oldregfix_reg_four", this);
    }

    /**
     * Clears all three gender flags and greys every option; Next stays disabled until one of the
     * selectors runs.
     */
    private void resetGenderSelection() {
        genderChosen = false;
        likesFemale = false;
        likesMale = false;
        bothGendersView.setTextColor(getResources().getColor(R.color.grey_1));
        maleView.setTextColor(getResources().getColor(R.color.grey_1));
        femaleView.setTextColor(getResources().getColor(R.color.grey_1));
        disableNext();
    }

    /**
     * The index maps one-to-one onto languageLabelN. Flips that default's selection, repaints the
     * labels and re-checks Next, which becomes disabled if this removed the last chosen language.
     */
    private void toggleLanguage(int index) {
        languages.get(index).setSelected(!languages.get(index).isSelected());
        updateLanguageViews();
        refreshNextButton();
    }

    // selected default languages plus those picked on the languages screen that aren't among the defaults
    private List<String> collectUserLangs() {
        // Default codes are lower-cased, while extra entries are added in the case they came with.
        // For example, with en selected, es unselected and selectedLangs holding es and sv, the
        // result is en, sv: es is skipped because it is a default code.
        List<String> out = new ArrayList<>();
        List<String> langEntries = new ArrayList<>();
        for (Language lang : languages) {
            if (lang.isSelected()) {
                out.add(lang.getCode().toLowerCase());
            }
            langEntries.add(lang.getCode().toLowerCase());
        }
        if (selectedLangs != null && !selectedLangs.isEmpty()) {
            for (String selectedEntry : selectedLangs) {
                if (!langEntries.contains(selectedEntry.toLowerCase())) {
                    out.add(selectedEntry);
                }
            }
        }
        return out;
    }

    /**
     * Changes only the button's enabled state and look; refreshNextButton and resetGenderSelection
     * decide when to call it.
     */
    private void disableNext() {
        nextButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColor(R.color.grey_3));
        nextButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_button_disabled));
    }

    private void enableNext() {
        nextButton.setEnabled(true);
        nextButton.setTextColor(getResources().getColor(R.color.grey_3));
        nextButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_button));
    }

    /**
     * The locale's language comes first, then codes from LANGUAGE_CODES that differ from it,
     * compared case-insensitively, until LANGUAGES_LIMIT entries exist; only that first entry
     * starts selected.
     */
    private void loadDefaultLanguages() {
        this.countries = Utils.getCountries(getApplicationContext());
        try {
            // Country ISO fields are matched by containment, and the first match puts that
            // country's name into Utils.lastQuery. An empty network code matches nothing. Any
            // failure, such as a missing telephony service, is printed and skipped so language
            // setup still runs.
            this.countryCode = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase();
            for (Object o : this.countries) {
                Country country = (Country) o;
                String countryCodes = country.getIsoCode();
                if (countryCodes != null && !this.countryCode.isEmpty() && countryCodes.contains(this.countryCode)) {
                    Utils.lastQuery = country.getName();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String localeCode = KUtilsKt.getLocaleCode();
        List<String> addLangs = new ArrayList<>(Arrays.asList(LANGUAGE_CODES));
        List<String> addDefaults = new ArrayList<>();
        addDefaults.add(localeCode);
        for (String addLang : addLangs) {
            // For example, for locale es the ES code is skipped and the ten others are added,
            // giving es, EN, DE, IT, FR, RU, PT, zh-Hans, KO, JA, AR. For locale sv, EN through JA
            // fill the list to eleven and AR is not added.
            if (!addLang.toLowerCase().equals(localeCode.toLowerCase()) && addDefaults.size() < LANGUAGES_LIMIT) {
                addDefaults.add(addLang);
            }
        }
        this.languages = Utils.toLanguages(addDefaults);
        this.languages.get(0).setSelected(true);
        if (this.languages.size() == LANGUAGES_LIMIT) {
            updateLanguageViews();
        }
    }

    /**
     * Refreshes userLangs from the current selection, puts the three fields on the user and saves
     * in the background.
     */
    private void saveProfile() {
        this.userLangs = collectUserLangs();
        if (this.user != null) {
            Utils.showNonCancelableProgressDialog(this);
            this.user.put("userLangs", this.userLangs);
            this.user.put("likesFemale", this.likesFemale);
            this.user.put("likesMale", this.likesMale);
            this.user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        PrefsRepository.getInstance().setRegFourCompleted(true);
                        Utils.logFlurryEvent("finished fourth screen (interested/languages)", RegFour.this);
                        Intent intent = new Intent(RegFour.this, RegFive.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("retention_notification", RegFour.this.retentionNotification);
                        intent.putExtra("notificationCount", RegFour.this.notificationCount);
                        RegFour.this.startActivity(intent);
                        RegFour.this.overridePendingTransition(R.anim.abc_fade_in,
                                R.anim.abc_fade_out);
                        // Finishing removes this step from the back stack, so pressing Back on
                        // RegFive does not return here.
                        RegFour.this.finish();
                    } else {
                        Utils.handleParseError(e, RegFour.this);
                    }
                    // Runs after both the success and the error branch, so the dialog closes once
                    // the save answers.
                    Utils.dismissProgressOnUi(RegFour.this);
                }
            });
            return;
        }
        // Without a user nothing is saved: a login is requested and a generic error is shown.
        Utils.ensureLoggedIn(this);
        Utils.showStatusMessage(this, getString(R.string.error_generic), 2);
    }

    /**
     * Repaints the eleven labels and the more-languages summary. When a picker result is still
     * pending, it first re-syncs the default selections with that result.
     */
    private void updateLanguageViews() {
        int selectedColor = getResources().getColor(R.color.blue_2);
        int unselectedColor = getResources().getColor(R.color.grey_1);
        final String localeCode = KUtilsKt.getLocaleCode();
        // once after each pick on the languages screen, mark the defaults it contains (the locale language stays as it is)
        if (!(this.selectedLangs == null || this.languagesInitialized)) {
            for (Language lang : this.languages) {
                if (lang != null) {
                    try {
                        // Compared with the locale code using exact case, unlike the
                        // case-insensitive matches that follow.
                        if (!lang.getCode().equals(localeCode)) {
                            lang.setSelected(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String entry = lang.getCode().toLowerCase();
                    for (String selectedEntry : this.selectedLangs) {
                        if (selectedEntry.toLowerCase().equals(entry)) {
                            lang.setSelected(true);
                        }
                    }
                }
            }
            this.languagesInitialized = true;
        }
        // Label N shows languages entry N, in the selected colour when that entry is selected and
        // grey otherwise.
        if (this.languages.size() == LANGUAGES_LIMIT) {
            this.languageLabel0.setText(this.languages.get(0).getName());
            this.languageLabel0.setTextColor(this.languages.get(0).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel1.setText(this.languages.get(1).getName());
            this.languageLabel1.setTextColor(this.languages.get(1).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel2.setText(this.languages.get(2).getName());
            this.languageLabel2.setTextColor(this.languages.get(2).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel3.setText(this.languages.get(3).getName());
            this.languageLabel3.setTextColor(this.languages.get(3).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel4.setText(this.languages.get(4).getName());
            this.languageLabel4.setTextColor(this.languages.get(4).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel5.setText(this.languages.get(5).getName());
            this.languageLabel5.setTextColor(this.languages.get(5).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel6.setText(this.languages.get(6).getName());
            this.languageLabel6.setTextColor(this.languages.get(6).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel7.setText(this.languages.get(7).getName());
            this.languageLabel7.setTextColor(this.languages.get(7).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel8.setText(this.languages.get(8).getName());
            this.languageLabel8.setTextColor(this.languages.get(8).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel9.setText(this.languages.get(9).getName());
            this.languageLabel9.setTextColor(this.languages.get(9).isSelected() ? selectedColor : unselectedColor);
            this.languageLabel10.setText(this.languages.get(10).getName());
            this.languageLabel10.setTextColor(this.languages.get(10).isSelected() ? selectedColor : unselectedColor);
        }
        String moreLanguagesText = getString(R.string.more_languages);
        if (this.selectedLangs == null || this.selectedLangs.isEmpty()) {
            moreLanguagesText = moreLanguagesText + "...";
            this.moreLanguagesView.setTextColor(unselectedColor);
        } else {
            // Counts picks that are not default codes. For example, selectedLangs holding es and
            // sv, where es is a default, shows the label followed by (1) in the selected colour;
            // with no extras the label ends in ... and is grey.
            int count = 0;
            List<String> langEntries = new ArrayList<>();
            for (Language language : this.languages) {
                langEntries.add(language.getCode().toLowerCase());
            }
            for (Object selectedEntry : this.selectedLangs) {
                if (!langEntries.contains(selectedEntry)) {
                    count++;
                }
            }
            if (count > 0) {
                moreLanguagesText = moreLanguagesText + " (" + count + ")";
                this.moreLanguagesView.setTextColor(selectedColor);
            } else {
                moreLanguagesText = moreLanguagesText + "...";
                this.moreLanguagesView.setTextColor(unselectedColor);
            }
        }
        this.moreLanguagesView.setText(moreLanguagesText);
    }

    /**
     * Each selector sets genderChosen, sets both likes flags to its choice, highlights its own
     * option in its colour, greys the other two and re-checks Next.
     */
    private void selectBothGenders() {
        this.genderChosen = true;
        this.likesMale = true;
        this.likesFemale = true;
        bothGendersView.setTextColor(getResources().getColor(R.color.orange_1));
        maleView.setTextColor(getResources().getColor(R.color.grey_1));
        femaleView.setTextColor(getResources().getColor(R.color.grey_1));
        refreshNextButton();
    }

    /**
     * Female only: red highlight, likesMale cleared.
     */
    private void selectFemale() {
        this.genderChosen = true;
        this.likesFemale = true;
        this.likesMale = false;
        bothGendersView.setTextColor(getResources().getColor(R.color.grey_1));
        maleView.setTextColor(getResources().getColor(R.color.grey_1));
        femaleView.setTextColor(getResources().getColor(R.color.red_1));
        refreshNextButton();
    }

    /**
     * Male only: blue highlight, likesFemale cleared.
     */
    private void selectMale() {
        this.genderChosen = true;
        this.likesMale = true;
        this.likesFemale = false;
        bothGendersView.setTextColor(getResources().getColor(R.color.grey_1));
        maleView.setTextColor(getResources().getColor(R.color.blue_2));
        femaleView.setTextColor(getResources().getColor(R.color.grey_1));
        refreshNextButton();
    }

    /**
     * Adds the symbols to the layout text; called once in onCreate, because each call would append
     * another copy.
     */
    private void appendGenderSymbols() {
        this.maleView.setText(this.maleView.getText().toString() + " ♂");
        this.femaleView.setText(this.femaleView.getText().toString() + " ♀");
        this.bothGendersView.setText(this.bothGendersView.getText().toString() + " ♂♀");
    }

    /**
     * Next needs a gender choice and at least one language in the merged list from
     * collectUserLangs.
     */
    private void refreshNextButton() {
        if (!this.genderChosen || this.collectUserLangs().isEmpty()) {
            disableNext();
        } else {
            enableNext();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. A result replaces selectedLangs and clears
        // languagesInitialized, so the repaint re-syncs the defaults once before Next is
        // re-checked.
        if (requestCode == LANGUAGES_REQUEST && resultCode == RESULT_OK) {
            this.selectedLangs = data.getStringArrayListExtra("user_langs");
            this.languagesInitialized = false;
            updateLanguageViews();
            refreshNextButton();
        }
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
        // Marks this screen as register4 and turns debug logging on while it is in the foreground.
        Utils.currentScreen = "register4";
        Utils.debugLogging = true;
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        // Ends the wait started in onCreate by closing its progress dialog.
        this.user = user;
        Utils.dismissProgressOnUi(this);
    }
}
