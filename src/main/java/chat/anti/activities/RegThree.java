/*
 * Registration step that records the user's age and sex on the Parse user and moves on to RegFour.
 * The seek bar gives an age of minAge plus progress (shown as "55+" at the top), the two labels
 * choose the sex, and Next runs validateAge against a country-dependent threshold. An underage
 * result runs showTooYoungDialog instead, which changes the account password, clears the stored
 * credentials and returns to RegOne. A second path, onDateSet then checkAgeFromBirthdate, computes
 * an age from a picked birth date. The user may be null at first and arrives through onUserLoaded,
 * or through a login with stored credentials when the intent carries "force_login".
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SDate;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class RegThree extends BaseDesignActivity implements UserCallback,DatePickerDialog.OnDateSetListener {

    private DBHelper db;
    /**
     * The age that gets saved: set to the minimum age in onCreate, then read back from the label
     * each time the seek bar is released, with 55 for "55+".
     */
    private int age;
    private boolean retentionNotification;
    private int notificationCount;
    private TextView ageLabel;
    /**
     * Offset added to the seek bar progress to form the displayed age.
     */
    private int minAge;
    /**
     * Whole 52-week periods between the picked birth date and now, set only by onDateSet.
     */
    private int computedAge;
    private Button nextButton;
    private TextView maleLabel;
    private TextView femaleLabel;
    /**
     * Gates the Next button; it is cleared by resetSexColors and set by either select method.
     */
    private boolean sexSelected = false;
    private boolean female;
    private ParseUser user;

    {
        age = 0;
        computedAge = 0;
    }

    /**
     * The default and maximum dates are both today, so no future birth date can be picked. The
     * earliest date is 1 January 1900.
     */
    private void showDatePicker(){
        try {
            SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder();
            builder.context(this);
            builder.callback(this);
            builder.spinnerTheme(R.style.AntiDialogTheme);
            builder.showTitle(true);
            builder.showDaySpinner(true);
            SDate now = SDate.fromDate(new Date());
            int year = Integer.valueOf(now.getYear());
            // The picker takes 0-based months, as the minDate of (1900, 0, 1) shows, so SDate's
            // month is reduced by one.
            int month = Integer.valueOf(now.getMonth()) - 1;
            int day = Integer.valueOf(now.getDay());
            builder.defaultDate(year, month, day);
            builder.maxDate(year, month, day);
            builder.minDate(1900, 0, 1);
            Dialog datePickerDialog = builder.build();
            datePickerDialog.setTitle("Your Date Of Birth");
            datePickerDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void updateNextButton(){
        if(sexSelected) {
            enableNextButton();
        }else{
            disableNextButton();
        }
    }

    private void resetSexColors(){
        sexSelected = false;
        maleLabel.setTextColor(getResources().getColor(R.color.light_black));
        femaleLabel.setTextColor(getResources().getColor(R.color.light_black));
    }

    private void disableNextButton(){
        nextButton.setEnabled(false);
        nextButton.setBackground(ExtensionsKt.getDrawableCompat(this,R.drawable.button_rounded_unpressed));
        nextButton.setTextColor(getResources().getColor(R.color.grey800));
    }

    private void enableNextButton(){
        nextButton.setEnabled(true);
        nextButton.setBackground(ExtensionsKt.getDrawableCompat(this,R.drawable.button_rounded_pressed));
        nextButton.setTextColor(getResources().getColor(R.color.grey800));
    }

    /**
     * The threshold is 18, or 17 for the five listed network countries. For example, age 17 passes
     * for "ca" but shows the underage dialog elsewhere. With no user it only calls ensureLoggedIn,
     * and Next must be tapped again.
     */
    private void validateAge(){
        if(user != null) {
            final String country = Utils.getNetworkCountry(this).toLowerCase();
            boolean tooYoung = age < 18;
            if (!country.isEmpty()) {
                if (country.equals("us") || country.equals("ca") || country.equals("br") || country.equals("kr") || country.equals("ru")) {
                    tooYoung = age < 17;
                }
            }
            if (tooYoung) {
                showTooYoungDialog();
            } else {
                saveAgeAndContinue();
            }
        }else{
            Utils.ensureLoggedIn(this);
        }
    }

    /**
     * A result under 3, such as a birth date of today, reopens the picker. Ages 3 to 17 get the
     * underage dialog. saveAgeAndContinue writes the age field, which comes from the seek bar, not
     * computedAge.
     */
    private void checkAgeFromBirthdate(){
        if (computedAge >= 18) {
            saveAgeAndContinue();
        }else{
            if(computedAge < 3){
                showDatePicker();
            }else{
                showTooYoungDialog();
            }
        }
    }

    /**
     * Needs a non-null user. The female preference is only ever set to true here, never cleared.
     */
    private void saveAgeAndContinue(){
        Utils.showNonCancelableProgressDialog(this);
        user.put("age", age);
        user.put("female", female);
        if(female) {
            PrefsRepository.getInstance().setFemale(true);
        }
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    PrefsRepository.getInstance().setAgeStepDone(true);
                    Utils.setCurrentUser(user, RegThree.this);
                    Utils.logFlurryEvent("finished third screen (age/sex)", RegThree.this);

                    final SProfile profile = Utils.objectToProfile(user);
                    profile.setAge(age);
                    profile.setFemale(female);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The local profile copy is written on a separate thread, while the
                            // screen change below goes ahead without waiting for it.
                            db.saveProfile(profile, user.getObjectId());
                        }
                    }).start();
                    final Intent intent = new Intent(RegThree.this, RegFour.class);
                    intent.putExtra("age", age);
                    intent.putExtra("female", female);
                    intent.putExtra("retention_notification", retentionNotification);
                    intent.putExtra("notificationCount", notificationCount);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in,
                            R.anim.abc_fade_out);
                    finish();
                } else {
                    Utils.handleParseError(e, RegThree.this);
                }
                // Runs after both outcomes, so the progress dialog always closes.
                Utils.dismissProgressOnUi(RegThree.this);
            }
        });
    }

    private void selectFemale(){
        sexSelected = true;
        female = true;
        maleLabel.setTextColor(getResources().getColor(R.color.light_black));
        femaleLabel.setTextColor(getResources().getColor(R.color.pink));
        updateNextButton();
    }

    private void showSexSymbols(){
        // Appends a sign to the current text, so it must run only once per view, as onCreate does.
        maleLabel.setText(maleLabel.getText().toString() + " " + '\u2642');
        femaleLabel.setText(femaleLabel.getText().toString() + " " + '\u2640');
    }

    private void selectMale(){
        sexSelected = true;
        female = false;
        maleLabel.setTextColor(getResources().getColor(R.color.dark_blue));
        femaleLabel.setTextColor(getResources().getColor(R.color.light_black));
        updateNextButton();
    }

    private void showTooYoungDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.setIcon(R.mipmap.ic_launcher);
        // The placeholder "[[[APP_NAME]]]" in the warning text is replaced with the app name.
        dialog.setMessage(getString(R.string.underage_warning).replace("[[[APP_NAME]]]","AntiChat"));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.act_17), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent(RegThree.this, RegOne.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The button finishes this screen, then opens RegOne with CLEAR_TOP.
                finish();
                startActivity(intent);
            }
        });
        // Lock the underage account out by replacing its password
        final String newPassword = UUID.randomUUID().toString();
        user.setPassword(newPassword);
        // A save that fails for want of a connection is tried again, so the new password still
        // reaches the server. saveEventually refuses a user whose password is unsaved.
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null && e.getCode() == ParseException.CONNECTION_FAILED) {
                    user.saveInBackground(this);
                }
            }
        });
        // The stored username and password are emptied, so the "force_login" path in onCreate,
        // which needs both to be non-empty, cannot log back in with them.
        PrefsRepository repository = PrefsRepository.getInstance();
        repository.setPhoneSaved(false);
        repository.setUsername("");
        repository.setPassword("");
        repository.setRegistrationDone(false);
        try {
            dialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Hour and minute are zeroed, but seconds and milliseconds keep the current values from
        // Calendar.getInstance.
        calendar.set(year, month, day, 0, 0);
        long mills = calendar.getTime().getTime();
        long nowMills = new Date().getTime();
        long diffMills = nowMills - mills;
        // 52 weeks
        long yearInMilliseconds = 31449600000L;
        // Integer division drops partial periods. Because 364 days is shorter than a calendar
        // year, 18 periods are reached after 6552 days, about 17.94 calendar years.
        computedAge = (int) (diffMills / yearInMilliseconds);
        checkAgeFromBirthdate();
    }

    @Override
    public void onUserLoaded(ParseUser parseUser) {
        // Stores the user delivered after Utils.ensureLoggedIn, registers it through
        // Utils.setCurrentUser and closes the progress dialog.
        Utils.dismissProgressOnUi(this);
        user = parseUser;
        Utils.setCurrentUser(user, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_three);
        maleLabel = (TextView) findViewById(R.id.regMale);
        femaleLabel = (TextView) findViewById(R.id.regFemale);
        Utils.logFlurryEvent("third screen (enter age/sex)", this);
        db = DBHelper.getInstance(this);
        ageLabel = (TextView) findViewById(R.id.ageLabel);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        TextView idSubtext = (TextView) findViewById(R.id.regIdText);
        idSubtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPrivacyPolicy(RegThree.this);
            }
        });
        retentionNotification = getIntent().getBooleanExtra("retention_notification",false);
        notificationCount = getIntent().getIntExtra("notificationCount",0);
        user = Utils.getCurrentParseUser();
        nextButton = (Button) findViewById(R.id.regSubmit);
        maleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMale();
            }
        });
        femaleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFemale();
            }
        });
        minAge = KUtilsKt.getMinimumAge(this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAge();
            }
        });
        ageLabel.setText(String.valueOf(minAge));
        // The listener is attached afterwards, so this call does not update the label, which keeps
        // showing minAge until the bar is moved.
        seekBar.setProgress(2);
        age = KUtilsKt.getMinimumAge(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, with minAge 17, progress 5 shows "22", and progress 38 or more
                // shows "55+".
                progress += minAge;
                String rawAge = progress + "";
                if (progress >= 55) {
                    rawAge = "55+";
                }
                ageLabel.setText(rawAge);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Parses the label back into age: any text containing "55" gives 55, and a label
                // reading "?" leaves age unchanged.
                String rawStringAge = ageLabel.getText().toString();
                if (!rawStringAge.equals("?")) {
                    if (rawStringAge.contains("55")) {
                        age = 55;
                    } else {
                        age = Integer.valueOf(rawStringAge);
                    }
                }
                updateNextButton();
            }
        });

        showSexSymbols();
        // selectFemale followed by resetSexColors leaves female true but sexSelected false, so
        // Next stays disabled until a label is tapped.
        selectFemale();
        if(user == null){
            Utils.showNonCancelableProgressDialog(this);
            Utils.ensureLoggedIn(this);
        }
        disableNextButton();
        resetSexColors();
        // Logs in with the stored credentials; success replaces user, and failure logs out and
        // restarts through Utils.logOutAndRestart.
        if(getIntent().getBooleanExtra("force_login",false)){
            final PrefsRepository repository = PrefsRepository.getInstance();
            String username = repository.getUsername();
            String password = repository.getPassword();
            if(!username.isEmpty() && !password.isEmpty()){
                Utils.showNonCancelableProgressDialog(this);
                ParseUser.logInInBackground(username, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser parseUser, ParseException e) {
                        if(e == null){
                            Utils.setCurrentUser(parseUser, RegThree.this);
                            user = parseUser;
                        }else{
                            Utils.logOutAndRestart(RegThree.this);
                        }
                        Utils.dismissProgressOnUi(RegThree.this);
                    }
                });
            }
        }
        AnalyticsHelper.logEvent("oldregfix_reg_three",this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.currentScreen = "none";
        Utils.debugLogging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As on the other registration screens, the screen tag and debug logging are set only
        // while this screen is resumed.
        Utils.currentScreen = "register3";
        Utils.debugLogging = true;
    }

}
