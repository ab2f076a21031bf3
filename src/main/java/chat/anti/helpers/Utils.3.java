package chat.anti.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.SecureStuff;
import chat.anti.asynctasks.AsyncMessagePersister;
import chat.anti.fragments.MainFragment;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.messagebus.AntiMessageBus;
import chat.anti.objects.Country;
import chat.anti.objects.Language;
import chat.anti.objects.Message;
import chat.anti.repositories.PrefsRepository;

import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONObject;

public class Utils {

	public static final List adminIds = Arrays.asList("ZY1Nl9w6MP","r9xVQxTrYF","ZegKL2s3nA");

	public final static List avatarIds = Arrays.asList("a7","a2","a8","a6","a1","a4","a5","a10","a9","a3","a11","a12","a13","a14","a15","a16","a17","a18","a19","a20","a21","a22","a23","a24","a25","a26","a27","a28");

	public static boolean chatEnabled = false;
	public static int mode = 1;
	public static String currencyCode, lastQuery = "";
	public static List dialoguePartners, selectedItems = new ArrayList<>();;
	public static Uri imageUri;
	public static boolean enabled;

	private static ParseUser currentUser;

	private static final List cachedItems = new ArrayList<>();

	public static String defaultHat = "none";
	public static String countryCode = "none";

	public static int maxImageSize = 800;
	private static boolean busy;
	public static String configFileName = "config";

	private static long lastSyncTime, endTime, fourthTimestamp;
	private static String sessionToken;
	private static ProgressDialog progressDialog;

	/**
	 * Runs on the thread started in onLogoutConfirmed. Remote teardown sits in one try, so a throw
	 * skips the remaining teardown calls, but local state below is still cleared.
	 */
	private static void signOutUser( Activity activity, PrefsRepository prefsRepository) {
		try{
			AntiMessageBus.disconnect();
			ParseUser.logOut();

			new GoogleSignInHelper(activity).signOut();

			FirebaseHelper.Companion firebaseHelper = FirebaseHelper.Companion;
			firebaseHelper.removeListeners();
			firebaseHelper.clearToken();

			PubNubHelper.unsubscribeAll(activity);

            // currentUser must still be set here; it is cleared at the end of this method, and
            // clearing it earlier would skip the channel unsubscribe.
            if(currentUser!=null){
                String pvtChannelId = currentUser.getString("pvtChannelId");
                // Users without a pvtChannelId use their object id as the private channel.
                if(pvtChannelId == null) pvtChannelId = currentUser.getObjectId();

                if (currentUser.getObjectId() != null)
                    firebaseHelper.unsubscribeFromChannel(pvtChannelId);

            }
		} catch(Exception e){
            e.printStackTrace();
        }
		// Outside the try so local logout state is reset even when remote teardown fails.
		Utils.unlinkInstallation();
		Utils.setCurrentUser(null, null);

		prefsRepository.setLoggedIn(false);
		prefsRepository.setUserId("");
		prefsRepository.setProfileLoaded(false);

		Utils.dismissProgressOnUi(activity);
		// This method runs off the UI thread, so the login redirect is posted to it.
		activity.runOnUiThread(() -> Utils.redirectToLogin(activity));
	}

	/**
	 * Parses the message and drops it when flagged messages are hidden. A photo the open
	 * conversation already shows is skipped. Otherwise the message is saved, persisted or handed
	 * to fetchPhotos, and a notification may be shown. A null parse result does nothing.
	 */
	public static void handleIncomingMessage(final JsonObject json, final Activity activity, final String chatId, final boolean sendAdapterUpdate) {
		final Context context = activity.getApplicationContext();

		Message msg = Utils.parseMessageJson(json, activity);

		boolean addressed = Utils.shouldHideFlagged();
		if(addressed && msg != null && msg.isFlagged()) return;

		if(msg!=null){
			String conversationId = msg.getDialogueId();
			msg.setUnread(true);

			// skip a photo that the open conversation already holds
			if(activity instanceof ConversationActivityUtils && msg.getText().equals("[photo]")){
				List<Message> messages = ((ConversationActivityUtils) activity).getMessages();

				final String id = msg.getMessageId();

				if(messages!=null && !messages.isEmpty()){
					for(Message message : messages){
						final String msgId = message.getMessageId();
						if(msgId!=null && msgId.equals(id)){
							// Returns only when the stored copy already has its photo; a copy
							// without one goes on, so the photo still gets fetched below.
							if(message.getPhoto()!=null){
								return;
							}
						}
					}
				}
			}

			DBHelper.getInstance(context).saveMessage(msg, context);

			final List<Message> messages = new ArrayList<>();
			messages.add(msg);

			String currentId = Utils.getCurrentChatId();

			String txt = msg.getText();
			// Photo and video messages for the chat currently open go through fetchPhotos; every
			// other message is persisted in the background.
			if((txt.startsWith("[photo]") || txt.startsWith("[video]")) && currentId.equals(msg.getDialogueId())){
				final List<Message> messages1 = new ArrayList<>();
				messages1.add(msg);

				fetchPhotos(messages1, activity, msg.getDialogueId());
			} else
				new AsyncMessagePersister(messages, msg.getDialogueId(), true, activity).execute();

			if(sendAdapterUpdate)
				sendDialogueUpdate(context);

			String convId = msg.getChannelId();

			final String txt1 = msg.getText();
			final String nickName = msg.getSenderName();

			// Notifies only when the message's channel id equals chatId and both the dialogue id
			// and sender name are present. Exact "[photo]" text is shown as "New Photo".
			if(convId!=null && convId.equals(chatId) && conversationId!=null && nickName!=null)
				NotificationHelperKt.showMessageNotification(context, conversationId, txt1.equals("[photo]") ? "New Photo" : txt1, nickName, msg.getAvatar(), false, false, true, false);
		}
	}

	public static void addIgnoredId(String id){
		try{
			// Duplicates are kept; removeIgnoredId removes every copy.
			cachedItems.add(id);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each entry holds at least three fields split on "|" (escaped, since split takes a regex).
	 * The second field gets a "+" prefix: "X|49|de" gives Country("X", "+49", "de"). An entry with
	 * fewer fields throws.
	 */
	public static List getCountries(Context context){
        List countries = new ArrayList<>();
        String[] array = context.getResources().getStringArray(R.array.countries);
        for (String s : array) {
            String[] pair = s.split("\\|");
            countries.add(new Country(pair[0], "+" + pair[1], pair[2]));
        }
        return countries;
    }


	private static void onLogoutConfirmed(Activity activity,
										  PrefsRepository prefsRepository,
										  DialogInterface dialog,
										  int which) {
		// The progress dialog is shown on the calling thread first. The blocking logout calls then
		// run on their own thread.
		showNonCancelableProgressDialog(activity);
		new Thread(() -> signOutUser(activity, prefsRepository)).start();
	}

	public static boolean hasStoragePermission(Context context) {
		// From SDK 33 storage access is split by media type; both image and video access are
		// required.
		if (Build.VERSION.SDK_INT >= 33) {
			// For Android 13+ (SDK 33+)
			boolean hasImagePermission = context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
			boolean hasVideoPermission = context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
			return hasImagePermission && hasVideoPermission;
		} else {
			// For Android 12 and below (SDK < 33)
			return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * Keeps only the five newest entries; the oldest sits at index 0 and is dropped first.
	 */
	public static void addRecentMessage(Message obj){
	    selectedItems.add(obj);

	    while (selectedItems.size()>5){
	        selectedItems.remove(0);
        }
    }

	public static String getCurrentChatId() {
		return currencyCode;
	}

	/**
	 * Elements must be Strings. The name lookup uses the lowercased code; the Language keeps the
	 * code as given.
	 */
	public static List toLanguages(final List list) {
		List languages = new ArrayList<>();

		for(Object obj : list){
			String locale = ((String) obj).toLowerCase();
			String lang = Utils.getLanguageName(locale);
			Language language = new Language(lang, false, (String) obj);

			languages.add(language);

		}

		return languages;
	}

	/**
	 * With no signed-in user it returns and the callback is never called.
	 */
	public static void loadUserAsync(final Activity activity, final CustomCallback callback) {
		if(currentUser == null){
			currentUser = getCurrentParseUser();
		}

		if(currentUser==null){
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String chatUserId = Utils.getCurrentChatId();
				Utils.fetchMeta(chatUserId, activity, currentUser.getObjectId(), callback);
			}
		}).start();
	}

	/**
	 * A negative type shows a toast instead of a dialog, with 500 for -2 and 2000 otherwise. Types
	 * 0 to 3 pick colors, and only type 0 stays for 5000 ms. Other types keep the default colors
	 * and 2000 ms.
	 */
	public static void showStatusMessage(final Activity activity, final String message, final int type) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				int time = 2000;

				if(type > -1){
					int colorBg = activity.getResources().getColor(R.color.appColor);
					int colorText = activity.getResources().getColor(R.color.otherMessage);
					switch(type){
						case 0:
							time = 5000;
							colorText = activity.getResources().getColor(R.color.darkText);
							colorBg = activity.getResources().getColor(R.color.android7green);
							break;
						case 1:
							colorText = activity.getResources().getColor(R.color.darkText);
							colorBg = activity.getResources().getColor(R.color.android7red);
							break;
						case 2:
							colorText = activity.getResources().getColor(R.color.darkText);
							colorBg = activity.getResources().getColor(R.color.android7green);
							break;
						case 3:
							colorText = activity.getResources().getColor(R.color.darkText);
							colorBg = activity.getResources().getColor(R.color.android7yellow);
							break;
						default:break;
					}

					final AlertDialog dialog = new AlertDialog.Builder(activity).create();

					LayoutInflater inflater = activity.getLayoutInflater();
					View dialogLayout = inflater.inflate(R.layout.status_bar_layout, null);
					dialog.setView(dialogLayout);

					TextView textView = (TextView) dialogLayout.findViewById(R.id.notice_label);
					View relativeLayout = (RelativeLayout) dialogLayout.findViewById(R.id.lin_li);

					textView.setText(message);
					textView.setTextColor(colorText);
					relativeLayout.setBackgroundColor(colorBg);
					try{
						if(!activity.isFinishing() && !dialog.isShowing()){
							dialog.show();

							final int timeout = time;
							// Created inside runOnUiThread, so the hide runs on the UI thread.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									dialog.hide();
								}
							}, timeout);
						}
					} catch(final Throwable e){
						e.printStackTrace();
					}
				} else {
					if(type == -2) time = 500;
					Toast toast = Toast.makeText(activity.getApplicationContext(), message, time);
					toast.show();
				}
			}
		});
	}

	/**
	 * The user is cached after the first lookup; checkVipExpired runs on every call, even when the
	 * user is null.
	 */
	public static ParseUser getCurrentParseUser(){
		if(currentUser == null){
			try{
				currentUser = ParseUser.getCurrentUser();
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		checkVipExpired(currentUser);

		return currentUser;
	}

	public static void confirmDelete(final String name, final String currentChatId, final Activity activity, final MainFragment fragment) {
		// The general chat is never deleted; it is left at once, without a confirmation.
		if (!name.equals(activity.getString(R.string.general))) {
			final AlertDialog dialog;
			dialog = new AlertDialog.Builder(activity).create();

			dialog.setIcon(R.drawable.ic_launcher_beta);
			dialog.setTitle(activity.getString(R.string.delete_dialog_title));
			dialog.setMessage(activity.getString(R.string.delete_dialog_title) + " \"" + name + "\"?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteChat(currentChatId, activity, new CustomCallback() {
						@Override
						public void onFinished(Object results) {
							if(fragment != null) fragment.needsRefresh = true;
						}
					});

					dialog.cancel();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					dialog.hide();
					if(fragment != null) fragment.needsRefresh = true;
				}
			});

			dialog.show();
		} else {
			leaveGroup(currentChatId, activity);
		}
	}

	public static void resendConfirmEmail(final Activity activity, final JsonObject json) {
		Utils.loadUserAsync(activity, new CustomCallback() {
			@Override
			public void onFinished(Object results) {
				super.onFinished(results);
				try {
					String message = json.get("message").toString();
					Toast toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
					toast.show();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().log("Error parsing confirm email response");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}

			@Override
			public void onSuccess(Object results) {
				super.onSuccess(results);
				Utils.showStatusMessage(activity, activity.getString(R.string.confirmation_mail_sent_success), 2);
			}
		});
	}

	public static void logFlurryEvent(final String eventName, final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Application application = activity.getApplication();
					if (application instanceof MainApplication) {
						FlurryAgent.logEvent(eventName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Keeps the last known value when there is no user or the field is absent.
	 */
	public static boolean isCustomChar() {
		if(currentUser!=null && currentUser.has("customChar")){
			busy = currentUser.getBoolean("customChar");
		}

		return busy;
	}

	/**
	 * Null or empty gives ""; elements must be Strings. ["a","b","c"] gives "a,b,c".
	 */
	public static String joinWithCommas(List items){
		String out = "";
		if(items!=null && !items.isEmpty()){
			int count = items.size();
			StringBuilder list = new StringBuilder();
			for(int i=0;i<count;++i){
				String s = (String) items.get(i);
				list.append(s);
				if(count > 1 && i < count-1) {
					list.append(",");
				}
			}
			out = list.toString();
		}
		return out;
	}

	/**
	 * Keeps messages that have an id or whose type starts with "flood"; null input gives an empty
	 * list.
	 */
	public static List filterDisplayableMessages(List msgs) {
		List out = new ArrayList<>();
		if(msgs != null){
			for(Object msg : msgs){
				if(((Message) msg).getMessageId() != null || (((Message)msg).getType() != null && ((Message)msg).getType().startsWith("flood"))){
					out.add(msg);
				}
			}
		}

		return out;
	}

	/**
	 * The activity must implement ConversationActivityUtils or the cast throws. A message
	 * containing "code001" selects the VIP text.
	 */
	private static void showParseErrorDialog(final Activity activity, ParseException e) {
		String title = activity.getString(R.string.error);
		String message;

		if(!((ConversationActivityUtils) activity).isOffline()){
			if(e.getMessage().toLowerCase().contains("code001")){
				message = activity.getString(R.string.vip_info);
			} else
				message = activity.getString(R.string.citizen_ensure_rules).replace("[[[APP_NAME]]]", "SampleApp");
		} else {
			message = activity.getString(R.string.limited_functionality);
			title = activity.getString(R.string.title_offline);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setNeutralButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setPositiveButton(activity.getString(R.string.user_agreement_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Utils.openWebView("https://www.sampleapp.example/" + KUtilsKt.getRootLocaleCode() + "/useragreement", activity);
			}
		});

		try{
			builder.show();
		} catch (Exception ex){
		    ex.printStackTrace();
        }
	}

	/**
	 * Returns "" when the telephony lookup fails.
	 */
	public static String getNetworkCountry(Context context) {
		String networkCountry = "";
		try{
			networkCountry = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toLowerCase();
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return networkCountry;
	}

	/**
	 * Reads misc/<locale>.json and returns null on any failure, a short read included.
	 */
	public static JSONObject readAssetJson(String locale, Context context) {
		JSONObject locJson = null;

		try {
			InputStream is = context.getAssets().open("misc/"+locale+".json");

			int size = is.available();

			byte[] buffer = new byte[size];

			int bytesReadRequest = is.read(buffer);
			if (bytesReadRequest != size) {
				throw new IOException("Failed to read the entire file");
			}

			String json = new String(buffer, StandardCharsets.UTF_8);
			locJson = new JSONObject(json);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return locJson;
	}

	/**
	 * List.remove(Object) drops one occurrence per call, and addIgnoredId allows duplicates, so
	 * this loops until none remain.
	 */
	public static void removeIgnoredId(final String id) {
		try {
			do {
				cachedItems.remove(id);
			} while(cachedItems.contains(id));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server only for photos the local database lacks; an empty or null list returns
	 * before any call. Ids that were requested but not returned are passed on as queryClone.
	 */
	public static void fetchPhotos(final List msgs, final Activity activity, final String chatId) {
		final List query = DBHelper.getInstance(activity).getMissingPhotoIds(msgs, chatId);
		final List flaggedTexts = getFlaggedMessageTexts(msgs);


		final List suspiciousIds = new ArrayList<>();
		for(Object obj : msgs){
			Message cast = (Message) obj;
			if(cast.isFlagged()){
				suspiciousIds.add(cast.getMessageId());
			}
		}

		if(query == null || query.isEmpty()) return;

		final Map<String, Object> params = new HashMap<>();
		params.put("ids", query);
		params.put("v", String.valueOf(Utils.getVersionCode(activity)));
		params.put("androidFlavor", getAndroidFlavor());

		ParseCloud.callFunctionInBackground("getPhotos", params, new FunctionCallback<List<ParseObject>>() {
			@Override
			public void done(List<ParseObject> low, ParseException e) {
				if(e == null){
					if(low != null){
						List lowList = new ArrayList();
						for(ParseObject parseObject : low){
							final String id = parseObject.getObjectId();
							lowList.add(id);

							// Returned objects whose id matches a locally flagged message are
							// marked suspicious.
							if(suspiciousIds.contains(id)){
								parseObject.put("suspicious", true);
							}
						}

						// Copy so that query is left unchanged.
						List queryClone = new ArrayList(query);
						queryClone.removeAll(lowList);

						parseMessagesAsync(Utils.excludeBlockedMessages(low, msgs), chatId, false, activity, queryClone, flaggedTexts, null);
					}
				} else {
					Utils.handleParseError(e, activity);
				}
			}
		});
	}

	@SuppressLint("MissingPermission")
	public static String getDeviceInfo(Context ctx, boolean encrypt) {
		String info = "";

		try{
			info += "Build.PRODUCT: "+ Build.PRODUCT + "\n";

			info += "Build.MANUFACTURER: "+ Build.MANUFACTURER + "\n";

			info += "Build.BRAND: "+ Build.BRAND + "\n";

			info += "Build.DEVICE: "+ Build.DEVICE + "\n";

			info += "Build.MODEL: "+ Build.MODEL + "\n";

			info += "Build.HARDWARE: "+ Build.HARDWARE + "\n";

			info += "Build.FINGERPRINT: "+ Build.FINGERPRINT + "\n";

			try{
				info += "android version: "+ Build.VERSION.SDK_INT +"\n";
			} catch (Exception ex) { ex.printStackTrace(); }

			try{
				info += "app version: "+ Utils.getVersionName(ctx) +"\n";
			} catch (Exception ex) { ex.printStackTrace(); }

			try{
				info += "OpenGL renderer: "+ GLES20.glGetString(7937) +"\n";
			} catch (Exception ex) { ex.printStackTrace(); }

			String result = "none";

			info += "BstSharedFolder exists: ";
			try {
				result = "false";
				File file = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
				if (file.exists()) {
					result = "true";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// On failure the exception message replaces the result.
				result = ex.getMessage() + "\n";
			}
			info += result+ "\n";

			info += "BigNoxGameHD exists: ";
			try {
				result = "false";
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/BigNoxGameHD");
				if (file.exists()) {
					result = "true";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = ex.getMessage() + "\n";
			}
			info += result+ "\n";

			String bluetoothAdp = "none";
			try{
				bluetoothAdp = BluetoothAdapter.getDefaultAdapter().getAddress();
			} catch(Exception ex){
				ex.printStackTrace();
			}
			info += "Bluetooth adapter: " + bluetoothAdp + "\n";

			String kernelVersion = "null";
			try {
				kernelVersion = System.getProperty("os.version");
			} catch (Exception e) {
				e.printStackTrace();
			}
			info += "Kernel version: " + kernelVersion + "\n";

			String deviceId = "null";
			try {
				TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				// The device id is read only when phone-state permission is held; otherwise "null"
				// is recorded.
				if (telephonyManager != null && KUtilsKt.hasPhoneStatePermission(ctx)) deviceId = telephonyManager.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}

			info += "Device id: " + deviceId + "\n";

			String networkOperator = "null";
			try{
				networkOperator = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().toLowerCase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			info += "Network operator: " + networkOperator + "\n";

			if(currentUser != null){
				String username = currentUser.getUsername();
				info += "username: " + username+ "\n";

				final String userId = currentUser.getObjectId();
				info += "userId: " + userId+ "\n";

				final String email = currentUser.getEmail();
				info += "user email: " + email + "\n";

			} else {
				info += "user is null \n";
			}

			if(encrypt){
				info = SecureStuff.encrypt(info);
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		return info;
	}

	public static void logDebug(String message){
		Log.i("sampleapp_custom", "\n" + " " + message + " " + "\n");
	}

	// strips Latin, digits, Cyrillic, Greek and some symbols and keeps the first word of what is left
	public static String extractFirstWord(String text){
		String out = text;

		try{
			out = out.replaceAll("[a-zA-Z]", "");
			out = out.replaceAll("[0-9]", "");
			out = out.replaceAll("[А-яЁё]", "");
			out = out.replaceAll("[\\u0370-\\u03ff\\u1f00-\\u1fff]", "");
			out = out.replaceAll("[!@#$%^&*]", "");

			out = out.trim();

			int i = out.indexOf(" ");

			// After trim the string cannot start with a space, so i > 0 means a second word
			// exists.
			if(i > 0) out = out.substring(0, i).trim();

			if(out.isEmpty() || (text.indexOf(out) > 3 && !text.isEmpty())){
				out = text.substring(0,1);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

		return out;
	}

	/**
	 * Returns null on any Exception or Error, including running out of memory while copying the
	 * bitmap.
	 */
	public static Uri bitmapToUri(final Bitmap bitmapImage, final Activity activity){
		try{
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = false;


			Bitmap compatImageBitmap = Bitmap.createScaledBitmap(bitmapImage,bitmapImage.getWidth(), bitmapImage.getHeight(), true);
			File f = new File(activity.getFilesDir(), "Image" + new Random().nextInt() + ".jpeg");

			// openFileOutput takes only the name and writes into the same files directory as f, so
			// f's path names the written file.
			FileOutputStream fos = activity.openFileOutput(f.getName(),
					Context.MODE_PRIVATE);

			compatImageBitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
			fos.flush();
			fos.close();

			String pathToFile = f.getAbsolutePath();
			Uri imageUri = Uri.fromFile(new File(pathToFile));

			return imageUri;
		} catch (Exception e){
			e.printStackTrace();
			logDebug("error converting bitmap to uri bitmapToUriConverter");
		} catch (Error e){
			e.printStackTrace();
			logDebug("error converting bitmap to uri bitmapToUriConverter");
		}
		return null;
	}

	/**
	 * Falls back to ANDROID_ID when buildDeviceId returns null.
	 */
	public static String getDeviceId(final Context context) {
		String id = buildDeviceId(context);
		if(id==null){
			id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		}

		return id;
	}
}
