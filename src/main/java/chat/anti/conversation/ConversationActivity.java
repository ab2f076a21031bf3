/*
 * Runs one chat screen (private, group or public) that shows messages and sends text, stickers,
 * photos and videos. Messages reach the screen in two steps. First, reloadMessages reads the local
 * database and onMessagesLoaded merges, sorts and trims the batch into messages; on the first load
 * only, it also starts a server fetch. Then startMessageRefresh hands the list to showMessages,
 * which updates matched rows, adds new ones or rebuilds the MessageAdapter. Sending runs
 * sendTypedMessage, sendMessageWithMedia, sendTextMessage and uploadMediaAndSend, which draws a
 * pending row at once and then saves it, or creates the chat through sendMessageToCloud. The flags
 * resumed, messagesLoaded, fetchDone and forceRecreate tie these paths together with the messages
 * list, and loadIntentExtras must run only after currentUser is set.
 */
package chat.anti.conversation;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Size;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.provider.FontRequest;
import androidx.emoji.text.EmojiCompat;
import androidx.emoji.text.FontRequestEmojiCompatConfig;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.activities.AntiCoinStore;
import chat.anti.activities.BanActivity;
import chat.anti.activities.BaseDesignActivity;
import chat.anti.activities.CameraViewActivity;
import chat.anti.activities.GroupInfoActivity;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MediaView;
import chat.anti.activities.ProfileView;
import chat.anti.activities.SuperPowersActivity;
import chat.anti.activities.UsersActivity;
import chat.anti.adapters.MessageAdapter;
import chat.anti.adapters.StickerAdapter;
import chat.anti.adapters.StickerSetsAdapter;
import chat.anti.asynctasks.AsyncMessageFetcherFromDB;
import chat.anti.asynctasks.POtoSMParser;
import chat.anti.conversation.delegates.ScrollObserver;
import chat.anti.conversation.model.DialogType;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.AsyncMethodsKt;
import chat.anti.helpers.AvatarCacheKt;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.BlockHelperKt;
import chat.anti.helpers.CameraPhotoRoationFixerKt;
import chat.anti.helpers.CaptchaHelper;
import chat.anti.helpers.ChatHeadHelper;
import chat.anti.helpers.CommandsList;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.HereNowHelper;
import chat.anti.helpers.JavaCoroutinesHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.MediaSourceWatermarkSetter;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.RetentionNotificationHelper;
import chat.anti.helpers.ScreenshotHelper;
import chat.anti.helpers.StickerHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.VideoUtils;
import chat.anti.helpers.abtest.GalleryPhotoTest;
import chat.anti.helpers.abtest.GalleryTestIteration;
import chat.anti.helpers.mates.MatesHelper;
import chat.anti.helpers.menudialogue.ChatDeletionMenuAlertDialog;
import chat.anti.helpers.menudialogue.CompliantReasonsMenuAlertDialog;
import chat.anti.helpers.video.FilePathUtils;
import chat.anti.helpers.video.VideoCompressorWrapper;
import chat.anti.helpers.video.VideoInfo;
import chat.anti.helpers.video.VideoUtilsKt;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.messagebus.AntiMessageBus;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.AvailableStickersObject;
import chat.anti.objects.DialogueSubType;
import chat.anti.objects.ExistingMessagesUpdateOutput;
import chat.anti.objects.LastBanInfo;
import chat.anti.objects.Message;
import chat.anti.objects.NewMessagesObject;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.objects.Sticker;
import chat.anti.repositories.PrefsRepository;
import chat.anti.usecases.FetchHistoryFromV2UseCase;
import chat.anti.usecases.RequestEULA;
import chat.anti.usecases.TranslateUseCase;
import chat.anti.views.AutoGridView;
import chat.anti.views.ChatRatingDialogue;
import chat.anti.views.DialogueLoading;
import chat.anti.views.ImageViewDialogue;
import chat.anti.views.PurchaseDialogue;
import chat.anti.views.RateAppBottomSheetDialog;

import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class ConversationActivity extends BaseDesignActivity implements UserCallback, ConversationActivityUtils
	{
    /**
     * Replaced with a fresh empty list in onPause and onResume; nothing else in this class reads
     * or fills it.
     */
    public static List pendingMessages = new ArrayList<>();

    /**
     * Set in onCreate, and again by registerUpdateReceiver for an existing dialogue.
     * onMessagesLoaded clears it the first time a local load finishes and starts the server fetch
     * from there. onResume skips its own reloadMessages while it is still set, so the first resume
     * does not load twice.
     */
    private boolean needsInitialFetch;
    private boolean normalContact;
    /**
     * Copied from normalContact in loadIntentExtras; it is handed to every MessageAdapter and
     * makes openProfile do nothing.
     */
    private boolean contactMode;
    /**
     * The most recent local fetch started by reloadMessages; onPause cancels it so a paused screen
     * is not updated by it.
     */
    AsyncMessageFetcherFromDB fetcher;
    private ScreenshotHelper screenshotHelper;
    private ContentObserver screenshotObserver;
    private String founderId;
    private String guestId;
    /**
     * The other participant of a private chat. loadIntentExtras derives it from guestId and
     * founderId unless the chat came from a contact, and a successful first send through
     * sendMessageToCloud replaces it with the server's "receiver".
     */
    private String otherUserId;
    private boolean isPublic;
    private boolean isPrivate;
    /**
     * Loaded once in onCreate from the raw "gift" bitmap; setupGiftButton shows it on the send
     * button while the input is empty.
     */
    private Bitmap giftBitmap;
    private boolean isAdmin;
    private boolean fromNotification;
    /**
     * Time of the last typed send in milliseconds; sendTypedMessage ignores another send within
     * 1000 ms of it.
     */
    private long lastSendTime;
    private LinearLayout privateBanner;
    private Button acceptButton, blockButton;
    private FrameLayout scrollButtonContainer;
    /**
     * Filled by findLastMessageIds just before openProfile builds its intent; each field keeps its
     * old value when no matching message is found.
     */
    private String lastPhotoId, lastMessageId;
    protected EditText messageInput;
    protected ImageView sendButton;
    protected ImageView attachButton;
    /**
     * The activity's copy of the conversation, kept oldest first by onMessagesLoaded. Sends append
     * to it, removals and masks edit it, and each refresh hands it to showMessages.
     */
    protected List messages;
    protected ImageView actionButton;
    /**
     * From the "load_data" extra; applyDialogueState uses it with isPrivate to show the founder's
     * name to a user who is not the founder.
     */
    boolean loadData;
    protected ListView messageList;
    protected SwipeRefreshLayout refreshLayout;
    private ParseUser currentUser;
    private boolean fromContact;
    private String guestName;
    private String contactName;
    /**
     * Null until known. sendTextMessage sets it to the placeholder "freshDialogue" while a new
     * chat's first message is in flight, and the CONV_SET_ID broadcast or the sendMessage reply
     * then replaces it with the server id.
     */
    private String dialogueId;
    private String selectedStickerSet;
    private String username;
    private String founderName;
    private TextView joinRequestButton;
    private boolean newGroupChat;
    private TextView titleView;
    private DBHelper dbHelper;
    private ImageView overlayImage;
    private String chatTitle;
    ImageView headerIcon;
    /**
     * While true, sendTextMessage switches to the placeholder id and uploadMediaAndSend routes the
     * message to sendMessageToCloud instead of saveMessage. loadIntentExtras reads it from
     * "temp_dialogue"; applyDialogueState then clears it, as does a successful sendMessageToCloud.
     */
    private boolean tempDialogue;
    private IAPResponse iapResponse;
    /**
     * Set true in loadIntentExtras. When the first local load finishes, onMessagesLoaded resets it
     * to !tempDialogue and starts the server fetch only when it is true.
     */
    private boolean loaded;
    private GalleryPhotoTest galleryTest;
    private boolean fromTopChats;
    /**
     * Progress dialog for video compression; onVideoCompressProgress shows it on every progress
     * report and dismisses it when the output is ready.
     */
    private DialogueLoading loadingDialog;
    /**
     * Set once in onCreate; showRefreshing shows the spinner only while it is set.
     */
    private boolean refreshPending;
    private int avatarId;
    /**
     * True from onCreate or onResume until onPause. While it is false, showMessages draws nothing,
     * onMessagesLoaded stops before merging and maybeLoadMessages starts no load.
     */
    private boolean resumed;
    ConversationViewModel viewModel;
    /**
     * Whether the scroll-to-latest bar is on screen; showBottomBar and hideBottomBar keep it in
     * step with the view.
     */
    private boolean bottomBarVisible = false;
    /**
     * messagesLoaded is set by a local load and fetchDone when a server fetch ends. showMessages
     * and onMessagesLoaded stop the spinner only once both are true.
     */
    private boolean messagesLoaded = false;
    private boolean fetchDone = false;
    /**
     * Taken from every CONV_UPDATE broadcast. While it is set, onMessagesLoaded replaces the list
     * instead of merging into it and showMessages rebuilds the adapter, clearing the flag there.
     */
    boolean forceRecreate = false;
    /**
     * Set when a group member taps the leave button; onBackPressed then calls exitPrivateChat
     * instead of closing, and a successful exit clears it.
     */
    boolean exitPrivate = false;
    /**
     * Bound to this activity's lifecycle in onCreate and cancelled in onDestroy; video compression
     * and the v2 history fetch run in its scope.
     */
    JavaCoroutinesHelper coroutines = new JavaCoroutinesHelper();

    /**
     * Receives the three in-app actions registered in registerUpdateReceiver. CONV_UPDATE takes
     * forceRecreate from every broadcast, even one for another dialogue, but reloads only for this
     * dialogue or an empty id; an absent id reloads nothing. CONV_SET_ID and BAN_SCREEN are
     * handled below. Any exception is printed and dropped.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action){
                    case "chat.anti.CONV_UPDATE":
                        String dialogueId = intent.getStringExtra("dialogueId");
                        forceRecreate = intent.getBooleanExtra("forceRecreate", false);
                        if (dialogueId != null){
                            if (ConversationActivity.this.dialogueId.equals(dialogueId) || dialogueId.equals("")){
                                reloadMessages();
                            }
                        }
                        break;
                    case "chat.anti.CONV_SET_ID":
                        String dIdFromNotification = intent.getStringExtra("dialogueId");
                        // Only a chat with no id, or with the "freshDialogue" placeholder, adopts
                        // the id, so a chat that already has its real id never moves to another
                        // dialogue. It then subscribes to the new id's channel and presence.
                        if (ConversationActivity.this.dialogueId == null || ConversationActivity.this.dialogueId.equals("freshDialogue")){
                            ConversationActivity.this.dialogueId = dIdFromNotification;
                            viewModel.setDialogueId(dIdFromNotification);
                            PubNubHelper.subscribe(ConversationActivity.this.dialogueId);
                            HereNowHelper.start(ConversationActivity.this.dialogueId);
                        }
                        break;
                    case "chat.anti.BAN_SCREEN":
                        Intent i = new Intent(ConversationActivity.this, BanActivity.class);
                        startActivity(i);
                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Cleared in loadIntentExtras when this user founded a private chat with acceptRandoms 0.
     * onMessagesLoaded sets it again once the other user has a recent message; until then it shows
     * the waiting dialog once, tracked by warningShown.
     */
    private boolean sendEnabled = true;
    private boolean warningShown = false;
    /**
     * Set by onBanned. While it is set, sendTextMessage stops after its captcha counting;
     * resetInputState clears it.
     */
    private boolean sendLocked = false;
    /**
     * Private chats start with it false through setupBlockClick, and restoreSendButton sets it
     * true. onMessageClicked opens photos and videos only while it is true.
     */
    public boolean mediaEnabled = true;
    /**
     * Only ever set to true, by detectCameras; showVideoChooser hides the camera choice whose flag
     * is still false.
     */
    private boolean hasFrontCameraFlag = false;
    private boolean hasBackCameraFlag = false;
    /**
     * From the "secret" extra. It turns on text and media encryption with the dialogue id, the
     * FLAG_SECURE window flag and batch decryption in onMessagesLoaded, and it allows video in
     * group chats.
     */
    private boolean secretChatFlag = false;
    /**
     * Sends counted in the current five-minute window, and the window's start time in milliseconds
     * (0 when no window is open); see sendTextMessage.
     */
    private int sendCount = 0;
    private long sendWindowStart = 0L;
    /**
     * True when the dialogue is in this user's moderated list, or after checkCanIBan finishes; it
     * unlocks the ban and delete items of the context menu.
     */
    private boolean isMember = false;
    /**
     * Keeps loadSecretKeyIfNeeded to one remote check per screen.
     */
    private boolean remoteCheckStarted = false;
    /**
     * The stickers the grid shows now, in grid order, so a click position indexes straight into
     * it.
     */
    private List stickerList = new ArrayList<>();
    /**
     * Whether the set on screen may be sent; when false, a sticker tap opens the purchase dialog.
     * A failed first send also resets it.
     */
    private boolean stickerFreeOrOwned = false;
    /**
     * From the "ignoreFlood" extra; shouldBlockFlood returns false at once when it is set.
     */
    private boolean ignoreFlood = false;
    /**
     * Whether the list should follow new rows to the bottom. The scroll observer callbacks and
     * scrollToLatest set it, and refreshMessages passes it on as the scroll flag.
     */
    private boolean autoScroll = true;

    /**
     * A tap on a text bubble (isMedia false) opens the context menu; a tap on media goes to
     * onMessageClicked.
     */
    private final MessageAdapter.ClickHandler clickHandler = new MessageAdapter.ClickHandler() {
        @Override
        public void onBubbleClick(View view, int position, boolean isMedia) {
            if (!isMedia) {
                ConversationActivity.this.openContextMenu(view);
            } else {
                onMessageClicked(position);
            }
        }

        @Override
        public void onRowClick(int position) {
            hideSoftKeyboard();
        }
    };

    /**
     * Given to every adapter built in createAdapter; each call tells the view model that chatting
     * has started.
     */
    private final MessageAdapter.OnInflateCallback inflateCallback = new MessageAdapter.OnInflateCallback() {
        @Override
        public void onInflated() {
            viewModel.markChattingStarted();
        }
    };

    /**
     * True only for a non-null list holding the exact string "h9"; isSpamming uses it to end its
     * scan at such a sender.
     */
    private static boolean hasMarkerH9(List accessories) {
        return accessories != null ? accessories.contains("h9") : false;
    }

    /**
     * Sends the first message of a chat that does not exist on the server yet, through the
     * "sendMessage" cloud function, with photo or video bytes Base64-encoded under "mediaData". It
     * runs on uploadMediaAndSend's worker thread. On success the reply carries the new dialogue
     * and receiver, which this activity adopts before parsing the reply.
     */
    private void sendMessageToCloud(final String messageText, final String recipientName, final String recipientId, final String dummyId, String photoHex) {
        final Map params = new HashMap<>();
        params.put("dialogueId", this.dialogueId);
        params.put("message", messageText);
        if (photoHex != null) {
            params.put("mediaData", photoHex);
        }
        params.put("otherName", recipientName);
        params.put("otherProfileName", this.guestName);
        params.put("otherObject", recipientId);
        // The app version code goes as a string under "v", and the build flavour under
        // "androidFlavor".
        params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
        params.put("androidFlavor", Utils.getAndroidFlavor());
        // When the dialogue id, text, recipient name, guest name or recipient id is null, no
        // request is made and the callback below does not run.
        if (this.dialogueId != null && messageText != null && recipientName != null && this.guestName != null && recipientId != null) {
            ParseCloud.callFunctionInBackground("sendMessage", params, new FunctionCallback<ParseObject>() {
                public void done(ParseObject o, ParseException sendMessageException) {
                    if (sendMessageException == null) {
                        // Only the first message of a new chat carries the new dialogue; later
                        // replies skip this block because tempDialogue is cleared below.
                        if (tempDialogue) {
                            String newDialogueId = o.getString("dialogue");
                            otherUserId = o.getString("receiver");
                            Date createdAt = o.getCreatedAt();
                            dialogueId = newDialogueId;
                            viewModel.setDialogueId(newDialogueId);
                            // A helper that reports inactive is rebuilt for the new id and the
                            // observer is registered again, so a chat that opened without an id
                            // gets screenshot events from now on.
                            if (screenshotHelper.isInactive() && dialogueId != null) {
                                screenshotHelper = new ScreenshotHelper(dialogueId);
                                registerScreenshotObserver();
                            }

                            Utils.broadcastDialogueId(dialogueId, ConversationActivity.this);
                            // Saves a local record of the new dialogue, marked active, synced and
                            // with no unread messages; chats started from a contact also get the
                            // username.
                            SDialogue mNewDialogue = new SDialogue(dialogueId, currentUser.getObjectId(), otherUserId, messageText, guestName, false, true, createdAt, founderName, createdAt, 1L, 0);
                            if (fromContact) {
                                mNewDialogue.setUsername(username);
                            }

                            mNewDialogue.setActive(1);
                            mNewDialogue.setUnreadCount(0);
                            mNewDialogue.setSynced(1);
                            dbHelper.saveDialogue(mNewDialogue, currentUser.getObjectId());
                            // With both flags cleared, later messages go through saveMessage under
                            // the real dialogue id.
                            tempDialogue = false;
                            fromContact = false;
                        }

                        // updateExistingMessages matches rows by temp id, so the dummy id lets the
                        // server copy take over the pending local row instead of adding a second
                        // one.
                        o.put("dummyId", dummyId);
                        if (currentUser != null) {
                            try {
                                // Entries 0, 2 and 4 of the user's list fill three slots that
                                // default to "none"; for example [a, b, c, d, e, f] becomes [a, c,
                                // e]. A list shorter than five entries, or no list, throws here,
                                // and the message is parsed without accessories.
                                List accessories = currentUser.getList("accesories");
                                List accs2Send = new ArrayList<>();
                                accs2Send.add("none");
                                accs2Send.add("none");
                                accs2Send.add("none");
                                accs2Send.set(0, (String) accessories.get(0));
                                accs2Send.set(1, (String) accessories.get(2));
                                accs2Send.set(2, (String) accessories.get(4));
                                o.put("accesories", accs2Send);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The single reply is parsed with this activity passed in, the same way
                        // saveMessageRecord handles a saved message.
                        List toSend = new ArrayList<>();
                        toSend.add(o);
                        (new POtoSMParser(toSend, dialogueId, false, ConversationActivity.this, null)).execute();
                    } else {
                        // On failure every pending row is removed from the database and from
                        // messages, the list is redrawn scrolled to the end and the error is
                        // handled; the sticker state goes back to not sendable.
                        stickerFreeOrOwned = false;
                        dbHelper.removePendingMessages();
                        messages = Utils.removeUnsentMessages(messages);
                        viewModel.setMessages(messages);
                        startMessageRefresh(messages, true);
                        Utils.handleParseError(sendMessageException, ConversationActivity.this);
                    }
                    // Re-enabled on both outcomes, after sendTextMessage disabled it for the
                    // new-chat send.
                    sendButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Looks only at conversations shorter than 10 messages: true when a message from someone else
     * contains "premium support" in any letter case. For example, 9 messages with one incoming
     * "Premium Support here" give true, while 10 messages give false without any scan.
     */
    private static boolean hasPremiumSupportMessage(List messages, String myID) {
        boolean toReturn = false;
        if (messages.size() < 10) {
            Iterator it = messages.iterator();

            while(it.hasNext() && !toReturn) {
                Message message = (Message)it.next();
                String messageText = message.getText();
                String senderID = message.getSenderId();
                boolean fromMe = senderID != null && senderID.equals(myID);
                boolean premiumSupportMessage = messageText.toLowerCase().contains("premium support");
                if (!fromMe && premiumSupportMessage) {
                    toReturn = true;
                }
            }
        }

        return toReturn;
    }

    /**
     * Draws the other user's avatar over the header in private chats. The avatar number from the
     * other user's latest loaded message is used when it is non-zero, with accessories from the
     * stored profile. Otherwise the profile is fetched and drawn from its callback.
     */
    private void refreshHeaderAvatar(){
        if (!isPrivate) {
            return;
        }

        final SProfile otherProfile = dbHelper.getProfile(otherUserId);
        Integer remoteAvatar = ExtensionsKt.findLastMessageByUser(messages, otherUserId);
        if (remoteAvatar != null && remoteAvatar.intValue() != 0) {
            showAvatarOverlay(remoteAvatar, otherProfile);
            return;
        }

        // no avatar among the loaded messages: fetch the profile
        CustomCallback callback = new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                SProfile profile = (SProfile) result;
                showAvatarOverlay(profile.getAvatar(), profile);
            }
        };
        Utils.fetchUserProfile(otherUserId, this, callback, false);
    }

    private boolean isSingleHashtagMessage(List messages) {
        // True only for a list of exactly one message whose text starts with "#".
        return messages.size() == 1 && ((Message)messages.get(0)).getText().startsWith("#");
    }

    /**
     * A non-null remoteAvatar wins over the profile's own avatar number. The bitmap is built at
     * 0.2 scale on the calling thread, and only the view update is posted to the UI thread.
     */
    private void showAvatarOverlay(final Integer remoteAvatar, final SProfile otherProfile) {
        Bitmap avatarBitmap = remoteAvatar != null
                ? AccessoryUtilsKt.buildAvatarBitmap(remoteAvatar.intValue(), otherProfile.getAccessories(), this, 0.2F, 0, null)
                : AccessoryUtilsKt.buildAvatarBitmap(otherProfile.getAvatar(), otherProfile.getAccessories(), this, 0.2F, 0, null);

        runOnUiThread(() -> showOverlayImage(avatarBitmap));
    }

    private void requestJoinApproval() {
        // The result arrives in onJoinResult.
        this.viewModel.joinGroupChat(b -> onJoinResult(b));
    }

    /**
     * Sets the header title: the contact name for plain contacts, otherwise the name
     * Utils.placeholderIfEmpty picks from founder, guest and privacy data. A null title becomes
     * empty. A title equal to the user's own profile name (null treated as empty) is shown blank,
     * so a chat named after yourself shows no title. The new design also mirrors the title into
     * titleView.
     */
    private void updateTitle() {
        String title;
        if (normalContact) {
            title = this.contactName;
        } else {
            title = Utils.placeholderIfEmpty(founderId, founderName, isPrivate, guestName, currentUser.getObjectId());
        }
        // chatTitle keeps the title before it is hidden; showChatRating, trimMessageList and the
        // info screens read it.
        chatTitle = title;
        String shownTitle = "";
        if (title == null) {
            title = "";
        }
        if (currentUser != null) {
            String currentUserName = currentUser.getString("profileName");
            if (!title.equals(currentUserName == null ? "" : currentUserName)) {
                shownTitle = title;
            }
        } else {
            shownTitle = title;
        }

        SpannableString s = Utils.toSpannableWithSpace(shownTitle);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(s);
        }

        if (ExtensionsKt.isNewDesignEnabled()) {
            titleView.setText(s);
        }
    }

    /**
     * Nothing to do when the EULA is accepted; the Kotlin callback only needs a Unit.
     */
    private static Unit onEulaAccepted() {
        return Unit.INSTANCE;
    }

    /**
     * dismissRatePrompt gets false for later and true for rate.
     */
    private void showRateAppDialog() {
        RateAppBottomSheetDialog dialog = new RateAppBottomSheetDialog(this, new RateAppBottomSheetDialog.OnClickListener() {
            public void onLaterClicked() {
                ConversationActivity.this.viewModel.dismissRatePrompt(false);
            }

            // The rating is recorded before the store page opens through an ACTION_VIEW intent.
            public void onRateClicked() {
                ConversationActivity.this.viewModel.dismissRatePrompt(true);
                String url = Utils.getPlayStoreUrl(ConversationActivity.this);
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                ConversationActivity.this.startActivity(intent);
            }
        });
        dialog.show();
    }

    private Unit onEulaRejected() {
        Utils.logOutAndRestart(this);
        return Unit.INSTANCE;
    }

    /**
     * Splits the waiting-approval text around the literal [[[USERNAME]]] marker and puts the
     * chat's name between the two pieces; for example "Wait for [[[USERNAME]]] to reply" becomes
     * "Wait for " + name + " to reply". Concatenation turns the spannable name into plain text. A
     * text without the marker leaves one piece, indexing the second throws, and the catch shows no
     * dialog.
     */
    private void showWarningDialog() {
        try {
            String warn = this.getString(R.string.WAITING_APPROVAL_TXT);
            String[] warnings = warn.split("\\[\\[\\[USERNAME\\]\\]\\]");
            CharSequence username = Utils.toSpannableWithSpace(Utils.placeholderIfEmpty(this.founderId, this.founderName, this.isPrivate, this.guestName, this.currentUser.getObjectId()));
            warn = warnings[0] + username + warnings[1];
            String title = this.getString(R.string.WAITING_APPROVAL);
            AlertDialog dialog = (new AlertDialog.Builder(this)).create();
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(title);
            dialog.setMessage(warn);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step of the merge in showMessages: adds the fetched messages that
     * updateExistingMessages did not match, growing its ids and tempIds so one batch cannot add a
     * message twice. It returns the number of rows added and the earlier of the newest existing
     * time and the oldest added time. For example, existing newest 5000 with added 4000 and 6000
     * gives 4000; only 6000 added gives 5000.
     */
    private NewMessagesAddingOutput addNewMessages(List fetchedMessages, MessageAdapter adapter, ExistingMessagesUpdateOutput input) {
        List ids = input.getIds();
        List tempIds = input.getTempIds();
        long adminMsgTime = input.getAdminMessageTime();
        long existingMsgsToTime = input.getLatestTime();
        int addedCount = 0;

        for (Message message : (List<Message>) fetchedMessages) {
            String objectId = message.getMessageId();
            String tempId = message.getDummyId();
            long messageSendTime = message.getCreatedAt().getTime();
            boolean isAdmin = message.isAdmin();
            String senderId = message.getSenderId();
            // Messages from this fixed sender id count as admin messages, as in
            // updateExistingMessages.
            if (senderId != null && senderId.equals("sDQnEsu6TC")) {
                isAdmin = true;
            }

            // admin messages sent within 3 seconds of the known admin message are skipped
            long timeDiff = messageSendTime - adminMsgTime;
            // The time window applies only in private chats and keeps both edges: a difference of
            // exactly 3000 ms is not skipped. A null server id always passes this test and is
            // judged by its temp id below.
            if ((!isPrivate || !isAdmin || timeDiff <= -3000L || timeDiff >= 3000L) && (!ids.contains(objectId) || objectId == null)) {
                // With a server id, a message is added when it has no temp id or when its temp id
                // is new; a known temp id means the pending row was already updated in place.
                if (objectId != null && tempId == null || objectId != null && tempId != null && !ids.contains(tempId)) {
                    adapter.add(message);
                    if (messageSendTime < existingMsgsToTime) {
                        existingMsgsToTime = messageSendTime;
                    }

                    ids.add(objectId);
                    if (tempId != null) {
                        ids.add(tempId);
                    }
                } else {
                    // Without a server id the message is a pending one: it is added only when its
                    // temp id is in neither list, and it is then recorded in both.
                    if (tempId == null || ids.contains(tempId) || tempIds.contains(tempId)) {
                        continue;
                    }
                    adapter.add(message);
                    if (messageSendTime < existingMsgsToTime) {
                        existingMsgsToTime = messageSendTime;
                    }

                    ids.add(tempId);
                    tempIds.add(tempId);
                    if (objectId != null) {
                        ids.add(objectId);
                    }
                }
                // Counted only after a row was actually added; the continue above skips this line.
                ++addedCount;
            }
        }

        return new NewMessagesAddingOutput(addedCount, existingMsgsToTime);
    }

    /**
     * Callback of the plain scroll observer: leaving the bottom stops following new rows.
     */
    private Unit clearAutoScroll() {
        this.autoScroll = false;
        return null;
    }

    private void showChatRating() {
        // The chosen rating goes straight to the view model.
        ChatRatingDialogue dialog = new ChatRatingDialogue(this, this.chatTitle, this.isPrivate, new ChatRatingDialogue.OnRatingSelectedListener() {
            public void onRatingSelected(int selectedRating) {
                ConversationActivity.this.viewModel.onRatingSelected(selectedRating);
            }
        });
        dialog.show();
    }

    /**
     * Registers the broadcast receiver. Once both the dialogue id and the user are known, it
     * subscribes to the dialogue channel for group and public chats, starts presence through
     * HereNowHelper and subscribes to the user's own channel. For an existing dialogue it then
     * starts a local load; the server fetch follows from onMessagesLoaded.
     */
    private void registerUpdateReceiver(){
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("chat.anti.CONV_UPDATE");
            filter.addAction("chat.anti.CONV_SET_ID");
            filter.addAction("chat.anti.BAN_SCREEN");
            // Only this app can deliver these actions.
            ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch(Exception e){
            e.printStackTrace();
        }

        if (dialogueId != null && this.currentUser != null) {
            if (!isPrivate) {
                PubNubHelper.subscribe(dialogueId);
            }

            // Private chats subscribe to the dialogue channel only when the other user is this
            // fixed id.
            if (otherUserId != null && otherUserId.equals("ZY1Nl9w6MP")) {
                PubNubHelper.subscribe(dialogueId);
            }

            HereNowHelper.start(dialogueId);
            // The user's channel is pvtChannelId, or the object id when that is unset.
            String myNotificationChannel = currentUser.getString("pvtChannelId");
            PubNubHelper.subscribeToUserChannel(myNotificationChannel == null ? currentUser.getObjectId() : myNotificationChannel);
            if (!tempDialogue) {
                needsInitialFetch = true;
                maybeLoadMessages();
            }
        }
    }

    /**
     * Callback of the remote-config scroll observer at the end of a scroll. The bottom counts as
     * reached when the last visible row is the same object as the last entry of messages;
     * following then resumes. The scroll-to-latest bar hides if it was showing while following or
     * at the bottom.
     */
    private Unit onScrollEnd() {
        Message last = (Message)this.messageList.getItemAtPosition(this.messageList.getLastVisiblePosition());
        boolean isAtEnd = this.messages.get(this.messages.size() - 1) == last;

        if ((autoScroll || isAtEnd) && bottomBarVisible) {
            hideBottomBar();
        }

        if (isAtEnd) {
            autoScroll = true;
        }

        return null;
    }

    /**
     * With the remote flag androidEnableJoinRequest on and no request sent, the input is disabled
     * and prefilled with the join text, and the action button gives way to a join button.
     * Otherwise the normal input returns with an empty text. onJoinResult calls this with true
     * after a successful request.
     */
    private void setJoinRequestVisibility(boolean hasSendRequest) {
        if (ParseConfig.getCurrentConfig().getBoolean("androidEnableJoinRequest", false) && !hasSendRequest) {
            this.joinRequestButton.setVisibility(View.VISIBLE);
            this.actionButton.setVisibility(View.GONE);
            this.messageInput.setEnabled(false);
            this.messageInput.setText(R.string.join_request_text);
            this.joinRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestJoinApproval();
                }
            });
        } else {
            this.joinRequestButton.setVisibility(View.GONE);
            this.actionButton.setVisibility(View.VISIBLE);
            this.messageInput.setEnabled(true);
            this.messageInput.setText("");
        }
    }

    /**
     * Asks the "v1:message.share" cloud function for a share image. A "url" in the reply is shown
     * in an image dialog, and a "status" key shows the try-later message; a reply with both does
     * both. A failed call, a non-map reply or a parsing error shows the generic error. The
     * progress dialog is dismissed first in every case.
     */
    private void shareMessage(String messageId)
    {
        Utils.showNonCancelableProgressDialog(this);
        final Map params = new HashMap<>();
        params.put("messageId", messageId);
        params.put("v", Utils.getVersionCode(this));
        ParseCloud.callFunctionInBackground("v1:message.share", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException exception) {
                Utils.dismissProgressOnUi(ConversationActivity.this);
                if (exception == null && result instanceof Map) {
                    try {
                        Map resultMap = (Map)result;
                        if (resultMap.containsKey("url")) {
                            new ImageViewDialogue(ConversationActivity.this, (String) resultMap.get("url")).show();
                        }

                        if (resultMap.containsKey("status")) {
                            Utils.showStatusMessage(ConversationActivity.this, ConversationActivity.this.getString(R.string.ERROR_TRY_LATER), 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showStatusMessage(ConversationActivity.this, ConversationActivity.this.getString(R.string.error), 3);
                    }
                } else {
                    Utils.showStatusMessage(ConversationActivity.this, ConversationActivity.this.getString(R.string.error), 3);
                }
            }
        });
    }

    /**
     * Callback of the remote-config scroll observer when the user scrolls away from the bottom:
     * the scroll-to-latest bar appears if the list was following, and following stops.
     */
    private Unit onScrollBottom() {
        if (autoScroll && !bottomBarVisible) {
            showBottomBar();
        }
        autoScroll = false;
        return null;
    }

    private void showSoftKeyboard() {
        // toggleSoftInput shows the keyboard when hidden and hides it when already shown;
        // SHOW_FORCED keeps it up until it is hidden explicitly.
        try {
            ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers gallery, camera, gift and, where allowed, video. Cameras are detected first so the
     * video chooser knows which to offer. Private chats: the gift button opens the send-gift
     * screen and video is always offered. Group chats: it opens the member list and video appears
     * only in secret chats. Camera and video check the shared permission flags and ask with a
     * rationale when they are not granted. A layout that fails to inflate for lack of memory shows
     * no dialog.
     */
    private void showMediaChooser() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.mipmap.ic_launcher);
        detectCameras();
        LayoutInflater inflater = getLayoutInflater();
        View view = null;
        try {
            view = inflater.inflate(R.layout.pick_attachment_dialogue, null);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        if (view != null) {
            dialog.setView(view);
            ImageView galleryButton = view.findViewById(R.id.gallery);
            ImageView cameraButton = view.findViewById(R.id.camera);
            ImageView giftButton = view.findViewById(R.id.gifts);
            ImageView videoButton = view.findViewById(R.id.video);
            videoButton.setVisibility(View.GONE);
            boolean showVideo;
            if (isPrivate) {
                giftButton.setVisibility(View.VISIBLE);
                videoButton.setVisibility(View.VISIBLE);
                giftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        Utils.logBreadcrumb("gifts button clicked");
                        dialog.cancel();
                        SProfile profile = new SProfile();
                        profile.setProfileName(guestName);
                        profile.setObjectId(guestId);
                        Utils.openSendGift(isPrivate, dialogueId, otherUserId, ConversationActivity.this, "c_cam");
                    }
                });
                showVideo = true;
            } else {
                giftButton.setVisibility(View.VISIBLE);
                showVideo = secretChatFlag;
                giftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        Utils.logBreadcrumb("gifts group button clicked");
                        dialog.cancel();
                        Intent intent = new Intent(ConversationActivity.this, UsersActivity.class);
                        intent.putExtra("dialogueId", dialogueId);
                        intent.putExtra("chatname", guestName);
                        intent.putExtra("public", isPublic);
                        intent.putExtra("private", isPrivate);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                    }
                });
            }

            if (showVideo) {
                videoButton.setVisibility(View.VISIBLE);
                videoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        dialog.cancel();
                        if (Utils.videoPermissionGranted) {
                            showVideoChooser();
                        } else {
                            requestMediaPermissionOrShow(MediaPermissionRequest.Video);
                        }
                    }
                });
            }

            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    Utils.logBreadcrumb("gallery button clicked");
                    dialog.cancel();
                    openGallery();
                }
            });
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    dialog.cancel();
                    if (Utils.photoPermissionGranted) {
                        openCamera();
                    } else {
                        requestMediaPermissionOrShow(MediaPermissionRequest.Photo);
                    }
                }
            });

            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback of the plain scroll observer: reaching the bottom turns following back on.
     */
    private Unit setAutoScrollTrue() {
        this.autoScroll = true;
        return null;
    }

    /**
     * The change is posted to the layout's message queue, so it runs after the current layout
     * pass.
     */
    private void showRefreshing() {
        if (refreshPending) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Masks, in place, every message whose sender and text both match exactly, and returns the
     * same list; used after a complaint from the profile screen.
     */
    private List markMessagesComplained(List messages, String userId, String msgText) {
        Iterator it = messages.iterator();

        while(it.hasNext()) {
            Message message = (Message)it.next();
            String exUserId = message.getSenderId();
            String exMsgText = message.getText();
            if (exUserId.equals(userId) && exMsgText.equals(msgText)) {
                message.setText("*****");
            }
        }

        return messages;
    }

    /**
     * Compression progress callback. While no output path is given it shows the percent and the
     * duration in whole seconds; for example progress 42.5 and 12500 ms show "42.5% (12)". Once
     * the output path arrives it closes the dialog and loads the file, deleting it after reading
     * because it is the temporary cache copy.
     */
    private Unit onVideoCompressProgress(String output, Float progress, Long duration) {
        loadingDialog.show();
        if (output == null) {
            loadingDialog.setMessage(progress + "% (" + duration / 1000L + ")");
            return null;
        }
        loadingDialog.dismiss();
        loadVideoFile(output, true);
        return null;
    }

    /**
     * Shown by openGallery when the gallery test does not allow the gallery; the open button
     * starts the super powers screen.
     */
    private void showSuperPowersPrompt() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(this.getString(R.string.super_powers_title));
        View view = this.getLayoutInflater().inflate(R.layout.dialog_super_powers, null);
        dialog.setView(view);
        Button openButton = (Button)view.findViewById(R.id.super_powers_open);
        Button cancelButton = (Button)view.findViewById(R.id.super_powers_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clicked) {
                dialog.cancel();
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clicked) {
                Intent intent = new Intent(ConversationActivity.this, SuperPowersActivity.class);
                ConversationActivity.this.startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Masks the text of the first adapter row with this server id as "*****" and keeps the row;
     * the list is redrawn even without a match. An exception, such as no adapter being set yet, is
     * printed.
     */
    private void markMessageDeleted(String messageId) {
        try {
            MessageAdapter messageAdapter = (MessageAdapter)this.messageList.getAdapter();
            int messageCount = messageAdapter.getCount();
            int index = 0;

            while(index < messageCount) {
                Message message = (Message)messageAdapter.getItem(index);
                if (message != null) {
                    String messageIdFromMessage = message.getMessageId();
                    if (messageIdFromMessage != null && messageIdFromMessage.equals(messageId)) {
                        message.setText("*****");
                        break;
                    }
                }

                ++index;
            }

            messageAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any compression failure shows the generic error message.
     */
    private Unit onCompressError(Throwable throwable) {
        Utils.showStatusMessage(this, this.getString(R.string.error), 3);
        return null;
    }

    /**
     * Slides the bar up from 200 px below over 300 ms; fillAfter keeps it at its final place after
     * the animation ends.
     */
    private void showBottomBar() {
        this.bottomBarVisible = true;
        this.scrollButtonContainer.setVisibility(View.VISIBLE);
        Animation slideUp = new TranslateAnimation(0.0F, 0.0F, 200.0F, 0.0F);
        slideUp.setDuration(300L);
        slideUp.setFillAfter(true);
        this.scrollButtonContainer.startAnimation(slideUp);
    }

    /**
     * Runs the fetch on a new thread, using the v2 history use case or the cloud function
     * depending on remote config. Either way, markFetchDone and stopRefreshing run when the fetch
     * ends.
     */
    private void loadMessagesByConfig() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (RemoteConfigManager.getInstance().isHistoryV2Enabled()) {
                    ConversationActivity.this.fetchHistoryV2();
                } else {
                    ConversationActivity.this.loadMessagesFromServer();
                }
            }
        })).start();
    }

    /**
     * The thumbnail may be null, in which case the preview image is hidden; accepting sends the
     * raw bytes as a "[video]" message.
     */
    private void confirmVideo(Bitmap thumbnail, final byte[] videoBytes) {
        showImageConfirmDialog(thumbnail, new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                sendMessageWithMedia("[video]", null, videoBytes);
            }
        });
    }

    /**
     * Builds the full-screen sticker picker. The tab strip lists the set names the IAP data marks
     * as purchased, free or available. At first the first set decides whether stickers can be
     * sent, and the grid starts with the first item group. Picking a tab swaps the grid; tapping a
     * sticker sends "[sticker=name]" or opens the purchase dialog. If iapResponse has not arrived
     * yet, the call throws inside the try and no picker appears.
     */
    private void showStickerDialog() {
        try {
            final AlertDialog dialog = (new AlertDialog.Builder(this)).create();
            View view = this.getLayoutInflater().inflate(R.layout.sticker_picker, null);
            dialog.setView(view);
            final AutoGridView stickerView = view.findViewById(R.id.sticker_grid);
            final RecyclerView scrollView = view.findViewById(R.id.sticker_sets);
            final List freeStickers = StickerHelper.getFreeStickers(this);
            stickerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                    dialog.cancel();
                    if (stickerFreeOrOwned) {
                        String stickerText = "[sticker=" + ((Sticker) stickerList.get(position)).getName() + "]";
                        sendMessageWithMedia(stickerText, null, null);
                    } else {
                        showStickerPurchaseDialog();
                    }
                }
            });
            scrollView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            List output = new ArrayList<>();
            output.addAll(iapResponse.getStickers().getPurchasedFreeAvailableSetNames());
            if (output.size() > 0) {
                stickerFreeOrOwned = iapResponse.getStickers().isStickerSetFree((String) output.get(0)) ||
                        iapResponse.getStickers().isStickerSetPurchased((String) output.get(0));
            }

            this.stickerList = toStickerList(iapResponse.getStickers().getItems()[0].getItems());
            stickerView.setAdapter(new StickerAdapter(this, stickerList, 0.25F));
            final StickerSetsAdapter tabsAdapter = new StickerSetsAdapter(this, output);
            // The first tab becomes the selected set unless one was chosen earlier, so
            // showStickerPurchaseDialog always has a set to price.
            if (this.selectedStickerSet == null && tabsAdapter.getItemCount() > 0) {
                this.selectedStickerSet = tabsAdapter.getSetName(0);
            }

            tabsAdapter.setItemClickListener(new StickerSetsAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    String setName = tabsAdapter.getSetName(position);
                    selectedStickerSet = setName;
                    List items;
                    // The local free set is always sendable and needs no IAP data.
                    if (setName.equals("free_stickers")) {
                        items = freeStickers;
                        stickerFreeOrOwned = true;
                    } else {
                        // Other sets are read from the cached IAP data and are sendable when
                        // purchased or free; a set with no items leaves the grid as it was.
                        IAPResponse cachedResponse = IAPRepository.Companion.getFromCache(ConversationActivity.this);
                        List<String> setItems = cachedResponse.getStickers().getItemsByIdx(setName);
                        stickerFreeOrOwned = cachedResponse.getStickers().isStickerSetPurchased(setName) || cachedResponse.getStickers().isStickerSetFree(setName);
                        items = null;
                        if (setItems != null) {
                            items = new ArrayList<>();
                            for (String stickerKey : setItems) {
                                items.add(new Sticker(null, stickerKey, null));
                            }
                        }
                    }
                    if (items != null) {
                        // stickerList is replaced together with the adapter, so click positions
                        // keep pointing at the stickers on screen.
                        stickerList = new ArrayList<>(items);
                        StickerAdapter stickerAdapter = new StickerAdapter(ConversationActivity.this, items, 0.25F);
                        stickerView.setAdapter(stickerAdapter);
                    }
                }
            });
            scrollView.setAdapter(tabsAdapter);
            // Cancelling the picker frees the sticker bitmap cache; onDestroy does the same.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    StickerHelper.evictBitmapCache();
                }
            });
            // The window attributes are copied so that only width and height change, and they are
            // applied after show().
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the cameras with the legacy Camera API and stops once both a front and a back camera
     * are found; an error leaves the flags as they are.
     */
    private void detectCameras() {
        try {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                int facing = info.facing;
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasFrontCameraFlag = true;
                }
                if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    hasBackCameraFlag = true;
                }
                if (hasFrontCameraFlag && hasBackCameraFlag) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful join request hides the join button by passing true; a failure shows the
     * try-later toast.
     */
    private Unit onJoinResult(Boolean success) {
        if (success) {
            this.setJoinRequestVisibility(true);
        } else {
            Toast.makeText(this, R.string.ERROR_TRY_LATER, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Finds the price and count of the selected set among the sets StickerHelper lists as not
     * available, and opens the purchase dialog with them; the count goes in as the rating
     * argument. When the set is not found, both stay 0. Purchasing buys the first SKU through
     * purchaseSkus.
     */
    private void showStickerPurchaseDialog() {
        if (currentUser == null) {
            return;
        }
        int price = 0;
        int rating = 0;
        Iterator it = StickerHelper.availableStickers.iterator();
        while (it.hasNext()) {
            AvailableStickersObject object = (AvailableStickersObject) it.next();
            if (selectedStickerSet != null && selectedStickerSet.equals(object.getName()) && !object.isAvailable()) {
                price = object.getPrice();
                rating = object.getCount();
                break;
            }
        }

        new PurchaseDialogue(this, new String[]{selectedStickerSet}, rating, price, new PurchaseDialogue.PurchaseActions() {
            @Override
            public void onPurchase(String[] skus, String currency, int amount, AlertDialog dialogue) {
                purchaseSkus(skus[0], currency, amount, dialogue);
            }
        }).show();
    }

    /**
     * Runs at most once per screen, and only in group or public chats where the user is neither
     * admin nor known member. checkCanIBan's onSuccess removes the user from the dialogue's local
     * members, and onFinished marks the user as member both in isMember and in the stored
     * moderated list.
     */
    private void loadSecretKeyIfNeeded(){
        if (!isAdmin && !isMember && !isPrivate && !remoteCheckStarted) {
            remoteCheckStarted = true;
            KUtilsKt.checkCanIBan(dialogueId, this, new CustomCallback() {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);
                    if (currentUser != null) {
                        dbHelper.removeDialogueUser(dialogueId, currentUser.getObjectId());
                    }
                }

                @Override
                public void onFinished(Object result) {
                    isMember = true;
                    if (currentUser != null) {
                        KUtilsKt.markAsMember(dialogueId, currentUser.getObjectId(), ConversationActivity.this);
                    }
                }
            });
        }
    }

    /**
     * The session is cleared after the login screen starts, then this activity finishes.
     */
    private Unit redirectToLogin(){
        Intent goLogin = new Intent(this, LoginActivity.class);
        goLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(goLogin);
        Utils.clearSession();
        Utils.saveSession(null, null);
        this.finish();
        return null;
    }

	/**
	 * Launches the system camera to write a full-size photo to a new file. The URI is kept in the
	 * static Utils.imageUri because onActivityResult reads it back for request code 2. If the file
	 * cannot be created, building the URI throws and the catch shows the try-later message.
	 */
	private void openCamera()
	{
        Utils.imageUri = null;
        if (Camera.getNumberOfCameras() > 0) {
            try {
                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                // From Android Q a FileProvider content URI is handed to the camera; earlier
                // versions get a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Utils.imageUri = FileProvider.getUriForFile(this, this.getString(R.string.file_provider_authority), createCaptureFile(0));
                } else {
                    Utils.imageUri = Uri.fromFile(createCaptureFile(0));
                }

                cameraIntent.putExtra("output", Utils.imageUri);
                this.startActivityForResult(cameraIntent, 2);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showStatusMessage(this, this.getString(R.string.ERROR_TRY_LATER), 3);
            }
        } else {
            Utils.showStatusMessage(this, "no camera on device", 3);
        }
	}

    /**
     * Counts messages that are not photos ("[photo]" or "new photo" in any case): the user's own
     * in s_me, everyone else's in s_sys. It returns true as soon as another sender carries the
     * marker, or once both counts pass 1. For example, me, them, me, them gives true at the fourth
     * message, while three from me and one from them gives false.
     */
    private static boolean isSpamming(List messages, String myID) {
        boolean toReturn = false;
        int s_me = 0;
        int s_sys = 0;
        Iterator it = messages.iterator();

        while(it.hasNext() && !toReturn) {
            Message message = (Message)it.next();
            String senderID = message.getSenderId();
            String messageText = message.getText();
            boolean fromMe = senderID != null && senderID.equals(myID);
            boolean fromSys = hasMarkerH9(message.getAccessories());
            if (!messageText.equals("[photo]") && !messageText.toLowerCase().equals("new photo")) {
                if (fromMe) {
                    ++s_me;
                } else {
                    ++s_sys;
                    if (fromSys) {
                        toReturn = true;
                    }
                }
            }

            if (s_me > 1 && s_sys > 1) {
                toReturn = true;
            }
        }

        return toReturn;
    }

    /**
     * Any error from the view model's error flow is printed and closes the screen.
     */
    private Unit onViewModelError(Throwable e) {
        e.printStackTrace();
        finish();
        return null;
    }

    /**
     * Observes the device image store, including sub-URIs, through the application context. It
     * does so only for a private chat with an active helper and storage permission. onStop
     * unregisters it, and sendMessageToCloud registers again once a new chat gets its id. A helper
     * that returns no observer registers nothing.
     */
    private void registerScreenshotObserver() {
        Utils.refreshPermissions(MainApplication.getContext());
        // The remote flag androidEnableSSEvents counts as false when the config does not set it.
        boolean screenshotEventsEnabled = ParseConfig.getCurrentConfig().getBoolean("androidEnableSSEvents", false);
        if (this.screenshotHelper != null && !this.screenshotHelper.isInactive() && this.isPrivate && Utils.hasStoragePermission(this) && screenshotEventsEnabled) {
            this.screenshotObserver = this.screenshotHelper.createObserver();
            if (this.screenshotObserver == null) {
                return;
            }

            MainApplication.getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.screenshotObserver);
        }
    }

    /**
     * Besides tinting, this first registers the broadcast receiver and the live subscriptions, and
     * at the end puts the send button in gift mode; loadIntentExtras calls it last.
     */
    private void setupToolbarColors() {
        registerUpdateReceiver();
        this.sendButton.setColorFilter(this.getResources().getColor(R.color.gray));
	    if (ExtensionsKt.isNewDesignEnabled()) {
            this.actionButton.setColorFilter(this.getResources().getColor(R.color.accent_new_design));
        } else {
            this.actionButton.setColorFilter(this.getResources().getColor(R.color.gray));
        }

        setupGiftButton();
    }

    private void scrollToLatest(View view) {
        this.autoScroll = true;
        // A position past the last row scrolls to the very end.
        this.messageList.smoothScrollToPosition(this.messageList.getCount() + 1);
    }

    private void unregisterScreenshotObserver() {
        if (this.screenshotObserver != null) {
            MainApplication.getContext().getContentResolver().unregisterContentObserver(this.screenshotObserver);
        }
    }

    /**
     * Leaves the chat through the "exitPrivateChat" cloud function, using the view model's
     * dialogue id. On success the local dialogue is deleted and the screen closes; on failure the
     * error is handled and the screen stays. The block button also uses this to leave group chats.
     */
    private void exitPrivateChat() {
        Map params = new HashMap<>();
        params.put("chat", this.viewModel.getDialogue().getDialogueId());
        params.put("v", String.valueOf(Utils.getVersionCode(this)));
        ParseCloud.callFunctionInBackground("exitPrivateChat", params, new FunctionCallback<Object>() {
            public void done(Object o, ParseException exception) {
                if (exception == null) {
                    exitPrivate = false;
                    dbHelper.deleteDialogue(viewModel.getDialogue().getDialogueId(), currentUser.getObjectId());
                    finish();
                } else {
                    Utils.handleParseError(exception, ConversationActivity.this);
                }

                Utils.dismissProgressOnUi(ConversationActivity.this);
            }
        });
    }

    private void onHeaderClicked(View view) {
        openChatInfo();
    }

    /**
     * Translates into the device locale through TranslateUseCase; it needs the text, a locale code
     * and a server id, and does nothing without them. The translation is appended below the
     * message text after a "\n-\n" separator; for example "hola" with "hello" becomes
     * "hola\n-\nhello". The changed message is redrawn at once and saved on a background thread.
     * An empty translation or a failed call shows the try-later message.
     */
    private void translateMessage(final Message message) {
        String toTranslate = message.getText();
        String myTargetLanguage = KUtilsKt.getLocaleCode();
        boolean isGroup = !this.isPrivate;
        String messageObjectId = message.getMessageId();
        if (toTranslate != null && myTargetLanguage != null && messageObjectId != null) {
            Utils.showNonCancelableProgressDialog(this);
            TranslateUseCase.translateMessage(this.getApplicationContext(), toTranslate, new FunctionCallback<Object>() {
                public void done(Object result, ParseException translationException) {
                    if (translationException == null) {
                        if (result instanceof String && result != null) {
                            String translatedText = (String)result;
                            if (translatedText != null && !translatedText.isEmpty()) {
                                String originalText = message.getText();
                                // A translation already contained in the text is not added again,
                                // so translating twice does not double it.
                                if (!originalText.contains(translatedText)) {
                                    String combinedText = originalText + "\n-\n" + translatedText;
                                    message.setText(combinedText);
                                    startMessageRefresh(messages, false);
                                    (new Thread(new Runnable() {
                                        public void run() {
                                            List updated = new ArrayList<>();
                                            updated.add(message);
                                            dbHelper.saveMessages(updated, false);
                                        }
                                    })).start();
                                }
                            } else {
                                Utils.showStatusMessage(ConversationActivity.this, ConversationActivity.this.getString(R.string.ERROR_TRY_LATER), 2);
                            }
                        }
                    } else {
                        Utils.showStatusMessage(ConversationActivity.this, ConversationActivity.this.getString(R.string.ERROR_TRY_LATER), 2);
                        Utils.handleParseError(translationException, ConversationActivity.this);
                    }

                    Utils.dismissProgressOnUi(ConversationActivity.this);
                }
            }, messageObjectId, isGroup);
        }
    }

    /**
     * After confirmation, deletes the user's own private message through banUser with reason
     * "delete", then drops the row locally.
     */
    private void confirmDelete(final Message m) {
        Utils.showConfirmDialog(this.getString(R.string.delete) + "?", m.getText(), true, this, new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                KUtilsKt.banUser("delete", m.getSenderId(), dialogueId, m.getMessageId(), m.getText(), ConversationActivity.this, new CustomCallback() {
                    @Override
                    public void onFinished(Object result) {
                        removeMessage(m.getMessageId());
                    }
                });
            }
        });
    }

    private void onAvatarClicked(View view) {
        openChatInfo();
    }

    /**
     * Walks every adapter row and refreshes it in place from the first fetched message with the
     * same server id or temp id. This lets a pending row take on its server id, time and status
     * without adding a second row. It also returns: ids (server ids plus matched temp ids), tempIds
     * (temp ids), the time of the last admin row in adapter order, and the newest send time (0 for
     * an empty adapter). Cost is adapter size times batch size.
     */
    private static ExistingMessagesUpdateOutput updateExistingMessages(List fetchedMessages, MessageAdapter adapter) {
        List ids = new ArrayList<>();
        List tempIds = new ArrayList<>();
        int count = adapter.getCount();
        long adminMsgTime = 0L;
        long existingMsgsToTime = 0L;

        for(int i = 0; i < count; ++i) {
            Message item = (Message)adapter.getItem(i);
            String itemMsgId = item.getMessageId();
            String itemTempId = item.getDummyId();
            boolean isAdmin = item.isAdmin();
            String senderId = item.getSenderId();
            long messageSendTime = item.getCreatedAt().getTime();
            if (senderId != null && senderId.equals("sDQnEsu6TC")) {
                isAdmin = true;
            }

            if (isAdmin) {
                adminMsgTime = messageSendTime;
            }

            if (messageSendTime > existingMsgsToTime) {
                existingMsgsToTime = messageSendTime;
            }

            if (itemMsgId != null && !ids.contains(itemMsgId)) {
                ids.add(itemMsgId);
            }

            if (itemTempId != null && !tempIds.contains(itemTempId)) {
                tempIds.add(itemTempId);
            }

            // Only the first fetched message that matches by server id or temp id is applied to a
            // row; the break below ends the scan.
            for (Message resultsMessage : (List<Message>) fetchedMessages) {
                String fetchedId = resultsMessage.getMessageId();
                byte[] mediaBytes = resultsMessage.getMediaBytes();
                String fetchedTempId = resultsMessage.getDummyId();
                String messageText = resultsMessage.getText();
                int status = resultsMessage.getStatus();
                boolean messageRated = resultsMessage.isLoved();
                boolean sameId = itemMsgId != null && itemMsgId.equals(fetchedId);
                boolean sameTempId = itemTempId != null && itemTempId.equals(fetchedTempId);
                if (!sameId && !sameTempId) {
                    continue;
                }

                // Recording the fetched ids makes addNewMessages skip this fetched message, since
                // it has already updated a row.
                if (fetchedId != null && !ids.contains(fetchedId)) {
                    ids.add(fetchedId);
                }

                if (fetchedTempId != null && !ids.contains(fetchedTempId)) {
                    ids.add(fetchedTempId);
                }

                if (fetchedTempId != null && !tempIds.contains(fetchedTempId)) {
                    tempIds.add(fetchedTempId);
                }

                if (mediaBytes != null) {
                    item.setPhotoData(mediaBytes);
                }

                // Each listed field is taken from the fetched copy, so a pending row gains the
                // server id, time and status; photo bytes are kept when the copy has none.
                item.setText(messageText);
                item.setMessageId(fetchedId);
                item.setReceiverId(resultsMessage.getReceiverId());
                item.setCreatedAt(resultsMessage.getCreatedAt());
                item.setDummyId(fetchedTempId);
                item.setAccessories(resultsMessage.getAccessories());
                item.setStatus(status);
                item.setLoved(messageRated);
                adapter.replaceMessage(i, item);
                break;
            }
        }

        return new ExistingMessagesUpdateOutput(adminMsgTime, existingMsgsToTime, ids, tempIds);
    }

    /**
     * Private chats start with media closed: the action button only explains that media needs
     * approval. updateRoomSettings calls restoreSendButton once the conversation qualifies.
     */
    private void setupBlockClick() {
        mediaEnabled = false;
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(ConversationActivity.this).create();
                String title = getString(R.string.HOLD_ON);
                dialog.setMessage(getString(R.string.MEDIA_APPROVAL));
                dialog.setTitle(title);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onTitleClicked(View view) {
        openChatInfo();
    }

    /**
     * The scroll follows the user's current autoScroll state instead of forcing one.
     */
    private void refreshMessages(List list) {
        startMessageRefresh(list, autoScroll);
    }

    /**
     * Decides whether showMessages rebuilds the adapter from the full list, which jumps to the
     * last row. It is true when more than 10 rows were added, when an added row is older than the
     * newest existing one, or when the adapter now has 1 to 3 rows. For example, newest existing
     * 5000 and one row added at 4000 gives true. If only a row at 6000 is added, earliestTime
     * stays 5000, 5000 > 5000 is false, and the adapter is just notified.
     */
    private boolean shouldScrollToBottom(ExistingMessagesUpdateOutput existingInput, NewMessagesAddingOutput newInput, MessageAdapter adapter) {
        int messagesCount = adapter.getCount();
        boolean more10messages = newInput.addedCount > 10;
        boolean existingHigherthanNew = existingInput.getLatestTime() > newInput.earliestTime;
        boolean lessThan4 = messagesCount > 0 && messagesCount < 4;
        return more10messages || existingHigherthanNew || lessThan4;
    }

    private void closeActivity(View view) {
        this.finish();
    }

    /**
     * Saved history is read on a worker thread and the rows are drawn on the UI thread; the list
     * object is passed along as is, not copied.
     */
    private void startMessageRefresh(final List output, final boolean makeActive) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List savedHistory = loadSavedHistory();
                runOnUiThread(() -> showMessages(output, savedHistory, makeActive));
            }
        }).start();
    }

    /**
     * Opens media for this chat: the action button now shows the media chooser.
     */
    private void restoreSendButton() {
        mediaEnabled = true;
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediaChooser();
            }
        });
    }

    /**
     * Objects.equals also matches a null id with a message that has none.
     */
    private static boolean isSameMessageId(String messageId, Message item) {
        return Objects.equals(item.getMessageId(), messageId);
    }

    /**
     * Lets the user pick the front or back camera for an in-app recording. The flags come from the
     * last detectCameras run: showMediaChooser runs it, and a chooser reached from a permission
     * result uses the values from before. A layout that fails to inflate for lack of memory shows
     * nothing.
     */
    private void showVideoChooser() {
        final AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        dialog.setIcon(R.mipmap.ic_launcher);
        LayoutInflater inflater = this.getLayoutInflater();

        View view = null;
        try {
            view = inflater.inflate(R.layout.pick_camera_dialogue, null);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        if (view != null) {
            dialog.setView(view);
            final TextView frontVideo = view.findViewById(R.id.front_camera);
            final TextView backVideo = view.findViewById(R.id.back_camera);
            if (!this.hasFrontCameraFlag) {
                frontVideo.setVisibility(View.GONE);
            }

            if (!this.hasBackCameraFlag) {
                backVideo.setVisibility(View.GONE);
            }

            frontVideo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clicked) {
                    Utils.logBreadcrumb("video front clicked");
                    dialog.cancel();
                    ConversationActivity.this.openCameraView(true);
                }
            });
            backVideo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clicked) {
                    dialog.cancel();
                    ConversationActivity.this.openCameraView(false);
                }
            });

            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-enables the send and action buttons and lifts the lock set by onBanned.
     */
    private void resetInputState() {
        sendButton.setEnabled(true);
        this.actionButton.setEnabled(true);
        this.sendLocked = false;
    }

    /**
     * Runs on a worker thread, started from onMessageSaved.
     */
    private void markDialogueSeen() {
        this.dbHelper.touchDialogue(this.dialogueId, this.currentUser.getObjectId());
    }

    /**
     * Opens media in a private chat as soon as any sign holds: the back-and-forth pattern
     * isSpamming detects, the room's system flag, a single hashtag message, more than 40 loaded
     * messages, more than 50 on the server, an incoming premium support message, or an admin user.
     * For example, 41 loaded messages are enough. It never closes media again.
     */
    private void updateRoomSettings(List messages) {
        String myID = this.currentUser.getObjectId();
        SDialogue room = this.viewModel.getDialogue();
        long msgCount = room.getMessageCount();
        boolean isAdmin = this.currentUser.getBoolean("isAdmin");
        if (messages != null) {
            boolean spamming = isSpamming(messages, myID);
            boolean has_sys_flag = room.hasSystemFlag();
            boolean singleHashtag = this.isSingleHashtagMessage(messages);
            boolean msgOverCount = messages.size() > 40;
            boolean roomAgeTooBig = msgCount > 50L;
            boolean isPremiumSupport = hasPremiumSupportMessage(messages, myID);
            if (spamming || has_sys_flag || singleHashtag || msgOverCount || roomAgeTooBig || isPremiumSupport || isAdmin) {
                this.restoreSendButton();
            }
        }
    }

    /**
     * Callback of saveInBackground for an existing chat. Pending rows are cleared first; a failure
     * goes to handleLoadError and a success to saveMessageRecord. A chat opened from top chats is
     * marked seen once, on a worker thread.
     */
    private void onMessageSaved(ParseObject parseObject, String dummyId, Date now, byte[] videoBytes, ParseFile photoFile, ParseException saveMessageException) {
        this.dbHelper.removePendingMessages();
        if (saveMessageException != null) {
            this.handleLoadError(saveMessageException);
        } else {
            this.saveMessageRecord(parseObject, dummyId, now, videoBytes, photoFile);
        }

        if (this.fromTopChats) {
            this.fromTopChats = false;
            (new Thread(() -> markDialogueSeen())).start();
        }
    }

    /**
     * Runs on every resume until the EULA is accepted; declining calls Utils.logOutAndRestart.
     */
    private void requestEulaIfNeeded() {
        if (!PrefsRepository.getInstance().isAgreementAccepted()) {
            Map params = new HashMap<>();
            params.put("call_reason", "EULA in Conversation");
            AnalyticsHelper.logEvent("EULA_request", params, this);
            try {
                RequestEULA.request(this, () -> onEulaAccepted(), () -> onEulaRejected());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showOverlayImage(Bitmap image) {
        overlayImage.setVisibility(View.VISIBLE);
        overlayImage.setImageBitmap(image);
    }

    private void showErrorToast() {
        Utils.showStatusMessage(this, this.getString(R.string.ERROR_TRY_LATER), 2);
    }

	/**
	 * Keeps the newest entries of a copy of the list, which is oldest first, by dropping from the
	 * front; for example 70 messages with limit 50 lose the first 20.
	 */
	private List trimMessageList(List list)
	{
        List trimmed = new ArrayList<>();
        trimmed.addAll(list);
        // The limit is 20 for one fixed dialogue id, 300 when the title starts with one particular
        // character, and 50 otherwise.
        int limit = this.dialogueId.equals("HEZzuu2iAP") ? 20 : 50;
        if (chatTitle.startsWith("\ud83d\ude93")) {
            limit = 300;
        }

        if (trimmed.size() > limit) {
            trimmed.subList(0, trimmed.size() - limit).clear();
        }

        return trimmed;
	}

    /**
     * Fetches messages through the "getMessagesAndRemoves" cloud function, on
     * loadMessagesByConfig's worker thread. The texts already shown are passed to the parser
     * together with the returned deletes.
     */
    private void loadMessagesFromServer() {
        PrefsRepository.getInstance().resetSendErrors();
        final List fTexts = Utils.getMessageTexts(messages);
        (new Thread(new Runnable() {
            public void run() {
                dbHelper.removePendingMessages();
            }
        })).start();
        // Group and public chats, and private chats where the user wrote recently, ask only for
        // messages after the newest stored date. Other private chats, and chats with no stored
        // date, get a full fetch.
        boolean sentMessagesCheck = KUtilsKt.hasRecentMessageFrom(messages, currentUser.getObjectId());
        final Map v2params = new HashMap<>();
        if (!isPrivate || sentMessagesCheck) {
            Date laterThan = dbHelper.getLastMessageDate(dialogueId);
            if (laterThan != null)
                v2params.put("laterThan", laterThan);
        }

        // Without a dialogue id no request is made.
        if (dialogueId == null)
            return;

        v2params.put("dialogueId", dialogueId);
        if (viewModel.getDialogue() != null) {
            // The local message count goes along when the view model has a dialogue.
            v2params.put("msgCount", viewModel.getDialogue().getMessageCount());
        }
        v2params.put("v", String.valueOf(Utils.getVersionCode(this)));
        v2params.put("androidFlavor", Utils.getAndroidFlavor());
        ParseCloud.callFunctionInBackground("getMessagesAndRemoves", v2params, new FunctionCallback<Object>() {
            public void done(Object messageDict, ParseException getMessageException) {
                if (getMessageException == null) {
                    try {
                        // Only a HashMap reply is read; anything else is ignored. Either way,
                        // fetch completion is marked and the spinner stopped below.
                        if (messageDict instanceof HashMap) {
                            List deletes = (List)((HashMap) messageDict).get("deletes");
                            List resultList = (List)((HashMap) messageDict).get("messages");
                            processServerMessages(resultList, fTexts, deletes);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.handleParseError(getMessageException, ConversationActivity.this);
                }
                markFetchDone();
                stopRefreshing();
            }
        });
    }

    /**
     * Opens photos and videos from a tap on a media bubble. Stickers do nothing. Media opens only
     * for messages not from the fixed system sender, and only while media is enabled.
     */
    private void onMessageClicked(final int position) {
        this.hideSoftKeyboard();
        this.messageInput.clearFocus();
        Message message = (Message)this.messageList.getItemAtPosition(position);
        String messageText = message.getText();
        String userId = message.getSenderId();
        String messageId = message.getMessageId();
        // A message counts as having media when it has bytes, a media path other than "none" or a
        // photo URL other than "none"; a video also needs a server id to open.
        boolean hasPhoto = message.getMediaBytes() != null || !message.getMediaPath().equals("none") || !message.getPhotoUrl().equals("none");
        boolean fromSystem = userId.equals("sDQnEsu6TC");

        if (messageText.startsWith("[sticker")) {
            return;
        }

        if (Utils.isMediaMessage(messageText) && !fromSystem && this.mediaEnabled) {
            if (messageText.startsWith("[photo]") && hasPhoto) {
                this.openPhotoView(message);
            } else if (messageText.startsWith("[video]") && messageId != null && hasPhoto) {
                this.openVideoView(message);
            }
        }
    }

    /**
     * Hands the v2 history fetch to a use case in the lifecycle scope. The callback receives null
     * on success; a ParseException goes to the shared handler and any other error shows the
     * try-later message. Completion is marked and the spinner stopped either way.
     */
    private void fetchHistoryV2() {
        FetchHistoryFromV2UseCase useCase = new FetchHistoryFromV2UseCase(coroutines.getScope());
        useCase.fetchHistory(this, this.dialogueId, this.messages, this.dbHelper, !this.isPrivate, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable exception) {
                if (exception != null) {
                    if (exception instanceof ParseException) {
                        Utils.handleParseError((ParseException)exception, ConversationActivity.this);
                    } else {
                        Utils.showStatusMessage(ConversationActivity.this, ConversationActivity.this.getString(R.string.ERROR_TRY_LATER), 2);
                    }
                }

                ConversationActivity.this.markFetchDone();
                ConversationActivity.this.stopRefreshing();
                return null;
            }
        });
    }

	/**
	 * Needs at least one of the photo or video permission flags; otherwise it asks with the
	 * gallery rationale. The gallery A/B test may deny the picker and offer super powers instead.
	 * The picker accepts any type but limits it to images and videos through EXTRA_MIME_TYPES; the
	 * result comes back as request code 3.
	 */
	private void openGallery()
	{
	    if (!Utils.videoPermissionGranted && !Utils.photoPermissionGranted) {
            this.requestMediaPermissionOrShow(MediaPermissionRequest.Gallery);
            return;
        }

        if (!this.galleryTest.isGalleryAllowed()) {
            this.showSuperPowersPrompt();
            return;
        }

        try {
            Intent pickIntent = new Intent();
            pickIntent.setType("*/*");
            pickIntent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"});
            pickIntent.setAction("android.intent.action.GET_CONTENT");
            this.startActivityForResult(pickIntent, 3);
        } catch (Exception e) {
            Utils.showStatusMessage(this, this.getString(R.string.ERROR_TRY_LATER), 2);
            Utils.logBreadcrumb("gallery init error");
        }
	}

    /**
     * Only private chats with a user and the saved-history setting on get history rows; otherwise
     * the adapter gets null.
     */
    private List loadSavedHistory() {
        return isPrivate && currentUser != null && PrefsRepository.getInstance().isSavedHistoryEnabled()
                ? dbHelper.getUserMessages(currentUser.getObjectId()) : null;
    }

    /**
     * Public chats open the member list and other chats the group info screen; nothing opens
     * without a dialogue id.
     */
    private void openProfileOrGroupInfo() {
        if (this.isPublic) {
            if (this.dialogueId != null) {
                Intent intent = new Intent(this, UsersActivity.class);
                intent.putExtra("dialogueId", this.dialogueId);
                intent.putExtra("chatname", this.chatTitle);
                intent.putExtra("public", this.isPublic);
                intent.putExtra("private", this.isPrivate);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        } else if (this.dialogueId != null) {
            Intent intent = new Intent(this, GroupInfoActivity.class);
            intent.putExtra("dialogueId", this.dialogueId);
            intent.putExtra("chatname", this.chatTitle);
            intent.putExtra("private", this.isPrivate);
            intent.putExtra("public", this.isPublic);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }

    /**
     * Takes founder, title and id from the view model's dialogue. In a private chat loaded with
     * load_data, a user who is not the founder sees the founder's name as title. Input is then
     * reset and the spinner stopped.
     */
    private void applyDialogueState() {
        List buffer = ChatHeadHelper.openDialogues;
        if (buffer != null) {
            // The id is removed before it is overwritten below, so the removed id is the one read
            // from the intent.
            buffer.remove(this.dialogueId);
        }
        this.tempDialogue = false;
        this.founderId = viewModel.getDialogue().getFounderId();
        this.founderName = viewModel.getDialogue().getFounderName();
        this.dialogueId = viewModel.getDialogue().getDialogueId();
        this.guestName = viewModel.getDialogue().getTitle();
        if (this.isPrivate && this.loadData) {
            if (this.currentUser != null && !this.founderId.equals(this.currentUser.getObjectId())) {
                this.guestName = this.founderName;
            }
        }
        this.resetInputState();
        this.stopRefreshing();
    }

    /**
     * In private chats the info is the other user's profile.
     */
    private void openChatInfo() {
        if (isPrivate) {
            openProfile(null);
        } else {
            openProfileOrGroupInfo();
        }
    }

    /**
     * Reads the database on each call, so the gallery test sees a profile stored after the test
     * was built.
     */
    private SProfile getOtherProfile() {
        return dbHelper.getProfile(otherUserId);
    }

	private void openPhotoView(Message message) {
        Intent photoIntent = new Intent(this, MediaView.class);
        photoIntent.putExtra("messageId", message.getMessageId());
        photoIntent.putExtra("dialogueId", message.getDialogueId());
        this.startActivity(photoIntent);
	}

    /**
     * Walks from the newest message back, skipping the user's own, and stops once both are found.
     * The newest incoming "[photo]" becomes lastPhotoId and the newest other incoming message
     * lastMessageId. For example, with incoming text, photo, text from oldest to newest,
     * lastMessageId is the last text and lastPhotoId the photo.
     */
    private void findLastMessageIds(){
        List allMsgs = new ArrayList<>();
        allMsgs.addAll(messages);
        Collections.reverse(allMsgs);

        if (!allMsgs.isEmpty()) {
            boolean foundMessage = false;
            boolean foundPhoto = false;
            Iterator it = allMsgs.iterator();
            while(it.hasNext() && (!foundMessage || !foundPhoto)) {
                Message m = (Message) it.next();
                String messageText = m.getText();
                String senderId = m.getSenderId();

                if (senderId.equals(currentUser.getObjectId())) {
                    continue;
                }

                if (messageText.equals("[photo]")) {
                    if (!foundPhoto) {
                        this.lastPhotoId = m.getMessageId();
                        foundPhoto = true;
                    }
                } else {
                    if (!foundMessage) {
                        this.lastMessageId = m.getMessageId();
                        foundMessage = true;
                    }
                }
            }
        }
    }

	private void openVideoView(Message message)
	{
        Intent videoIntent = new Intent(this, MediaView.class);
        videoIntent.putExtra("messageId", message.getMessageId());
        videoIntent.putExtra("dialogueId", message.getDialogueId());
        videoIntent.putExtra("video", true);
        this.startActivity(videoIntent);
	}

    /**
     * Each call builds a new adapter over the list, turns filtering on for private chats and jumps
     * to the end without animation.
     */
    private MessageAdapter createAdapter(List list, List savedHistory) {
        MessageAdapter adapter = new MessageAdapter(this.messageList.getContext(), list, this, contactMode, savedHistory, ExtensionsKt.isNewDesignEnabled(), clickHandler, inflateCallback);
        adapter.setFilterActive(isPrivate);
        this.messageList.setAdapter(adapter);
        this.messageList.setSelection(this.messageList.getCount() + 1);
        return adapter;
    }

    /**
     * The static flag marks that the in-app camera is open; its result returns as request code
     * 341.
     */
    private void openCameraView(boolean front) {
        Utils.cameraViewStarted = true;
        Intent intent = new Intent(this, CameraViewActivity.class);
        intent.putExtra("front", front);
        this.startActivityForResult(intent, 341);
    }

	/**
	 * Returns a new file in a subfolder of the public Pictures directory, named IMG_ plus the
	 * local time as yyyyMMdd_HHmmss plus ".jpg". Only type 0 gives a file; any other type, or a
	 * folder that cannot be created, gives null.
	 */
	private File createCaptureFile(int type)
    {
        File pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AntiChat");
        if (!pictureFolder.exists() && !pictureFolder.mkdirs()) {
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == 0) {
            return new File(pictureFolder.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return null;
    }

    /**
     * Shows a preview and, on OK, passes the same bitmap to the callback, null included; nothing
     * is shown while the activity is finishing.
     */
    private void showImageConfirmDialog(final Bitmap image, final CustomCallback callback) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle(getString(R.string.SENDING_MESSAGE) + "?");
        View view = this.getLayoutInflater().inflate(R.layout.photo_preview, (ViewGroup) this.findViewById(R.id.photo_preview_root));
        ImageView imageView = view.findViewById(R.id.image);
        if (image != null) {
            imageView.setImageBitmap(image);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }

        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.ok), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
                callback.onFinished(image);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });

        try {
            if (!this.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "_data" column of the first row for the URI. A URI without rows or a failed query
     * gives null, and the cursor is closed in every case.
     */
    private String resolveVideoPath(Uri uri) {
        String videoPath = null;
        Cursor cursor = null;

        try {
            cursor = this.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                videoPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return videoPath;
    }

    /**
     * Lists the permissions not yet granted, in this order: camera, storage write, audio (only for
     * video), storage read.
     */
    private ArrayList collectMissingPermissions(MediaPermissionRequest request) {
        ArrayList permissionsList = new ArrayList<>();

        boolean cameraGranted = checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        boolean writeStorage = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean readStorage = checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean audio = checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;

        if (!cameraGranted) {
            permissionsList.add("android.permission.CAMERA");
        }

        if (!writeStorage) {
            permissionsList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (!audio && request == MediaPermissionRequest.Video) {
            permissionsList.add("android.permission.RECORD_AUDIO");
        }
        if (!readStorage) {
            permissionsList.add("android.permission.READ_EXTERNAL_STORAGE");
        }

        // On Android 13 and later the media image and media video permissions are checked too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean readMediaImages = checkSelfPermission("android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED;
            boolean readMediaVideo = checkSelfPermission("android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED;

            if (!readMediaImages) {
                permissionsList.add("android.permission.READ_MEDIA_IMAGES");
            }
            if (!readMediaVideo) {
                permissionsList.add("android.permission.READ_MEDIA_VIDEO");
            }
        }
        return permissionsList;
    }

    /**
     * The remote scroll-button flag chooses between callbacks that drive the scroll-to-latest bar
     * and callbacks that only toggle autoScroll; without a config the second pair is used.
     */
    private ScrollObserver createScrollObserver() {
        RemoteConfigManager rc = RemoteConfigManager.getInstance();
        return rc != null && rc.isScrollButtonEnabled() ? new ScrollObserver(
                () -> onScrollEnd(),
                () -> onScrollBottom()
        ) : new ScrollObserver(
                () -> setAutoScrollTrue(),
                () -> clearAutoScroll()
        );
    }

    private void initEmptyHooks() {}

    /**
     * Each key becomes a Sticker with the key as the middle constructor argument and null for the
     * rest.
     */
    private List toStickerList(String[] keys) {
        List list = new ArrayList<>();
        for (String key : keys) {
            list.add(new Sticker(null, key, null));
        }
        return list;
    }

    /**
     * Draws a list on screen, and does nothing while paused. With an adapter and no forced
     * rebuild, it updates matched rows, adds new ones, then either rebuilds the adapter or only
     * notifies it; the scroll flag adds a smooth scroll to the end. Otherwise a new adapter is
     * built and forceRecreate cleared. Private chats then recheck media access against the
     * adapter's rows.
     */
    private void showMessages(List list, List savedHistory, boolean scroll) {
        if (this.resumed) {
            MessageAdapter adapter = (MessageAdapter) this.messageList.getAdapter();
            if (adapter != null && !forceRecreate) {
                ExistingMessagesUpdateOutput outputEM = updateExistingMessages(list, adapter);
                if (shouldScrollToBottom(outputEM, addNewMessages(list, adapter, outputEM), adapter)) {
                    adapter = createAdapter(list, savedHistory);
                } else {
                    adapter.notifyDataSetChanged();
                    // When the last row was visible, the list keeps following to the new end.
                    if (this.messageList.getLastVisiblePosition() == this.messageList.getCount() - 1) {
                        this.messageList.smoothScrollToPosition(this.messageList.getCount() + 1);
                    }
                }
                if (scroll) {
                    this.messageList.smoothScrollToPosition(this.messageList.getCount() + 1);
                }
            } else {
                forceRecreate = false;
                adapter = createAdapter(list, savedHistory);
            }
            if (isPrivate && currentUser != null) {
                updateRoomSettings(adapter.getMessages());
            }
            if (messagesLoaded && fetchDone) {
                stopRefreshing();
            }
        }
    }

    /**
     * Reads the video from the picked URI, or from the "video_path" extra the in-app camera
     * returns, and deletes the file after loading it. An unresolvable URI sends nothing.
     */
    private void handleVideoResult(Intent intent) {
        Uri data = intent.getData();
        String path;
        if (data != null) {
            try {
                path = FilePathUtils.getPath(this, data);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logBreadcrumb("Error resolving video URI");
                path = null;
            }
        } else {
            path = intent.getStringExtra("video_path");
        }
        if (path != null) {
            loadVideoFile(path, true);
        }
    }

    private void processServerMessages(List newMessages, List fTexts, List deletes) {
        Utils.parseMessagesAsync(newMessages, dialogueId, false, this, null, fTexts, deletes);
    }

    /**
     * A failed save drops every pending row from the database and the list, handles the error and
     * redraws.
     */
    private void handleLoadError(ParseException exception) {
        dbHelper.removePendingMessages();
        messages = Utils.removeUnsentMessages(messages);
        Utils.handleParseError(exception, this);
        viewModel.setMessages(messages);
        refreshMessages(messages);
    }

    /**
     * Runs on a worker thread. A photo is compressed to JPEG at quality 50. In secret chats, photo
     * and video are both encrypted with the dialogue id before upload, and the uploaded file is
     * attached as "photo". An encryption error leaves no file, so the save throws and the send
     * stops with an error toast, as any upload failure does. A blocked message is not sent at all.
     */
    private void uploadMediaAndSend(final Bitmap photo, final byte[] video, final ParseObject parseMessage, final boolean blocked, final String dummyId, final Date date, final String messageText, final String recipientName, final String recipientId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes;
                ParseFile file;
                if (photo != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    bytes = stream.toByteArray();
                    if (secretChatFlag) {
                        try {
                            bytes = KUtilsKt.encryptBytes(dialogueId, bytes);
                            file = new ParseFile("encrypted_photo", bytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            file = null;
                        }
                    } else {
                        file = new ParseFile("photo.jpeg", bytes);
                    }
                    try {
                        file.save();
                        parseMessage.put("photo", file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorToast();
                        return;
                    }
                } else if (video != null) {
                    if (secretChatFlag) {
                        try {
                            byte[] encrypted = KUtilsKt.encryptBytes(dialogueId, video);
                            file = new ParseFile("encrypted_video", encrypted);
                        } catch (Exception e) {
                            e.printStackTrace();
                            file = null;
                        }
                    } else {
                        file = new ParseFile("video.mp4", video);
                    }
                    try {
                        file.save();
                        parseMessage.put("photo", file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorToast();
                        return;
                    }
                    // For videos the local bytes stay unencrypted; for photos they are the
                    // uploaded bytes, encrypted in secret chats.
                    bytes = video;
                } else {
                    bytes = null;
                    file = null;
                }
                String mediaData;
                // Base64 media data is built only for an uploaded file, and only
                // sendMessageToCloud uses it. Catching Throwable also drops it when a large video
                // causes an OutOfMemoryError.
                if (file != null && bytes != null) {
                    try {
                        mediaData = Base64.encodeToString(bytes, Base64.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mediaData = null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        mediaData = null;
                    }
                } else {
                    mediaData = null;
                }
                // Existing chats save the object directly; a new chat goes through the cloud
                // function, which creates the dialogue.
                if (!blocked) {
                    if (!tempDialogue) {
                        saveMessage(parseMessage, blocked, dummyId, date, bytes, file, messageText);
                    } else {
                        sendMessageToCloud(messageText, recipientName, recipientId, dummyId, mediaData);
                    }
                }
            }
        }).start();
    }

    /**
     * Routes a gallery result by the MIME type the content resolver reports: images go to
     * cropping, and videos to compression when the remote flag allows it, otherwise straight to
     * loading. No URI, an unknown type or any other type does nothing.
     */
    private void routeSelectedMedia(Intent data)
	{
	    Uri uri = data.getData();
	    if (uri != null) {
            String mimeType = getContentResolver().getType(uri);
            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    this.cropPhotoFromGallery(data);
                } else if (mimeType.startsWith("video/")) {
                    if (RemoteConfigManager.getInstance().isVideoCompressionEnabled()) {
                        this.compressAndLoadVideo(data);
                    } else {
                        this.handleVideoIntent(data);
                    }
                }
            }
        }
	}

    /**
     * Reads the whole file into memory, sized by file.length() cast to int, and builds a
     * thumbnail: 400x400 through VideoUtils from Android R, the platform mini kind before that. It
     * then asks for confirmation on the UI thread. A read or thumbnail error is logged and the
     * flow goes on with what it has.
     */
    private void loadVideoFile(String path, boolean deleteAfterLoad) {
        File file = new File(path);
        int length = (int) file.length();
        final byte[] bytes = new byte[length];
        try {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
            stream.read(bytes, 0, length);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logBreadcrumb("video error 1");
        }
        Bitmap thumbnail = null;
        try {
            thumbnail = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? VideoUtils.createThumbnail(path, new Size(400, 400), null)
                    : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logBreadcrumb("video error 2");
        }
        // compressAndLoadVideo passes false for a picked file that needs no compression, so that
        // file is kept; the compression output and handleVideoResult pass true.
        if (deleteAfterLoad) {
            Utils.deleteFile(path);
        }
        final Bitmap finalThumbnail = thumbnail;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmVideo(finalThumbnail, bytes);
            }
        });
    }

    /**
     * Checks a picked video before sending. A null config or URI, a zero duration or an
     * unresolvable path shows the generic error, and a video longer than the configured maximum
     * shows the length message. Otherwise the video is compressed to temp.mp4 in the cache
     * directory, and onVideoCompressProgress takes over.
     */
    private void compressAndLoadVideo(Intent data) {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        if (config == null) {
            Utils.showStatusMessage(this, this.getString(R.string.error), 3);
            return;
        }

        Uri videoUri = data.getData();
        if (videoUri == null) {
            Utils.showStatusMessage(this, this.getString(R.string.error), 3);
            return;
        }

        // The limit in the message is the configured maximum in whole seconds; for example 60000
        // ms replaces [[[1]]] with "60". A video exactly at the maximum passes the check below.
        String sizeLimitMessage = this.getString(R.string.video_too_long).replace("[[[1]]]", String.valueOf(config.getVideoConfig().getMaxDuration() / 1000));
        final VideoInfo info = VideoUtilsKt.getVideoInfo(this, videoUri);

        if (info.getDuration() == 0L) {
            Utils.showStatusMessage(this, this.getString(R.string.error), 3);
            return;
        }

        if (info.getDuration() > config.getVideoConfig().getMaxDuration()) {
            Utils.showStatusMessage(this, sizeLimitMessage, 0);
            return;
        }

        String path = FilePathUtils.getPath(this, videoUri);
        if (path == null) {
            Utils.showStatusMessage(this, this.getString(R.string.error), 3);
            return;
        }

        // A video that needs no compression is sent from its own file, which is kept afterwards.
        if (!VideoUtilsKt.needsCompression(info, config.getVideoConfig())) {
            loadVideoFile(path, false);
            return;
        }

        VideoCompressorWrapper.compress(
                getApplicationContext(),
                path,
                getCacheDir().getAbsolutePath() + "/temp.mp4",
                info,
                coroutines.getScope(),
                (output, progress, duration) -> onVideoCompressProgress(output, progress, duration),
                error -> onCompressError(error)
        );
    }

    /**
     * Buys a sticker set through the "v1:iap.purchase" cloud function; the purchase dialog closes
     * on either outcome. Success refreshes the IAP data in the background and marks the set
     * sendable. An error containing "code30" sends karma purchases to the karma notice and other
     * currencies to the coin store with the price; other errors are reported.
     */
    private void purchaseSkus(final String skusString, final String currency, final int amount, final AlertDialog dialogToDismiss) {
        Utils.showNonCancelableProgressDialog(this);
        final Map params = new HashMap<>();
        params.put("skus", skusString);
        params.put("currency", currency);
        ParseCloud.callFunctionInBackground("v1:iap.purchase", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException exception) {
                Utils.dismissProgressOnUi(ConversationActivity.this);
                dialogToDismiss.cancel();
                if (exception == null) {
                    Utils.showStatusMessage(ConversationActivity.this, ConversationActivity.this.getString(R.string.ok), 1);
                    IAPRepository.Companion.get(ConversationActivity.this, new Function1<IAPResponse, Unit>() {
                        @Override
                        public Unit invoke(IAPResponse response) {
                            iapResponse = response;
                            return null;
                        }
                    });
                    stickerFreeOrOwned = true;
                } else {
                    if (currentUser == null) {
                        return;
                    }
                    int rating = currentUser.getInt("rating");
                    // The check ignores letter case, so "CODE30" also matches.
                    if (exception.getMessage().toLowerCase().contains("code30")) {
                        if (currency.equals("karma")) {
                            Utils.showKarmaNoticeWithFlag(ConversationActivity.this, amount, rating, false);
                        } else {
                            Intent intent = new Intent(ConversationActivity.this, AntiCoinStore.class);
                            intent.putExtra("price", amount);
                            ConversationActivity.this.startActivity(intent);
                        }
                    } else {
                        Utils.showStatusMessage(ConversationActivity.this, ConversationActivity.this.getString(R.string.error), 3);
                        Utils.handleParseError(exception, ConversationActivity.this);
                    }
                }
                // Sticker sets reload after either outcome, except when an error arrives with no
                // current user.
                StickerHelper.loadStickerSets(ConversationActivity.this);
            }
        });
    }

    /**
     * On a worker thread, the picked image is scaled down, padded into a square of its longer side
     * and handed to the cropper with a fixed 1:1 ratio; the cropped result returns as request code
     * 203. For example, 800x600 becomes an 800x800 canvas with the photo drawn at x 0, y 100.
     * Errors show a status message, and the progress dialog is dismissed either way.
     */
    private void cropPhotoFromGallery(final Intent data)
	{
        Utils.showNonCancelableProgressDialog(this);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Uri galleryPhotoUri = data.getData();
                    Bitmap galleryPhoto = Utils.decodeScaledBitmap(ConversationActivity.this.getApplicationContext(), galleryPhotoUri);
                    int imageHeight = galleryPhoto.getHeight();
                    int imageWidth = galleryPhoto.getWidth();
                    if (imageWidth > imageHeight) {
                        imageHeight = imageWidth;
                    }

                    // center the photo on a square canvas
                    Bitmap newPhoto = Bitmap.createBitmap(imageHeight, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(newPhoto);
                    // imageHeight / 2 is integer division before the float conversion, so an odd
                    // side such as 801 gives 400.
                    float center = imageHeight / 2;
                    canvas.drawBitmap(galleryPhoto, center - galleryPhoto.getWidth() / 2, center - galleryPhoto.getHeight() / 2, new Paint());
                    galleryPhoto.recycle();
                    CropImage.activity(Utils.bitmapToUri(newPhoto, ConversationActivity.this)).setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setGuidelines(CropImageView.Guidelines.ON).setCropShape(CropImageView.CropShape.RECTANGLE).setAspectRatio(1, 1)
                            .start(ConversationActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showStatusMessage(ConversationActivity.this, "error getting image", 3);
                    Utils.logBreadcrumb("error getting image");
                } catch (Throwable e) {
                    e.printStackTrace();
                    Utils.showStatusMessage(ConversationActivity.this, "Please show this to developer - code: CVIP", 3);
                }

                Utils.dismissProgressOnUi(ConversationActivity.this);
            }
        }).start();
	}

    /**
     * Removes every adapter row with this server id and the matching entries of messages. The loop
     * bound was read before any removal, so each step rechecks the current count. Only a change
     * triggers a redraw.
     */
    private void removeMessage(String messageId) {
        MessageAdapter messageAdapter = (MessageAdapter)this.messageList.getAdapter();
        int messageCount = messageAdapter.getCount();
        boolean changed = false;

        for(int index = 0; index < messageCount; ++index) {
            if (index < messageAdapter.getCount()) {
                Message message = (Message)messageAdapter.getItem(index);
                if (message != null) {
                    String messageIdFromMessage = message.getMessageId();
                    if (messageIdFromMessage != null && messageIdFromMessage.equals(messageId)) {
                        messageAdapter.remove(message);
                        changed = true;
                        // Stepping back makes the loop check the row that moved into the removed
                        // slot.
                        --index;
                    }
                }
            }
        }

        // The same id is removed from messages, so the list and the adapter stay in step.
        this.messages.removeIf((Predicate<Message>) message -> isSameMessageId(messageId, message));
        if (changed) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the local copy of a saved message: local send time, dummy id for matching the pending
     * row, video bytes as "dummyPhotoData", decrypted text, the photo file for "[photo]" and
     * formatted accessories. The copy is stored in the database and parsed onto the screen with
     * this activity.
     */
    private void saveMessageRecord(ParseObject parseObject, String dummyId, Date now, byte[] videoBytes, ParseFile photoFile) {
        String messageText = parseObject.getString("message");
        this.dbHelper.removePendingMessages();
        parseObject.put("createdAt", now);
        parseObject.put("dummyId", dummyId);
        if (videoBytes != null) {
            parseObject.put("dummyPhotoData", videoBytes);
        }

        if (parseObject.getString("message") != null) {
            parseObject.put("message", KUtilsKt.decryptIfEncrypted(parseObject.getString("message"), dialogueId));
        }

        if (photoFile != null && messageText.equals("[photo]")) {
            parseObject.put("photo", photoFile);
        }

        if (currentUser != null && currentUser.has("accessories")) {
            parseObject.put("accessories", Utils.formatAccessories(Utils.getAccessories(currentUser)));
        }

        Message message = Utils.parseMessage(parseObject, this);
        this.dbHelper.saveMessage(message, this);
        List toSend = new ArrayList<>();
        toSend.add(parseObject);
        (new POtoSMParser(toSend, dialogueId, false, this, null)).execute();
    }

    /**
     * Cancels the notification whose id KUtilsKt.getNotificationId gives for the trimmed dialogue
     * id.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
        notificationManager.cancel(KUtilsKt.getNotificationId(this.dialogueId.trim()));
    }

    /**
     * The path without compression for a gallery video. The path comes from the "_data" column, or
     * from the "video_path" extra when the intent has no URI, and the file is read and kept. A
     * path that cannot be resolved sends nothing.
     */
    private void handleVideoIntent(Intent data) {
        Uri uri = data.getData();
        Bitmap thumbnail = null;
        String path;
        if (uri != null) {
            try {
                path = resolveVideoPath(uri);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logBreadcrumb("Error resolving video URI");
                path = null;
            }
        } else {
            path = data.getStringExtra("video_path");
        }
        if (path != null) {
            File file = new File(path);
            int length = (int) file.length();
            final byte[] bytes = new byte[length];
            try {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
                stream.read(bytes, 0, length);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logBreadcrumb("video error 1");
            }
            try {
                thumbnail = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? VideoUtils.createThumbnail(path, new Size(400, 400), null)
                        : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logBreadcrumb("video error 2");
            }
            final Bitmap finalThumbnail = thumbnail;
            runOnUiThread(() -> confirmVideo(finalThumbnail, bytes));
        }
    }

    /**
     * With no focused view the token lookup throws, and the catch leaves the keyboard as it is.
     */
    private void hideSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)this.getSystemService("input_method");
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks only for permissions not yet granted. The request codes are 43 for photo, 46 for video
     * and 50 for gallery, which onRequestPermissionsResult maps back to the action. When
     * everything is granted, no request is made.
     */
    private void requestMediaPermissions(MediaPermissionRequest request) {
        ArrayList permissionsList = collectMissingPermissions(request);

        if (!permissionsList.isEmpty()) {
            String[] permissions = (String[]) permissionsList.toArray(new String[0]);
            int requestCode;
            switch (request) {
                case Photo:
                    requestCode = 43;
                    break;
                case Video:
                    requestCode = 46;
                    break;
                default:
                    requestCode = 50;
                    break;
            }
            requestPermissions(permissions, requestCode);
        }
    }

	/**
	 * Group and public messages go out at once. A private message goes out when the chat was
	 * accepted or the other user wrote recently; otherwise MatesHelper decides, and a refusal
	 * shows the waiting dialog instead of sending.
	 */
	private void sendMessageWithMedia(final String messageText, final Bitmap messagePhoto, final byte[] messageVideo)
	{
	    if (!this.isPrivate) {
            this.sendTextMessage(messageText, messagePhoto, messageVideo);
            return;
        }
        boolean hasOtherMessages = KUtilsKt.hasRecentMessageFrom(messages, otherUserId);
        if (this.viewModel.getDialogue().getSubType() == DialogueSubType.PRIVATE_ACCEPTED || hasOtherMessages) {
            this.sendTextMessage(messageText, messagePhoto, messageVideo);
            return;
        }
        MatesHelper.checkCanSendMessage(1, otherUserId, dbHelper, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean isMate) {
                if (isMate) {
                    sendTextMessage(messageText, messagePhoto, messageVideo);
                } else {
                    showWarningDialog();
                }
                return null;
            }
        });
	}

    /**
     * Slides the bar 200 px down over 300 ms; after the same 300 ms the animation is cleared and
     * the bar set to GONE.
     */
    private void hideBottomBar() {
        this.bottomBarVisible = false;
        Animation slideDown = new TranslateAnimation(0.0F, 0.0F, 0.0F, 200.0F);
        slideDown.setDuration(300L);
        slideDown.setFillAfter(true);
        this.scrollButtonContainer.startAnimation(slideDown);
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                scrollButtonContainer.clearAnimation();
                scrollButtonContainer.setVisibility(View.GONE);
            }
        }, 300L);
    }

	private void sendTextMessage(final String messageText, final Bitmap messagePhoto, final byte[] messageVideo)
    {
        // ask for a captcha after 50 messages within five minutes
        this.sendCount++;
        // The window opens at the first send and opens anew, with the count at 1, once five
        // minutes have passed; the captcha's finish also resets both. The send below continues
        // either way.
        long sendTime = new Date().getTime();
        if (this.sendWindowStart == 0L || sendTime - this.sendWindowStart > 300000L) {
            this.sendWindowStart = sendTime;
            this.sendCount = 1;
        }

        if (this.sendCount >= 50 && new Date().getTime() - this.sendWindowStart <= 300000L) {
            CaptchaHelper.show(this, new CustomCallback() {
                @Override
                public void onFinished(Object result) {
                    sendCount = 0;
                    sendWindowStart = 0L;
                }
            });
        }

        // This check comes after the captcha counting, so attempts made while banned still count
        // toward the captcha.
        if (this.sendLocked) {
            return;
        }

        String defaultRecipient;
        // A chat that is not temporary sends to the other user in private chats, and to "public"
        // or "group" otherwise.
        if (this.isPrivate) {
            defaultRecipient = this.otherUserId;
        } else if (this.isPublic) {
            defaultRecipient = "public";
        } else {
            defaultRecipient = "group";
        }

        String recipientId;
        String recipientName;
        // A new chat swaps in the "freshDialogue" placeholder and disables sending until the cloud
        // reply. From a contact with a username, the recipient is that name with id "none".
        // Otherwise the other user's id is both name and id, and the founder name becomes the
        // user's own profile name. Without either, the defaults above apply.
        if (this.tempDialogue) {
            this.dialogueId = "freshDialogue";
            viewModel.resetToFreshDialogue();
            this.sendButton.setEnabled(false);
            if (this.fromContact) {
                recipientName = this.username;
                if (recipientName != null) {
                    recipientId = "none";
                } else {
                    recipientId = defaultRecipient;
                    recipientName = defaultRecipient;
                }
            } else {
                recipientName = this.otherUserId;
                if (recipientName != null) {
                    this.founderName = this.currentUser.getString("profileName");
                    recipientId = recipientName;
                } else {
                    recipientId = defaultRecipient;
                    recipientName = defaultRecipient;
                }
            }
        } else {
            recipientId = defaultRecipient;
            recipientName = defaultRecipient;
        }

        // A null or empty text sends nothing, though the captcha counter above has already moved.
        if (messageText != null) {
            try {
                if (messageText.isEmpty()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // A flood-blocked message is still shown locally, with the blocked notice as text and
            // antiFlood false, but uploadMediaAndSend does not send it.
            boolean blocked = shouldBlockFlood(messageText);
            ParseObject parseMessage = new ParseObject("Messages");
            // A private chat without a known other user has no recipient, and the screen closes.
            if (recipientId == null) {
                this.finish();
                return;
            }
            parseMessage.put("receiver", recipientId);
            String actualText;
            if (blocked) {
                actualText = this.getString(R.string.BLOCKED_FOR_FLOOD);
                parseMessage.put("antiFlood", Boolean.FALSE);
            } else {
                parseMessage.put("antiFlood", Boolean.TRUE);
                actualText = messageText;
            }

            // Secret chats encrypt plain text with the dialogue id; media markers stay readable
            // and get the "[sEcr3T]" suffix instead.
            if (secretChatFlag) {
                actualText = !actualText.contains("[photo]") && !actualText.contains("[video]")
                        ? KUtilsKt.encryptText(actualText, dialogueId) : actualText + "[sEcr3T]";
            }

            KUtilsKt.logWithTag("sending message sized " + actualText.length() + ", msg: " + actualText, "encryption_test");

            parseMessage.put("message", actualText);
            parseMessage.put("dialogue", dialogueId);
            // The copy becomes the local row. It gets the sender, avatar, a blessed flag only for
            // VIP users, the local time, the decrypted text and the dummy id from
            // saveDummyMessage. It is appended to messages and drawn before the upload starts.
            ParseObject parseObjectCopy = Utils.copyParseObject(parseMessage);
            parseObjectCopy.put("senderId", currentUser.getObjectId());
            this.avatarId = Utils.getAvatarId(currentUser);
            parseObjectCopy.put("avatar", this.avatarId);
            parseObjectCopy.put("blessed", this.currentUser.getBoolean("isVIP") && this.currentUser.getBoolean("blessed"));
            Date now = new Date();
            parseObjectCopy.put("createdAt", now);
            parseObjectCopy.put("message", KUtilsKt.decryptIfEncrypted(actualText, dialogueId));
            String dummyId = this.dbHelper.saveDummyMessage(parseObjectCopy, messages, this);
            parseObjectCopy.put("dummyId", dummyId);
            if (this.currentUser.get("accessories") != null) {
                parseObjectCopy.put("accessories", this.currentUser.get("accessories"));
            }

            Message localMessage = Utils.parseMessage(parseObjectCopy, this);
            this.messages.add(localMessage);
            this.messageInput.setText("");
            this.startMessageRefresh(this.messages, true);
            this.uploadMediaAndSend(messagePhoto, messageVideo, parseMessage, blocked, dummyId, now, actualText, recipientName, recipientId);
        }
    }

    /**
     * Reads the chat's setup from the intent and wires the input, buttons and context menu. It
     * needs currentUser set and runs from onCreate and again from onUserLoaded. It ends with
     * setupToolbarColors, which registers the receiver and the subscriptions.
     */
    private void loadIntentExtras() {
        isAdmin = this.currentUser.getBoolean("isAdmin");
        this.avatarId = this.currentUser.getInt("avatar");
        this.fromNotification = this.getIntent().getBooleanExtra("from_notification", false);
        this.newGroupChat = this.getIntent().getBooleanExtra("newGroupChat", false);
        this.fromContact = this.getIntent().getBooleanExtra("fromcontact", false);
        this.guestName = this.getIntent().getStringExtra("guestname");
        this.username = this.getIntent().getStringExtra("username");
        // "public" and "private" arrive as ints, where 1 means true.
        this.isPublic = this.getIntent().getIntExtra("public", 0) == 1;
        this.isPrivate = this.getIntent().getIntExtra("private", 0) == 1;
        this.founderId = this.getIntent().getStringExtra("founderId");
        this.guestId = this.getIntent().getStringExtra("guestId");
        this.dialogueId = this.getIntent().getStringExtra("dialogueId");
        this.founderName = this.getIntent().getStringExtra("foundername");
        this.tempDialogue = this.getIntent().getBooleanExtra("temp_dialogue", false);
        this.fromTopChats = this.getIntent().getBooleanExtra("from_top_chats", false);
        this.normalContact = this.getIntent().getBooleanExtra("normalContact", false);
        this.secretChatFlag = getIntent().getBooleanExtra("secret", false);
        this.contactName = this.getIntent().getStringExtra("contactName");
        // acceptRandoms defaults to 1, which keeps sending enabled for founders.
        int acceptRandoms = this.getIntent().getIntExtra("acceptRandoms", 1);
        this.loadData = this.getIntent().getBooleanExtra("load_data", false);
        this.ignoreFlood = this.getIntent().getBooleanExtra("ignoreFlood", false);
        this.screenshotHelper = new ScreenshotHelper(this.dialogueId);
        if (this.fromNotification) {
            this.viewModel.triggerAppRate();
        }
        if (isPrivate) {
            FirebaseCrashlytics.getInstance().log("founderId: " + founderId);
            FirebaseCrashlytics.getInstance().log("guestId: " + guestId);
            FirebaseCrashlytics.getInstance().log("fromcontact=" + fromContact);
            FirebaseCrashlytics.getInstance().log("tempDialogue=" + tempDialogue);
            FirebaseCrashlytics.getInstance().log("guestname" + guestName);
        }
        // A dialogue this user moderates makes them a member without a remote check.
        if (this.currentUser != null && KUtilsKt.getModeratedDialogues(this.currentUser.getObjectId(), this).contains(this.dialogueId)) {
            isMember = true;
        }

        // Group chats only: a user who is neither admin nor marked as joined gets the join request
        // state stored with the local dialogue, or the join button when no record is stored.
        if (!this.isPublic && !this.isPrivate && !this.isAdmin && !getIntent().getBooleanExtra("isJoined", false)) {
            List dialogues = this.dbHelper.getDialogues(this.dialogueId, this.currentUser.getObjectId());
            if (!dialogues.isEmpty()) {
                this.setJoinRequestVisibility(((SDialogue) dialogues.get(0)).hasJoinRequest());
            } else {
                this.setJoinRequestVisibility(false);
            }
        }

        Utils.logBreadcrumb("ConversationActivity onCreate: " + dialogueId + ", secret: " + secretChatFlag);

        if (this.secretChatFlag) {
            // Secret chats block screenshots and insecure displays.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Private chats start with media closed; group and public chats open it at once and also
        // count a chat visit.
        if (this.isPrivate) {
            Utils.privateChatOpen = true;
            this.setupBlockClick();
            this.initEmptyHooks();
            RetentionNotificationHelper.onChatOpened(this);
            if (ExtensionsKt.isNewDesignEnabled()) {
                this.headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_private_header));
            }
        } else {
            RetentionNotificationHelper.addChatVisit(this.guestName, this);
            Utils.privateChatOpen = false;
            this.restoreSendButton();
            RetentionNotificationHelper.onChatOpened(this);
            if (ExtensionsKt.isNewDesignEnabled()) {
                this.headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_group_header));
            }
        }

        // The view model accepts the chat. A null result shows the try-later message, and an
        // accepted chat hides the banner and focuses the input with the keyboard up.
        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            private Unit onChatAccepted(SDialogue dialogue) {
                if (dialogue == null) {
                    Utils.showStatusMessage(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                    return null;
                }
                if (dialogue.getSubType() == DialogueSubType.PRIVATE_ACCEPTED) {
                    privateBanner.setVisibility(View.GONE);
                    showSoftKeyboard();
                    messageInput.requestFocus();
                }
                return null;
            }

            @Override
            public void onClick(View view) {
                viewModel.acceptChat(dialogue -> onChatAccepted(dialogue));
            }
        });
        // In private chats a menu offers deleting or reporting. onFailure leaves the chat; a
        // report reason files a complaint on the last message ("none" for an empty list) against
        // the other participant, blocks them, then leaves. In group chats the button sets
        // exitPrivate and leaves at once.
        this.blockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isPrivate) {
                    new ChatDeletionMenuAlertDialog(ConversationActivity.this.getString(R.string.DELETE_ALERT), new CustomCallback() {
                        @Override
                        public void onFailure(Object reason) {
                            exitPrivateChat();
                        }

                        @Override
                        public void onFinished(Object result) {
                            if (result instanceof String) {
                                String blockReason = (String) result;
                                String blockedDialogueId = viewModel.getDialogue().getDialogueId();
                                String dialogueGuestId = viewModel.getDialogue().getGuestId();
                                // The other participant is the guest, or the founder when the user
                                // is the guest.
                                String blockedId = viewModel.getDialogue().getFounderId();
                                if (!currentUser.getObjectId().equals(dialogueGuestId)) {
                                    blockedId = dialogueGuestId;
                                }

                                String lastMessageId;
                                if (!messages.isEmpty()) {
                                    lastMessageId = ((Message) messages.get(messages.size() - 1)).getMessageId();
                                } else {
                                    lastMessageId = "none";
                                }

                                final String userToBlock = blockedId;
                                Utils.sendComplaint(blockedDialogueId, lastMessageId, blockedId, isPrivate, blockReason, ConversationActivity.this, new CustomCallback() {
                                    @Override
                                    public void onFinished(Object reportResult) {
                                        BlockHelperKt.blockUser(userToBlock, ConversationActivity.this, new CustomCallback() {
                                            @Override
                                            public void onFinished(Object blockResult) {
                                                exitPrivateChat();
                                                finish();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }).build(ConversationActivity.this).show();
                } else {
                    exitPrivate = true;
                    exitPrivateChat();
                    finish();
                }
            }
        });

        // In non-contact private chats the other user is the guest id, or the founder for the guest.
        if (!this.isPublic && this.isPrivate && !this.fromContact) {
            otherUserId = this.currentUser.getObjectId().equals(this.guestId) ? this.founderId : this.guestId;
        }

        if (!this.isPrivate) {
            PrefsRepository.getInstance().setChatMode(0);
        } else if (acceptRandoms == 0 && this.founderId.equals(this.currentUser.getObjectId())) {
            // A founder of a private chat with acceptRandoms 0 cannot send until the other user
            // writes; see sendEnabled.
            this.sendEnabled = false;
        }
        this.contactMode = this.normalContact;
        this.loaded = true;
        if (!this.tempDialogue) {
            this.showRefreshing();
        }
        this.applyDialogueState();
        this.updateTitle();
        this.messageList.setSelection(this.messageList.getCount() + 1);
        this.registerForContextMenu(this.messageList);
        // Builds the long-press menu. Rows flagged admin and stickers get none. Photo rows are
        // titled "New Photo" and get no translate or copy item. Item ids match
        // onContextItemSelected: 0 links, 1 translate, 2 complain, 3 ban, 4 delete, 5 love, 6
        // copy, 10 cancel, 11 share, 12 reply.
        this.messageList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Message message = (Message) messageList.getItemAtPosition(info.position);
                if (!message.isAdmin()) {
                    String messageText = message.getText();
                    String senderId = message.getSenderId();
                    int avatar = message.getAvatar();
                    List accessories = message.getAccessories();
                    if (senderId == null) {
                        senderId = "";
                    }

                    Bitmap bitmap = AccessoryUtilsKt.buildAvatarBitmap(avatar, accessories, ConversationActivity.this, 0.3F, 0, null);
                    menu.setHeaderIcon(new BitmapDrawable(getResources(), bitmap));
                    if (messageText.equals("[photo]")) {
                        messageText = "New Photo";
                    } else if (messageText.startsWith("[sticker")) {
                        return;
                    }

                    menu.setHeaderTitle(messageText);
                    if (!messageText.equals("[photo]") && !messageText.equals("New Photo")) {
                        if (!senderId.equals(currentUser.getObjectId())) {
                            menu.add(0, 1, 1, getString(R.string.TRANSLATE));
                        }

                        menu.add(0, 6, 6, getString(R.string.copy_message_text));
                    }

                    if (!senderId.equals(currentUser.getObjectId())) {
                        menu.add(0, 2, 2, getString(R.string.COMPLAIN));
                    }

                    if (currentUser != null) {
                        String myId = currentUser.getObjectId();
                        boolean userIsAdmin = currentUser.getBoolean("isAdmin");
                        // Ban needs admin rights or membership, and is never offered on the user's
                        // own message.
                        if (!senderId.equals(myId) && (userIsAdmin || isMember)) {
                            menu.add(0, 3, 3, getString(R.string.BAN_AND_DELETE));
                        }
                    }

                    if (isPrivate) {
                        if (senderId.equals(currentUser.getObjectId())) {
                            menu.add(0, 4, 4, getString(R.string.delete));
                        }
                    } else {
                        if (isAdmin) {
                            menu.add(0, 4, 4, getString(R.string.ADMIN_DELETE));
                        }

                        // Love is offered only in group chats, for another user's message not yet
                        // loved, and only to a user with a positive rating.
                        boolean canRate = !senderId.equals(currentUser.getObjectId());
                        if (message.isLoved()) {
                            canRate = false;
                        }

                        if (currentUser != null && currentUser.getInt("rating") <= 0) {
                            canRate = false;
                        }

                        if (canRate) {
                            menu.add(0, 5, 5, getString(R.string.LOVE));
                        }
                    }

                    if (!senderId.equals(currentUser.getObjectId())) {
                        menu.add(0, 10, 10, getString(R.string.cancel));
                    }

                    // Share needs a message without a photo URL and the remote flag
                    // androidEnableShares.
                    if (message.getPhotoUrl().equals("none") && ParseConfig.getCurrentConfig().getBoolean("androidEnableShares", false)) {
                        menu.add(0, 11, 11, R.string.share);
                    }

                    menu.add(0, 12, 0, getString(R.string.reply));
                    if (!Utils.extractLinks(messageText).isEmpty() || !Utils.extractPhoneNumbers(messageText).isEmpty()) {
                        menu.add(0, 0, 0, getString(R.string.LINKS));
                    }
                }
            }
        });
        this.messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing the input while the last row is visible pins the list to the bottom
                // again 200 ms later, once the layout has settled.
                if (hasFocus && messageList.getLastVisiblePosition() + 1 == messageList.getCount()) {
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            messageList.setSelection(messageList.getCount() + 1);
                        }
                    }, 200L);
                }
            }
        });
        this.messageInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Empty input turns the send button into the gift button; any text switches it back to
            // sending.
            public void afterTextChanged(Editable s) {
                viewModel.setInputText(s.toString());
                int length = s.length();
                if (length == 0) {
                    ConversationActivity.this.setupGiftButton();
                } else {
                    ConversationActivity.this.setupSendActive();
                    // 500 characters or more disable sending and gray the button, so 499 is the
                    // longest text that can be sent.
                    if (length >= 500) {
                        ConversationActivity.this.sendButton.setEnabled(false);
                        ConversationActivity.this.sendButton.setColorFilter(ConversationActivity.this.getResources().getColor(R.color.gray));
                    } else {
                        ConversationActivity.this.sendButton.setEnabled(true);
                        if (ExtensionsKt.isNewDesignEnabled()) {
                            ConversationActivity.this.sendButton.setColorFilter(ConversationActivity.this.getResources().getColor(R.color.accent_new_design));
                        } else {
                            ConversationActivity.this.sendButton.setColorFilter(ConversationActivity.this.getResources().getColor(R.color.light_blue));
                        }
                    }
                }
            }
        });
        // A pull only stops the spinner; it fetches nothing.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                stopRefreshing();
            }
        });
        setupToolbarColors();
    }

    /**
     * With empty input the send button becomes a gift button: private chats open the send-gift
     * screen, group chats the member list with the gift extra. The sticker button shows again and
     * the padding grows to 20.
     */
    private void setupGiftButton() {
        this.attachButton.setVisibility(View.VISIBLE);
        if (this.giftBitmap != null) {
            this.sendButton.setImageBitmap(this.giftBitmap);
        }
        if (ExtensionsKt.isNewDesignEnabled()) {
            this.sendButton.setColorFilter(this.getResources().getColor(R.color.accent_new_design));
        } else {
            this.sendButton.setColorFilter(this.getResources().getColor(R.color.light_blue));
        }

        this.sendButton.setPadding(20, 20, 20, 20);
        if (this.isPrivate) {
            this.sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.openSendGift(isPrivate, dialogueId, otherUserId, ConversationActivity.this, "c_send");
                }
            });
        } else {
            this.sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(ConversationActivity.this, UsersActivity.class);
                    intent.putExtra("dialogueId", dialogueId);
                    intent.putExtra("chatname", guestName);
                    intent.putExtra("public", isPublic);
                    intent.putExtra("private", isPrivate);
                    intent.putExtra("gift", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                }
            });
        }
    }

    /**
     * Builds the gallery A/B test from the first local dialogue record (or none), the remote
     * iteration and a supplier that reads the other profile from the database on each call.
     */
    private void loadGalleryTest() {
        String userId = currentUser == null ? null : currentUser.getObjectId();
        List dialogues = this.dbHelper.getDialogues(dialogueId, userId);
        SDialogue dialogue = !dialogues.isEmpty() ? (SDialogue) dialogues.get(0) : null;
        if (otherUserId != null) {
            // A profile not stored yet is fetched like an anonymous one.
            SProfile cachedProfile = this.dbHelper.getProfile(otherUserId);
            String name = cachedProfile == null ? "Anonymous" : cachedProfile.getName();
            if (name != null && name.equals("Anonymous")) {
                Utils.fetchUserProfile(otherUserId, this, null, false);
            }
        }
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        GalleryTestIteration iteration = manager != null ? manager.getGalleryTestIteration() : null;
        galleryTest = new GalleryPhotoTest(this.currentUser, dialogue, iteration, new Function0<SProfile>() {
            @Override
            public SProfile invoke() {
                return getOtherProfile();
            }
        });
    }

    /**
     * With text typed, the sticker button hides and the send button sends the input.
     */
    private void setupSendActive() {
        this.attachButton.setVisibility(View.GONE);
        this.sendButton.setImageDrawable(ExtensionsKt.getDrawableCompat(this, R.drawable.ic_send_black_36dp));
        if (ExtensionsKt.isNewDesignEnabled()) {
            this.sendButton.setColorFilter(this.getResources().getColor(R.color.accent_new_design));
        } else {
            this.sendButton.setColorFilter(this.getResources().getColor(R.color.light_blue));
        }

        this.sendButton.setPadding(10, 10, 10, 10);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendTypedMessage();
            }
        });
    }

    /**
     * Membership is checked against the locally stored member ids; no stored list means not a
     * member.
     */
    private boolean isMemberInRoom() {
        List members = this.dbHelper.getDialogueMemberIds(this.dialogueId);
        if (members != null) {
            return members.contains(this.currentUser.getObjectId());
        }
        return false;
    }

	/**
	 * Ignores a send within 1000 ms of the last one. The text is trimmed and the field cleared,
	 * and the send time is recorded even when the text is then dropped.
	 */
	private void sendTypedMessage()
	{
	    if ((new Date()).getTime() - this.lastSendTime < 1000L) {
            return;
        }

        if (this.messageInput == null) {
            return;
        } else if (this.messageInput.getText() == null) {
            return;
        }

        String messageText = this.messageInput.getText().toString().trim();
        try {
            this.messageInput.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.lastSendTime = (new Date()).getTime();
	    // These exact texts mark media messages, so typing one alone, in any letter case, sends
	    // nothing.
	    if (!messageText.equalsIgnoreCase("[photo]") && !messageText.equalsIgnoreCase("[video]") && !messageText.equalsIgnoreCase("[audio]")) {
            this.sendMessageWithMedia(messageText, null, null);
        }
	}

    /**
     * Decides whether a text counts as flooding, using the shared buffer Utils.selectedItems of
     * the user's recent texts. The ignoreFlood extra, commands and one fixed user id skip the
     * check; an empty buffer and the media markers never block. A repeat of the last text longer
     * than 10 characters is blocked at once.
     */
    private boolean shouldBlockFlood(String messageText) {
        if (this.ignoreFlood) {
            return false;
        }
        if (CommandsList.isCommand(messageText)) {
            return false;
        }
        boolean blocked = false;
        if (currentUser != null && currentUser.getObjectId().equals("ZJq45FhBGH")) {
            return false;
        }
        List lastMessages = Utils.selectedItems;
        if (!lastMessages.isEmpty()) {
            Message lastMessage = (Message) lastMessages.get(lastMessages.size() - 1);
            String lastMessageText = lastMessage.getText();
            if (!messageText.equals("[photo]") && !messageText.equals("[video]")) {
                if (messageText.equals(lastMessageText) && messageText.length() > 10) {
                    blocked = true;
                } else {
                    int numberOfTimesRepeat = 0;
                    int numberOfShortMessages = 0;

                    for (Message bufferObject : (List<Message>) lastMessages) {
                        if (messageText.equals(bufferObject.getText())) //check if the message currently being sent is a duplicate or not
                        {
                            ++numberOfTimesRepeat;
                        }
                        if (bufferObject.getText().length() < 4) {
                            ++numberOfShortMessages;
                        }
                    }

                    // Otherwise a text is blocked when it already appears twice or more in the
                    // buffer, or when it is shorter than 4 characters while three or more short
                    // texts are buffered.
                    if (numberOfTimesRepeat > 1 || numberOfShortMessages > 2 && messageText.length() < 4)
                    {
                        blocked = true;
                    }
                    else
                    {
                        // Failing those, timing decides. A text over 40 characters within 5000 ms
                        // of the last one is blocked, and so is any text once the buffer has more
                        // than 4 entries and its first is under 15000 ms old. For example, five
                        // buffered texts with the first sent 10 s ago block the next send.
                        long mostRecentMessageTime = ((Message) lastMessages.get(lastMessages.size() - 1)).getCreatedAt().getTime();
                        long currentTimestampMS = (new Date()).getTime();
                        blocked = currentTimestampMS - mostRecentMessageTime < 5000L && messageText.length() > 40 || lastMessages.size() > 4 && currentTimestampMS - ((Message) lastMessages.get(0)).getCreatedAt().getTime() < 15000L;
                    }
                }
            }
        }

        // Only texts that pass are added to the buffer, stamped with the current time, so blocked
        // attempts do not feed later checks.
        if (!blocked) {
            Utils.addRecentMessage(new Message(null, null, messageText, null, new Date(), null, null));
        }

        return blocked;
    }

    /**
     * A blocked message is never saved; otherwise onMessageSaved handles the result.
     */
    private void saveMessage(final ParseObject parseObject, boolean blocked, final String dummyId, final Date date, final byte[] bytes, final ParseFile file, String messageText) {
        if (blocked) {
            return;
        }
        parseObject.saveInBackground((SaveCallback) e -> onMessageSaved(parseObject, dummyId, date, bytes, file, e));
    }

    @Override
    public boolean isPrivateChat() {
        return isPrivate;
    }

    /**
     * Callback for a loaded batch. Private chats cache the other users' avatars, and secret chats
     * decrypt every text first. While paused, only the flags and caches change. A non-empty batch
     * is merged into messages, or replaces it on a forced reload.
     */
    @Override
    public void onMessagesLoaded(List newMessages) {
        messagesLoaded = true;
        if (isPrivate && this.currentUser != null) {
            String userId = this.currentUser.getObjectId();

            // cache avatars of the other users
            for (Message pm : (List<Message>) newMessages) {
                String senderId = pm.getSenderId();
                if (senderId != null && !senderId.equals(userId)) {
                    int avatar = pm.getAvatar();
                    if (avatar != 0) {
                        Utils.cacheAvatar(avatar);
                    }
                }
            }
        }

        if (this.secretChatFlag) {
            KUtilsKt.logWithTag("starting batch message decryption", "encryption_performance");
            long start = (new Date()).getTime();

            for (Message m : (List<Message>) newMessages) {
                m.setText(KUtilsKt.decryptIfEncrypted(m.getText(), m.getDialogueId()));
            }

            KUtilsKt.logWithTag("message text batch decryption done in: " + ((new Date()).getTime() - start), "encryption_performance");
        }

        if (!resumed) {
            return;
        }

        List sortedMessages = Utils.sortMessagesByDate(newMessages);

        // An empty batch changes nothing on screen and leaves the spinner as it is, unless a forced
        // reload (a message was removed) replaces the rows instead of merging into them.
        if (!sortedMessages.isEmpty() || forceRecreate) {
            // Passing null instead of messages makes the merge start from the batch alone.
            NewMessagesObject mergeResult = Utils.mergeMessages(forceRecreate ? null : messages, sortedMessages, this.getApplicationContext(), ConversationActivity.this);
            messages = mergeResult.getMessages();
            int messageUserCount = mergeResult.getUserCount();
            int otherCount = mergeResult.getOtherCount();
            // The merge's counts of user and other messages decide whether anything changed; a
            // forced reload always counts as a change, and the list is then sorted, trimmed and
            // published to the view model and the screen.
            boolean shouldUpdate = messageUserCount != 0 || otherCount != 0;
            if (forceRecreate) {
                shouldUpdate = true;
            }
            if (shouldUpdate) {
                messages = Utils.sortMessagesByDate(messages);
                messages = trimMessageList(messages);
                // A founder who cannot send yet is freed by a recent message from the other user;
                // otherwise the waiting dialog shows once.
                if (this.isPrivate && !sendEnabled) {
                    if (KUtilsKt.hasRecentMessageFrom(messages, otherUserId)) {
                        sendEnabled = true;
                    }
                    if (!sendEnabled && !warningShown) {
                        warningShown = true;
                        showWarningDialog();
                    }
                }
                viewModel.setMessages(messages);
                refreshMessages(messages);
            } else if (messagesLoaded && fetchDone) {
                stopRefreshing();
            }
        }

        // Runs once: after the first local load, the server fetch starts unless the chat is still
        // temporary.
        if (needsInitialFetch) {
            needsInitialFetch = false;
            loaded = !tempDialogue;
            if (loaded) {
                loadMessagesByConfig();
            }
        }
    }

    /**
     * Called from onDestroy. The unread count is reset at once and the read mark written on a
     * worker thread. The user record is refreshed, and the live subscription, the open dialogue
     * and presence tracking are closed.
     */
    @Override
    public void endConversation() {
        if (this.dialogueId != null && this.dbHelper != null) {
            this.dbHelper.resetUnreadCount(this.dialogueId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dbHelper.markAsRead(dialogueId);
                }
            }).start();
        }
        try {
            if (currentUser == null) {
                currentUser = Utils.getCurrentUser();
            }
            String objectId = currentUser.getObjectId();
            if (objectId != null) {
                this.dbHelper.updateUser(objectId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.dialogueId != null) {
            PubNubHelper.unsubscribe(this.dialogueId);
            this.dbHelper.closeDialogue(this.dialogueId);
            HereNowHelper.stop();
        }
        KUtilsKt.trackEvent("endConversationActivity");
    }

    @Override
    public List getMessages() {
        return messages;
    }

    /**
     * Unlike refreshMessages(List), this reloads from the database.
     */
    @Override
    public void refreshMessages() {
        reloadMessages();
    }

    /**
     * True while the device has no network connection.
     */
    @Override
    public boolean isOffline() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }

    /**
     * The user got banned in this chat (code003): sending stays locked.
     */
    @Override
    public void onBanned() {
        this.sendLocked = true;
    }

    @Override
    public boolean isMediaEnabled() {
        return mediaEnabled;
    }

    /**
     * Only ever set, never cleared; see messagesLoaded.
     */
    @Override
    public void markFetchDone() {
        fetchDone = true;
    }

    /**
     * Runs on a worker thread because it reads messages and the profile database; in contact mode
     * it does nothing. With a message, it opens that sender's profile with the message id and
     * text. With null, it opens the other user's profile, taking the avatar from the stored
     * profile or 0. A null or "none" user id shows the try-later message. The result returns as
     * request code 4463.
     */
    @Override
    public void openProfile(final Message message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentUser != null && !contactMode) {
                    Intent intent = new Intent(ConversationActivity.this, ProfileView.class);
                    findLastMessageIds();
                    String userId;
                    int avatar;
                    if (message != null) {
                        userId = message.getSenderId();
                        avatar = message.getAvatar();
                        intent.putExtra("messageId", message.getMessageId());
                        intent.putExtra("message", message.getText());
                    } else {
                        userId = otherUserId;
                        SProfile otherProfile = userId != null && !userId.equals("none") ? dbHelper.getProfile(userId) : null;
                        avatar = otherProfile != null ? otherProfile.getAvatar() : 0;
                    }
                    if (userId != null && !userId.equals("none")) {
                        intent.putExtra("userId", userId);
                        intent.putExtra("private", isPrivate ? 1 : 0);
                        intent.putExtra("public", isPublic);
                        intent.putExtra("dialogueId", dialogueId);
                        intent.putExtra("senderId", userId);
                        intent.putExtra("avatar", avatar);
                        if (lastMessageId != null) {
                            intent.putExtra("last_message", lastMessageId);
                        }
                        if (lastPhotoId != null) {
                            intent.putExtra("last_photo", lastPhotoId);
                        }
                        if (message != null && message.getAccessories() != null) {
                            intent.putExtra("accesories", message.getAccessories().toString());
                        }
                        try {
                            startActivityForResult(intent, 4463);
                            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.showStatusMessage(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                    }
                }
            }
        }).start();
    }

    /**
     * A new fetcher replaces the field on each call, so onPause cancels the latest one.
     */
    public void reloadMessages() {
        fetcher = new AsyncMessageFetcherFromDB(this, dialogueId, 51, true);
        fetcher.execute();
    }

    /**
     * Re-reads the intent with the new user, which also wires the listeners and registers the
     * receiver again.
     */
    @Override
	public void onUserLoaded(ParseUser user)
    {
        this.currentUser = user;
        this.loadIntentExtras();
    }

    /**
     * Needs the screen resumed, a user and a dialogue id; it then shows the spinner and starts a
     * local load.
     */
    public void maybeLoadMessages() {
        if (resumed && currentUser != null && dialogueId != null) {
            showRefreshing();
            reloadMessages();
        }
    }

    /**
     * Only RESULT_OK is handled. Codes: 2 camera photo, 3 gallery pick, 203 cropper, 341
     * in-app video camera, 4463 profile screen.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2: {
                // Rotation is corrected, and the photo scaled and watermarked, on a worker thread;
                // it is then confirmed on the UI thread.
                try {
                    (new Thread(new Runnable() {
                        public void run() {
                            try {
                                Bitmap cameraBitmap = Utils.scaleBitmapToDefault(CameraPhotoRoationFixerKt.fixRotation(Utils.imageUri, ConversationActivity.this));
                                final Bitmap watermarked = new MediaSourceWatermarkSetter(cameraBitmap, MediaSourceWatermarkSetter.SourceType.CAMERA).createWatermarkedBitmap();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showImageConfirmDialog(watermarked, new CustomCallback() {
                                            public void onFinished(Object result) {
                                                if (result instanceof Bitmap) {
                                                    sendMessageWithMedia("[photo]", (Bitmap) result, null);
                                                }

                                                // The captured file is deleted only after OK; a
                                                // cancelled preview keeps it.
                                                Utils.deleteFile(Utils.imageUri.getPath(), ConversationActivity.this);
                                            }
                                        });
                                    }
                                });
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Utils.showStatusMessage(ConversationActivity.this, e.getMessage(), -1);
                            }
                        }
                    })).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logBreadcrumb("error camera request");
                    Utils.showStatusMessage(this, this.getString(R.string.ERROR_TRY_LATER), 2);
                }
                break;
            }
            case 3: {
                this.routeSelectedMedia(data);
                break;
            }
            case 203: {
                // The cropped image is decoded, watermarked and confirmed the same way, with a
                // progress dialog shown during the work.
                Utils.showNonCancelableProgressDialog(this);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Uri croppedUri = CropImage.getActivityResult(data).getUri();
                            Bitmap croppedBitmap = Utils.decodeScaledBitmap(ConversationActivity.this.getApplicationContext(), croppedUri);
                            final Bitmap watermarked = new MediaSourceWatermarkSetter(croppedBitmap, MediaSourceWatermarkSetter.SourceType.GALLERY).createWatermarkedBitmap();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showImageConfirmDialog(watermarked, new CustomCallback() {
                                        public void onFinished(Object result) {
                                            if (result instanceof Bitmap) {
                                                sendMessageWithMedia("[photo]", (Bitmap) result, null);
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.logBreadcrumb("error cropping photo");
                        }

                        Utils.dismissProgressOnUi(ConversationActivity.this);
                    }
                }).start();
                break;
            }
            case 341: {
                this.handleVideoResult(data);
                break;
            }
            case 4463: {
                // After a complaint on the profile screen, that user's messages with the same text
                // are masked and redrawn.
                boolean complained = data.getBooleanExtra("complained", false);
                String userId = data.getStringExtra("userId");
                String messageText = data.getStringExtra("msgtext");
                if (complained) {
                    this.messages = this.markMessagesComplained(this.messages, userId, messageText);
                    this.viewModel.setMessages(this.messages);
                    this.refreshMessages(this.messages);
                }
                break;
            }
            default:
                break;
		}
    }

    /**
     * While a group leave is pending, back retries it; the screen closes from exitPrivateChat's
     * success.
     */
    @Override
    public void onBackPressed() {
        if (this.exitPrivate) {
            exitPrivateChat();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the long-press items by id against the row that was pressed. No menu info just
     * consumes the event, and a row position past the list shows the try-later message.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (menuInfo == null) {
            return true;
        }

        int itemId = item.getItemId();
        int count = this.messageList.getCount();
        if (menuInfo.position < count) {
            final Message message = (Message)this.messageList.getItemAtPosition(menuInfo.position);
            final String messageText = message.getText();
            String senderId = message.getSenderId();
            Bitmap bitmap = AccessoryUtilsKt.buildAvatarBitmap(message.getAvatar(), message.getAccessories(), this, 0.3F, 0, null);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            switch(itemId) {
                case 0:
                    Utils.openContact(messageText, this);
                    break;
                case 1:
                    this.translateMessage(message);
                    break;
                case 2:
                    // Complaint: the reason picked in the dialog goes to banUser, and the row is
                    // masked once the call returns.
                    new CompliantReasonsMenuAlertDialog(this.currentUser.getBoolean("isAdmin"), false, messageText, drawable,
                            new CustomCallback() {
                                @Override
                                public void onFinished(Object result) {
                                    if (result instanceof String) {
                                        KUtilsKt.banUser((String) result, message.getSenderId(), dialogueId, message.getMessageId(),
                                                message.getText(), ConversationActivity.this, new CustomCallback() {
                                            @Override
                                            public void onFinished(Object moderationResult) {
                                                markMessageDeleted(message.getMessageId());
                                            }
                                        });
                                    }
                                }
                            }).build(this).show();
                    break;
                case 3:
                    // Ban as a moderator: the dialog's second argument is true for room members
                    // and the founder, and the result is shown as a description.
                    new CompliantReasonsMenuAlertDialog(this.currentUser.getBoolean("isAdmin"),
                            this.isMemberInRoom() || this.founderId.equals(this.currentUser.getObjectId()), messageText, drawable,
                            new CustomCallback() {
                                @Override
                                public void onFinished(Object result) {
                                    if (result instanceof String) {
                                        KUtilsKt.banUser((String) result, message.getSenderId(), dialogueId, message.getMessageId(),
                                                message.getText(), ConversationActivity.this, new CustomCallback() {
                                            @Override
                                            public void onFinished(Object moderationResult) {
                                                String toastText = KUtilsKt.buildBanDescription(dialogueId, moderationResult, ConversationActivity.this);
                                                if (!toastText.isEmpty()) {
                                                    Utils.showStatusMessage(ConversationActivity.this, toastText, -2);
                                                }
                                            }
                                        });
                                    }
                                }
                            }).build(this).show();
                    break;
                case 4:
                    // Private chats delete only the user's own messages and drop the row. Deletion
                    // in groups needs membership or admin rights and reports the result without
                    // changing the row here.
                    if (this.isPrivate) {
                        if (senderId != null && senderId.equals(this.currentUser.getObjectId())) {
                            this.confirmDelete(message);
                        }
                        break;
                    }
                    if (!this.isMember && !this.isAdmin) {
                        break;
                    }
                    Utils.showConfirmDialog(this.getString(R.string.delete) + "?", message.getText(), true, this, new CustomCallback() {
                        @Override
                        public void onFinished(Object result) {
                            KUtilsKt.banUser("delete", message.getSenderId(), dialogueId, message.getMessageId(),
                                    message.getText(), ConversationActivity.this, new CustomCallback() {
                                @Override
                                public void onFinished(Object moderationResult) {
                                    String toastText = KUtilsKt.buildBanDescription(dialogueId, moderationResult, ConversationActivity.this);
                                    if (!toastText.isEmpty()) {
                                        Utils.showStatusMessage(ConversationActivity.this, toastText, -2);
                                    }
                                }
                            });
                        }
                    });
                    break;
                case 5:
                    // Loving another user's message then fetches the last ban and asks the view
                    // model for the app rate prompt.
                    if (senderId != null && !senderId.equals(this.currentUser.getObjectId())) {
                        KUtilsKt.loveMessage(this, message, new CustomCallback() {
                            @Override
                            public void onFinished(Object result) {
                                KUtilsKt.fetchLastBan(ConversationActivity.this, new Function1<LastBanInfo, Unit>() {
                                    @Override
                                    public Unit invoke(LastBanInfo lastBanInfo) {
                                        viewModel.triggerAppRatePrompt();
                                        return null;
                                    }
                                });
                            }
                        });
                    }
                    break;
                // Copies the plain text to the clipboard.
                case 6:
                    ((ClipboardManager)this.getSystemService("clipboard"))
                            .setPrimaryClip(ClipData.newPlainText("message text copy from AntiChat", messageText));
                    break;
                case 11:
                    this.shareMessage(message.getMessageId());
                    break;
                case 12:
                    // The reply text replaces the input, and the cursor moves to its end.
                    this.messageInput.setText(KUtilsKt.toReplyText(messageText));
                    this.messageInput.setSelection(this.messageInput.getText().length());
                    break;
                default:
                    break;
            }
        } else {
            Utils.showStatusMessage(this, this.getString(R.string.ERROR_TRY_LATER), 2);
        }

        return true;
    }

    /**
     * Order matters here. The layout and view model are set up, and a lack of a user closes the
     * screen before anything else. Views are bound, and the state flags are set before
     * loadIntentExtras reads the intent and wires the listeners. IAP data, the header handlers,
     * the gallery test and the member check follow, and group chats join the message bus.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(BaseDesignActivity.putShowActionBar(savedInstanceState, Boolean.FALSE));

        if (ExtensionsKt.isNewDesignEnabled()) {
            this.setContentView(R.layout.activity_conversation_d);
        } else {
            this.setContentView(R.layout.activity_conversation);
        }

        if (Utils.getCurrentUser() == null) {
            finish();
            return;
        }
        // The view model gets the dialogue, guest, founder, username and contact extras, plus a
        // callback that sends the user to the login screen.
        viewModel = new ViewModelProvider(this, ConversationViewModel.Factory(getIntent().getStringExtra("dialogueId"),
                getIntent().getStringExtra("guestId"), getIntent().getStringExtra("founderId"),
                getIntent().getStringExtra("username"), getIntent().getBooleanExtra("fromcontact", false),
                () -> redirectToLogin())).get(ConversationViewModel.class);
        getLifecycle().addObserver(coroutines);
        AsyncMethodsKt.observeErrors(this, viewModel.getErrorFlow(), e -> onViewModelError(e));

        // Emoji use a downloadable font from the Google Play services font provider, and
        // replaceAll renders every emoji with it.
        FontRequest fontRequest = new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", "Noto Color Emoji Compat", R.array.com_google_android_gms_fonts_certs);
        EmojiCompat.Config config = new FontRequestEmojiCompatConfig(this, fontRequest);
        config.setReplaceAll(true);
        EmojiCompat.init(config);
        PrefsRepository.getInstance().onConversationOpened();
        this.messageInput = (EditText)this.findViewById(R.id.messageInputField);
        this.sendButton = (ImageView)this.findViewById(R.id.sendMessageButton);
        this.attachButton = (ImageView)this.findViewById(R.id.stickerButton);
	    if (ExtensionsKt.isNewDesignEnabled()) {
            this.attachButton.setColorFilter(this.getResources().getColor(R.color.accent_new_design));
        } else {
            this.attachButton.setColorFilter(this.getResources().getColor(R.color.light_blue));
        }

        this.attachButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ConversationActivity.this.showStickerDialog();
            }
        });
        this.privateBanner = (LinearLayout)this.findViewById(R.id.accept_delete_layout);
        this.acceptButton = (Button)this.findViewById(R.id.accept_chat_button);
        this.blockButton = (Button)this.findViewById(R.id.delete_chat_button);
        this.joinRequestButton = (TextView) this.findViewById(R.id.join_request);
        this.titleView = (TextView)this.findViewById(R.id.chat_title);
        this.overlayImage = (ImageView)this.findViewById(R.id.overlay_avatar);
        this.headerIcon = (ImageView)this.findViewById(R.id.chat_header_icon);
        ImageView closeButton = (ImageView)this.findViewById(R.id.backArrow);

        this.messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The input is cleared again 1 ms later, after the key event is processed.
                // Returning false leaves the event to default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    sendTypedMessage();
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            messageInput.setText("");
                        }
                    }, 1L);
                }
                return false;
            }
        });
        // A tap on the input that already has focus scrolls to the end 200 ms later.
        this.messageInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!messageInput.hasFocus()) {
                    return;
                }

                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        messageList.smoothScrollToPosition(messageList.getCount() + 1);
                    }
                }, 200L);
            }
        });
        this.refreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.swipeMessages);
        this.actionButton = (ImageView)this.findViewById(R.id.cameraButton);
        this.scrollButtonContainer = (FrameLayout)this.findViewById(R.id.scroll_to_latest);
        this.scrollButtonContainer.setOnClickListener(view -> scrollToLatest(view));
        this.messageList = (ListView)this.findViewById(android.R.id.list);
        createScrollObserver().attach(messageList);
        this.dbHelper = DBHelper.getInstance(this);
        // The intent's dialogue id is marked read on a worker thread, before the fields are
        // filled.
        final String openedDialogueId = getIntent().getStringExtra("dialogueId");
        (new Thread(new Runnable() {
            public void run() {
                dbHelper.markAsRead(openedDialogueId);
            }
        })).start();
        this.messages = new ArrayList<>();
        this.giftBitmap = BitmapUtilsKt.loadRawBitmap("gift", this, 1.0F);

        String currentTheme = PrefsRepository.getInstance().getTheme();
        // A light theme gets a bitmap background; no saved theme counts as dark.
        if ((currentTheme == null ? this.getString(R.string.theme_toggle_dark) : currentTheme).equals(this.getString(R.string.theme_toggle_light))) {
            View rootView = this.findViewById(R.id.conversation_root).getRootView();
            Bitmap background = BitmapUtilsKt.loadRawBitmap("conversation_bg", this.getApplicationContext(), 1.0F);
            rootView.setBackground(new BitmapDrawable(this.getResources(), background));
        }

        // Set before loadIntentExtras, so its first local load shows the spinner and runs at once.
        refreshPending = true;
        needsInitialFetch = true;
        resumed = true;
        currentUser = Utils.getCurrentUser();
        if (currentUser != null) {
            FirebaseCrashlytics.getInstance().log("currrentuser not null - true");
            this.loadIntentExtras();
            if (this.isPrivate && !this.founderId.equals(this.currentUser.getObjectId())) {
                // The accept banner is shown to a non-founder while the chat is neither accepted
                // nor past one message.
                if (viewModel.getDialogue().getSubType() != DialogueSubType.PRIVATE_ACCEPTED && viewModel.getDialogue().getMessageCount() < 2L) {
                    privateBanner.setVisibility(View.VISIBLE);
                } else {
                    privateBanner.setVisibility(View.GONE);
                }
            }
        } else {
            FirebaseCrashlytics.getInstance().log("currrentuser not null - false");
            Utils.handleLoggedOut(this);
        }

        // The sticker picker reads this cached IAP data; until it arrives, iapResponse stays null.
        IAPRepository.Companion.getFromCache(this, new Function1<IAPResponse, Unit>() {
            @Override
            public Unit invoke(IAPResponse response) {
                iapResponse = response;
                return null;
            }
        });

	    if (ExtensionsKt.isNewDesignEnabled()) {
            headerIcon.setOnClickListener(view -> onHeaderClicked(view));
            overlayImage.setOnClickListener(view -> onAvatarClicked(view));
            titleView.setOnClickListener(view -> onTitleClicked(view));
            closeButton.setOnClickListener(view -> closeActivity(view));
            refreshHeaderAvatar();
        }

        AsyncMethodsKt.observe(this, this.viewModel.getChattingTimeTrackingFlow());
        this.loadGalleryTest();
        this.loadingDialog = new DialogueLoading(this);
        this.loadSecretKeyIfNeeded();

        // Group and public chats listen on the message bus for this dialogue; onDestroy
        // unsubscribes.
        if (this.dialogueId != null && !this.isPrivate) {
            AntiMessageBus messageBus = MainApplication.getMessageBus(this);
            if (messageBus != null) {
                messageBus.subscribe(this.dialogueId);
            }
        }
	}

    /**
     * Group chats show the info item; private chats show the profile item once the other user is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_conversation, menu);

        try {
            if (!this.isPrivate) {
                menu.findItem(R.id.info).setVisible(true);
            } else if (otherUserId != null) {
                menu.findItem(R.id.profile).setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Undoes onCreate's registrations (receiver, sticker cache, message bus, coroutine scope) and
     * then calls endConversation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StickerHelper.evictBitmapCache();
        AntiMessageBus messageBus = MainApplication.getMessageBus(this);
        if (messageBus != null) {
            messageBus.unsubscribe(dialogueId);
        }
        coroutines.cancelScope();
        endConversation();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        if (id != R.id.info) {
            if (id == R.id.profile) {
                openProfile(null);
            }
        } else {
            this.openProfileOrGroupInfo();
        }

        return super.onOptionsItemSelected(item);
	}

    /**
     * Clears the static chat markers, marks the screen paused and cancels a running local fetch,
     * allowing interruption.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AvatarCacheKt.clearCache();
        Utils.currentScreen = "none";
        Utils.inChat = false;
        pendingMessages = new ArrayList<>();
        KUtilsKt.onConversationPaused(this);
        resumed = false;
        AsyncTask task = fetcher;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Rechecks the actual permission state rather than grantResults. Photo needs camera and
     * storage, and video also needs audio. Gallery always retries openGallery, which shows the
     * rationale again if the flags are still off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean cameraGranted = this.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        boolean audioGranted = this.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
        Utils.refreshPermissions(this);
        switch(requestCode) {
            case 43:
                if (cameraGranted && Utils.hasStoragePermission(this)) {
                    this.openCamera();
                }
                break;
            case 46:
                if (cameraGranted && Utils.hasStoragePermission(this) && audioGranted) {
                    this.showVideoChooser();
                }
                break;
            case 50:
                this.openGallery();
                break;
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Clears this dialogue's notifications, marks it as the open chat and asks for the EULA when
     * needed; without a user it opens the login screen. It reloads from the database unless the
     * first load from onCreate is still pending, then observes which dialog the view model wants
     * shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        AvatarCacheKt.clearCache();
        if (this.dialogueId != null) {
            Utils.setCurrentDialogueId(this.dialogueId);
        }
        if (this.dbHelper != null && this.dialogueId != null) {
            this.dbHelper.clearDialogueNotifications(this.dialogueId);
            cancelNotification();
        }
        pendingMessages = new ArrayList<>();
        try {
            Utils.openDialogueId = this.dialogueId;
            FlurryAgent.logEvent("Conversation_DidAppear");
            resumed = true;
            Utils.currentScreen = "chat";
            Utils.inChat = true;
            if (currentUser == null) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                currentUser = Utils.getCurrentUser();
                requestEulaIfNeeded();
                if (this.dialogueId != null && !needsInitialFetch) {
                    reloadMessages();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewModel.observeDialogsToShowFlow(this, new Function1<DialogType, Unit>() {
            @Override
            public Unit invoke(DialogType type) {
                switch (type) {
                    case AppRate:
                        showRateAppDialog();
                        break;
                    case ChatRate:
                        showChatRating();
                        break;
                    default:
                        break;
                }
                return null;
            }
        });
    }

    /**
     * Registers the screenshot observer while the screen is visible; onStop removes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerScreenshotObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterScreenshotObserver();
    }

    /**
     * Shows a rationale first and requests only when the user allows; the gallery uses the photo
     * text.
     */
    public void requestMediaPermissionOrShow(MediaPermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int msgId = (request == MediaPermissionRequest.Video) ? R.string.permission_video_rationale : R.string.permission_photo_rationale;
        builder.setTitle(R.string.permission_title);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestMediaPermissions(request);
            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Posted to the layout, so it can be called from worker threads and runs after any earlier
     * showRefreshing post.
     */
    public void stopRefreshing() {
        this.refreshLayout.post(new Runnable() {
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Chooses the rationale text, and the request code in requestMediaPermissions.
     */
    private enum MediaPermissionRequest {
        Photo,
        Video,
        Gallery
    }

    /**
     * Result of addNewMessages: the number of rows added and the earliest time described there.
     */
    private static class NewMessagesAddingOutput {
        public final int addedCount;
        public final long earliestTime;

        public NewMessagesAddingOutput(int addedCount, long earliestTime) {
            this.addedCount = addedCount;
            this.earliestTime = earliestTime;
        }
    }
}
