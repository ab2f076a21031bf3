/*
 * Drives one chat screen. It works out which dialogue to show from the launch intent and the local
 * database, loads stored messages through a background task, fetches newer messages and delete
 * events from the server, and renders them into a ListView whose adapter it either patches in
 * place or rebuilds. Outgoing text, stickers, photos and videos all go through sendMessage: it
 * shows a local placeholder at once, then either saves the message object directly or, for a chat
 * with no server id yet, calls a cloud function that creates the chat. Fields such as dialogueId,
 * tempDialogue, messageList and resumed are shared by broadcast, lifecycle and network callbacks,
 * so loadIntentExtras must finish before any of them act. Context menus, dialogs and activity
 * results cover reporting, moderation, translation, deletion, media capture and cropping.
 */
package chat.anti.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.AppFlags;
import chat.anti.R;
import chat.anti.adapters.MessageAdapter;
import chat.anti.adapters.StickerAdapter;
import chat.anti.callbacks.ResultCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AppUtils;
import chat.anti.helpers.AvatarHelper;
import chat.anti.helpers.BlockHelper;
import chat.anti.helpers.ChatHeadsHelper;
import chat.anti.helpers.ChatModeHelper;
import chat.anti.helpers.ChatUtils;
import chat.anti.helpers.DatabaseHelper;
import chat.anti.helpers.FloodHelper;
import chat.anti.helpers.ImageHelper;
import chat.anti.helpers.SessionHelper;
import chat.anti.helpers.StickerHelper;
import chat.anti.models.Dialogue;
import chat.anti.models.DialogueState;
import chat.anti.models.GiftRequest;
import chat.anti.models.MergeResult;
import chat.anti.models.Message;
import chat.anti.models.Sticker;
import chat.anti.tasks.LoadMessagesTask;
import chat.anti.tasks.StoreMessagesTask;
import chat.anti.views.AutoGridView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements UserLoadListener so that, when no cached user exists at creation, setup can continue
 * in onUserLoaded once ChatUtils.loadUser delivers one.
 */
public class ConversationActivity extends AppCompatActivity implements UserLoadListener {

	//Public statics
	public static List<String> openDialogueIds = new ArrayList<>();

	private final String topChatsTag = "topchats";

	private SharedPreferences prefs;
	private ParseUser currentUser;
	private String chatName;
	private Menu optionsMenu;
	private ListPopupWindow popupWindow;

	//Server conversation vars
	private String dialogueId;
	private String founderId;
	private String guestId;
	private String founderName;
	private boolean messagesLoaded = false;
	private boolean historyLoaded = false;
	/**
	 * Set by every CONV_UPDATE broadcast. When true, the next merge in onMessagesLoaded counts as
	 * changed and renderMessages rebuilds the adapter instead of patching it; both then reset it
	 * to false.
	 */
	boolean forceRecreate = false;

	private String guestName;
	private String targetUsername;
	private String founderNickname;
	private String username;
	private boolean fromContact;
	private boolean newGroupChat;
	public int publicMode, privateMode;

	/**
	 * True while the chat has no server-side dialogue yet. In that state dialogueId holds the
	 * placeholder freshDialogue, and the first send goes through sendToServer, whose reply
	 * supplies the real id and clears this flag.
	 */
	private boolean tempDialogue;
	private boolean historyPending;
	private DatabaseHelper database;
	/**
	 * Working copy of the conversation in display order. Merges, trims and dummy removal replace
	 * it with a new list, while sendMessage appends its placeholder to it directly.
	 */
	protected List<Message> messageList;
	private Message lastMessage;
	private boolean refreshEnabled;
	private boolean autoScroll;
	private boolean firstLoad;
	/**
	 * Gates loading and rendering. onPause clears it so that late task results and render passes
	 * are dropped while the screen is hidden, and onResume sets it again.
	 */
	private boolean resumed;
	private boolean fromTopChats;
	private long lastFetchTime;
	private LoadMessagesTask loadTask;
	/**
	 * Object id of the other participant in a private chat. loadIntentExtras derives it from
	 * founderId and guestId, and the server reply for a new chat overwrites it; it is null for
	 * group and public chats unless set that way.
	 */
	private String receiverId;
	private boolean normalContact;
	private boolean refreshQueued = false;
	/**
	 * False only for a private chat that the current user founded with acceptRandoms at 0. It
	 * becomes true again once a reply from receiverId appears in the merged messages.
	 */
	private boolean chatApproved = true;
	/**
	 * Ensures onMessagesLoaded raises the waiting-approval dialog at most once per screen.
	 */
	private boolean approvalShown = false;
	private boolean disableFreshDialogue;
	private Date syncDate;
	private int acceptRandoms;
	private int neededCount;
	/**
	 * When true, sendMessage returns before building anything; enableInputs clears it.
	 */
	private boolean sendBlocked = false;
	private boolean loadData;
	/**
	 * Time in milliseconds of the last accepted typed send; sendTypedMessage ignores input that
	 * arrives within 1000 ms of it.
	 */
	private long lastSendTime;

	//UI
	protected EditText messageInput;
	protected SwipeRefreshLayout swipeRefresh;
	protected ListView messageListView;
	protected ImageView cameraButton, stickerButton, sendButton;
	private Bitmap giftIcon;
	private LinearLayout acceptLayout;
	private Button acceptButton, deleteButton;
	private String reportReason, lastPhotoId, lastMessageId;
	private int avatar;
	private String contactName;
	public int pendingCount = 0;
	/**
	 * False in private chats until updateMediaButton finds enough activity. List taps open photos
	 * and videos only while it is true.
	 */
	public boolean mediaAllowed = true;
	/**
	 * Set for normal contacts. openProfile then does nothing, and the flag is passed to every
	 * MessageAdapter created here.
	 */
	private boolean profileDisabled;

	//Mod/Admin functionality
	private boolean isAdmin;
	/**
	 * True when the stored list of dialogues moderated by the current user contains this dialogue.
	 * It unlocks the ban and admin-delete menu items even for non-admins.
	 */
	private boolean isModerator = false;
	private boolean limitedMode = false;
	private boolean hasFrontCamera = false, hasBackCamera = false, secretChat = false;
	private boolean teenDialogue = false;
	private List<String> dialogueMembers;
	/**
	 * Joined into a system field on plain text messages in sendMessage; while the list is empty,
	 * as initialised, no field is added.
	 */
	private List<String> systemTags = new ArrayList<>();

	//Photo expand animations
	private ImageView expandedPhoto;
	private RelativeLayout expandedPhotoLayout;
	private boolean photoExpanded;
	private ImageView backArrow;
	/**
	 * The running zoom animation. It is cancelled before a new one starts so that two animations
	 * never drive expandedPhoto at once.
	 */
	private AnimatorSet currentAnimator;
	private ImageView selectedPhotoView;
	/**
	 * Screen bounds and scale of the thumbnail the photo grew from. hideExpandedPhoto animates
	 * back to them and then clears them.
	 */
	private Rect startBounds;
	private float startScale;
	private long animationDuration = 200L;

	//Flood warning counters
	private int sendCount = 0;
	/**
	 * Start of the five-minute window in which sendCount counts sends for the flood warning; 0
	 * means no window is open.
	 */
	private long sendWindowStart = 0L;

	private ArrayList<Message> pendingMessages;

	//Broadcast receivers
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		// Handles two actions. CONV_UPDATE reloads messages when its dialogueId matches this chat
		// or is empty. CONV_SET_ID gives a new chat its real id, but only while the chat is still
		// unsaved (null or freshDialogue), so an established chat never switches dialogues; the
		// adopted id is subscribed to at once. A missing dialogueId extra on CONV_UPDATE does
		// nothing, and any exception is caught and printed.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if(action.equals("chat.anti.CONV_UPDATE")) {
					String eventDialogueId = intent.getStringExtra("dialogueId");
					// Stored before the id check, so an update for another dialogue still sets or
					// clears the flag for the next render.
					forceRecreate = intent.getBooleanExtra("forceRecreate", false);
					if(eventDialogueId != null) {
						if (dialogueId.equals(eventDialogueId) || eventDialogueId.equals("")) {
							startLoadTask();
						}
					}
				} else if (action.equals("chat.anti.CONV_SET_ID")) {
					String eventDialogueId = intent.getStringExtra("dialogueId");
					if(dialogueId == null || dialogueId.equals("freshDialogue")) {
						dialogueId = eventDialogueId;
						ChatUtils.subscribeToDialogue(dialogueId, ConversationActivity.this, currentUser.getObjectId());
					}
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Builds the screen in a fixed order: usage counter, view lookups and listeners, data setup,
	 * then the part that needs a user. loadIntentExtras needs currentUser, so when no cached user
	 * exists the rest of setup waits for ChatUtils.loadUser to call onUserLoaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		// Counts how often a conversation screen is opened.
		AppUtils.putCounter(this, "conversation_open", AppUtils.getCounter(this, "conversation_open") + 1);

		//Setup UI
		messageInput = (EditText) findViewById(R.id.messageInputField);
		sendButton = (ImageView) findViewById(R.id.sendMessageButton);
		expandedPhoto = (ImageView) findViewById(R.id.expandedPhoto);
		expandedPhotoLayout = (RelativeLayout) findViewById(R.id.expandedPhotoLayout);
		backArrow = (ImageView) findViewById(R.id.backArrow);
		stickerButton = (ImageView) findViewById(R.id.stickerButton);
		stickerButton.setColorFilter(getResources().getColor(R.color.light_blue));
		stickerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showStickerPicker();
			}
		});
		acceptLayout = (LinearLayout) findViewById(R.id.accept_delete_layout);
		acceptButton = (Button) findViewById(R.id.accept_chat_button);
		deleteButton = (Button) findViewById(R.id.delete_chat_button);
		// Only a hardware Enter key event sends; editor actions arrive with a null event and are
		// ignored. Returning false leaves the key to its default handling, and the field is
		// cleared once more after a 1 ms post that follows that handling.
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Every listener on the list and the input returns early while a photo is
				// expanded, so the zoomed view cannot be interrupted.
				if(photoExpanded)
					return false;
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
						sendTypedMessage();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								messageInput.setText("");
							}
						}, 1);
				}
				return false;
			}
		});
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeMessages);
		cameraButton = (ImageView) findViewById(R.id.cameraButton);
		messageListView = (ListView) findViewById(android.R.id.list);

		//Data initialization
		database = DatabaseHelper.getInstance(this);
		final String openedDialogueId = getIntent().getStringExtra("dialogueId");
		// Resets the unread count off the UI thread. It uses the id straight from the intent
		// because dialogueId is not filled in until loadIntentExtras.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				database.resetUnread(openedDialogueId);
			}
		});
		t.start();
		pendingMessages = new ArrayList<>();
		messageList = new ArrayList<>();
		giftIcon = ImageHelper.loadAsset("gift", this, 1);
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// The theme defaults to the dark setting when no preference exists. Only the light theme,
		// or one particular build flavor, replaces the background.
		String themeMode = prefs.getString("theme_toggle", getString(R.string.theme_toggle_dark));

		//Set background
		if(ChatUtils.getFlavor().equals("lesbian")) {
			final View rootView = findViewById(R.id.conversation_root).getRootView();
			Bitmap bkg = ImageHelper.loadAsset("lesbian_bg", getApplicationContext(), 1);
			rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), bkg));
		} else if (themeMode.equals(getString(R.string.theme_toggle_light))) {
			final View rootView = findViewById(R.id.conversation_root).getRootView();
			Bitmap bkg = ImageHelper.loadAsset("conversation_bg", getApplicationContext(), 1);
			rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), bkg));
		}

		// refreshEnabled lets showRefresh spin the indicator, and firstLoad makes the first
		// onMessagesLoaded also fetch the server history.
		refreshEnabled = true;
		autoScroll = true;
		firstLoad = true;
		resumed = true;
		currentUser = ChatUtils.getCurrentUser(getApplicationContext());
		if(currentUser != null) {
			loadIntentExtras();
		} else {
			// Without a cached user, setup pauses here and resumes in onUserLoaded.
			ChatUtils.loadUser((UserLoadListener) this);
		}
	}

	/**
	 * Shows the sticker grid in a dialog. Picking one cancels the dialog and sends a text of the
	 * form [sticker=name], so a sticker named wave sends [sticker=wave]. Cancelling, which also
	 * happens on a pick, clears the sticker cache. Any failure while building the dialog is
	 * printed and nothing is shown.
	 */
	private void showStickerPicker() {
		try {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			LayoutInflater inflater = getLayoutInflater();
			View alertLayout = inflater.inflate(R.layout.sticker_picker, null);
			dialog.setView(alertLayout);
			final List<Sticker> stickers = StickerHelper.getStickers(this);
			StickerAdapter adapter = new StickerAdapter(this, stickers, (float) 0.25);
			AutoGridView gridView = (AutoGridView) alertLayout.findViewById(R.id.sticker_grid);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String stickerText = "[sticker=" + stickers.get(position).getName() + "]";
					dialog.cancel();
					sendMessage(stickerText, null, null);
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					StickerHelper.clearCache();
				}
			});
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Throttles typed sends to one per second. With lastSendTime at 10,000 ms, input at 10,600 ms
	 * is ignored and stays in the field, while input at 11,000 ms goes through. The field is
	 * cleared and the clock advanced before the marker check, so a bare [photo], [video] or
	 * [audio] typed by hand in any case is discarded and never sent as a message.
	 */
	private void sendTypedMessage() {

		final Date now = new Date();

		//Flood protection
		if(now.getTime() - lastSendTime < 1000) {
			return;
		}
		if(messageInput == null) {
			return;
		}
		if(messageInput.getText() == null) {
			return;
		}
		String inputText = messageInput.getText().toString().trim();
		messageInput.setText("");
		lastSendTime = new Date().getTime();

		if(inputText.toLowerCase().equals("[photo]") || inputText.toLowerCase().equals("[video]") ||
				inputText.toLowerCase().equals("[audio]")) {
			return;
		}

		sendMessage(inputText, null, null);
	}

	/**
	 * Copies the launch intent into fields and wires the controls that depend on them; it needs
	 * currentUser and runs once, from onCreate or onUserLoaded. Order matters: receiverId must be
	 * set before loadDialogue and the menus, loadDialogue may replace dialogueId and names before
	 * updateTitle reads them, and setupScreen at the end registers the receiver and may start the
	 * first load.
	 */
	private void loadIntentExtras() {
		isAdmin = currentUser.getBoolean("isAdmin");
		avatar = currentUser.getInt("avatar");

		newGroupChat = getIntent().getBooleanExtra("newGroupChat", false);
		fromContact = getIntent().getBooleanExtra("fromcontact", false);
		guestName = getIntent().getStringExtra("guestname");
		targetUsername = getIntent().getStringExtra("username");
		username = getIntent().getStringExtra("username");
		publicMode = getIntent().getIntExtra("public", 0);
		privateMode = getIntent().getIntExtra("private", 0);
		neededCount = getIntent().getIntExtra("needed", 0);

		founderId = getIntent().getStringExtra("founderId");
		guestId = getIntent().getStringExtra("guestId");
		founderName = getIntent().getStringExtra("founder");
		dialogueId = getIntent().getStringExtra("dialogueId");
		founderNickname = getIntent().getStringExtra("foundername");
		tempDialogue = getIntent().getBooleanExtra("temp_dialogue", false);
		fromTopChats = getIntent().getBooleanExtra("from_top_chats", false);
		normalContact = getIntent().getBooleanExtra("normalContact", false);
		secretChat = getIntent().getBooleanExtra("secret", false);
		disableFreshDialogue = getIntent().getBooleanExtra("disable_fresh_dialogue", false);
		contactName = getIntent().getStringExtra("contactName");
		// acceptRandoms defaults to 1, so only an explicit 0 can mark the chat as unapproved
		// below.
		acceptRandoms = getIntent().getIntExtra("acceptRandoms", 1);
		loadData = getIntent().getBooleanExtra("load_data", false);

		// Moderator rights are per dialogue and come from locally stored data.
		if(currentUser != null && AppUtils.getModeratedDialogues(currentUser.getObjectId(), this).contains(dialogueId)) {
			isModerator = true;
		}

		ChatUtils.log("ConversationActivity onCreate: " + dialogueId + ", secret: " + secretChat);

		// FLAG_SECURE keeps secret chats out of screenshots and screen recordings.
		if(secretChat) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		// Private chats start with media locked; updateMediaButton unlocks it once the messages
		// qualify. Group and public chats allow media at once.
		if(privateMode == 1) {
			ChatUtils.privateChatOpen = true;
			disableMediaButton();
			checkChatHeadsPermission();
			ChatModeHelper.onPrivateChatOpened(this);
		} else {
			ChatModeHelper.setGroupName(guestName, this);
			ChatUtils.privateChatOpen = false;
			enableMediaButton();
			ChatModeHelper.onGroupChatOpened(this);
		}

		// Accepting stores dialogueId in the saved accepted_chats map under acceptedList, so
		// updateAcceptLayout keeps the bar hidden on later visits. An id that is already present
		// is not added twice, and a missing map is created.
		acceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(photoExpanded)
					return;
				acceptLayout.setVisibility(View.GONE);
				messageInput.requestFocus();
				HashMap acceptedChatsHash = ChatUtils.loadMap(ConversationActivity.this, "accepted_chats");
				List<String> acceptedChats = new ArrayList<>();
				if(acceptedChatsHash == null) {
					acceptedChatsHash = new HashMap<>();
				} else if(acceptedChatsHash.containsValue("acceptedList") || acceptedChatsHash.containsKey("acceptedList")) {
					Object listObject = acceptedChatsHash.get("acceptedList");
					if(listObject instanceof List) {
						acceptedChats = (List<String>) listObject;
					}
				}
				if(!acceptedChats.contains(dialogueId)) {
					acceptedChats.add(dialogueId);
				}
				acceptedChatsHash.put("acceptedList", acceptedChats);
				ChatUtils.saveMap(ConversationActivity.this, "accepted_chats", acceptedChatsHash);
			}
		});

		// Looks the dialogue up off the UI thread and shows the exit dialog only when exactly one
		// local record matches; zero or several matches do nothing.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(photoExpanded)
					return;
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						final List<Dialogue> contactDialogues = database.getDialogues(dialogueId, currentUser.getObjectId());
						if(contactDialogues.size() == 1) {
							final Dialogue dialogue = contactDialogues.get(0);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showDeleteDialog(dialogue);
								}
							});
						}
					}
				});
				t.start();
			}
		});

		// For a private chat not opened from a contact, the receiver is whichever participant is
		// not the current user; for example, user B with founderId A and guestId B gets receiverId
		// A. When founderId is none, guestId is used unless it is the current user, in which case
		// receiverId keeps the founder value none.
		if(publicMode == 0 && privateMode == 1 && !fromContact) {
			String userId = currentUser.getObjectId();
			if(userId.equals(founderId)) {
				receiverId = guestId;
			} else {
				receiverId = founderId;
			}

			if(founderId.equals("none")) {
				if(!userId.equals(guestId)) {
					receiverId = guestId;
				}
			}
		}

		// Opening a group or public chat resets the stored dialogue notification count to 0.
		if(privateMode == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("dialogue_notifications", 0);
			editor.apply();
		} else {
			if(acceptRandoms == 0 && founderId.equals(currentUser.getObjectId())) {
				chatApproved = false;
			}
		}

		profileDisabled = false;
		if(normalContact) {
			profileDisabled = true;
		}

		// The spinner appears at once only when a saved dialogue is expected; a new chat has
		// nothing to load.
		historyPending = true;
		if(!tempDialogue) {
			showRefresh();
		}

		loadDialogue();
		updateTitle();

		// Selecting past the last row makes the list start at the bottom.
		messageListView.setSelection(messageListView.getCount()+1);
		registerForContextMenu(messageListView);
		// Builds the long-press menu. Item ids must match the switch in onContextItemSelected: 0
		// links, 1 translate, 2 complain, 3 ban and delete, 4 delete, 5 like, 6 copy, 10 cancel.
		// System messages and stickers get no menu, and the header shows the sender's avatar and
		// the message text.
		messageListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

				if(photoExpanded)
					return;

				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				Message message = (Message) messageListView.getItemAtPosition(info.position);
				if(message.isSystem()) {
					return;
				}
				String messageText = message.getText();
				// Despite its name, senderName holds the sender's object id, which is compared
				// with the current user's id below.
				String senderName = message.getSenderId();
				int senderAvatar = message.getAvatar();
				List<String> accessories = message.getAccessories();
				if(senderName == null) {
					senderName = "";
				}

				//Set menu header
				Bitmap avatarIcon = AvatarHelper.createAvatar(senderAvatar, accessories, ConversationActivity.this, 0.3f, 0, null);
				menu.setHeaderIcon(new BitmapDrawable(getResources(), avatarIcon));
				// A photo gets the header New Photo, and the translate and copy items are left out
				// for it.
				if (messageText.equals("[photo]")) {
					messageText = "New Photo";
				} else if (messageText.startsWith("[sticker")) {
					return;
				}
				menu.setHeaderTitle(messageText);

				//Add menus
				if (!(messageText.equals("[photo]") || messageText.equals("New Photo"))) {
					//Translate message
					menu.add(0, 1, 1, getString(R.string.TRANSLATE));

					//Copy text
					menu.add(0, 6, 6, getString(R.string.copy_message_text));
				}

				//Complain
				menu.add(0, 2, 2, getString(R.string.COMPLAIN));

				//Ban and delete
				if(currentUser != null) {
					// Ban is offered to admins and moderators, but never on the user's own
					// messages. admin starts as the stored flag, becomes true for moderators on
					// other people's messages, and becomes false on the user's own.
					String userId = currentUser.getObjectId();
					boolean admin = currentUser.getBoolean("isAdmin");
					if(!senderName.equals(userId)) {
						if(isModerator) {
							admin = true;
						}
					} else {
						admin = false;
					}
					if(admin) {
						menu.add(0, 3, 3, getString(R.string.BAN_AND_DELETE));
					}
				}

				//Delete message
				if(privateMode == 1) {
					if (senderName != null) {
						if (senderName.equals(currentUser.getObjectId())) {
							menu.add(0, 4, 4, getString(R.string.DELETE));
						}
					}
				} else {
					//Admin delete public
					if(isModerator || isAdmin) {
						menu.add(0, 4, 4, getString(R.string.ADMIN_DELETE));
					}

					//Like
					boolean addLike = true;
					if (senderName != null) {
						if (senderName.equals(currentUser.getObjectId())) {
							addLike = false;
						}
					}
					if(message.isLiked()) {
						addLike = false;
					}
					if (currentUser != null) {
						int rating = currentUser.getInt("rating");
						if(rating <= 0) {
							addLike = false;
						}
					}
					if(addLike) {
						menu.add(0, 5, 5, getString(R.string.LOVE));
					}
				}
				//Open link
				if (!ChatUtils.extractWebLinks(messageText).isEmpty() || !ChatUtils.extractAppLinks(messageText).isEmpty()) {
					menu.add(0, 0, 0, getString(R.string.LINKS));
				}
				menu.add(0, 10, 10, getString(R.string.CANCEL));
			}
		});

		backArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideExpandedPhoto();
			}
		});

		// Tapping a photo or video opens it only when the message carries media (photo bytes, a
		// photo file, or a media URL other than none) and media is allowed. Videos also need a
		// message id. Messages from a fixed system sender id are ignored, and any other
		// non-sticker message opens the same context menu as a long press.
		messageListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				if(photoExpanded)
					return;

				hideKeyboard();
				messageInput.clearFocus();
				final Message message = (Message)messageListView.getItemAtPosition(position);
				String messageText = message.getText();
				String senderId = message.getSenderId();
				String messageId = message.getMessageId();
				boolean isMedia = false;
				if(message.getPhotoData() != null
						|| message.getPhotoFile() != null
						|| !message.getMediaUrl().equals("none")) {
					isMedia = true;
				}
				boolean isSystemMessage = (senderId.equals("sDQnEsu6TC"));
				if(messageText.startsWith("[sticker")) {
					return;
				} else if(messageText.startsWith("[photo]") || messageText.startsWith("[video]")) {
					if(isSystemMessage) {
						return;
					} else {
						if(mediaAllowed) {
							if(messageText.startsWith("[photo]")) {
								if(isMedia) {
									openMediaView(message);
								}
							} else if(messageText.startsWith("[video]")) {
								if(messageId != null && isMedia) {
									playVideo(message);
								}
							}
						}
					}
				} else {
					openContextMenu(view);
				}
			}
		});

		// autoScroll is cleared while a finger is down or moving and set again on any other
		// action, such as lifting. Returning false lets the list keep handling scrolling as usual.
		messageListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if(photoExpanded)
					return false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					autoScroll = false;
					break;
				default:
					autoScroll = true;
					break;
				}
				return false;
			}
		});

		// When the input gains focus while the last row is visible, the list is pinned to the
		// bottom again 200 ms later, after focus handling has run.
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{

				if(photoExpanded)
					return;

				if(hasFocus && messageListView.getLastVisiblePosition() + 1 == messageListView.getCount()) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							messageListView.setSelection(messageListView.getCount()+1);
						}
					}, 200);
				}
			}
		});

		// Empty input turns the send button into the gift button and shows the sticker button; any
		// text shows the send arrow instead. From 500 characters on, the arrow is disabled and
		// grayed, so 499 characters can be sent and 500 cannot.
		messageInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				int count = s.length();
				if(count == 0) {
					setSendMode();
				} else {
					setStickerMode();
					if(count >= 500) {
						sendButton.setEnabled(false);
						sendButton.setColorFilter(getResources().getColor(R.color.gray));
					} else {
						sendButton.setEnabled(true);
						sendButton.setColorFilter(getResources().getColor(R.color.light_blue));
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Pulling to refresh only hides the indicator; it starts no load of its own.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				if(photoExpanded)
					return;

				hideRefresh();
			}
		});

		setupScreen();
	}

	/**
	 * Reverses the photo zoom. The expanded image animates back to startBounds and startScale over
	 * animationDuration with deceleration, and the thumbnail is made fully opaque again when the
	 * animation ends or is cancelled. It dereferences startBounds and selectedPhotoView, so both
	 * must be set before it runs. A delayed pass of the same length hides the overlay views and
	 * resets pivot, bounds and scale, so it must run only once per expansion.
	 */
	private void hideExpandedPhoto() {
		photoExpanded = false;
		messageInput.setEnabled(true);
		// Cancelling first stops a running expand animation from fighting this one.
		if(currentAnimator != null) {
			currentAnimator.cancel();
			currentAnimator = null;
		}
		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(expandedPhoto, View.X, startBounds.left))
				.with(ObjectAnimator.ofFloat(expandedPhoto, View.Y, startBounds.top))
				.with(ObjectAnimator.ofFloat(expandedPhoto, View.SCALE_X, startScale))
				.with(ObjectAnimator.ofFloat(expandedPhoto, View.SCALE_Y, startScale));
		set.setDuration(animationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				selectedPhotoView.setAlpha(1f);
				expandedPhoto.setVisibility(View.GONE);
				currentAnimator = null;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				selectedPhotoView.setAlpha(1f);
				expandedPhoto.setVisibility(View.GONE);
				currentAnimator = null;
			}
		});
		set.start();
		currentAnimator = set;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						expandedPhoto.setVisibility(View.GONE);
						expandedPhotoLayout.setVisibility(View.GONE);
						backArrow.setVisibility(View.GONE);
						expandedPhoto.setPivotX(0);
						expandedPhoto.setPivotY(0);
						startBounds = null;
						startScale = 0;
					}
				});
			}
		}, animationDuration);
	}

	/**
	 * On API 23 and later, when drawing over other apps is not permitted, it asks on every tenth
	 * private chat opening: counter values 0, 10 and 20 prompt, while 1 to 9 do not. The counter
	 * grows on every call while chat heads are enabled, whether or not the prompt appears, and
	 * confirming opens the overlay permission request.
	 */
	private void checkChatHeadsPermission() {
		if(AppFlags.chatHeadsEnabled) {
			int numOpen = AppUtils.getCounter(this, "private_opened");
			if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this) && numOpen % 10 == 0) {
				ChatUtils.showConfirmDialog(null, getString(R.string.CHAT_HEADS_PERMISSION), true, this, new ResultCallback() {
					@Override
					public void onResult(Object result) {
						ChatHeadsHelper.requestOverlayPermission(ConversationActivity.this);
					}
				});
			}
			AppUtils.putCounter(this, "private_opened", numOpen + 1);
		}
	}

	/**
	 * Opens MediaView in video mode. Only the message and dialogue ids are passed, not the media
	 * bytes.
	 */
	private void playVideo(Message message) {
		Intent i = new Intent(this, MediaView.class);
		i.putExtra("messageId", message.getMessageId());
		i.putExtra("dialogueId", message.getDialogueId());
		i.putExtra("video", true);
		startActivity(i);
	}

	/**
	 * Locks media: the camera button then only explains that media needs approval, and list taps
	 * no longer open photos or videos.
	 */
	private void disableMediaButton() {
		mediaAllowed = false;
		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog alertDialog = new AlertDialog.Builder(ConversationActivity.this).create();
				String title = getString(R.string.HOLD_ON);
				String message = getString(R.string.MEDIA_APPROVAL);
				alertDialog.setMessage(message);
				alertDialog.setTitle(title);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				try {
					alertDialog.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Unlocks media by setting mediaAllowed and restoring the attachment dialog on the camera
	 * button.
	 */
	private void enableMediaButton() {
		mediaAllowed = true;
		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showAttachmentDialog();
			}
		});
	}

	/**
	 * Asks why the user is leaving the chat, then exits it. List positions map to server codes: 0
	 * is a plain exit with no report, 1 is genitals, 2 and 5 are offense, 3 is spam and 4 is
	 * underage. With nothing picked, reportReason stays null and OK does nothing. With a report,
	 * the newest photo and the newest text from the other side, found by findLastMessages, are
	 * each reported against receiverId before the exit.
	 */
	private void showDeleteDialog(final Dialogue dialogue) {

		final String chatTitle  = "\"" + ChatUtils.toSpannable(
				ChatUtils.getChatName(dialogue.getFounderId(), dialogue.getGuestId(),
						dialogue.getFounderName(), dialogue.getPrivateFlag(),
						dialogue.getPublicFlag(), dialogue.getName(),
						currentUser.getObjectId()), getApplicationContext()) + "\"?";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.mipmap.logo);
		builder.setTitle(getString(R.string.DELETE_ALERT) + " " + chatTitle);
		// Reset each time so that a choice from an earlier dialog cannot carry over.
		reportReason = null;
		builder.setSingleChoiceItems(new CharSequence[] {

				getString(R.string.DONT_WANT_TO_CHAT),
				getString(R.string.REPORT_EXPLICIT),
				getString(R.string.REPORT_BULLYING),
				getString(R.string.REPORT_SPAM_FLOOD),
				getString(R.string.REPORT_UNDERAGED),
				getString(R.string.REPORT_HARRASMENT)

				}, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case 0:
					reportReason = "";
					break;
				case 1:
					reportReason = "genitals";
					break;
				case 2:
					reportReason = "offense";
					break;
				case 3:
					reportReason = "spam";
					break;
				case 4:
					reportReason = "underage";
					break;
				case 5:
					reportReason = "offense";
					break;
				}
			}
		});

		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(reportReason != null) {
					ChatUtils.showProgress(ConversationActivity.this);
					if (!reportReason.equals("")) {
						findLastMessages();
						if (lastPhotoId != null) {
							ChatUtils.reportMessage(dialogueId,
									lastPhotoId,
									receiverId, true,
									reportReason, ConversationActivity.this, null);
						}
						if (lastMessageId != null) {
							ChatUtils.reportMessage(dialogueId,
									lastMessageId,
									receiverId,
									true, reportReason, ConversationActivity.this, null);
						}
					}

					// The progress indicator shown above stays up if the dialogue has no id,
					// because the method returns before any call that hides it.
					if(dialogue == null) {
						return;
					} else {
						if(dialogue.getDialogueId() == null) {
							return;
						}
					}

					Map<String, Object> map = new HashMap<>();
					map.put("chat", dialogue.getDialogueId());
					map.put("v", String.valueOf(ChatUtils.getVersionCode(ConversationActivity.this)));
					if("antichat".equals("teen")) {
						map.put("teen", true);
					}
					map.put("androidFlavor", ChatUtils.getFlavor());

					// A dialogue whose name equals the START_A_CHAT placeholder is removed only
					// locally. Any other dialogue is first left on the server through
					// exitPrivateChat and is kept if that call fails.
					if (!dialogue.getName().equals(getString(R.string.START_A_CHAT))) {
						ParseCloud.callFunctionInBackground("exitPrivateChat", map, new FunctionCallback<Object>() {
							@Override
							public void done(Object o, ParseException ex) {
								if (ex == null) {
									removeDialogue(dialogue);
								} else {
									ChatUtils.handleError(ex, ConversationActivity.this);
								}
								ChatUtils.hideProgress(ConversationActivity.this);
							}
						});
					} else {
						removeDialogue(dialogue);
						ChatUtils.hideProgress(ConversationActivity.this);
					}
				}
			}
		});

		builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		try {
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Walks a reversed copy of messageList, newest first, over messages not sent by the current
	 * user. The first [photo] sets lastPhotoId, the first other text sets lastMessageId, and the
	 * loop stops once both are found. For example, others' messages newest-first text A, [photo],
	 * text B give lastMessageId A and the photo's id. The fields are not cleared first, so a value
	 * from an earlier call stays when nothing matches now.
	 */
	private void findLastMessages() {
		List<Message> tempList = new ArrayList<>();
		tempList.addAll(messageList);
		Collections.reverse(tempList);
		if(!tempList.isEmpty()) {
			boolean checkPhoto = true, checkText = true;
			for(Message message : tempList) {
				String text = message.getText();
				String sender = message.getSenderId();
				if(!sender.equals(currentUser.getObjectId())) {
					if (text.equals("[photo]")) {
						if (checkPhoto) {
							lastPhotoId = message.getMessageId();
							checkPhoto = false;
						}
					} else if (checkText) {
						lastMessageId = message.getMessageId();
						checkText = false;
					}
					if (!checkText && !checkPhoto) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Deletes the local record, then closes the screen on the UI thread, because it is also called
	 * from a network callback.
	 */
	private void removeDialogue(Dialogue dialogue) {
		database.deleteDialogue(dialogue.getDialogueId(), currentUser.getObjectId());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChatUtils.closeConversation(ConversationActivity.this, true);
			}
		});
	}

	/**
	 * Tells the user the other side has not approved yet. The text resource is split on its
	 * [[[USERNAME]]] placeholder and the chat name is put between the first two parts. Without a
	 * placeholder, parts[1] is out of range, the exception is caught and no dialog appears.
	 * Besides OK, a neutral button opens gifts with the c_appr action.
	 */
	private void showWaitingApproval() {
		try {
			String[] parts = getString(R.string.WAITING_APPROVAL_TXT).split("\\[\\[\\[USERNAME\\]\\]\\]");
			SpannableString profileName =
					ChatUtils.toSpannable(ChatUtils.getChatName(founderId, guestId,
							founderNickname, privateMode,
							publicMode, guestName, currentUser.getObjectId()), this);
			String alertText = parts[0] + profileName + parts[1];
			String title = getString(R.string.WAITING_APPROVAL);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog alert = builder.create();
			alert.setIcon(R.mipmap.logo);
			alert.setTitle(title);
			alert.setMessage(alertText);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			final String giftAction = "c_appr";
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.SEND_A_GIFT),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ChatUtils.openGifts(privateMode == 1, dialogueId, receiverId, ConversationActivity.this, giftAction);
						}
					});
			alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Despite its name, this sets the empty-input state: stickers visible and the send button
	 * shown as a gift button with wider padding. In a private chat it opens gifts for receiverId;
	 * in other chats it opens UsersActivity in gift mode so a recipient can be picked.
	 */
	private void setSendMode() {
		stickerButton.setVisibility(View.VISIBLE);
		if(giftIcon != null) {
			sendButton.setImageBitmap(giftIcon);
		}
		sendButton.setColorFilter(getResources().getColor(R.color.light_blue));
		sendButton.setPadding(20,20,20,20);
		if(privateMode == 1) {
			final String giftAction = "c_send";
			sendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ChatUtils.openGifts(privateMode == 1, dialogueId, receiverId, ConversationActivity.this, giftAction);
				}
			});
		} else {
			sendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ConversationActivity.this, UsersActivity.class);
					intent.putExtra("dialogueId", dialogueId);
					intent.putExtra("chatname", guestName);
					intent.putExtra("public", publicMode);
					intent.putExtra("private", privateMode);
					intent.putExtra("gift", true);
					startActivity(intent);
					overridePendingTransition(R.animator.enter_from_right, R.animator.exit_to_left);
				}
			});
		}
	}

	/**
	 * Sets the typing state: the sticker button hides, and the send button shows the send arrow
	 * and sends the typed text.
	 */
	private void setStickerMode() {
		stickerButton.setVisibility(View.GONE);
		sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_black_36dp));
		sendButton.setColorFilter(getResources().getColor(R.color.light_blue));
		sendButton.setPadding(10,10,10,10);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTypedMessage();
			}
		});
	}

	/**
	 * Shows an agreement only when the per-user eulas flag is unset. Group and public chats whose
	 * state has no global acceptance get the global one; new private chats without temp acceptance
	 * get the temporary one. Age defaults to 18 and is replaced by the user's stored age; it only
	 * picks the dialog's age label.
	 */
	private void checkEula() {
		boolean eulaAccepted = prefs.getBoolean("eulas" + currentUser.getObjectId(), false);
		if(!eulaAccepted) {
			DialogueState state = database.getState(currentUser.getObjectId());
			int userAge = 18;
			if(currentUser != null) {
				userAge = currentUser.getInt("age");
			}
			if(privateMode == 0 && state.getGlobalEula() == 0) {
				showEula("eula_global", state, userAge);
			}
			if(privateMode == 1 && tempDialogue && state.getTempEula() == 0) {
				showEula("eula_temp", state, userAge);
			}
		}
	}

	private void showEula(final String eulaVersion, final DialogueState state, final int userAge) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(userAge < 18 ? "EULA (13+)" : "EULA (18+)");
		b.setMessage(getString(R.string.EULA_TEXT));
		b.setPositiveButton(getString(R.string.ALL_RULES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = "http://messenger.example/" + AppUtils.getAgreementLocale() + "/useragreement.htm";
				ChatUtils.openUrl(url, ConversationActivity.this);
			}
		});
		b.setNegativeButton(getString(R.string.I_AGREE), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				database.acceptEula(state, eulaVersion, ConversationActivity.this);
				dialog.cancel();
			}
		});
		b.setCancelable(false);
		try {
			b.show();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hides the soft keyboard for the focused view. With nothing focused, getCurrentFocus returns
	 * null and the resulting exception is caught.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the attachment picker after detectCameras has set the camera flags. Gallery and
	 * camera are always wired and gifts always shown, while video appears only in private or
	 * secret chats. Camera and video first check ChatUtils.permissionsGranted and otherwise
	 * request permissions, and onRequestPermissionsResult then continues the action. If inflating
	 * runs out of memory, no dialog is shown.
	 */
	private void showAttachmentDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.mipmap.logo);
		detectCameras();
		LayoutInflater inflater = getLayoutInflater();
		View alertLayout = null;
		try {
			alertLayout = inflater.inflate(R.layout.pick_attachment_dialogue, null);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		if(alertLayout == null) {
			return;
		}
		dialog.setView(alertLayout);

		ImageView galleryButton = (ImageView) alertLayout.findViewById(R.id.gallery);
		ImageView cameraButton = (ImageView) alertLayout.findViewById(R.id.camera);
		ImageView giftsButton = (ImageView) alertLayout.findViewById(R.id.gifts);
		ImageView videoButton = (ImageView) alertLayout.findViewById(R.id.video);
		videoButton.setVisibility(View.GONE);

		boolean checkCameras = false;

		// Private chats send gifts straight to the receiver; group chats open UsersActivity to
		// pick a member.
		if(privateMode == 1) {
			giftsButton.setVisibility(View.VISIBLE);
			videoButton.setVisibility(View.VISIBLE);
			checkCameras = true;
			giftsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ChatUtils.log("gifts button clicked");
					dialog.cancel();
					GiftRequest giftRequest = new GiftRequest();
					giftRequest.setName(guestName);
					giftRequest.setUserId(guestId);
					ChatUtils.openGifts(privateMode == 1, dialogueId, receiverId, ConversationActivity.this, "c_cam");
				}
			});
		} else {
			giftsButton.setVisibility(View.VISIBLE);
			if(secretChat) {
				checkCameras = true;
			}
			giftsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ChatUtils.log("gifts group button clicked");
					dialog.cancel();
					Intent intent = new Intent(ConversationActivity.this, UsersActivity.class);
					intent.putExtra("dialogueId", dialogueId);
					intent.putExtra("chatname", guestName);
					intent.putExtra("public", publicMode);
					intent.putExtra("private", privateMode);
					startActivity(intent);
					overridePendingTransition(R.animator.enter_from_right, R.animator.exit_to_left);
				}
			});
		}

		if(checkCameras) {
			videoButton.setVisibility(View.VISIBLE);
			videoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.cancel();
					if(ChatUtils.permissionsGranted) {
						showCameraDialog();
					} else {
						requestCameraPermissions(true);
					}
				}
			});
		}

		//Protect teens
		if(privateMode != 1 && "antichat".equals("teen") && currentUser != null) {
			//Check user age
			long age = currentUser.getInt("age");

			//Check birthday
			Date birthday = currentUser.getDate("birthDay");

			if(birthday != null) {
				long birthDateInMillis = birthday.getTime();
				long currentDateInMillis = new Date().getTime();
				long diff = currentDateInMillis - birthDateInMillis;
				long year = 364L*24*60*60*1000;
				age = diff/year;
			}

			if(age < 17) {
				videoButton.setVisibility(View.GONE);
				cameraButton.setVisibility(View.GONE);
				galleryButton.setVisibility(View.GONE);
			}
		}

		// Gallery results come back with request code 3 in onActivityResult, where the image is
		// squared and passed to the cropper.
		galleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChatUtils.log("gallery button clicked");
				dialog.cancel();
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 3);
				} catch (Exception ex) {
					ex.printStackTrace();
					ChatUtils.showToast(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
					ChatUtils.handleError(ex, ConversationActivity.this);
					ChatUtils.log("gallery init error");
				}
			}
		});

		// Camera results come back with request code 2 after captureImage.
		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				if(ChatUtils.permissionsGranted) {
					captureImage();
				} else {
					requestCameraPermissions(false);
				}
			}
		});

		try {
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Offers the front and back cameras for video, hiding an option whose camera detectCameras did
	 * not find; each choice closes the dialog and opens the recorder through openCamera.
	 */
	private void showCameraDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.mipmap.logo);
		LayoutInflater inflater = getLayoutInflater();
		View alertLayout = null;
		try {
			alertLayout = inflater.inflate(R.layout.pick_camera_dialogue, null);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		if(alertLayout == null) {
			return;
		}
		dialog.setView(alertLayout);

		final TextView front = (TextView) alertLayout.findViewById(R.id.front);
		final TextView back = (TextView) alertLayout.findViewById(R.id.back);

		if(!hasFrontCamera) {
			front.setVisibility(View.GONE);
		}
		if(!hasBackCamera) {
			back.setVisibility(View.GONE);
		}
		front.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChatUtils.log("video front clicked");
				dialog.cancel();
				openCamera(true);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				openCamera(false);
			}
		});
		try {
			dialog.show();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the in-app recorder with request code 341, whose result carries the video path.
	 * mediaCaptureActive is set before leaving the screen.
	 */
	private void openCamera(boolean startFront) {
		ChatUtils.mediaCaptureActive = true;
		Intent intent = new Intent(this, CameraViewActivity.class);
		intent.putExtra("front", startFront);
		startActivityForResult(intent, 341);
	}

	/**
	 * Scans cameras through the legacy Camera API and stops as soon as one of each facing is
	 * found. The flags are only ever set here, never cleared, and an error leaves them as they
	 * were.
	 */
	private void detectCameras() {
		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					hasFrontCamera = true;
				} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					hasBackCamera = true;
				}
				if (hasFrontCamera && hasBackCamera) {
					break;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * On API 23 and later, requests only the camera, storage and audio permissions not yet
	 * granted. It uses code 43 for a photo and 46 for video so the result handler knows which
	 * action to resume. When everything is already granted, nothing is requested and no callback
	 * follows. Below API 23 it does nothing.
	 */
	public void requestCameraPermissions(boolean forRecording) {
		if (Build.VERSION.SDK_INT >= 23) {
			boolean cameraPermissionGranted = checkSelfPermission(Manifest.permission.CAMERA)
					== PackageManager.PERMISSION_GRANTED;
			boolean storagePermissionGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED;
			boolean readStorageGranted = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED;
			boolean audioCapturePermissionGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
					== PackageManager.PERMISSION_GRANTED;
			boolean audioOutCapturePermissionGranted = checkSelfPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT)
					== PackageManager.PERMISSION_GRANTED;

			int requestCode = 43;
			if(forRecording) {
				requestCode = 46;
			}

			List<String> permissions = new ArrayList<>();
			if(!cameraPermissionGranted) {
				permissions.add(Manifest.permission.CAMERA);
			}
			if(!storagePermissionGranted) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if(!audioCapturePermissionGranted) {
				permissions.add(Manifest.permission.RECORD_AUDIO);
			}
			if(!audioOutCapturePermissionGranted) {
				permissions.add(Manifest.permission.CAPTURE_AUDIO_OUTPUT);
			}
			if(!readStorageGranted) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if(!permissions.isEmpty()) {
				String[] permissionsArray = new String[permissions.size()];
				permissionsArray = permissions.toArray(permissionsArray);
				requestPermissions(permissionsArray, requestCode);
			}
		}
	}

	/**
	 * Checks the actual grants again rather than reading the result array, and refreshes
	 * ChatUtils' permission state. It then resumes: code 43 takes a photo once camera and write
	 * storage are granted, and code 46 opens the camera picker once audio is granted as well. Any
	 * denial ends the flow silently.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Build.VERSION.SDK_INT >= 23) {
			boolean cameraPermissionGranted = checkSelfPermission(Manifest.permission.CAMERA)
					== PackageManager.PERMISSION_GRANTED;
			boolean storagePermissionGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED;
			boolean audioCapturePermissionGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
					== PackageManager.PERMISSION_GRANTED;
			ChatUtils.updatePermissions(this);
			switch(requestCode) {
				case 43:
					if(cameraPermissionGranted && storagePermissionGranted) {
						captureImage();
					}
					break;
				case 46:
					if(cameraPermissionGranted && storagePermissionGranted && audioCapturePermissionGranted) {
						showCameraDialog();
					}
			}
		}
	}

	/**
	 * Hands photo capture to the system camera app with request code 2 and tells it to write to a
	 * new file, whose Uri is kept in ChatUtils.capturedPhotoUri for the result handler. When
	 * createImageFile returns null, Uri.fromFile throws and the catch shows the error toast.
	 * Without any camera, a toast is shown instead.
	 */
	private void captureImage() {
		ChatUtils.capturedPhotoUri = null;
		boolean hasCamera = false;
		if(Camera.getNumberOfCameras() > 0) {
			hasCamera = true;
		}
		if(hasCamera) {
			try {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ChatUtils.capturedPhotoUri = Uri.fromFile(createImageFile(0));
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, ChatUtils.capturedPhotoUri);
				startActivityForResult(takePictureIntent, 2);
			} catch (Exception ex) {
				ex.printStackTrace();
				ChatUtils.showToast(this, getString(R.string.ERROR_TRY_LATER), 3);
			}
		} else {
			ChatUtils.showToast(this, "no camera on device", 3);
		}
	}

	/**
	 * Returns a new file in an app folder under the public Pictures directory, named IMG_ plus a
	 * yyyyMMdd_HHmmss timestamp and .jpg, and creates the folder when needed. It returns null when
	 * the folder cannot be created or when type is not 0. Two calls within the same second give
	 * the same name.
	 */
	private File createImageFile(final int type) {
		File imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AntiChat");
		if (!imagesFolder.exists()) {
			boolean result = imagesFolder.mkdirs();
			if (!result) {
				return null;
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String currentTS = sdf.format(new Date());
		File foo = null;
		if(type == 0) {
			foo = new File(imagesFolder.getPath() + File.separator + "IMG_" + currentTS + ".jpg");
		}
		return foo;
	}

	/**
	 * Runs the item chosen in the message menu; the ids match those added by the menu listener. A
	 * position beyond the list shows an error toast instead. Complaints report the message and, on
	 * success, censor its text and close the chat. Ban and admin delete go through
	 * AppUtils.moderateMessage and show any moderation error as a toast. The method always returns
	 * true to mark the event handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		int listSize = messageListView.getCount();
		if(info.position < listSize) {
			final Message message = (Message) messageListView.getItemAtPosition(info.position);
			String actionText = message.getText();
			String senderName = message.getSenderId();
			int senderAvatar = message.getAvatar();
			List<String> senderAccessories = message.getAccessories();
			Bitmap avatarIcon = AvatarHelper.createAvatar(senderAvatar, senderAccessories, ConversationActivity.this, 0.3f, 0, null);
			final BitmapDrawable avatarDrawable = new BitmapDrawable(getResources(), avatarIcon);
			switch(menuItemIndex) {
				case 0:
					ChatUtils.openLinks(actionText, ConversationActivity.this);
					break;
				case 1:
					translateMessage(message);
					break;
				case 2:
					// After a report succeeds, matching messages are censored in the database and
					// the one on screen is masked before the conversation closes.
					ChatUtils.showReasonPicker(actionText, avatarDrawable, ConversationActivity.this, new ResultCallback() {
						@Override
						public void onResult(Object result) {
							if(result instanceof String) {
								String reason = (String) result;
								String messageId = message.getMessageId();
								String senderId = message.getSenderId();
								ChatUtils.reportMessage(dialogueId, messageId, senderId,
										privateMode == 1, reason, ConversationActivity.this,
										new ResultCallback() {
											@Override
											public void onResult(Object result) {
												database.censorMessages(message.getSenderId(), message.getText());
												censorMessageById(message.getMessageId());
												ChatUtils.closeConversation(ConversationActivity.this, false);
											}
										});
							}
						}
					});
					break;
				case 3:
					ChatUtils.showReasonPicker(actionText, avatarDrawable, ConversationActivity.this, new ResultCallback() {
						@Override
						public void onResult(Object result) {
							if(result instanceof String) {
								final String ban = (String) result;
								String senderId = message.getSenderId();
								String messageId = message.getMessageId();
								String text = message.getText();
								AppUtils.moderateMessage(ban, senderId, dialogueId, messageId, text, ConversationActivity.this, new ResultCallback() {
									@Override
									public void onResult(Object result) {
										String banError = AppUtils.getModerationError(dialogueId, result, ConversationActivity.this);
										if(!banError.isEmpty()) {
											ChatUtils.showToast(ConversationActivity.this, banError, -2);
										}
									}
								});
							}
						}
					});
					break;
				// Delete checks the same rules that decided whether the item was offered.
				case 4:
					if(privateMode == 1) {
						if (senderName != null) {
							if (senderName.equals(currentUser.getObjectId())) {
								confirmDeleteMessage(message);
							}
						}
					} else if(isModerator || isAdmin) {
						ChatUtils.showConfirmDialog(getString(R.string.DELETE) + "?", message.getText(),
								true, ConversationActivity.this, new ResultCallback() {
							@Override
							public void onResult(Object result) {
								AppUtils.moderateMessage("delete", message.getSenderId(), dialogueId, message.getMessageId(), message.getText(),
										ConversationActivity.this, new ResultCallback() {
									@Override
									public void onResult(Object result) {
										String banError = AppUtils.getModerationError(dialogueId, result, ConversationActivity.this);
										if(!banError.isEmpty()) {
											ChatUtils.showToast(ConversationActivity.this, banError, -2);
										}
									}
								});
							}
						});
					}
					break;
				case 5:
					if(senderName != null) {
						if(!senderName.equals(currentUser.getObjectId())) {
							AppUtils.loveMessage(this, message, null);
						}
					}
					break;
				// Before Android 3.0 the old text clipboard API is used; later versions use the
				// ClipData clipboard.
				case 6:
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(actionText);
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("message text copy from AntiChat", actionText);
						clipboard.setPrimaryClip(clip);
					}
					break;
			}
		} else {
			ChatUtils.showToast(this, getString(R.string.ERROR_TRY_LATER), 2);
		}
		return true;
	}

	/**
	 * Replaces the text of the first adapter item whose id equals messageId with five asterisks
	 * and refreshes the list. Later duplicates keep their text, and any error, such as no adapter
	 * yet, is printed.
	 */
	private void censorMessageById(String messageId) {
		try {
			MessageAdapter tempAdapter = (MessageAdapter) messageListView.getAdapter();
			int listSize = tempAdapter.getCount();
			for (int index = 0; index < listSize; index++) {
				Message tempMessage = tempAdapter.getItem(index);
				boolean messageFound = false;
				if (tempMessage != null) {
					String id1 = tempMessage.getMessageId();
					if (id1 != null) {
						if (id1.equals(messageId)) {
							tempMessage.setText("*****");
							messageFound = true;
						}
					}
				}
				if (messageFound) {
					break;
				}
			}
			tempAdapter.notifyDataSetChanged();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * After confirmation, asks the deleteMessage cloud function to remove the message. It needs
	 * sender, dialogue and message ids, so a message lacking any of them is left alone. Only after
	 * the server succeeds is the message deleted from the database off the UI thread and then
	 * removed from the list on the UI thread.
	 */
	private void confirmDeleteMessage(final Message message) {
		ChatUtils.showConfirmDialog(getString(R.string.DELETE) + "?", message.getText(),
				true, ConversationActivity.this, new ResultCallback() {
			@Override
			public void onResult(Object result) {
				if (message == null) {
					return;
				}
				if (message.getSenderId() != null && message.getDialogueId() != null && message.getMessageId() != null) {
					ChatUtils.showProgress(ConversationActivity.this);
					Map<String, Object> map = new HashMap<>();
					map.put("senderId", message.getSenderId());
					map.put("dialogueId", message.getDialogueId());
					map.put("messageId", message.getMessageId());
					map.put("private", (privateMode == 1));
					map.put("v", ChatUtils.getVersionCode(ConversationActivity.this));
					if("antichat".equals("teen")) {
						map.put("teen", true);
					}
					map.put("androidFlavor", ChatUtils.getFlavor());
					ParseCloud.callFunctionInBackground("deleteMessage", map, new FunctionCallback<Object>() {
						@Override
						public void done(Object o, ParseException ex) {
							if (ex == null) {
								Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										database.deleteMessage(message.getMessageId());
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												removeMessageById(message.getMessageId());
											}
										});
									}
								});
								t.start();
							} else {
								ChatUtils.handleError(ex, ConversationActivity.this);
							}
							ChatUtils.hideProgress(ConversationActivity.this);
						}
					});
				}
			}
		});
	}

	/**
	 * Removes every adapter item whose id equals messageId. After a removal the index steps back
	 * so the item that moved into that slot is checked too, and the inner guard stops at the
	 * smaller size. For example, ids X, M, M, Y with M removed leave X, Y. The list is refreshed
	 * only if something was removed.
	 */
	private void removeMessageById(String messageId) {
		MessageAdapter tempAdapter = (MessageAdapter) messageListView.getAdapter();
		int listSize = tempAdapter.getCount();
		boolean dirty = false;
		for(int index = 0; index < listSize; index++) {
			if (index < tempAdapter.getCount()) {
				Message tempMessage = tempAdapter.getItem(index);
				if (tempMessage != null) {
					String id1 = tempMessage.getMessageId();
					if (id1 != null) {
						if (id1.equals(messageId)) {
							tempAdapter.remove(tempMessage);
							dirty = true;
							index--;
						}
					}
				}
			}
		}
		if(dirty) {
			tempAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the translateMessage cloud function to translate the text into the device language;
	 * messages without an id are skipped. persist is true only for group and public chats. A new
	 * translation goes below the text after a dash line, so Hola becomes Hola, newline, dash,
	 * newline, Hello. A translation already contained in the text is not added again. The updated
	 * message is re-rendered and saved to the database on a worker thread.
	 */
	private void translateMessage(final Message message) {
		String text = message.getText();
		String lang = AppUtils.getLanguage();
		boolean persist = privateMode == 0;
		String messageId = message.getMessageId();
		if(messageId == null) {
			return;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("text", text);
		map.put("lang", lang);
		map.put("persist", persist);
		map.put("messageId", messageId);
		map.put("v", String.valueOf(ChatUtils.getVersionCode(getApplicationContext())));
		if("antichat".equals("teen")) {
			map.put("teen", true);
		}
		map.put("androidFlavor", ChatUtils.getFlavor());
		if(text == null || lang == null || messageId == null)
			return;
		ChatUtils.showProgress(this);
		ParseCloud.callFunctionInBackground("translateMessage", map, new FunctionCallback<Object>() {
			@Override
			public void done(Object result, ParseException ex) {
				if(ex == null) {
					if (result instanceof String) {
						if(result != null) {
							final String translated = (String) result;
							if (translated != null && !translated.isEmpty()) {
								final String text = message.getText();
								if (!text.contains(translated)) {
									String newText = text + "\n" + "-" + "\n" + translated;
									message.setText(newText);
									updateMessageList(messageList, 0);
									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											List<Message> newList = new ArrayList<>();
											newList.add(message);
											database.saveMessages(newList, false);
										}
									});
									t.start();
								}
							} else {
								ChatUtils.showToast(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
							}
						}
					}
				} else {
					ChatUtils.showToast(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
					ChatUtils.handleError(ex, ConversationActivity.this);
				}
				ChatUtils.hideProgress(ConversationActivity.this);
			}
		});
	}

	/**
	 * Opens MediaView for a photo, passing only the message and dialogue ids.
	 */
	private void openMediaView(Message message) {
		Intent i = new Intent(this, MediaView.class);
		i.putExtra("messageId", message.getMessageId());
		i.putExtra("dialogueId", message.getDialogueId());
		startActivity(i);
	}

	/**
	 * Continues flows started here, keyed by request code: 2 camera photo, 3 gallery pick, 203 the
	 * cropper's result, 341 recorded video, 4463 return from a profile. Results other than
	 * RESULT_OK are ignored. Each media path ends in showPhotoPreview, whose confirmation calls
	 * sendMessage with a [photo] or [video] marker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch(requestCode){
			case 2:
				try {
					// The captured image is decoded and turned upright on a worker thread. The
					// file is removed only when the preview is confirmed, not when it is
					// cancelled.
					if(ChatUtils.capturedPhotoUri != null) {
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Bitmap tempBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), ChatUtils.capturedPhotoUri);
									tempBitmap = ChatUtils.fixOrientation(tempBitmap);
									final Bitmap photo = tempBitmap;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showPhotoPreview(photo, new ResultCallback() {
												@Override
												public void onResult(Object result) {
													if(result instanceof Bitmap ) {
														Bitmap photo = (Bitmap) result;
														sendMessage("[photo]", photo, null);
													}
													ChatUtils.removeFile(ChatUtils.capturedPhotoUri.getPath());
												}
											});
										}
									});
								} catch (Throwable ex) {
									ex.printStackTrace();
									ChatUtils.showToast(ConversationActivity.this, ex.getMessage(), -1);
								}
							}
						});
						t.start();
					} else {
						ChatUtils.showToast(this, getString(R.string.ERROR_TRY_LATER), 2);
						ChatUtils.logErrorCode("EXC0004", this);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					ChatUtils.log("error camera request");
					ChatUtils.showToast(this, getString(R.string.ERROR_TRY_LATER), 2);
					ChatUtils.handleError(ex, this);
				}
				break;
			// Pads the gallery image to a square whose side is its longer edge, drawn centered on
			// a transparent ARGB canvas, before a 1:1 crop. For example, 1200 wide by 900 high
			// gives a 1200 square with the image at left 0 and top 150, leaving transparent bands
			// above and below. When downscaling applies and the side exceeds 800, the bitmap is
			// first scaled with a limit of 800 and the square becomes 800.
			case 3:
				ChatUtils.showProgress(this);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Uri selectedImage = data.getData();
							Bitmap bitmap = ChatUtils.loadBitmap(getApplicationContext(), selectedImage);

							//Make square photo
							int height = bitmap.getHeight();
							int width = bitmap.getWidth();
							int resultWidth = width > height ? width : height;
							if(AppUtils.shouldDownscale() && resultWidth > 800) {
								bitmap = ChatUtils.scaleBitmap(bitmap, 800);
								resultWidth = 800;
							}

							Bitmap output = Bitmap.createBitmap(resultWidth,
									resultWidth, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(output);

							float left = (float)(resultWidth / 2 - bitmap.getWidth() / 2);
							float top = (float)(resultWidth / 2 - bitmap.getHeight() / 2);

							canvas.drawBitmap(bitmap, left, top, new Paint());
							bitmap.recycle();

							bitmap = output;

							//Crop output
							CropImage.activity(ChatUtils.saveTempBitmap(bitmap, ConversationActivity.this))
									.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
									.setGuidelines(CropImageView.Guidelines.ON)
									.setCropShape(CropImageView.CropShape.RECTANGLE)
									.setAspectRatio(1, 1).start(ConversationActivity.this);
						} catch (Exception ex) {
							ex.printStackTrace();
							ChatUtils.showToast(ConversationActivity.this, "error getting image", 3);
							ChatUtils.log("error getting image");
						} catch (Throwable ex) {
							ex.printStackTrace();
							ChatUtils.showToast(ConversationActivity.this, "Please show this to developer - code: CVIP", 3);
						}
						ChatUtils.hideProgress(ConversationActivity.this);
					}
				});
				t.start();
				break;
			// The cropper's output is loaded, cached and previewed. The bitmap travels in a
			// one-element array because the worker can only assign to an effectively final local.
			case 203:
				ChatUtils.showProgress(this);
				final Bitmap[] bitmap = new Bitmap[1];
				Thread t2 = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Uri imageUri = CropImage.getActivityResult(data).getUri();
							bitmap[0] = ChatUtils.loadBitmap(getApplicationContext(), imageUri);
							ImageHelper.cacheBitmap(getApplicationContext(), bitmap[0]);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showPhotoPreview(bitmap[0], new ResultCallback() {
										@Override
										public void onResult(Object result) {
											if(result instanceof Bitmap) {
												final Bitmap photo = (Bitmap) result;
												sendMessage("[photo]", photo, null);
											}
										}
									});
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
							ChatUtils.log("error cropping photo");
						}
						ChatUtils.hideProgress(ConversationActivity.this);
					}
				});
				t2.start();
				break;
			// Reads the whole recorded file into memory, builds a thumbnail for the preview, then
			// deletes the file, so the bytes rather than the file are what sendMessage uploads. A
			// missing path does nothing.
			case 341:
				String fileName = data.getStringExtra("video_path");
				if(fileName != null) {
					final File file = new File(fileName);
					final byte[] buffer = new byte[(int)file.length()];
					try {
						BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
						input.read(buffer,0,buffer.length);
						input.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						ChatUtils.log("video error 1");
					}
					final Bitmap[] thumbnail = new Bitmap[1];
					thumbnail[0] = null;
					try {
						thumbnail[0] = ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Video.Thumbnails.MINI_KIND);
					} catch (Exception ex) {
						ex.printStackTrace();
						ChatUtils.log("video error 2");
					}
					ChatUtils.removeFile(fileName);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPhotoPreview(thumbnail[0], new ResultCallback() {
								@Override
								public void onResult(Object result) {
									sendMessage("[video]", null, buffer);
								}
							});
						}
					});
				}
				break;
			// A profile result with complained set censors every message with that sender and that
			// exact text, then re-renders.
			case 4463:
				boolean complained = data.getBooleanExtra("complained", false);
				String complainedSenderId = data.getStringExtra("userId");
				String messageText = data.getStringExtra("msgtext");
				if(complained) {
					messageList = censorMatchingMessages(messageList, complainedSenderId, messageText);
					updateMessageList(messageList, 0);
				}
				break;
			case 503:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks for confirmation with the image shown, or with a blank area when photo is null, as for
	 * a video without a thumbnail. OK passes the same bitmap to the callback, Cancel just closes,
	 * and nothing is shown while the activity is finishing.
	 */
	private void showPhotoPreview(final Bitmap photo, final ResultCallback callback) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(R.mipmap.logo);
		alertDialog.setTitle(getString(R.string.SENDING_MESSAGE) + "?");
		LayoutInflater inflater = getLayoutInflater();
		View alertLayout = inflater.inflate(R.layout.photo_preview, (ViewGroup) findViewById(R.id.photo_preview_root));
		ImageView imageView = (ImageView) alertLayout.findViewById(R.id.image);
		if(photo != null) {
			imageView.setImageBitmap(photo);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}
		alertDialog.setView(alertLayout);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				callback.onResult(photo);
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		try {
			if(!isFinishing()) {
				alertDialog.show();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces, in place, the text of every message whose sender and text both match exactly with
	 * five asterisks, and returns the same list.
	 */
	private List<Message> censorMatchingMessages(List<Message> messages, String senderId, String text) {
		for(Message message : messages) {
			String messageSenderId = message.getSenderId();
			String messageText = message.getText();
			if(messageSenderId.equals(senderId) && messageText.equals(text)) {
				message.setText("*****");
			}
		}
		return messages;
	}

	/**
	 * Sets the action bar title: the contact name for normal contacts, otherwise the name
	 * ChatUtils.getChatName builds from the participants. chatName keeps that name for the info
	 * screen even when the shown title is blanked because it equals the user's own profile name.
	 * Admins see a [TEEN] prefix on dialogues tagged as teen.
	 */
	private void updateTitle() {
		String title;
		if(normalContact) {
			title = contactName;
		} else {
			title = ChatUtils.getChatName(
					founderId, guestId,
					founderNickname, privateMode,
					publicMode, guestName, currentUser.getObjectId()
			);
		}
		chatName = title;
		if(title == null) {
			title = "";
		}

		if(currentUser != null) {
			String profileName = currentUser.getString("profileName");
			if(profileName == null) {
				profileName = "";
			}
			if(title.equals(profileName)) {
				title = "";
			}
		}

		if(isAdmin && teenDialogue) {
			title = "[TEEN] " + title;
		}
		SpannableString promoText = ChatUtils.toSpannable(title, this);
		if(promoText == null) {
			promoText = new SpannableString("");
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(promoText);
		}
	}

	/**
	 * Starts a load with the spinner only when a user and a dialogueId exist and the screen is
	 * resumed.
	 */
	public void onDialogueReady() {

		boolean ready = true;
		if(currentUser == null) {
			ready = false;
		}
		if(dialogueId == null) {
			ready = false;
		}

		if(resumed && ready) {
			showRefresh();
			startLoadTask();
		}
	}

	/**
	 * Fetches newer messages from the getMessages cloud function. laterThan is the time of the
	 * last non-pending message from someone else. Group and public chats always send it; private
	 * chats send it only when the local list already holds one of the user's own messages, and
	 * otherwise send no lower bound. Ids already present go along to storeMessages. On success and
	 * on failure alike, history is then marked loaded and the spinner hidden; delete events are
	 * synced on success.
	 */
	public void fetchMessages() {

		int historyAttempts = prefs.getInt("parse_history", 0);
		historyAttempts++;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("parse_history", historyAttempts);
		editor.apply();
		ChatUtils.trackHistoryFetch(this);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				database.cleanUp();
			}
		});
		t.start();

		Date laterThan = findLastOtherMessageDate(messageList);
		final List<String> messageIds = ChatUtils.getMessageIds(messageList);
		boolean includeSelf = ChatUtils.containsUserMessage(messageList, currentUser.getObjectId());
		Map<String, Object> params = new HashMap<String, Object>();
		if((privateMode != 1 || includeSelf) && laterThan != null) {
			params.put("laterThan", laterThan);
			params.put("fetchLaterThan", laterThan);
		}

		// The attempt counter and database cleanup above run even without a dialogue id; only the
		// request is skipped.
		if(dialogueId == null) {
			return;
		}

		params.put("dialogueId", dialogueId);
		if(ChatUtils.currentDialogue != null) {
			params.put("msgCount", ChatUtils.currentDialogue.getMessageCount());
		}
		params.put("v", String.valueOf(ChatUtils.getVersionCode(this)));

		if("antichat".equals("teen")) {
			params.put("teen", true);
		}
		params.put("androidFlavor", ChatUtils.getFlavor());

		ParseCloud.callFunctionInBackground("getMessages", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object result, ParseException ex) {
				if(ex == null) {
					if(result instanceof ArrayList) {
						List<ParseObject> messages = (ArrayList<ParseObject>) result;
						// Results are stored only when the first element is a ParseObject, so an
						// empty array stores nothing.
						if (!messages.isEmpty() && messages.get(0) instanceof ParseObject) {
							saveFetchedMessages(messages, messageIds);
						}
					}
					syncDeletes();
				} else {
					ChatUtils.handleError(ex, ConversationActivity.this);
				}
				markHistoryLoaded();
				hideRefresh();
			}
		});
	}

	/**
	 * Replays delete events for a saved dialogue. On a worker thread it reads the last delete sync
	 * time from the database and fetches history under the name dialogueId plus deletes, starting
	 * from that time; a non-null result is applied and the sync recorded. Unsaved chats (null,
	 * empty or freshDialogue) are skipped.
	 */
	private void syncDeletes() {
		if(dialogueId == null) {
			return;
		}
		if(dialogueId.equals("freshDialogue")) {
			return;
		}
		if(dialogueId.isEmpty()) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Date laterThan = database.getLastDeleteSync(dialogueId);
				PNCallback callback = new PNCallback() {
					@Override
					public void onResponse(Object result, PNStatus status) {
						if(result != null) {
							ChatUtils.applyDeletes(result, status, ConversationActivity.this, dialogueId, privateMode, syncDate, null);
							markDialogueRead();
						}
					}
				};
				ChatUtils.fetchHistory(dialogueId + "deletes", laterThan, ConversationActivity.this, callback);
			}
		});
		t.start();
	}

	/**
	 * Despite its name, this records that delete events have been synced for this dialogue.
	 */
	private void markDialogueRead() {
		database.markDeletesSynced(dialogueId);
	}

	/**
	 * Returns the createdAt of the last message, in list order, that is neither pending nor from
	 * the current user, or null for a null list or when none qualifies. messageList is kept sorted
	 * by sortMessages, so this is the newest such message; for example, others' messages at 100
	 * and 200 ms and an own message at 300 ms give 200.
	 */
	private Date findLastOtherMessageDate(List<Message> messages) {
		String currentUserId = "";
		if(currentUser != null) {
			currentUserId = currentUser.getObjectId();
		}
		Date lastOtherMessageDate = null;
		if(messages == null) {
			return lastOtherMessageDate;
		}
		for(Message message : messages) {
			boolean isPending = message.isPending();
			String userId = message.getSenderId();
			if(!isPending && !currentUserId.equals(userId)) {
				lastOtherMessageDate = message.getCreatedAt();
			}
		}
		return lastOtherMessageDate;
	}

	/**
	 * Passes the raw server objects and the ids already shown to ChatUtils.storeMessages for this
	 * dialogue.
	 */
	private void saveFetchedMessages(List<ParseObject> rawMessages, List<String> existingMessages) {
		ChatUtils.storeMessages(rawMessages, this,
				dialogueId, false, this,
				null, existingMessages);
	}

	/**
	 * Together with messagesLoaded, allows the spinner to stop once both the local load and the
	 * server fetch have reported.
	 */
	public void markHistoryLoaded() {
		historyLoaded = true;
	}

	/**
	 * Starts a new LoadMessagesTask over messageList for this dialogue and keeps the reference so
	 * that onPause can cancel it.
	 */
	public void startLoadTask() {
		lastFetchTime = new Date().getTime();
		loadTask = new LoadMessagesTask(messageList, this, dialogueId, 51, true);
		loadTask.execute();
	}

	/**
	 * Merges a freshly loaded batch into messageList. Private chats preload other senders'
	 * avatars, and secret chats decrypt each text with the dialogue id before sorting. A changed
	 * list is sorted, trimmed, checked for approval and rendered; an unchanged one only hides the
	 * spinner once both loads are done. The first batch after startup also triggers fetchMessages
	 * for saved dialogues.
	 */
	public void onMessagesLoaded(List<Message> newMessages) {

		messagesLoaded = true;

		if(privateMode == 1 && currentUser != null) {
			String currentUserId = currentUser.getObjectId();
			for(Message message : newMessages) {
				String messageUserId = message.getSenderId();
				if(messageUserId != null && !messageUserId.equals(currentUserId)) {
					int senderAvatar = message.getAvatar();
					if (senderAvatar != 0) {
						ChatUtils.preloadAvatar(senderAvatar);
					}
				}
			}
		}

		if(secretChat) {
			AppUtils.logTagged("starting batch message decryption", "encryption_performance");
			long startTime = new Date().getTime();
			for(Message message : newMessages) {
				String encryptedText = message.getText();
				String decryptedText = AppUtils.decrypt(encryptedText, message.getDialogueId());
				message.setText(decryptedText);
			}
			AppUtils.logTagged("message text batch decryption done in: " + (new Date().getTime() - startTime), "encryption_performance");
		}

		List<Message> messages = ChatUtils.sortMessages(newMessages);

		if(resumed) {
			new Date().getTime();
			if(!messages.isEmpty()) {
				MergeResult result = ChatUtils.mergeMessages(messageList, messages, getApplicationContext(), this);
				messageList = result.getMessages();
				int startIndex = result.getStartIndex();
				int endIndex = result.getEndIndex();
				// The merge reports the changed range; start 0 with end 0 means nothing was added,
				// and any other pair counts as a change.
				boolean dirty = !(startIndex == 0 && endIndex == 0);
				if(forceRecreate) {
					forceRecreate = false;
					dirty = true;
				}
				if(dirty) {
					messageList = ChatUtils.sortMessages(messageList);
					messageList = trimMessages(messageList);
					// An unapproved private chat becomes approved as soon as receiverId has
					// replied; until then the waiting dialog appears once.
					if (privateMode == 1 && !chatApproved) {
						if (ChatUtils.hasReplyFrom(messageList, receiverId)) {
							chatApproved = true;
						}
						if (!chatApproved) {
							if (!approvalShown) {
								approvalShown = true;
								showWaitingApproval();
							}
						}
					}
					updateMessageList(messageList, startIndex);
				} else {
					if(messagesLoaded && historyLoaded) {
						hideRefresh();
					}
				}
			}

			// Runs once per screen: a saved dialogue then loads its server history, while a new
			// chat has none to fetch.
			if(firstLoad) {
				firstLoad = false;
				if(!tempDialogue) {
					historyPending = true;
				} else {
					historyPending = false;
				}
				if(historyPending) {
					reloadMessages();
				}
			}
		}
	}

	private void reloadMessages() {
		fetchMessages();
	}

	/**
	 * Returns a copy holding the newest messages of a sorted list, 50 in general and 20 for one
	 * fixed dialogue id. For example, 73 messages lose the first 23 and keep indices 23 to 72,
	 * while 40 messages are returned whole.
	 */
	private List<Message> trimMessages(List<Message> messages) {
		List<Message> result = new ArrayList<>();
		result.addAll(messages);
		int size;
		if(dialogueId.equals("HEZzuu2iAP")) {
			size = 20;
		} else {
			size = 50;
		}
		if(result.size() > size) {
			result.subList(0, result.size() - size).clear();
		}
		return result;
	}

	/**
	 * Renders without forcing a scroll; the list follows only if the user was already at the
	 * bottom.
	 */
	private void updateMessageList(List<Message> messages, int startIndex) {
		renderMessages(messages, startIndex, false);
	}

	/**
	 * Pushes messages to the list in two phases. A worker thread filters out blocked and hidden
	 * users through ChatUtils.filterMessages and, when only_allowed_photos is set in a private
	 * chat, loads the allowed photo senders. The UI thread then removes duplicates, sorts, and
	 * either builds the first adapter or reconciles the existing one. Nothing is drawn after
	 * onPause, and lastMessage comes from the unfiltered input.
	 */
	private void renderMessages(final List<Message> messages, final int startIndex, final boolean scrollToBottom) {
		if(!messages.isEmpty()) {
			lastMessage = messages.get(messages.size()-1);
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> allowedList = null;
				if(privateMode == 1) {
					if(currentUser != null) {
						if(prefs.getBoolean("only_allowed_photos", false)) {
							allowedList = database.getAllowedPhotoUsers(currentUser.getObjectId());
						}
					}
				}
				if(currentUser == null) {
					return;
				}
				List<String> hiddenList = BlockHelper.getHiddenUsers(currentUser.getObjectId(), ConversationActivity.this);
				final List<Message> rendered = ChatUtils.filterMessages(
						BlockHelper.getBlockedUsers(currentUser.getObjectId(), ConversationActivity.this), messages, currentUser,
						(privateMode == 1), receiverId, hiddenList,
						ConversationActivity.this, dialogueId, founderId);
				final List<String> allowedPhotoList = allowedList;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!resumed) {
							return;
						}

						// Read before any change, so the list follows new rows only when the user
						// was already at the last row.
						int position = messageListView.getLastVisiblePosition();
						int size = messageListView.getCount();
						MessageAdapter tempAdapter = (MessageAdapter) messageListView.getAdapter();
						final List<Message> filteredRendered = ChatUtils.sortMessages(ChatUtils.removeDuplicates(rendered));
						if(tempAdapter == null) {
							tempAdapter = new MessageAdapter(messageListView.getContext(), filteredRendered, ConversationActivity.this, profileDisabled, allowedPhotoList);
							tempAdapter.setPrivateChat(privateMode == 1);
							messageListView.setAdapter(tempAdapter);
							messageListView.setSelection(messageListView.getCount() + 1);
						} else {
							List<String> renderedIds = new ArrayList<>();
							List<String> renderedDummyIds = new ArrayList<>();
							boolean recreate = false;
							int adapterCount = tempAdapter.getCount();
							long lastSystemTime = 0;
							long newestTime = 0;
							// First pass over the rows already shown. It records every known id
							// and dummy id, the time of the last system row and the newest time,
							// and copies fresh data into each matching row, such as a server id
							// that replaces a placeholder.
							for (int index = 0; index < adapterCount; index++) {
								Message tempMessage = tempAdapter.getItem(index);
								String id1 = tempMessage.getMessageId();
								String fallbackId1 = tempMessage.getDummyId();
								String fallbackId2 = tempMessage.getDummyId();
								String text = tempMessage.getText();
								byte[] photo = tempMessage.getPhotoData();
								int version = tempMessage.getVersion();
								boolean hidden = tempMessage.isSystem();
								String senderId = tempMessage.getSenderId();
								long messageTime = tempMessage.getCreatedAt().getTime();
								// A fixed sender id also marks a row as a system row.
								if (senderId != null && senderId.equals("sDQnEsu6TC")) {
									hidden = true;
								}
								if (hidden) {
									lastSystemTime = messageTime;
								}
								if (messageTime > newestTime) {
									newestTime = messageTime;
								}
								if (id1 != null) {
									if (!renderedIds.contains(id1)) {
										renderedIds.add(id1);
									}
								}
								if (fallbackId1 != null) {
									if (!renderedDummyIds.contains(fallbackId1)) {
										renderedDummyIds.add(fallbackId1);
									}
								}
								for (Message existingMessage : filteredRendered) {
									String existingId = existingMessage.getMessageId();
									byte[] existingPhoto = existingMessage.getPhotoData();
									String existingFallbackId = existingMessage.getDummyId();
									String existingText = existingMessage.getText();
									int existingVersion = existingMessage.getVersion();
									boolean existingLiked = existingMessage.isLiked();
									// A placeholder row matches its server copy by dummy id, so a
									// sent message is updated in place instead of being shown
									// twice.
									if ((id1 != null && id1.equals(existingId)) ||
											(fallbackId2 != null && fallbackId2.equals(existingFallbackId))) {
										if (existingPhoto != null) {
											tempMessage.setPhotoData(existingPhoto);
										}
										if (existingId != null) {
											if (!renderedIds.contains(existingId)) {
												renderedIds.add(existingId);
											}
										}
										if (existingFallbackId != null) {
											if (!renderedIds.contains(existingFallbackId)) {
												renderedIds.add(existingFallbackId);
											}
										}
										if (existingFallbackId != null) {
											if (!renderedDummyIds.contains(existingFallbackId)) {
												renderedDummyIds.add(existingFallbackId);
											}
										}
										tempMessage.setText(existingText);
										tempMessage.setMessageId(existingId);
										tempMessage.setInfo(existingMessage.getInfo());
										tempMessage.setCreatedAt(existingMessage.getCreatedAt());
										tempMessage.setDummyId(existingFallbackId);
										tempMessage.setAccessories(existingMessage.getAccessories());
										tempMessage.setVersion(existingVersion);
										tempMessage.setLiked(existingLiked);
										tempAdapter.replaceItem(index, tempMessage);
										break;
									}
								}
							}
							long oldestAddedTime = newestTime;
							int changed = 0;
							// Second pass appends rows not yet shown. A row with a server id is
							// added when neither its id nor its dummy id is known; a row with only
							// a dummy id is added when that dummy id is unknown; a row with
							// neither is never appended.
							for (Message tempMessage : filteredRendered) {
								String id = tempMessage.getMessageId();
								String fallbackId = tempMessage.getDummyId();
								long messageTime = tempMessage.getCreatedAt().getTime();
								boolean hidden = tempMessage.isSystem();
								String senderId = tempMessage.getSenderId();
								if(senderId != null && senderId.equals("sDQnEsu6TC")) {
									hidden = true;
								}
								boolean skipMessage = false;
								// In private chats a system row within 3 seconds of the last shown
								// system row is skipped: gaps of 2,500 ms or -2,999 ms are
								// skipped, while 3,000 ms is kept.
								if(hidden && privateMode == 1) {
									long diff = messageTime - lastSystemTime;
									if (diff > -3000 && diff < 3000) {
										skipMessage = true;
									}
								}
								if(!skipMessage) {
									if (!renderedIds.contains(id) || id == null) {
										if ((id != null && fallbackId == null) || (id != null && fallbackId != null && !renderedIds.contains(fallbackId))) {
											tempAdapter.add(tempMessage);
											if (messageTime < oldestAddedTime) {
												oldestAddedTime = messageTime;
											}
											renderedIds.add(id);
											if (fallbackId != null) {
												renderedIds.add(fallbackId);
											}
											changed++;
										} else if (fallbackId != null && !renderedIds.contains(fallbackId) && fallbackId != null && !renderedDummyIds.contains(fallbackId)) {
											tempAdapter.add(tempMessage);
											if (messageTime < oldestAddedTime) {
												oldestAddedTime = messageTime;
											}
											renderedIds.add(fallbackId);
											renderedDummyIds.add(fallbackId);
											if (id != null) {
												renderedIds.add(id);
											}
											changed++;
										}
									}
								}
							}
							// Appending only extends the end, so the adapter is rebuilt when an
							// added row is older than the newest shown one, when more than 10 rows
							// arrived, when the result holds 1 to 3 rows, or when forceRecreate is
							// set. For example, a newest shown row at 5,000 ms and a new row at
							// 4,000 ms force a rebuild.
							if(newestTime > oldestAddedTime) {
								recreate = true;
							} else if(changed > 10) {
								recreate = true;
							}
							if(tempAdapter.getCount() > 0 && tempAdapter.getCount() < 4) {
								recreate = true;
							}
							if(forceRecreate) {
								recreate = true;
							}
							if(recreate) {
								forceRecreate = false;
								tempAdapter = new MessageAdapter(messageListView.getContext(), filteredRendered, ConversationActivity.this, profileDisabled, allowedPhotoList);
								tempAdapter.setPrivateChat(privateMode == 1);
								messageListView.setAdapter(tempAdapter);
								messageListView.setSelection(messageListView.getCount() + 1);
							} else {
								tempAdapter.notifyDataSetChanged();
								// Without a rebuild, the list scrolls to new rows only if the last
								// row was visible before the update.
								if (position == size-1) {
									messageListView.smoothScrollToPosition(messageListView.getCount() + 1);
								}
							}

							if(scrollToBottom) {
								messageListView.smoothScrollToPosition(messageListView.getCount() + 1);
							}
						}

						// Private chats re-evaluate media unlocking and the accept bar on every
						// render.
						if(privateMode == 1) {
							if(currentUser != null) {
								List<Message> currentMessages = tempAdapter.getItems();
								updateMediaButton(currentMessages);
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateAcceptLayout(filteredRendered);
								}
							});
						}
						// The spinner stops only once both the local load and the server fetch
						// have reported.
						if(messagesLoaded && historyLoaded) {
							hideRefresh();
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Decides whether a private chat may unlock media, counting only non-photo messages. Any one
	 * of these unlocks it: another sender carrying accessory h9, both sides having more than one
	 * such message, a single message starting with #, more than 40 messages, a dialogue count
	 * above 50, an admin user, or, among fewer than 10 messages, another sender's text containing
	 * premium support. Two messages from each side unlock it, one each does not. It only ever
	 * enables and never locks again.
	 */
	private void updateMediaButton(List<Message> messages) {
		String currentUserId = currentUser.getObjectId();
		boolean hasOtherCommand = false;
		if(messages != null) {
			//Go through messages
			int meMessages = 0;
			int otherMessages = 0;
			for(Message message : messages) {
				String userId = message.getSenderId();
				String text = message.getText();
				if(!(text.equals("[photo]") || text.toLowerCase().equals("new photo"))) {
					if (userId != null && userId.equals(currentUserId)) {
						meMessages++;
					} else {
						otherMessages++;
						List<String> accessories = message.getAccessories();
						if (accessories != null) {
							if (accessories.contains("h9")) {
								hasOtherCommand = true;
							}
						}
					}
				}
				// Checked after every message, so unlocking happens as soon as both counts pass 1.
				if(meMessages > 1 && otherMessages > 1) {
					hasOtherCommand = true;
				}
			}

			//Check for #commands
			if(messages.size() == 1) {
				String text = messages.get(0).getText();
				if(text.startsWith("#")) {
					hasOtherCommand = true;
				}
			}

			if(messages.size() > 40) {
				hasOtherCommand = true;
			}

			if((ChatUtils.currentDialogue != null) && (ChatUtils.currentDialogue.getMessageCount() > 50)) {
				hasOtherCommand = true;
			}

			if(currentUser.getBoolean("isAdmin")) {
				hasOtherCommand = true;
			}

			if(messages.size() < 10) {
				for(Message message : messages) {
					String text = message.getText();
					String userId = message.getSenderId();
					if(userId != null && !userId.equals(currentUserId)) {
						if (text.toLowerCase().contains("premium support")) {
							hasOtherCommand = true;
							break;
						}
					}
				}
			}

		}

		if("antichat".equals("teen")) {
			if (privateMode == 1) {
				if (hasOtherCommand) {
					enableMediaButton();
				}
			}

		} else {
			if (hasOtherCommand) {
				enableMediaButton();
			}
		}
	}

	/**
	 * Shows the accept and delete bar for an incoming private chat the user has not answered. A
	 * dialogue with more than 40 messages hides it. A message from a fixed support sender id
	 * leaves the bar as it is. Any message from the current user hides it. Otherwise the bar
	 * appears unless the dialogue id is in the saved accepted list.
	 */
	private void updateAcceptLayout(List<Message> messages) {
		if(ChatUtils.currentDialogue != null) {
			if(ChatUtils.currentDialogue.getMessageCount() > 40) {
				acceptLayout.setVisibility(View.GONE);
				return;
			}
		}
		if(currentUser != null) {
			String currentUserId = currentUser.getObjectId();
			boolean hasSupport = false;
			boolean hasSent = false;
			for(Message message : messages) {
				String userId = message.getSenderId();
				if(userId.equals(currentUserId)) {
					hasSent = true;
				} else if(userId.equals("ZY1Nl9w6MP")) {
					hasSupport = true;
				}
			}
			if(!hasSupport) {
				if (!hasSent) {
					HashMap acceptedChatsHash = ChatUtils.loadMap(ConversationActivity.this, "accepted_chats");
					List<String> acceptedChats = new ArrayList<>();
					if (acceptedChatsHash != null && acceptedChatsHash.containsKey("acceptedList")) {
						Object listObject = acceptedChatsHash.get("acceptedList");
						if (listObject instanceof List) {
							acceptedChats = (List<String>) listObject;
						}
					}
					if (!acceptedChats.contains(dialogueId)) {
						acceptLayout.setVisibility(View.VISIBLE);
					}
				} else {
					acceptLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Posting to the layout runs the change on the view's thread after any pending layout;
	 * refreshEnabled can suppress the spinner.
	 */
	private void showRefresh() {
		if(refreshEnabled) {
			swipeRefresh.post(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(true);
				}
			});
		}
	}

	/**
	 * Posts to the view, so network and worker callbacks can call it directly.
	 */
	public void hideRefresh() {
		swipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		});
	}

	/**
	 * Resolves the local Dialogue record. With an id it looks the record up directly; without one
	 * it searches by founder and guest in both orders, and a contact chat lacking guestId searches
	 * by username instead. Exactly one match becomes ChatUtils.currentDialogue, supplies ids,
	 * names, sync date, members and the teen tag, and marks the chat saved. Otherwise the chat
	 * becomes unsaved with id freshDialogue, except a private chat without receiverId, which is
	 * left unchanged.
	 */
	private void loadDialogue() {
		new Date().getTime();
		// Opening the chat takes it off the chat heads pending list.
		if(ChatHeadsHelper.pendingDialogueIds != null) {
			if(ChatHeadsHelper.pendingDialogueIds.contains(dialogueId)) {
				ChatHeadsHelper.pendingDialogueIds.remove(dialogueId);
			}
		}

		List<Dialogue> dialogues = null;
		if(dialogueId != null) {
			dialogues = database.getDialogues(dialogueId, (String) null);
		} else {
			boolean searchByName = false;
			if(guestId == null) {
				if(username != null && fromContact) {
					guestId = username;
					searchByName = true;
				}
			}
			if(founderId != null) {
				if(guestId != null) {
					dialogues = database.findDialogues(guestId, founderId, searchByName);
					if (dialogues == null || dialogues.isEmpty()) {
						dialogues = database.findDialogues(founderId, guestId, searchByName);
					}
				}
			}
		}

		if (dialogues != null && dialogues.size() == 1) {
			tempDialogue = false;
			ChatUtils.currentDialogue = dialogues.get(0);
			founderId = ChatUtils.currentDialogue.getFounderId();
			founderNickname = ChatUtils.currentDialogue.getFounderName();
			dialogueId = ChatUtils.currentDialogue.getDialogueId();
			guestName = ChatUtils.currentDialogue.getName();
			syncDate = ChatUtils.currentDialogue.getSyncDate();
			dialogueMembers = ChatUtils.currentDialogue.getMembers();
			List<String> tempDialogueTags = ChatUtils.currentDialogue.getTags();
			if(tempDialogueTags != null) {
				if (tempDialogueTags.contains("ten")) {
					teenDialogue = true;
				}
			}
			// When opened with load_data by a user who is not the founder, the title shows the
			// founder's nickname instead of the stored name.
			if (privateMode == 1) {
				if(loadData) {
					if (currentUser != null) {
						if(!founderId.equals(currentUser.getObjectId())) {
							guestName = founderNickname;
						}
					}
				}
			}
			enableInputs();
			hideRefresh();
		} else if(privateMode == 1) {
			if(receiverId != null) {
				tempDialogue = true;
				dialogueId = "freshDialogue";
				enableInputs();
				hideRefresh();
			}
		} else {
			tempDialogue = true;
			dialogueId = "freshDialogue";
		}
		// currentDialogue is cleared only when nothing matched; with several matches it is left as
		// it was.
		if(dialogues == null || dialogues.size() == 0) {
			ChatUtils.currentDialogue = null;
		}
	}

	/**
	 * Lets the user send again after a dialogue has been resolved.
	 */
	private void enableInputs(){
		sendButton.setEnabled(true);
		cameraButton.setEnabled(true);
		sendBlocked = false;
	}

	/**
	 * Decides whether a message is flood and, if it is not, adds it to the shared sent history.
	 * One fixed user id, an empty history, and photo or video markers are never flood. A repeat of
	 * the last text longer than 10 characters is always flood. Otherwise it passes only with at
	 * most one earlier copy, at most two short texts under 4 characters unless it is 4 or longer
	 * itself, a 5-second gap or a length of at most 40, and a history of at most 4 entries or one
	 * that began 15 seconds ago.
	 */
	private boolean isFlood(String message) {

		if(currentUser != null) {
			if(currentUser.getObjectId().equals("ZJq45FhBGH")) {
				return false;
			}
		}

		List<Message> spamSource = ChatUtils.getSentHistory();
		boolean flood = true;
		if(spamSource.isEmpty()) {
			flood = false;
		} else {
			String lastText = spamSource.get(spamSource.size() - 1).getText();

			if(message.equals("[photo]") || message.equals("[video]")) {
				flood = false;
			} else if (!(message.equals(lastText) && message.length() > 10)) {
				int messageRepeats = 0;
				int shortMessageRepeats = 0;
				for (Message spamMessage : spamSource) {
					if (message.equals(spamMessage.getText())) {
						messageRepeats++;
					}
					if (spamMessage.getText().length() < 4) {
						shortMessageRepeats++;
					}
				}
				// Example: hi sent after three texts shorter than 4 characters has a short count
				// of 3 and a length of 2, so it stays flood.
				if (messageRepeats <= 1 && (shortMessageRepeats <= 2 || message.length() >= 4)) {
					long lastSentTimeStamp = spamSource.get(spamSource.size() - 1).getCreatedAt().getTime();
					long currentTime = new Date().getTime();
					long lastMessageTimeDiff = currentTime - lastSentTimeStamp;
					if ((lastMessageTimeDiff >= 5000 || message.length() <= 40)
							&& (spamSource.size() <= 4 || currentTime - spamSource.get(0).getCreatedAt().getTime() >= 15000)) {
						flood = false;
					}
				}
			}
		}
		if(!flood) {
			Message sent = new Message(null, null, message, null, new Date(), null, null);
			ChatUtils.addSentMessage(sent);
		}
		return flood;
	}

	/**
	 * Main send path for text, stickers, photos and videos. It counts sends for the flood warning,
	 * picks the receiver, swaps flood text for a notice and encrypts secret text. It shows a
	 * placeholder at once, saved with a dummy id, then uploads media and sends on a worker thread:
	 * saveMessage for saved chats, sendToServer for new ones. Flood messages stay only as local
	 * placeholders.
	 */
	private void sendMessage(String message, Bitmap photo, byte[] video) {

		sendCount++;

		long sendTime = new Date().getTime();
		// A window of 300,000 ms (five minutes) opens at the first send or once the old window has
		// expired; 50 sends inside it show the flood warning, whose callback closes the window.
		if(sendWindowStart == 0 || sendTime - sendWindowStart > 1000*60*5) {
			sendWindowStart = sendTime;
			sendCount = 1;
		}

		if(sendCount >= 50) {
			if(new Date().getTime() - sendWindowStart <= 1000*60*5) {
				FloodHelper.showFloodWarning(this, new ResultCallback() {
					@Override
					public void onResult(Object result) {
						sendCount = 0;
						sendWindowStart = 0;
					}
				});
			}
		}

		int introMessages = ParseConfig.getCurrentConfig().getInt("introMsg");
		boolean receiverReplied = ChatUtils.hasReplyFrom(messageList, receiverId);
		int messagesCount = ChatUtils.countMessages(messageList);
		if(!message.equals("[photo]")) {
			message.equals("[video]");
		}
		// Example: with introMsg at 3 and no reply from receiverId, a non-admin private chat
		// holding 4 counted messages shows the waiting dialog instead of sending.
		if(!isAdmin && privateMode == 1 && !receiverReplied && messagesCount > introMessages) {
			showWaitingApproval();
			return;
		}

		if(sendBlocked) {
			return;
		}

		String receiver = null;
		String otherName;
		// The receiver is receiverId in private chats, otherwise public or group. A private chat
		// without receiverId keeps receiver null, and the activity finishes once text is sent.
		if(privateMode == 1) {
			if (receiverId != null) {
				receiver = receiverId;
				otherName = receiverId;
			} else {
				otherName = null;
			}
		} else {
			if(publicMode == 1) {
				receiver = "public";
				otherName = "public";
			} else {
				receiver = "group";
				otherName = "group";
			}
		}

		// A new chat always sends under freshDialogue and disables the send button until the
		// server replies; a contact chat addresses the username with receiver none.
		if(tempDialogue) {
			final String AC_FRESH_DIALOGUE = "freshDialogue";
			dialogueId = AC_FRESH_DIALOGUE;
			sendButton.setEnabled(false);
			if(fromContact) {
				if(username != null) {
					receiver = "none";
					otherName = username;
				}
			} else {
				if(receiverId != null) {
					receiver = receiverId;
					otherName = receiverId;
					founderNickname = currentUser.getString("profileName");
				}
			}
		}

		boolean messageHasGoodText = false;
		try {
			if(message != null) {
				if(!message.equals("")) {
					messageHasGoodText = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if(messageHasGoodText) {
			boolean flood = isFlood(message);
			final ParseObject parseMessage = new ParseObject("Messages");
			if(receiver == null) {
				finish();
				return;
			}
			parseMessage.put("receiver", receiver);
			// antiFlood is false for flood and true otherwise, and a flood message's text becomes
			// the blocked notice.
			if(flood) {
				message = getString(R.string.BLOCKED_FOR_FLOOD);
				parseMessage.put("antiFlood", false);
			} else {
				parseMessage.put("antiFlood", true);
			}

			// Secret texts are encrypted with the dialogue id; media markers stay readable with a
			// fixed suffix appended, and the media bytes themselves are encrypted below.
			if(secretChat) {
				if(!message.contains("[photo]") && !message.contains("[video]")) {
					message = AppUtils.encrypt(message, dialogueId);
				} else {
					message = message + "[sEcr3T]";
				}
			}

			AppUtils.logTagged("sending message sized " + message.length() + ", msg: " + message, "encryption_test");

			parseMessage.put("message", message);
			parseMessage.put("dialogue", dialogueId);
			final ParseObject finalParseMessage = ChatUtils.prepareMessage(parseMessage);
			finalParseMessage.put("senderId", currentUser.getObjectId());
			avatar = ChatUtils.getAvatarIndex(currentUser);
			finalParseMessage.put("avatar", avatar);
			Date lastMessageDate = ChatUtils.getLastMessageDate(messageList);
			// The placeholder is timed 300 ms after the newest message so that it sorts after it;
			// a last message at 1,000,000 ms gives 1,000,300 ms.
			final Date sentAt = new Date(lastMessageDate.getTime() + 300);
			finalParseMessage.put("createdAt", sentAt);
			finalParseMessage.put("message", AppUtils.decrypt(message, dialogueId));
			final String dummyId = database.saveDummyMessage(finalParseMessage, messageList, this);
			finalParseMessage.put("dummyId", dummyId);
			Message tempMessage = ChatUtils.toMessage(finalParseMessage, this);
			messageList.add(tempMessage);
			messageInput.setText("");
			renderMessages(messageList, 0, true);
			final boolean finalFlood = flood;
			final String finalMessage = message;
			final String finalOtherName = otherName;
			final String finalReceiver = receiver;
			final Bitmap finalPhoto = photo;
			final byte[] finalVideo = video;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] byteArray = null;
					String encodedString = null;
					ParseFile file = null;
					// Photos are compressed as JPEG at quality 50, and in secret chats the bytes
					// are encrypted before upload. A failed upload shows an error and ends the
					// send, while the placeholder stays on screen.
					if (finalPhoto != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						finalPhoto.compress(Bitmap.CompressFormat.JPEG, 50, stream);
						byteArray = stream.toByteArray();
						if(secretChat) {
							try {
								byteArray = AppUtils.encryptBytes(dialogueId, byteArray);
								file = new ParseFile("encrypted_photo", byteArray);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							file = new ParseFile("photo.jpeg", byteArray);
						}
						try {
							file.save();
							parseMessage.put("photo", file);
						} catch (Exception ex) {
							ex.printStackTrace();
							showSendError();
							return;
						}
					} else if (finalVideo != null) {
						if(secretChat) {
							try {
								byte[] encryptedVideo = AppUtils.encryptBytes(dialogueId, finalVideo);
								file = new ParseFile("encrypted_video", encryptedVideo);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							file = new ParseFile("video.mp4", finalVideo);
						}
						try {
							file.save();
							parseMessage.put("photo", file);
						} catch (Exception ex) {
							ex.printStackTrace();
							showSendError();
							return;
						}
						byteArray = finalVideo;
					}
					// Base64 of the uploaded bytes goes to sendToServer as mediaData for new
					// chats; for videos these are the unencrypted bytes.
					if(file != null && byteArray != null) {
						try {
							encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
						} catch (Exception ex) {
							ex.printStackTrace();
						} catch(Throwable ex) {
							ex.printStackTrace();
						}
					}
					// Plain text messages that do not start with [ get a system field joining
					// systemTags, so tags a and b give [m a,b].
					if (finalPhoto == null && finalVideo == null) {
						if (!finalMessage.startsWith("[")) {
							if (!systemTags.isEmpty()) {
								String system = "[m ";
								for (int index = 0; index < systemTags.size(); index++) {
									system += systemTags.get(index);
									if(index < systemTags.size() - 1) {
										system += ",";
									}
									if(index == systemTags.size() - 1) {
										system += "]";
									}
								}
								if (!system.isEmpty()) {
									parseMessage.put("system", system);
								}
							}
						}
					}
					if(!finalFlood) {
						if (!tempDialogue) {
							saveMessage(parseMessage, finalFlood, dummyId, sentAt, byteArray, file, finalMessage);
						} else {
							sendToServer(finalMessage, finalOtherName, finalReceiver, dummyId, encodedString);
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Shows the generic error toast for a failed media upload.
	 */
	private void showSendError() {
		ChatUtils.showToast(this, getString(R.string.ERROR_TRY_LATER), 2);
	}

	/**
	 * Creates the chat on the server by sending its first message through the sendMessage cloud
	 * function, which returns the saved message. Nothing is sent when a required value such as
	 * guestName is null. On success a new chat takes the returned dialogue id and receiver, saves
	 * a local Dialogue and leaves temp mode, and the message is stored with its dummy id. On
	 * failure placeholders are removed and the error shown unless its text contains a fixed
	 * marker.
	 */
	private void sendToServer(final String message, String otherName, String otherObject, final String dummyId, String mediaData) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("dialogueId", dialogueId);
		params.put("message", message);
		if(mediaData != null) {
			params.put("mediaData", mediaData);
		}
		params.put("otherName", otherName);
		params.put("otherProfileName", guestName);
		params.put("otherObject", otherObject);
		params.put("v", String.valueOf(ChatUtils.getVersionCode(getApplicationContext())));
		if("antichat".equals("teen")) {
			params.put("teen", true);
		}
		params.put("androidFlavor", ChatUtils.getFlavor());

		if (dialogueId == null ||
				message == null ||
				otherName == null ||
				guestName == null ||
				otherObject == null) {
			return;
		}

		ParseCloud.callFunctionInBackground("sendMessage", params, new FunctionCallback() {

			@Override
			public void done(Object response, ParseException parseException) {
				handleSendResult((ParseObject) response, parseException);
			}

			@Override
			public void done(Object response, Throwable throwable) {
				handleSendResult((ParseObject) response, (ParseException) throwable);
			}

			public void handleSendResult(ParseObject object, ParseException exception) {
				if(exception == null) {
					if(tempDialogue) {
						final String realDialogueId = object.getString("dialogue");
						receiverId = object.getString("receiver");
						final Date sentAt = object.getCreatedAt();
						dialogueId = realDialogueId;
						ChatUtils.saveDialogueId(dialogueId, ConversationActivity.this);
						Dialogue newDialogue = new Dialogue(dialogueId, currentUser.getObjectId(), receiverId, message,
								guestName, false, true, sentAt, founderNickname, sentAt, 1L);
						if(fromContact) {
							newDialogue.setUsername(username);
						}
						newDialogue.setPrivateFlag(1);
						newDialogue.setPublicFlag(0);
						newDialogue.setStatus(1);
						database.saveDialogue(newDialogue, false, currentUser.getObjectId());
						tempDialogue = false;
						fromContact = false;
					}
					object.put("dummyId", dummyId);
					if(currentUser != null) {
						try {
							List<String> oldAccessories = currentUser.getList("accesories");
							List<String> newAccessories = new ArrayList<>();
							newAccessories.add("none");
							newAccessories.add("none");
							newAccessories.add("none");
							// A three-entry accessory list is built from entries 0, 2 and 4 of the
							// stored list; for example, a, b, c, d, e give a, c, e. A shorter list
							// throws, and the field is then left out.
							String accessory1 = oldAccessories.get(0);
							newAccessories.set(0, accessory1);
							String accessory1Color = oldAccessories.get(2);
							newAccessories.set(1, accessory1Color);
							String accessory2Color = oldAccessories.get(4);
							newAccessories.set(2, accessory2Color);
							object.put("accesories", newAccessories);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					List<ParseObject> sent = new ArrayList<>();
					sent.add(object);
					new StoreMessagesTask(sent, getApplicationContext(), dialogueId, true, false, ConversationActivity.this, null, 0).execute();
				} else {
					database.cleanUp();
					messageList = ChatUtils.removeDummyMessages(messageList);
					updateMessageList(messageList, 0);
					if (!exception.getMessage().toLowerCase().contains("minkarama")) {
						ChatUtils.handleError(exception, ConversationActivity.this);
					}
				}
				// The send button is enabled again on success and on failure alike.
				sendButton.setEnabled(true);
			}
		});
	}

	/**
	 * Saves the message object directly for a saved chat. On failure, placeholders are removed and
	 * the error shown. On success the object gets back the placeholder time, the dummy id, the
	 * readable text, the photo data and file and the current accessories, then is stored with the
	 * dummy id, which renderMessages uses to match the placeholder row. The first send in a chat
	 * opened from top chats also removes it from top chats.
	 */
	private void saveMessage(final ParseObject parseMessage, final boolean flood,
			final String dummyId, final Date sentAt,
			final byte[] photoData, final ParseFile file,
			final String finalMessage) {
		if(!flood) {
			parseMessage.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException ex) {
					String result = parseMessage.getString("message");
					AppUtils.log("sent message: " + result);
					database.cleanUp();
					if(ex != null) {
						messageList = ChatUtils.removeDummyMessages(messageList);
						ChatUtils.handleError(ex, ConversationActivity.this);
						updateMessageList(messageList, 0);
					} else {
						parseMessage.put("createdAt", sentAt);
						parseMessage.put("dummyId", dummyId);
						if (photoData != null) {
							parseMessage.put("dummyPhotoData", photoData);
						}
						if (parseMessage.getString("message") != null) {
							parseMessage.put("message", AppUtils.decrypt(parseMessage.getString("message"), dialogueId));
						}
						if (file != null) {
							if (result.equals("[photo]")) {
								parseMessage.put("photo", file);
							}
						}
						if(currentUser != null) {
							if(currentUser.has("accessories")) {
								List<String> accessories = ChatUtils.formatAccessories(ChatUtils.getAccessories(currentUser));
								parseMessage.put("accessories", accessories);
							}
						}

						List<ParseObject> sent = new ArrayList<>();
						sent.add(parseMessage);
						new StoreMessagesTask(sent, getApplicationContext(), dialogueId, true, false, ConversationActivity.this, null, 0).execute();
					}

					if(fromTopChats) {
						fromTopChats = false;
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								database.removeTopChat(dialogueId, currentUser.getObjectId());
							}
						});
						t.start();
					}
				}
			});
		}
	}

	/**
	 * Exposes the current working list, not a copy.
	 */
	public List<Message> getMessages() {
		return messageList;
	}

	/**
	 * Shows the info item for group and public chats and the profile item for private chats with a
	 * known receiver; a missing menu item is caught.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_conversation, menu);
		optionsMenu = menu;
		try {
			if(privateMode == 0) {
				optionsMenu.findItem(R.id.info).setVisible(true);
			} else {
				if (receiverId != null) {
					optionsMenu.findItem(R.id.profile).setVisible(true);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.info) {
			openDialogueInfo();
		} else if (id == R.id.profile) {
			openProfile((Message)null);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Public chats list their members in UsersActivity, other chats open GroupInfoActivity;
	 * nothing happens without a dialogue id.
	 */
	private void openDialogueInfo() {
		if(publicMode == 1) {
			if(dialogueId != null) {
				Intent intent = new Intent(this, UsersActivity.class);
				intent.putExtra("dialogueId", dialogueId);
				intent.putExtra("chatname", chatName);
				intent.putExtra("public", publicMode);
				intent.putExtra("private", privateMode);
				startActivity(intent);
				overridePendingTransition(R.animator.enter_from_right, R.animator.exit_to_left);
			}
		} else {
			if(dialogueId != null) {
				Intent intent = new Intent(this, GroupInfoActivity.class);
				intent.putExtra("dialogueId", dialogueId);
				intent.putExtra("chatname", chatName);
				intent.putExtra("private", privateMode);
				intent.putExtra("public", publicMode);
				startActivity(intent);
				overridePendingTransition(R.animator.enter_from_right, R.animator.exit_to_left);
			}
		}
	}

	/**
	 * Opens the profile of a message's sender, or of receiverId when message is null, on a worker
	 * thread because the avatar may come from a database lookup. It runs findLastMessages first so
	 * the newest photo and text ids go with the intent. The profile returns through request code
	 * 4463, where a complaint censors matching messages. Disabled profiles do nothing, and a
	 * missing or none user id shows an error toast.
	 */
	public void openProfile(final Message message) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if(currentUser == null)
					return;
				if(profileDisabled) {
					return;
				}
				Intent intent = new Intent(ConversationActivity.this, ProfileView.class);
				String userId = null;
				int avatar_index = 0;
				findLastMessages();
				if (message != null) {
					userId = message.getSenderId();
					avatar_index = message.getAvatar();
					intent.putExtra("messageId", message.getMessageId());
					intent.putExtra("message", message.getText());
				} else {
					userId = receiverId;
					if(userId != null && !userId.equals("none")) {
						avatar_index = database.getContact(userId, currentUser.getObjectId()).getAvatar();
					}
				}
				if (userId != null && !userId.equals("none")) {
					intent.putExtra("userId", userId);
					intent.putExtra("private", privateMode);
					intent.putExtra("public", publicMode);
					intent.putExtra("dialogueId", dialogueId);
					intent.putExtra("senderId", userId);
					intent.putExtra("avatar", avatar_index);
					if (lastMessageId != null) {
						intent.putExtra("last_message", lastMessageId);
					}
					if (lastPhotoId != null) {
						intent.putExtra("last_photo", lastPhotoId);
					}
					if (message != null) {
						if (message.getAccessories() != null) {
							intent.putExtra("accesories", message.getAccessories().toString());
						}
					}
					try {
						startActivityForResult(intent, 4463);
						overridePendingTransition(R.animator.enter_from_right, R.animator.exit_to_left);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					ChatUtils.showToast(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
				}
			}
		});
		t.start();
	}

	/**
	 * Unregisters the update receiver, which may already be gone, clears the sticker cache and
	 * records the delete sync.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(updateReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		StickerHelper.clearCache();
		markDialogueRead();
	}

	/**
	 * Final setup. It registers the receiver, which may start the first load, grays the buttons
	 * and sets the empty-input state. Unless startup prompts are skipped, it checks for a ban and
	 * asks for a rating after more than one launch and more than two conversation opens, provided
	 * the user has not rated and has not seen the ban dialog.
	 */
	private void setupScreen() {
		registerUpdateReceiver();
		sendButton.setColorFilter(getResources().getColor(R.color.gray));
		cameraButton.setColorFilter(getResources().getColor(R.color.gray));
		setSendMode();
		if(!AppFlags.skipStartupPrompts) {
			boolean rated = prefs.getBoolean("rated", false);
			int numLaunch = prefs.getInt("launch", 0);
			int numOpenConv = prefs.getInt("conversation_open", 0);
			boolean seenBanDialogue = prefs.getBoolean("seen_ban_dialogue", false);
			prefs.getBoolean("rated_negative", false);
			ChatUtils.checkBan(currentUser, this);
			if(numLaunch > 1 && numOpenConv > 2 && !rated && !seenBanDialogue) {
				ChatUtils.showRatingDialog(false, this);
			}
		}
	}

	/**
	 * Registers for the two conversation broadcasts, then subscribes to live updates for group and
	 * public chats, and for private chats only with one fixed support id. For a saved dialogue it
	 * resets firstLoad and calls onDialogueReady, which starts the first load.
	 */
	private void registerUpdateReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("chat.anti.CONV_UPDATE");
			intentFilter.addAction("chat.anti.CONV_SET_ID");
			registerReceiver(updateReceiver, intentFilter);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		if(dialogueId != null && currentUser != null) {
			if (privateMode == 0) {
				ChatUtils.subscribeToDialogue(dialogueId, this, currentUser.getObjectId());
			}
			if (privateMode == 1 && receiverId != null) {
				if (receiverId.equals("ZY1Nl9w6MP")) {
					ChatUtils.subscribeToDialogue(dialogueId, this, currentUser.getObjectId());
				}
			}
			if (!tempDialogue) {
				firstLoad = true;
				onDialogueReady();
			}
		}
	}

	/**
	 * Marks the screen active: clears notifications for this chat, sets it as the active dialogue,
	 * logs an analytics event and sets resumed. Without a user it sends the user to login;
	 * otherwise it checks the agreement and reloads messages, except while firstLoad is still set,
	 * because the first load comes from registerUpdateReceiver.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SessionHelper.reset();
		if(dialogueId != null) {
			ChatUtils.clearNotifications(dialogueId);
		}
		if(database != null && dialogueId != null) {
			database.setActiveDialogue(dialogueId);
		}
		// Reset on every resume and pause.
		openDialogueIds = new ArrayList<>();
		try {
			ChatUtils.activeDialogueId = dialogueId;
			com.flurry.android.FlurryAgent.logEvent("Conversation_DidAppear");
			com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "Conversation_DidAppear", null);
			resumed = true;
			ChatUtils.currentScreen = "chat";
			ChatUtils.inChat = true;
			if(currentUser == null) {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				checkEula();
				if(dialogueId != null) {
					if(!firstLoad) {
						startLoadTask();
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Back first collapses an expanded photo, then closes the popup, and only then leaves: it
	 * closes the dialogue in the database, resets its unread count off the UI thread, recomputes
	 * the user's unread total and finishes through leaveConversation.
	 */
	@Override
	public void onBackPressed() {
		if(photoExpanded) {
			hideExpandedPhoto();
		} else if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			super.onBackPressed();
			if(dialogueId != null && database != null) {
				database.closeDialogue(dialogueId);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						database.resetUnread(dialogueId);
					}
				});
				t.start();
			}
			try {
				if (currentUser == null) {
					currentUser = ChatUtils.getCurrentUser(getApplicationContext());
				}
				String userId = currentUser.getObjectId();
				if (userId != null) {
					database.updateUnreadTotal(userId);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			leaveConversation();
		}
	}

	/**
	 * Clears the in-chat state, saves app state, sets resumed to false so pending renders stop,
	 * and cancels the load task.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SessionHelper.reset();
		ChatUtils.currentScreen = "none";
		ChatUtils.inChat = false;
		openDialogueIds = new ArrayList<>();
		AppUtils.saveState(this);
		resumed = false;
		if(loadTask != null) {
			loadTask.cancel(true);
		}
	}

	/**
	 * Clears this dialogue's cache and stored notifications before finishing the activity.
	 */
	public void leaveConversation() {
		if(dialogueId != null) {
			ChatUtils.clearDialogueCache(dialogueId);
			database.clearNotifications(dialogueId);
		}
		finish();
	}

	/**
	 * Resumes the setup that onCreate put off until a user was loaded.
	 */
	@Override
	public void onUserLoaded(ParseUser result) {
		currentUser = result;
		loadIntentExtras();
	}
}
