/*
 * Runs the first registration screen, where the user picks a username or signs in with Google.
 * Typing starts a delayed availability check against the Parse cloud function "checkUsername", and
 * the reply sets the status text and enables or disables the submit button, which leads to RegTwo.
 * The Google path either logs in an existing account or signs up, then goes on to RegThree. Each
 * resume runs initScreen, which uses stored preferences to send users who already registered to
 * the main slider, to a forced login or to the login screen. The fields checkingUsername,
 * lastTypeTime and dotCount tie the debounce to the dot animation, usernameValid gates submission,
 * and skipInit suppresses one routing pass.
 */
package chat.anti.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import chat.anti.InitializeHelper;
import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.GoogleSignInHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.LoginHelper;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.RegistrationHelper;
import chat.anti.helpers.UrlHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.abtest.NewDesignTest;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.SProfile;
import chat.anti.objects.SignupMethod;
import chat.anti.repositories.PrefsRepository;
import chat.anti.repositories.prefs.main.IMainPrefsManager;
import chat.anti.usecases.DoNeedToShowEULA;
import chat.anti.usecases.RequestEULA;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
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
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class RegOne extends BaseDesignActivity
{
	private DBHelper dbHelper;
	private GoogleSignInHelper googleSignInHelper;

	private EditText usernameInput;
	/**
	 * Set only by enableSubmit and disableSubmit, so it always matches the submit button's enabled
	 * state; goToNextStep does nothing while it is false.
	 */
	private boolean usernameValid;
	private TextView statusText;
	private Button submitButton;
	/**
	 * Epoch milliseconds of the latest text change; each delayed check compares the current time
	 * against it to tell whether typing has paused.
	 */
	private long lastTypeTime;
	/**
	 * True while a check is pending or running. Every status method clears it, and the dot
	 * animation reschedules itself only while it stays true.
	 */
	private boolean checkingUsername = false;
	/**
	 * Number of dots the next animation frame appends; animateStatusDots cycles it from 0 up to 4.
	 */
	private int dotCount = 0;

	private ParseUser currentUser;
	private String ipAddress = "";
	/**
	 * Makes initScreen route only every other time it runs: a routing pass sets it, and the next
	 * pass clears it and returns. A "login_back" result from the login screen also sets it.
	 */
	private boolean skipInit = false;

	/**
	 * Read from each incoming intent in onNewIntent and forwarded as extras to RegTwo and
	 * RegThree, together with notificationCount.
	 */
	private boolean fromRetentionNotification;
	private int notificationCount;

	/**
	 * Hidden once a signup method is chosen; onBackPressed shows it again instead of leaving the
	 * screen.
	 */
	private ConstraintLayout optionsLayout;
	private Button googleSignInButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_one);
		try
		{
			// Keeps the keyboard closed when the screen opens; a failure here is only logged.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Utils.logFlurryEvent("first screen (enter username)", this);

		dbHelper = DBHelper.getInstance(this);
		googleSignInHelper = new GoogleSignInHelper(this);

		usernameInput = findViewById(R.id.usernameInput);
		statusText = findViewById(R.id.usernameStatus);
		TextView loginButton = findViewById(R.id.loginButtonOld);
		submitButton = findViewById(R.id.submitButton);
		ScrollView oldRegistrationLayout = findViewById(R.id.oldRegLayout);
		TextView privacyButton = findViewById(R.id.privacyPolicyButton);
		optionsLayout = findViewById(R.id.optionsLayout);
		Button emailButton = findViewById(R.id.emailButton);
		googleSignInButton = findViewById(R.id.googleButton);
		Button settingsButton = findViewById(R.id.settingsButton);

		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openPrivacyPolicy(RegOne.this);
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextStep();
			}
		});

		// Debuggable builds force the new registration mode on, so they never take the old-layout
		// branch below.
		if (Utils.isDebuggable(getApplicationContext()))
		{
			InitializeHelper.newRegEnabled = true;
			InitializeHelper.newRegOnly = false;
		}

		// Listeners are set up only in this mode. The else branch shows a message and returns
		// early, which skips disableSubmit, intent handling and the IP fetch.
		if (InitializeHelper.newRegOnly || InitializeHelper.newRegEnabled)
		{
			loginButton.setText(loginButton.getText().toString() + " " + getString(R.string.reg_already_have_account));

			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openLogin(false);
				}
			});
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLogin(false);
				}
			});

			usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionCode, KeyEvent keyEvent) {
					// Accepts either a hardware Enter key event or the keyboard's Done action.
					// Returning false lets the default editor handling run as well.
					if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionCode == EditorInfo.IME_ACTION_DONE)) {
						goToNextStep();
					}
					return false;
				}
			});

			emailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Fills in a generated name only when the field is empty, and setText then
					// starts the watcher's check as if the user had typed. After that it records
					// Login as the signup method and hides the options.
					fillRandomUsername();
					setSignupMethod(SignupMethod.Login);

				}
			});
			updateGoogleButton();
			captureClipboardReferral();

			usernameInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// Uses the same lowercase, trimmed form as checkUsername and goToNextStep.
						String enteredUsername = s.toString().trim().toLowerCase();
						// Every change stamps the time, clears the pending flag and disables
						// submit, so an earlier "available" result never carries over to edited
						// text.
						lastTypeTime = new Date().getTime();
						checkingUsername = false;
						disableSubmit();

						int length = enteredUsername.length();
						// Only lengths 3 to 29 schedule a check. For example, "ab" (2) just hides
						// the status, and a name of 30 or more characters shows the too-long
						// error.
						if (length > 2 && length < 30) {
							// The flag was cleared just above, so this runs on every qualifying
							// keystroke and restarts the dots from zero.
							if (!checkingUsername) {
								resetDotAnimation();
							}
							checkingUsername = true;

							// only check once typing has paused for a second
							new Handler().postDelayed(new Runnable() {
								public void run() {
									long currentTime = new Date().getTime();
									long difference = currentTime - lastTypeTime;

									// Each keystroke posts its own runnable, and only the runnable
									// from the last keystroke sees a gap of at least 1000 ms. For
									// example, with keys at t=0 and t=500, the first runnable runs
									// at 1010 with a difference of 510 and is skipped; the second
									// runs at 1510 with a difference of 1010 and checks.
									if (difference >= 1000 && checkingUsername) {
										KUtilsKt.logWithTag("text change, checking username", "reg_one_usrn");
										checkUsername();
									}
								}
							}, 1010);
						} else {
							hideStatus();
							if (length >= 30) {
								showUsernameError();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		else
		{
			try
			{
				// Old-layout mode shows only a notice in place of the registration form; a failure
				// here is only logged.
				TextView correctLayoutMessage = findViewById(R.id.onlyNewRegLayoutMsg);
				correctLayoutMessage.setVisibility(View.VISIBLE);
				oldRegistrationLayout.setVisibility(View.GONE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return;
		}

		// Submit starts disabled until a check reports the name as available.
		disableSubmit();

		// The launching intent is handled the same way as later intents, so the retention flags
		// and analytics come from it.
		onNewIntent(getIntent());

		statusText.setVisibility(View.INVISIBLE);

		// The fetched IP is kept in ipAddress. routeAfterSignup treats an empty value as a
		// lookup that has not finished yet.
		KUtilsKt.fetchIpAddress(this, new Function1<String, Unit>() {
			@Override
			public Unit invoke(String ip) {
				ipAddress = ip;
				return null;
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Utils.currentScreen and debugLogging are set on resume and reset here, so they hold only
		// while this screen is in front.
		super.onPause();

		Utils.currentScreen = "none";
		Utils.debugLogging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		KUtilsKt.logWithTag("onResume", "reg_one_usrn");
		// Routing runs on every resume, subject to the skipInit toggle.
		initScreen();

		Utils.currentScreen = "register1";
		Utils.debugLogging = true;
	}

	/**
	 * Does nothing if the user has already typed something.
	 */
	private void fillRandomUsername()
	{
		if (usernameInput != null && usernameInput.getText().toString().isEmpty())
		{
			KUtilsKt.logWithTag("setting random username after init", "reg_one_usrn");
			String randomUsername = RegistrationHelper.generateUsername();
			usernameInput.setText(randomUsername);
		}
	}

	/**
	 * The dialog can't be cancelled by tapping outside it. One button just closes it; the other
	 * closes it and opens an email to support. Any exception from showing it is only logged.
	 */
	private void showProblemsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false).setIcon(R.drawable.ic_warning_theme);
		builder.setTitle(getString(R.string.reg_problems_title));
		builder.setMessage(getString(R.string.reg_problems_msg));

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dlgId, int id)
			{
				dlgId.cancel();
			}
		});

		builder.setNegativeButton(getString(R.string.write_ceo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
				Utils.sendEmail("android@support.example", RegOne.this);
			}
		});

		try
		{
			builder.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Request code 4291 is the one onActivityResult matches. When fromRegFlow is true, the
	 * "stick_to_mainacc" extra is added.
	 */
	private void openLogin(boolean fromRegFlow)
	{
		Intent startIntent = new Intent(this, LoginActivity.class);
		if (fromRegFlow) {
			startIntent.putExtra("stick_to_mainacc", true);
		}
		startActivityForResult(startIntent, 4291);
	}

	private void initScreen()
	{
		KUtilsKt.logWithTag("init(), skipInit: " + skipInit, "reg_one_usrn");
		if (skipInit)
		{
			skipInit = false;
			return;
		}

		// Set before routing, so the next resume, such as a return from an activity started below,
		// skips routing once.
		skipInit = true;

		PrefsRepository prefs = PrefsRepository.getInstance();
		
		boolean loggedIn = prefs.isLoggedIn();
		String username = prefs.getUsername();
		String validationToken = prefs.getValidationToken();
		
		boolean accepted = prefs.isAgreementAccepted();
		boolean phoneConfirmed = prefs.isPhoneConfirmed();
		boolean profileCompleted = prefs.isProfileCompleted();
		
		boolean genderSelected = prefs.isGenderSelected();
		boolean ageSelected = prefs.isAgeSelected();

		prefs.readSignupFlag();

		SignupMethod signupMethod = prefs.getSignupMethod();

		// confirmed account whose profile is still incomplete
		boolean needsForcedLogin = !(username.isEmpty() || validationToken.isEmpty() || !accepted || !phoneConfirmed || (profileCompleted && genderSelected && ageSelected));

		// This is true only when username and token are both stored, the agreement is accepted,
		// the phone is confirmed, and at least one of profile, gender or age is missing. For
		// example, if everything is set except ageSelected, the user goes to forced login.
		if (needsForcedLogin)
		{
			Utils.openForcedLogin(this);
			return;
		}
		else if (signupMethod == SignupMethod.Google)
		{
			// A Google signup goes straight to the main slider whatever the stored token is,
			// without setAutoLogin and without finishing this activity.
			Intent goToMainSliderIntent = new Intent(this, MainSliderActivity.class);
			goToMainSliderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goToMainSliderIntent);
			return;
		}
		else if (!username.isEmpty() && !validationToken.isEmpty())
		{
			// With both credentials stored, a logged-in user goes to the main slider with a
			// background re-login. A user who is not logged in and has an incomplete profile gets
			// a forced login. Otherwise the code falls through.
			if (loggedIn)
			{
				goToMainSlider(username, validationToken);
				return;
			}
			else if (!profileCompleted || !genderSelected || !ageSelected)
			{
				Utils.openForcedLogin(this);
				return;
			}
		}

		// Any stored username that matched no route above opens the login screen, for example a
		// username stored with an empty token.
		if (!username.isEmpty())
		{
			openLogin(false);
		}
	}

	private void suggestUsernames()
	{
		if (usernameInput != null)
		{
			// The label string is the fifth entry in the list, so picking it can be told apart
			// from picking a generated name.
			final String currentName = getString(R.string.wrong_username);

			List<String> suggestions = new ArrayList<>();
			suggestions.add(RegistrationHelper.generateUsername());
			suggestions.add(RegistrationHelper.generateUsername());
			suggestions.add(RegistrationHelper.generateUsername());
			suggestions.add(RegistrationHelper.generateUsername());
			suggestions.add(currentName);

			Utils.showLinksDialog(suggestions, getString(R.string.error_username), getString(R.string.would_you_like_another), this, new CustomCallback() {
				@Override
				public void onFinished(Object result)
				{
					super.onFinished(result);

					if (result instanceof String)
					{
						String name = result.toString();
						if (name.equals(currentName))
						{
							usernameInput.setText("");
						}
						else
						{
							// Checks right away, without waiting for the debounce. setText also
							// fires the text watcher, so its delayed check may follow.
							usernameInput.setText(name);
							checkUsername();
						}
					}
				}
			});
		}
	}

	/**
	 * The validation token serves as the password. An existing Parse user is reused unless the
	 * preferences demand a re-login or there is no current user.
	 */
	private void logInUser(String username, String password)
	{
		ParseUser currentUser = Utils.getCurrentParseUser();

		boolean needsLogin = PrefsRepository.getInstance().needsRelogin() || currentUser == null;
		if (needsLogin)
		{
			ParseUser.logInInBackground(username.toLowerCase(), password, new LogInCallback() {
				public void done(ParseUser user, ParseException e) {
					if (e == null) {
						finishLogin(user);
					} else {
						// Here the stored credentials were rejected, so the session is dropped
						// and the app restarts.
						if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
							Utils.logOutAndRestart(RegOne.this);
						} else {
							Utils.handleParseError(e, RegOne.this);
						}
					}

					// Runs after success and after failure alike, but only on the path that
					// actually calls the network.
					Utils.dismissProgressOnUi(RegOne.this);
				}
			});
		}
		else
		{
			finishLogin(currentUser);
		}
	}

	/**
	 * Stores the new username in the preferences and resets the mail counter and the selected id
	 * before starting RegThree. finish() means back does not return to this screen.
	 */
	private void goToRegThree(String username)
	{
		Utils.linkInstallationToUser(this);

		PrefsRepository prefs = PrefsRepository.getInstance();
		prefs.setLastMails(0);
		prefs.setUsername(username);
		prefs.setSelectedId("");
		prefs.setLoggedInNotSubscribed(true);
		prefs.setChatUsername(username);

		if (Utils.chatEnabled)
		{
			dbHelper.setupChats(this);
		}

		Intent goToRegFlow = new Intent(this, RegThree.class);
		goToRegFlow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		goToRegFlow.putExtra("retention_notification", fromRetentionNotification);
		goToRegFlow.putExtra("notificationCount", notificationCount);

		startActivity(goToRegFlow);
		overridePendingTransition(R.anim.abc_fade_in,
				R.anim.abc_fade_out);
		finish();
	}

	/**
	 * Marks the session as logged in and no longer pending registration. Loading and syncing the
	 * user's data run on a separate thread, and exceptions there are only logged.
	 */
	private void finishLogin(ParseUser user)
	{
		Utils.setCurrentUser(user, this);
		PrefsRepository prefs = PrefsRepository.getInstance();
		prefs.setLoggedIn(true);
		prefs.setRegistrationPending(false);

		if (Utils.chatEnabled)
		{
			prefs.setChatPaused(false);
			dbHelper.setupChats(this);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					dbHelper.loadUserData(user.getObjectId());
					dbHelper.syncUserData(user.getObjectId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Starts the main slider and finishes this activity before logging in, so the login completes
	 * in the background with callbacks that still refer to this activity.
	 */
	private void goToMainSlider(String username, String validationToken)
	{
		PrefsRepository.getInstance().setAutoLogin(true);

		final Intent goToMainSliderIntent = new Intent(this, MainSliderActivity.class);
		goToMainSliderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goToMainSliderIntent);
		overridePendingTransition(R.anim.abc_fade_in,
				R.anim.abc_fade_out);

		finish();

		try
		{
			logInUser(username, validationToken);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Validates the name locally first. It then sends the name, the app version code and the
	 * flavor to the cloud function and reads a string reply by substring. Any other reply leaves
	 * the status and the submit button unchanged.
	 */
	private void checkUsername()
	{
		try
		{
			KUtilsKt.logWithTag("checking username", "reg_one_usrn");
			String username = usernameInput.getText().toString().toLowerCase().trim();

			if (Utils.isValidUsername(username))
			{
				Map<String, String> params = new HashMap<>();
				params.put("username", username);
				params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
				params.put("androidFlavor", Utils.getAndroidFlavor());

				ParseCloud.callFunctionInBackground("checkUsername", params, new FunctionCallback<Object>() {
					public void done(Object object, ParseException e) {
						if (e == null) {
							if (object instanceof String) {
								String stringObject = (String) object;

								// "taken" is tested first, so a reply containing both words counts
								// as taken.
								if (stringObject.contains("taken")) {
									KUtilsKt.logWithTag("username taken", "reg_one_usrn");
									showUsernameTaken();
								} else if (stringObject.contains("available")) {
									KUtilsKt.logWithTag("username available", "reg_one_usrn");
									showUsernameAvailable();
								}
							}
						} else {
							e.getMessage();

							hideStatus();

							Utils.handleParseError(e, RegOne.this);
						}
					}
				});
			}
			else
			{
				showInvalidUsername();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// Any exception while preparing the check shows a generic error message.
			Utils.showStatusMessage(this, getString(R.string.error), 3);
		}
	}

	/**
	 * Stops the dot animation through the flag, shows the error in red, disables submit and then
	 * offers suggested names.
	 */
	public void showUsernameTaken()
	{
		checkingUsername = false;

		statusText.setVisibility(View.VISIBLE);
		final String takenError = getString(R.string.error_username);
		statusText.setText(takenError);
		statusText.setTextColor(getResources().getColor(R.color.red_dark));

		disableSubmit();

		AnalyticsHelper.logEvent("oldregfix_username_taken", this);

		KUtilsKt.logWithTag("suggesting new usernames", "reg_one_usrn");
		suggestUsernames();
	}

	public void showUsernameError()
	{
		checkingUsername = false;

		statusText.setVisibility(View.VISIBLE);
		final String errorText = getString(R.string.too_long_username);
		statusText.setText(errorText);

		statusText.setTextColor(getResources().getColor(R.color.red_dark));

		disableSubmit();
	}

	/**
	 * Starts a new animation chain. Each animateStatusDots call schedules one frame 400 ms later.
	 */
	public void resetDotAnimation()
	{
		dotCount = 0;
		animateStatusDots();
	}

	public void hideStatus()
	{
		checkingUsername = false;
		KUtilsKt.logWithTag("stop animation, hide status", "reg_one_usrn");
		statusText.setVisibility(View.INVISIBLE);
	}

	public void showUsernameAvailable()
	{
		checkingUsername = false;

		statusText.setVisibility(View.VISIBLE);
		final String available = getString(R.string.username_available);
		statusText.setText(available);
		statusText.setTextColor(getResources().getColor(R.color.green_action_enabled));

		enableSubmit();
	}

	public void showInvalidUsername()
	{
		checkingUsername = false;

		statusText.setVisibility(View.VISIBLE);
		final String errorText = getString(R.string.invalid_username);
		statusText.setText(errorText);

		statusText.setTextColor(getResources().getColor(R.color.red_dark));

		disableSubmit();
	}
	
	public void animateStatusDots()
	{
		new Handler().postDelayed(new Runnable() {
			public void run() {

				// A chain ends at the first frame that finds the flag cleared, so a finished check
				// stops the dots within 400 ms.
				if (checkingUsername)
				{
					statusText.setVisibility(View.VISIBLE);
					statusText.setTextColor(getResources().getColor(R.color.green_writing_enabled));

					String checkingText = getString(R.string.checking_username);

					// Frames show 0, 1, 2 and 3 dots. At 4 the count resets and the frame shows
					// none, and the next frame also shows none, so the sequence runs
					// 0,1,2,3,0,0,1,...
					if (dotCount < 4)
					{
						for (int i = 0; i < dotCount; i++)
						{
							checkingText += ".";
						}
						dotCount += 1;
					}
					else
					{
						dotCount = 0;
					}

					statusText.setText(checkingText);

					if (checkingUsername)
					{
						animateStatusDots();
					}
				}
			}
		}, 400);
	}

	/**
	 * Returns the text of the first clip item. It returns an empty string when there is no
	 * clipboard service, no clip, no items, a non-text item or any exception.
	 */
	private String readClipboardText()
	{
		String text = "";
		try {
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard == null || !clipboard.hasPrimaryClip()) {
				return text;
			}

			final ClipData data = clipboard.getPrimaryClip();
			if (data == null || data.getItemCount() <= 0) {
				return text;
			}

			final ClipData.Item item = data.getItemAt(0);

			if (item.getText() != null) {
				text = item.getText().toString();
			}
		}
		catch (Exception ignored) {
		}
		return text;
	}

	/**
	 * Keeps usernameValid and the button in step; only the background differs from enableSubmit.
	 */
	public void disableSubmit()
	{
		usernameValid = false;

		submitButton.setEnabled(false);
		submitButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_main_gray));
		submitButton.setTextColor(getResources().getColor(R.color.white_pure));
	}

	public void enableSubmit()
	{
		usernameValid = true;

		submitButton.setEnabled(true);
		submitButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_main_blue));
		submitButton.setTextColor(getResources().getColor(R.color.white_pure));
	}

	/**
	 * Does nothing unless the last check reported the name as available.
	 */
	private void goToNextStep()
	{
		if (usernameValid)
		{
			String username = usernameInput.getText().toString().toLowerCase().trim();
			List<String> suggestedUsernames = PrefsRepository.getInstance().getSuggestedUsernames();

			// This needs at least two stored suggestions and an entered name that is not one of
			// them. For example, with ["a","b"], typing "c" opens login in stick_to_mainacc mode
			// while typing "a" goes to RegTwo; a single stored suggestion always goes to RegTwo.
			if (suggestedUsernames != null && !suggestedUsernames.isEmpty() && !suggestedUsernames.contains(username) && suggestedUsernames.size() >= 2) {
				openLogin(true);
			} else {
				PrefsRepository.getInstance().setFirstScreenFinished(true);
				Utils.logFlurryEvent("finished first screen (username)", this);

				final Intent goToRegTwoIntent = new Intent(this, RegTwo.class);
				goToRegTwoIntent.putExtra("username", username);
				goToRegTwoIntent.putExtra("retention_notification", fromRetentionNotification);
				goToRegTwoIntent.putExtra("notificationCount", notificationCount);
				startActivity(goToRegTwoIntent);
			}
		}
	}

	private void updateGoogleButton()
	{
		try
		{
			RemoteConfigManager rc = RemoteConfigManager.getInstance();
			boolean isGooglePlayServicesAvailable = KUtilsKt.isPlayServicesAvailable(RegOne.this);

			// The button appears only when Play Services is available and remote config enables
			// Google login. Any exception hides it.
			if (isGooglePlayServicesAvailable && rc != null && rc.isGoogleLoginEnabled()) {
				googleSignInButton.setVisibility(View.VISIBLE);
				googleSignInButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The EULA dialog comes first only when config requires it for Google and
						// the use case says it still needs showing. The first callback starts
						// sign-in and the second does nothing.
						if (rc.isEulaRequiredForGoogle() && DoNeedToShowEULA.shouldShowEula()) {
							Map<String, String> analyticsParams = new HashMap<String, String>();
							analyticsParams.put("call_reason", "EULA on GoogleSignIn");
							AnalyticsHelper.logEvent("EULA_request", analyticsParams, RegOne.this);

							RequestEULA.request(RegOne.this, () -> {
								googleSignInHelper.signIn();
								return Unit.INSTANCE;
							}, () -> {
								return Unit.INSTANCE;
							});
						} else {
							googleSignInHelper.signIn();
						}
					}
				});
			} else {
				googleSignInButton.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			googleSignInButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores clipboard text as the invite link only if UrlHelper recognizes it as a URL; empty or
	 * non-URL text is ignored.
	 */
	private void captureClipboardReferral()
	{
		try
		{
			String clipboardText = readClipboardText();

			if (clipboardText.isEmpty())
			{
				return;
			}

			final boolean isUrl = UrlHelper.INSTANCE.isUrl(clipboardText);
			if (!isUrl)
			{
				return;
			}

			PrefsRepository.getInstance().setInviteLink(clipboardText);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the chosen method and hides the options; onBackPressed reveals them again.
	 */
	private void setSignupMethod(SignupMethod method)
	{
		PrefsRepository.getInstance().setSignupMethod(method);
		optionsLayout.setVisibility(View.GONE);
	}

	private void completeGoogleSignup(String idToken)
	{
		// Signs up with the Google id token and takes the session token from the result. If there
		// is no token, it returns without further steps.
		googleSignInHelper.signUpWithGoogle(idToken, new Function1<Object, Unit>() {
			@Override
			public Unit invoke(Object result) {
				String token = googleSignInHelper.getSessionToken(result);
				if (token == null || token.isEmpty()) {
					return null;
				}

				// Becomes the user with that token, then initializes PubNub. Only in PubNub's
				// callback is the method recorded as Google, the progress dismissed and the signup
				// finished.
				ParseUser.becomeInBackground(token, new LogInCallback() {
					public void done(ParseUser user, ParseException e) {
						if (e != null || user == null) {
							Utils.dismissProgressOnUi(RegOne.this);
							if (e != null) {
								Utils.handleParseError(e, RegOne.this);
							}
							return;
						}
						PubNubHelper.init(RegOne.this, new CustomCallback() {
							@Override
							public void onFinished(Object result)
							{
								PubNubHelper.initialized = true;

								PrefsRepository.getInstance().setSignupMethod(SignupMethod.Google);

								Utils.dismissProgressOnUi(RegOne.this);

								AnalyticsHelper.logEvent("user_created_with_Google", RegOne.this);
								finishSignup(Utils.getCurrentParseUser(), user.getUsername());
							}
						});
					}
				});

				return null;
			}
		});
	}

	/**
	 * Sets the current user and the design-test properties, stores the country, registers the
	 * device and saves the profile with an unread count of zero. It then moves on to RegThree and
	 * loads and syncs data; the background threads read the currentUser field.
	 */
	private void finishSignup(ParseUser user, String username)
	{
		Utils.setCurrentUser(user, this);
		currentUser = Utils.getCurrentParseUser();

		NewDesignTest.logDesignTesterEvent(this);
		if (currentUser != null) {
			NewDesignTest.setUserPropertyIsDesignTester(this, currentUser.getObjectId());
		}

		IMainPrefsManager prefs = PrefsRepository.getInstance();
		final String country_code = Utils.lastQuery;
		// Null, empty and the literal "NO CODE" all leave the stored country unchanged.
		if (country_code != null && !country_code.isEmpty() && !country_code.equals("NO CODE"))
		{
			prefs.setCountry(country_code);
		}

		// Runs before the screen changes, while currentUser is already set for saveDevice.
		routeAfterSignup();

		final SProfile pf = Utils.objectToProfile(currentUser);
		pf.setUnreadCount(0);

		new Thread(new Runnable() {
			@Override
			public void run() {
				dbHelper.saveProfile(pf, currentUser.getObjectId());
			}
		}).start();

		goToRegThree(username);

		new Thread(new Runnable() {
			@Override
			public void run() {
				dbHelper.loadUserData(currentUser.getObjectId());
				dbHelper.syncUserData(currentUser.getObjectId());
			}
		}).start();
	}

	private void routeAfterSignup()
	{
		// With the IP known, the device is saved with it; otherwise Utils is asked to retry the
		// lookup.
		if (!ipAddress.isEmpty())
		{
			Utils.saveDevice(ipAddress, this, currentUser);
		}
		else
		{
			Utils.retryIpLookup(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// onCreate also calls this directly. The problems dialog needs both
		// "retention_notification" and "reg_problems" to be true.
		boolean showRegProblemsDialog = intent.getBooleanExtra("reg_problems", false);

		// Overwritten on every intent, so it becomes false when the extra is absent.
		fromRetentionNotification = intent.getBooleanExtra("retention_notification", false);
		if (fromRetentionNotification)
		{
			if (showRegProblemsDialog)
			{
				showProblemsDialog();
			}
		}

		if (fromRetentionNotification)
		{
			// The count read after recording this open is appended to the event name.
			PrefsRepository.getInstance().countRetentionNotificationOpen();
			notificationCount = PrefsRepository.getInstance().getRetentionNotificationCount();

			AnalyticsHelper.logEvent("oldregfix_reg_one_from_retnot_" + notificationCount, RegOne.this);
		}
		else
		{
			AnalyticsHelper.logEvent("oldregfix_reg_one", RegOne.this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Matches openLogin's request code. A successful result carrying "login_back" sets
		// skipInit, so the resume that follows does not route straight back to login.
		if (requestCode == 4291)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				boolean login_back = intent.getBooleanExtra("login_back", false);
				if (login_back)
				{
					KUtilsKt.logWithTag("login back", "reg_one_usrn");
					skipInit = true;
				}
			}
		}

		// Google results are handled separately from the login result, whatever the result code.
		if (requestCode == GoogleSignInHelper.SIGN_IN_REQUEST_CODE)
		{
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
			handleGoogleSignInResult(task);
		}
	}

	private void handleGoogleSignInResult(Task<GoogleSignInAccount> task)
	{
		try
		{
			// getResult throws ApiException on failure, which the catch below handles.
			GoogleSignInAccount account = task.getResult(ApiException.class);
			final String idToken = account.getIdToken();
			final LoginHelper loginHelper = new LoginHelper(this);

			// A missing id token shows a short error and stops before any server call.
			if (idToken == null) {
				Utils.showStatusMessage(this, getString(R.string.error), 2);
				return;
			}

			googleSignInHelper.loginWithIdToken(idToken, new Function2<Object, ParseException, Unit>() {
				@Override
				public Unit invoke(Object object, ParseException e) {
					if (e == null) {
						String existingToken = googleSignInHelper.getSessionToken(object);
						// A successful call with no session token, or one that made the account
						// (a new Google id), means there was no account yet, so the flow signs up.
						if (existingToken == null || ((ParseUser) object).isNew()) {
							completeGoogleSignup(idToken);
						} else {
							ParseUser.becomeInBackground(existingToken, new LogInCallback() {
								@Override
								public void done(ParseUser user, ParseException e) {
									if (e != null || user == null) {
										if (e != null) {
											Utils.handleParseError(e, RegOne.this);
										}
										return;
									}
									// The account already exists, so the method is recorded as
									// Google and LoginHelper completes the login.
									PrefsRepository.getInstance().setSignupMethod(SignupMethod.Google);
									loginHelper.onLogin(user, user.getUsername(), "");
								}
							});
						}
					} else {
						// no existing account for this token, sign up instead
						completeGoogleSignup(idToken);
					}

					return null;
				}
			});
		}
		catch (ApiException e)
		{
			int statusCode = e.getStatusCode();
			// A user who cancels gets no message; every other status code shows "Error" and is
			// sent to Crashlytics.
			if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
			{
				return;
			}

			Utils.showStatusMessage(this, "Error", 2);

			FirebaseCrashlytics.getInstance().log("Error google signup code: " + statusCode);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The first back press after a method was chosen brings the options back; only when they
		// are visible does back leave the screen.
		if (optionsLayout.getVisibility() == View.GONE) {
			optionsLayout.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}
}
