/*
 * Shows one user's profile screen, either the viewer's own or another user's, and wires every
 * action on it. onCreate reads the target user, dialogue, message and accessories from the intent;
 * once a ParseUser is known, bindProfileUi sets listeners and picks the own-or-other button
 * layout. onResume reloads the current user and calls loadProfileInBackground, which paints the
 * cached SProfile and then the server copy through updateProfileViews, which in turn runs
 * updateCountBadges and applyAccessories. Block, report, complaint, gift, mate and favorite
 * actions go through Parse Cloud calls, DBHelper and helper callbacks, then redraw button
 * visibility on the UI thread. Fields such as profile, isPrivate, isOwnProfile and dialogueId are
 * shared state read by most listeners, so they must be set before those listeners fire.
 */
package chat.anti.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;

import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.BlockHelperKt;
import chat.anti.helpers.BottomMenuController;
import chat.anti.helpers.BottomMenuItem;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.MainActivityFragment;
import chat.anti.helpers.MainActivityNavigationHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.mates.MatePublicState;
import chat.anti.helpers.mates.MatesHelper;
import chat.anti.helpers.mates.MatesInteractor;
import chat.anti.helpers.menudialogue.CompliantReasonsMenuAlertDialog;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;
import chat.anti.repositories.favorites.FavoritesRepository;
import chat.anti.usecases.TranslateUseCase;

import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Implements UserCallback so that a login finishing after onCreate can still bind the screen and
 * load the dialogue list through onUserLoaded.
 */
public class ProfileView extends BaseDesignActivity implements UserCallback {
    /**
     * Logged-in viewer, replaced in every onResume and in onUserLoaded; bindProfileUi reads its
     * object id without a null check, so it must be set before that method runs.
     */
    private ParseUser currentUser;
    /**
     * Message text from the intent extra "message"; stored with the complaint mark, passed to
     * banUser and returned as "msgtext" when the user goes back.
     */
    private String message;
    /**
     * Id of the message from the intent; admin complaints, reason-picked complaints and bans all
     * refer to it.
     */
    private String messageId;
    private DBHelper dbHelper;
    private ConstraintLayout aboutSection;
    private String userId;
    /**
     * Profile of userId, first from DBHelper's cache and then from the server; it is assigned on a
     * worker thread or in a fetch callback and read on the UI thread, and stays null until the
     * first load, which is why click handlers test it before use.
     */
    private SProfile profile;
    private ImageView avatarImage;
    private Button blockButton;
    protected Button blockUserButton;
    protected Button adminComplainButton;
    protected Button reportUserButton;
    protected Button unblockUserButton;
    private ImageView moderatorGiftIcon;
    private ImageView teddyGiftIcon;
    private ImageView heartGiftIcon;
    private String dialogueId;
    private ImageView diamondGiftIcon;
    private TextView giftLabel;
    protected Button superPowersButton;
    protected Button accessoriesButton;
    protected Button ownProfileButton;
    protected TextView pointsText;
    protected TextView requestStatusText;
    protected TextView statusText;
    protected TextView nameText;
    protected TextView ageText;
    protected TextView genderText;
    protected Button messageButton;
    protected TextView coinsText;
    private Button unblockButton;
    private Button reportButton;
    /**
     * True only when the intent extra "private" equals 1; it selects the report and complaint
     * buttons over the plain block and unblock pair, and chooses which block button pair
     * updateActionButtons and updateBlockState show.
     */
    private boolean isPrivate;
    /**
     * Set in bindProfileUi when the viewer founded the dialogue or carries the isAdmin flag; such
     * viewers send complaints without choosing a reason and skip the ban check in onComplaintSent.
     */
    private boolean isAdminViewer = false;
    private Button giftsButton;
    private Button extraActionButton;
    private Button extraButton;
    private TextView followerCountText;
    /**
     * Starts as the intent extra "avatar", is replaced by the profile's avatar (or the viewer's
     * own avatar on their own profile) in updateProfileViews, and is passed to the avatar chooser
     * and the profile editor.
     */
    private int avatarId;
    /**
     * True when userId equals the viewer's object id; it decides the layout in bindProfileUi, the
     * menu items, the server refresh throttle and whether the mate item can be shown.
     */
    private boolean isOwnProfile;
    private Button translateActionButton;
    private Button translateRetryButton;
    private ImageView statusIcon;
    private Button translateHintButton;
    private MenuItem favoriteMenuItem;
    /**
     * Whether dialogueId is among the viewer's favorite dialogues; set from a worker thread when
     * the menu is built and flipped each time the favorite item is tapped.
     */
    private boolean isFavorite;
    private TextView teddyCountBadge;
    private TextView heartCountBadge;
    private TextView diamondCountBadge;
    private Button roseButton;
    private ImageView roseGiftSlot;
    private ImageView teddyGiftSlot;
    private ImageView heartGiftSlot;
    private ImageView diamondGiftSlot;
    /**
     * Each gift flag makes its bitmap decode at most once per activity instance, however many
     * times updateCountBadges runs.
     */
    private boolean roseGiftLoaded = false;
    private boolean teddyGiftLoaded = false;
    private boolean heartGiftLoaded = false;
    private boolean diamondGiftLoaded = false;
    /**
     * Also acts as the loaded flag of the moderator gift icon: loadModeratorGift sets it, and once
     * true, tapping the first gift slot shows the moderator label in place of the rose count.
     */
    private boolean isModerator = false;
    /**
     * The viewer's cached dialogue list, loaded in onCreate or onUserLoaded for other users'
     * profiles only; null until then, in which case hasSharedDialogue returns false.
     */
    private List dialogues;
    private TextView roseCountBadge;
    private ImageView verifiedBadge;
    private TextView emptyStateText;
    private Button translateButton;
    private TextView aboutMeText;
    private TextView secondaryText;
    private FrameLayout translateProgressLayout;
    private ProgressBar translateProgress;
    private TextView translatedText;
    /**
     * Set after a successful translation so later calls of updateProfileViews keep the translate
     * button hidden.
     */
    private boolean isTranslationDone = false;
    /**
     * Accessory codes parsed from the intent extra "accesories"; applyAccessories draws them when
     * the profile itself has none.
     */
    private List accessoryIds;
    /**
     * Accessory list last drawn on the avatar; together with currentAccessoryId it lets
     * applyAccessories skip redrawing when nothing changed.
     */
    private List appliedAccessories;
    private int currentAccessoryId;
    private Menu optionsMenu;
    /**
     * Set by onComplaintSent and returned as the "complained" extra on back press, so the calling
     * screen learns a complaint was made.
     */
    private boolean hasComplained = false;
    /**
     * Last message and last photo from the intent; the private report button files a complaint for
     * whichever of the two is non-null.
     */
    private String lastMessage;
    private String lastPhoto;
    private FrameLayout coinStoreLayout;
    private FrameLayout karmaInfoLayout;
    private TextView karmaRequirementText;
    private FrameLayout superPowersLayout;
    /**
     * Mate relation with the profile owner as reported by MatesHelper; null until loadMateState's
     * callback runs, and updateMenuMateIcon then changes nothing.
     */
    private MatePublicState matePublicState;
    /**
     * From RemoteConfigManager in onCreate, false when no manager exists; when false, other users'
     * about-me text shows the default string and the about section is hidden.
     */
    private boolean aboutMeEnabled;

    /**
     * Decodes the teddy gift bitmap into its icon on the first call only; later calls do nothing
     * because the flag is already set.
     */
    private void loadTeddyGift() {
        if (!teddyGiftLoaded) {
            teddyGiftLoaded = true;
            teddyGiftIcon.setImageBitmap(BitmapUtilsKt.loadRawBitmap("gift_teddy", this, 1.0F));
        }
    }

    /**
     * Toggles the coin store box, follower count and empty-state text as one group:
     * updateProfileViews shows them on the own profile and makes them INVISIBLE, keeping their
     * space, on other profiles.
     */
    private void setEmptyStateVisibility(int v) {
        coinStoreLayout.setVisibility(v);
        followerCountText.setVisibility(v);
        emptyStateText.setVisibility(v);
    }

    /**
     * Shows the ban description that KUtilsKt builds from the dialogue id and a cloud result,
     * replacing the gift label with the status text.
     */
    private void showResultMessage(Object result) {
        showStatusText(KUtilsKt.buildBanDescription(dialogueId, result, this));
    }

    /**
     * Sends the about-me text of the shown profile to TranslateUseCase together with userId and
     * shows the result below the original; a null about-me text makes it return before touching
     * any view.
     */
    private void translateAboutMe() {
        String aboutMeText = this.profile.getAboutMe();
        if (aboutMeText == null) return;
        // The button is disabled while the request runs so repeated taps cannot start a second
        // translation; every failure path enables it again.
        translateButton.setEnabled(false);
        translateProgressLayout.setVisibility(View.VISIBLE);
        translateProgress.setVisibility(View.VISIBLE);
        TranslateUseCase.translate(getApplicationContext(), aboutMeText, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                // Success needs both no ParseException and a String result; anything else,
                // including a non-string result with no error, goes to the failure branch.
                if (e == null && result instanceof String) {
                    String body = (String) result;
                    // An empty translation is treated like a blocked one: the message is shown and
                    // the controls are restored so the user can try again.
                    if (body.isEmpty()) {
                        Utils.showStatusMessage(ProfileView.this, getString(R.string.profile_text_translation_blocked), 2);
                        translateButton.setEnabled(true);
                        translateProgressLayout.setVisibility(View.GONE);
                        translateProgress.setVisibility(View.GONE);
                    } else {
                        translateProgress.setVisibility(View.GONE);
                        // On success the translate button is hidden for good and isTranslationDone
                        // keeps updateProfileViews from showing it again.
                        translateButton.setVisibility(View.GONE);
                        translatedText.setVisibility(View.VISIBLE);
                        translatedText.setText(body);
                        isTranslationDone = true;
                    }
                } else {
                    // On error the same blocked message is shown, the error goes to
                    // Utils.handleParseError, and the button and spinner are reset.
                    Utils.showStatusMessage(ProfileView.this, getString(R.string.profile_text_translation_blocked), 2);
                    Utils.handleParseError(e, ProfileView.this);
                    translateButton.setEnabled(true);
                    translateProgressLayout.setVisibility(View.GONE);
                    translateProgress.setVisibility(View.GONE);
                }
            }
        }, this.userId);
    }

    /**
     * Unblocks userId through BlockHelperKt behind a progress dialog that cannot be cancelled; a
     * null, empty or "none" id returns before the dialog appears.
     */
    private void unblockUser() {
        if (userId == null || userId.isEmpty() || userId.equals("none")) return;
        Utils.showNonCancelableProgressDialog(this);
        BlockHelperKt.unblockUser(userId, this, new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                // The callback dismisses the dialog and switches the buttons back to the
                // not-blocked state through updateActionButtons.
                Utils.dismissProgressOnUi(ProfileView.this);
                updateActionButtons();
            }
        });
    }

    /**
     * Draws the not-blocked state: all four block and unblock buttons are hidden, then only the
     * block button for the current mode is shown (blockUserButton for private, blockButton
     * otherwise). Posted to the UI thread because callers include network callbacks.
     */
    private void updateActionButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                blockUserButton.setVisibility(View.GONE);
                unblockUserButton.setVisibility(View.GONE);
                unblockButton.setVisibility(View.GONE);
                blockButton.setVisibility(View.GONE);
                if (isPrivate) {
                    blockUserButton.setVisibility(View.VISIBLE);
                } else {
                    blockButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Asks MatesHelper for the mate state with userId; the callback stores it and refreshes the
     * menu heart, and it is also called again after each request or rejection.
     */
    private void loadMateState() {
        if (userId == null) return;
        MatesHelper.getMatePublicState(userId, new Function1<MatePublicState, Unit>() {
            @Override
            public Unit invoke(MatePublicState matePublicState) {
                ProfileView.this.matePublicState = matePublicState;
                updateMenuMateIcon();
                return null;
            }
        });
    }

    // The last accessory coded as "h<digit>" decides; digit 9 counts as a match.
    private boolean isVerifiedAccessory(List list) {
        // Example: for ["h3", "x1", "h9"] the loop ends with type "9" and returns true; for ["h9",
        // "h2"] it ends with "2" and returns false. A null or empty list, or a list with no "h"
        // entries, keeps the starting "0" and returns false.
        boolean result = false;
        if (list != null && !list.isEmpty()) {
            String accessoryType = "0";
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                // Entries that are null or shorter than two characters are skipped, so
                // substring(1, 2) never goes out of range.
                if (str != null && str.length() > 1) {
                    String firstCharacter = str.substring(0, 1);
                    String secondCharacter = str.substring(1, 2);
                    if (firstCharacter.equals("h")) {
                        accessoryType = secondCharacter;
                    }
                }
            }
            if (accessoryType.equals("9")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Blocks userId through BlockHelperKt behind a progress dialog, with the same guard against
     * null, empty and "none" ids as unblockUser.
     */
    private void blockUser() {
        if (userId == null || userId.isEmpty() || userId.equals("none")) return;
        Utils.showNonCancelableProgressDialog(this);
        BlockHelperKt.blockUser(userId, this, new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                // Once the call finishes the dialog is dismissed and updateBlockState shows the
                // unblock button.
                Utils.dismissProgressOnUi(ProfileView.this);
                updateBlockState();
            }
        });
    }

    /**
     * Draws the blocked state: every block and unblock button is hidden, then unblockUserButton is
     * shown for private mode and unblockButton otherwise. Runs on the UI thread for the same
     * reason as updateActionButtons.
     */
    private void updateBlockState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                blockUserButton.setVisibility(View.GONE);
                unblockUserButton.setVisibility(View.GONE);
                unblockButton.setVisibility(View.GONE);
                blockButton.setVisibility(View.GONE);
                if (isPrivate) {
                    unblockUserButton.setVisibility(View.VISIBLE);
                } else {
                    unblockButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets the mate menu item from matePublicState; it needs both userId and the inflated menu, so
     * calls made before onCreateOptionsMenu return without effect.
     */
    private void updateMenuMateIcon() {
        if (userId == null || optionsMenu == null) return;
        // PAIRED shows a broken heart, used to end the pairing; NONE and REJECTED show a plain
        // heart, used to send a request.
        if (matePublicState == MatePublicState.PAIRED) {
            optionsMenu.findItem(R.id.menu_mate).setIcon(R.drawable.broken_heart);
            optionsMenu.findItem(R.id.menu_mate).setVisible(true);
        }
        if (matePublicState == MatePublicState.NONE || matePublicState == MatePublicState.REJECTED) {
            optionsMenu.findItem(R.id.menu_mate).setIcon(R.drawable.mate_heart);
            optionsMenu.findItem(R.id.menu_mate).setVisible(true);
        }
        // This last check runs after the others and overrides them, so the own profile and pending
        // REQUESTED or AWAITING states always end hidden.
        if (isOwnProfile || matePublicState == MatePublicState.REQUESTED || matePublicState == MatePublicState.AWAITING) {
            optionsMenu.findItem(R.id.menu_mate).setVisible(false);
        }
    }

    /**
     * Runs after a complaint call finishes: swaps the gift label for the request status, hides the
     * complaint button, records the complaint locally and tells the conversation screen to update.
     */
    private void onComplaintSent() {
        giftLabel.setVisibility(View.GONE);
        requestStatusText.setVisibility(View.VISIBLE);
        adminComplainButton.setVisibility(View.GONE);
        hasComplained = true;
        // Marks the user and message as complained in the local database, and hasComplained lets
        // onBackPressed report it.
        dbHelper.markComplained(userId, message);
        Utils.sendConversationUpdate(dialogueId, this, false);
        // Reloads the ban status so the status text reflects the new complaint; loadBanStatus also
        // dismisses any progress dialog.
        loadBanStatus();
        if (isAdminViewer) {
            showInfoButton();
        } else {
            // Non-admin viewers first ask whether they may ban: on success the viewer is removed
            // from the local dialogue users, and either way onFinished reveals the report button
            // through showInfoButton.
            KUtilsKt.checkCanIBan(dialogueId, this, new CustomCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (currentUser != null)
                        dbHelper.removeDialogueUser(dialogueId, currentUser.getObjectId());
                }

                @Override
                public void onFinished(Object result) {
                    showInfoButton();
                }
            });
        }
    }

    /**
     * Opens the profile editor without a "clicked" extra; used by the about section tap and the
     * create menu item.
     */
    private void openProfile() {
        openProfileActivity(null);
    }

    /**
     * Always passes the viewer's own object id, not userId, so it is only reached from own-profile
     * controls; clicked is "profilename" when the name was tapped and is left out when null.
     */
    private void openProfileActivity(String clicked) {
        Intent intent = new Intent(this, Profile.class);
        intent.putExtra("userId", currentUser.getObjectId());
        intent.putExtra("avatar", avatarId);
        if (clicked != null) {
            intent.putExtra("clicked", clicked);
        }
        startActivity(intent);
    }

    /**
     * In private mode shows the report-user button and removes the viewer from the dialogue's
     * users through KUtilsKt; in public mode it does nothing.
     */
    private void showInfoButton() {
        if (isPrivate) {
            reportUserButton.setVisibility(View.VISIBLE);
            if (currentUser != null) {
                KUtilsKt.removeDialogueUserAsync(dialogueId, currentUser.getObjectId(), this);
            }
        }
    }

    /**
     * Loads the profile on a new thread: the cached copy from DBHelper is drawn first, then,
     * unless throttled, Utils.fetchUserProfile returns a fresh one that is drawn again. Called
     * from every onResume.
     */
    private void loadProfileInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a target id or a logged-in viewer nothing is loaded and no progress
                // dialog is shown.
                if (userId == null || currentUser == null) return;
                profile = dbHelper.getProfile(userId);
                // An empty SProfile stands in for a cache miss so the checks below need no null
                // test; its null user id skips the first draw.
                if (profile == null) profile = new SProfile();
                if (profile.getUserId() != null) {
                    updateProfileViews();
                }
                // A blocking progress dialog is shown only when the cache lacks an id or a name.
                // It is dismissed from both fetch callbacks, or at once when the throttle below
                // skips the fetch.
                if (profile.getUserId() == null || profile.getName() == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showNonCancelableProgressDialog(ProfileView.this);
                        }
                    });
                }
                long lastProfileUpdateTime = PrefsRepository.getInstance().getLastProfileUpdateTime();
                long currentTime = (new Date().getTime());
                // Example: with the last update at 10000 ms and now at 13000 ms the gap is 3000,
                // not over 5000, so an own profile keeps the cached copy and skips the fetch.
                boolean isRefreshTimeout = currentTime - lastProfileUpdateTime > 5000;
                // Own profile is refreshed from the server at most every five seconds
                if (isOwnProfile && isRefreshTimeout == false) {
                    Utils.dismissProgressOnUi(ProfileView.this);
                    return;
                }
                // The time is stored before every fetch, for other profiles as well, so opening
                // any profile restarts the five-second window for the own profile.
                PrefsRepository.getInstance().setLastProfileUpdateTime(currentTime);
                Utils.fetchUserProfile(userId, ProfileView.this, new CustomCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Utils.dismissProgressOnUi(ProfileView.this);
                    }

                    @Override
                    public void onFinished(Object result) {
                        if (result != null && result instanceof SProfile) {
                            profile = (SProfile) result;

                            updateProfileViews();

                            // The icon is first set and hidden, then shown only for status 1
                            // (orange circle) or 2 (the plain circle); any other value leaves it
                            // invisible.
                            if (profile.isStatusVisible()) {
                                statusIcon.setVisibility(View.VISIBLE);
                                statusIcon.setImageDrawable(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.circle_icon));
                                statusIcon.setVisibility(View.INVISIBLE);
                                final int statusColor = profile.getStatus();
                                switch (statusColor) {
                                    case 1:
                                        statusIcon.setImageDrawable(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.orange_circle_icon));
                                        statusIcon.setVisibility(View.VISIBLE);
                                        break;
                                    case 2:
                                        statusIcon.setImageDrawable(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.circle_icon));
                                        statusIcon.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        }
                        // Dismissed here as well as in onSuccess, so the dialog closes even when
                        // the fetch ends without success.
                        Utils.dismissProgressOnUi(ProfileView.this);
                    }
                }, false);
            }
        }).start();
    }

    /**
     * Calls the Parse Cloud function "getBan" with the target id, app version code and Android
     * flavor; the result becomes the status text and the progress dialog is dismissed whether or
     * not the call failed.
     */
    private void loadBanStatus() {
        if (userId != null) {
            Map<String, String> params = new HashMap<>();
            params.put("blockedId", userId);
            params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
            params.put("androidFlavor", Utils.getAndroidFlavor());
            ParseCloud.callFunctionInBackground("getBan", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object result, ParseException e) {
                    if (e == null) {
                        showResultMessage(result);
                    } else {
                        Utils.handleParseError(e, ProfileView.this);
                    }
                    Utils.dismissProgressOnUi(ProfileView.this);
                }
            });
        }
    }

    /**
     * Highlights one of the four gift slots (1 rose or moderator, 2 teddy, 3 heart, 4 diamond) and
     * shows who gave it and how many; with no profile loaded it does nothing.
     */
    private void updateGiftSlots(int gift) {
        if (profile != null) {
            // Every slot is first reset to a transparent background and every label hidden, so
            // only the tapped slot stays highlighted after a tap.
            giftLabel.setVisibility(View.INVISIBLE);
            giftLabel.setTextColor(getResources().getColor(R.color.lButtonDisabled));
            requestStatusText.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
            roseGiftSlot.setVisibility(View.VISIBLE);
            teddyGiftSlot.setVisibility(View.VISIBLE);
            heartGiftSlot.setVisibility(View.VISIBLE);
            diamondGiftSlot.setVisibility(View.VISIBLE);
            roseGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.transparent));
            teddyGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.transparent));
            heartGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.transparent));
            diamondGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.transparent));
            switch (gift) {
                case 1:
                    // isModerator is true once loadModeratorGift has run, which happens for
                    // moderator profiles without the verified accessory; slot 1 then shows the
                    // moderator label.
                    if (isModerator) {
                        roseGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.rounded_bordered_square));
                        giftLabel.setVisibility(View.VISIBLE);
                        giftLabel.setText(getString(R.string.profile_gifts_moderator));
                        giftLabel.setTextColor(getResources().getColor(R.color.lBackground));
                    } else {

                        if (profile.getRoseCount() > 0) {
                            roseGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.rounded_bordered_square));
                            giftLabel.setVisibility(View.VISIBLE);
                            // The label joins the "from" and giver strings with half the gift
                            // price and the count, so a rose priced 20 with a count of 3 ends in
                            // "10 X3".
                            String giverLabel = getString(R.string.from_) + "+" + getString(R.string.giver) + Utils.getGiftPrice("rose") / 2 + " X" + profile.getRoseCount();
                            giftLabel.setText(giverLabel);
                        } else {
                            // When the user holds none of this gift, tapping the slot opens the
                            // send-gift flow for the profile owner and records which source tag
                            // opened it.
                            Utils.openSendGift(isPrivate, dialogueId, profile.getUserId(), this, "egc_1");
                        }
                    }
                    break;
                case 2:
                    if (profile.getTeddyCount() > 0) {
                        teddyGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.rounded_bordered_square));
                        giftLabel.setVisibility(View.VISIBLE);
                        String giverLabel = getString(R.string.from_) + "+" + getString(R.string.giver) + Utils.getGiftPrice("teddy") / 2 + " X" + profile.getTeddyCount();
                        giftLabel.setText(giverLabel);
                    } else {
                        Utils.openSendGift(isPrivate, dialogueId, profile.getUserId(), this, "egc_2");
                    }
                    break;
                case 3:
                    if (profile.getHeartCount() > 0) {
                        heartGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.rounded_bordered_square));
                        giftLabel.setVisibility(View.VISIBLE);
                        String giverLabel = getString(R.string.from_) + "+" + getString(R.string.giver) + Utils.getGiftPrice("heart") / 2 + " X" + profile.getHeartCount();
                        giftLabel.setText(giverLabel);
                    } else {
                        Utils.openSendGift(isPrivate, dialogueId, profile.getUserId(), this, "egc_2");
                    }
                    break;
                case 4:
                    if (profile.getDiamondCount() > 0) {
                        diamondGiftSlot.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.rounded_bordered_square));
                        giftLabel.setVisibility(View.VISIBLE);
                        String giverLabel = getString(R.string.from_) + "+" + getString(R.string.giver) + Utils.getGiftPrice("diamond") / 2 + " X" + profile.getDiamondCount();
                        // Only the diamond label gets the pink color; the others keep the disabled
                        // color set at the top of the method.
                        giftLabel.setTextColor(getResources().getColor(R.color.lImportantPinkLabel));
                        giftLabel.setText(giverLabel);
                    } else {
                        Utils.openSendGift(isPrivate, dialogueId, profile.getUserId(), this, "egc_2");
                    }
                    break;
            }
        }
    }

    /**
     * Toggles the mate relation from the state last loaded: NONE or REJECTED sends a request,
     * PAIRED rejects the pairing, and REQUESTED, AWAITING or null do nothing. Each finished call
     * reloads the state so the menu icon follows.
     */
    private void changeMateState() {
        if (userId == null) return;
        if (matePublicState == MatePublicState.REJECTED || matePublicState == MatePublicState.NONE) {
            MatesInteractor.INSTANCE.requestMate(userId, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    loadMateState();
                    return null;
                }
            });
        }
        if (matePublicState == MatePublicState.PAIRED) {
            MatesInteractor.INSTANCE.rejectMate(userId, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    loadMateState();
                    return null;
                }
            });
        }
    }

    /**
     * Hides the translate action, hint and retry buttons along with the gift and extra action
     * buttons; bindProfileUi calls it before wiring the rest of the screen.
     */
    private void hideTranslateButtons() {
        translateActionButton.setVisibility(View.GONE);
        translateHintButton.setVisibility(View.GONE);
        translateRetryButton.setVisibility(View.GONE);
        giftsButton.setVisibility(View.GONE);
        extraActionButton.setVisibility(View.GONE);
    }

    /**
     * Used only with the new design layout: marks Profile as the selected bottom tab and makes
     * each tab button choose a main-screen fragment before returning there.
     */
    private void setupBottomMenu() {
        ConstraintLayout rootView = (ConstraintLayout) findViewById(R.id.root_view);
        BottomMenuController bottomMenuController = new BottomMenuController(rootView, null);
        MainActivityNavigationHelper navigationHelper = new MainActivityNavigationHelper(this);
        bottomMenuController.selectItem(BottomMenuItem.Profile);
        bottomMenuController.getChatButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationHelper.selectFragment(MainActivityFragment.MyChats);
                openMainSlider();
            }
        });
        bottomMenuController.getFeaturedButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationHelper.selectFragment(MainActivityFragment.FeaturedChats);
                openMainSlider();
            }
        });
        bottomMenuController.getProfileButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile tab leads to the Contacts fragment of the main screen, not back to
                // this activity.
                navigationHelper.selectFragment(MainActivityFragment.Contacts);
                openMainSlider();
            }
        });
    }

    /**
     * True when any cached dialogue has the profile owner as guest or founder, compared through
     * KUtilsKt.idsEqual; a shared dialogue lets the viewer message the owner even without enough
     * karma.
     */
    private boolean hasSharedDialogue() {
        if (dialogues == null || dialogues.isEmpty()) return false;
        for (final Iterator it = dialogues.iterator(); it.hasNext(); ) {
            SDialogue dialogue = (SDialogue) it.next();
            if (KUtilsKt.idsEqual(dialogue.getGuestId(), userId) || KUtilsKt.idsEqual(dialogue.getFounderId(), userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the coin store with "ownProfile" set; used by the coin store box and the purchase menu
     * item.
     */
    private void openCoinStore() {
        Intent intent = new Intent(this, AntiCoinStore.class);
        intent.putExtra("ownProfile", true);
        startActivity(intent);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing main screen and closes the activities above
     * it, this one included, so tabs do not stack new copies.
     */
    private void openMainSlider() {
        Intent mainActivityIntent = new Intent(this, MainSliderActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainActivityIntent);
    }

    /**
     * Fills the gift count badges from the profile on the UI thread and loads each gift icon whose
     * count is positive; a zero count leaves its badge and icon untouched.
     */
    private void updateCountBadges() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (profile != null) {
                    final int roseCount = profile.getRoseCount();
                    final int teddyCount = profile.getTeddyCount();
                    final int heartCount = profile.getHeartCount();
                    final int diamondCount = profile.getDiamondCount();
                    final int moderator = profile.getModerator();
                    final List accessories = profile.getAccessories();
                    final boolean isVerified = isVerifiedAccessory(accessories);

                    // A moderator profile without the verified accessory shows the moderator gift
                    // in the rose slot and hides the rose badge; otherwise the rose count is shown
                    // like the other gifts.
                    if (moderator == 1 && !isVerified) {
                        roseCountBadge.setVisibility(View.GONE);
                        loadModeratorGift();
                    } else {
                        if (roseCount > 0) {
                            roseCountBadge.setVisibility(View.VISIBLE);
                            roseCountBadge.setText(String.valueOf(roseCount));
                            // Counts above 99 use a smaller text size to fit the badge: 120 is
                            // drawn at size 10, 99 at size 15.
                            if (roseCount > 99) {
                                roseCountBadge.setTextSize(10);
                            } else {
                                roseCountBadge.setTextSize(15);
                            }
                            loadRoseGift();
                        }
                    }

                    if (teddyCount > 0) {
                        teddyCountBadge.setVisibility(View.VISIBLE);
                        teddyCountBadge.setText(String.valueOf(teddyCount));
                        if (teddyCount > 99) {
                            teddyCountBadge.setTextSize(10);
                        } else {
                            teddyCountBadge.setTextSize(15);
                        }
                        loadTeddyGift();
                    }
                    if (heartCount > 0) {
                        heartCountBadge.setVisibility(View.VISIBLE);
                        heartCountBadge.setText(String.valueOf(heartCount));
                        if (heartCount > 99) {
                            heartCountBadge.setTextSize(10);
                        } else {
                            heartCountBadge.setTextSize(15);
                        }
                        loadHeartGift();
                    }
                    if (diamondCount > 0) {
                        diamondCountBadge.setVisibility(View.VISIBLE);
                        diamondCountBadge.setText(String.valueOf(diamondCount));
                        if (diamondCount > 99) {
                            diamondCountBadge.setTextSize(10);
                        } else {
                            diamondCountBadge.setTextSize(15);
                        }
                        loadDiamondGift();
                    }
                }
            }
        });
    }

    /**
     * Redraws every profile view from the profile field: about text, message permission, name,
     * gender, age, avatar, coins and verified badge, then the gift badges. It may be called from a
     * worker thread, so the drawing is posted to the UI thread.
     */
    private void updateProfileViews() {

        // Computed on the calling thread before posting, so the dialogue scan does not run on the
        // UI thread.
        final boolean isSharedDialogue = hasSharedDialogue();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    return;
                }
                // Other users' profiles with a known viewer get the about text, the translate
                // button and the karma gate; the own profile only shows its about text.
                if (currentUser != null && !isOwnProfile) {
                    int minKarma = profile.getMinKarma();
                    final boolean hasMinKarma = KUtilsKt.hasMinRating(minKarma);
                    if (profile.getAboutMe() != null && aboutMeEnabled) {
                        aboutMeText.setText(profile.getAboutMe());
                        // The translate button appears only when the text has a letter and no
                        // translation was done yet, so text made of digits or symbols offers no
                        // translation.
                        if (KUtilsKt.containsLetter(profile.getAboutMe()) && !isTranslationDone) {
                            translateButton.setVisibility(View.VISIBLE);
                        } else {
                            translateButton.setVisibility(View.GONE);
                        }
                        translateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                translateAboutMe();
                            }
                        });
                    } else {
                        aboutMeText.setText(getString(R.string.default_about_me));
                        translateButton.setVisibility(View.GONE);
                    }

                    // Messaging is allowed when the viewer meets the profile's minimum karma or
                    // already shares a dialogue with the owner; otherwise the button stays
                    // disabled and the requirement is explained.
                    if (hasMinKarma || isSharedDialogue) {
                        messageButton.setEnabled(true);
                    } else {
                        try {
                            messageButton.setEnabled(false);
                            String message = getString(R.string.minimum_karma_description);
                            // The text is split at the [[[MIN_KARMA]]] marker and rebuilt with the
                            // giver string and the number; a text without the marker gives a
                            // single part, the index error is caught, and no requirement text is
                            // shown.
                            String[] messageParts = message.split("\\[\\[\\[MIN_KARMA\\]\\]\\]");
                            String prefix = messageParts[0].replace("[", "");
                            String postfix = messageParts[1];
                            String karmaResult = prefix + " " + getString(R.string.giver) + minKarma + " " + postfix;
                            karmaRequirementText.setVisibility(View.VISIBLE);
                            karmaRequirementText.setText(karmaResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (isOwnProfile) {
                    if (profile.getAboutMe() != null) {
                        aboutMeText.setText(profile.getAboutMe());
                    }
                    translateButton.setVisibility(View.GONE);
                }
                // Only the own profile shows the follower count and the coin store box, which
                // opens the store on tap.
                if (isOwnProfile) {
                    int followers = profile.getFollowerCount();
                    setEmptyStateVisibility(View.VISIBLE);
                    followerCountText.setText(String.valueOf(followers));
                    coinStoreLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCoinStore();
                        }
                    });
                } else if (!isOwnProfile) {
                    setEmptyStateVisibility(View.INVISIBLE);
                }
                String name;
                name = profile.getName();
                // A null or empty name falls back to "Anonymous" before the word filter runs, so
                // the filter always gets a string.
                if (name == null || name.isEmpty()) {
                    name = "Anonymous";
                }
                if (Utils.shouldFilterWords()) {
                    name = Utils.stripFilteredWords(name);
                }
                SpannableString ssb = Utils.toSpannableWithSpace(name);
                nameText.setText(ssb);

                // The gender line is set only when the avatar id is not 0; for 0 it keeps its
                // previous text.
                if (profile.getAvatar() != 0) {
                    String genderPostfix = "";
                    if (profile.isFemale()) {
                        genderPostfix = " \u2640";
                        genderText.setText(getString(R.string.woman_) + genderPostfix);
                    } else {
                        genderPostfix = " \u2642";
                        genderText.setText(getString(R.string.man_) + genderPostfix);
                    }
                }

                // check age
                int age = 0;
                if (profile != null) {
                    age = profile.getAge();
                }
                String ageText = "";
                // Example: age 0 shows "?", 30 shows "30", 60 shows "55+", and a negative age is
                // clamped to 0 and shows "0".
                if (age == 0) {
                    ageText = "?";
                } else {
                    if (age < 0) {
                        age = 0;
                    }
                    ageText = String.valueOf(age);
                    if (age >= 55) {
                        ageText = "55+";
                    }
                }
                ProfileView.this.ageText.setText(ageText);
                if (isOwnProfile) {
                    if (!PrefsRepository.getInstance().isDarkMode()) {
                        nameText.setTextColor(getResources().getColor(R.color.lProgressPurpleIsh));
                    } else {
                        nameText.setTextColor(getResources().getColor(R.color.dBPrimaryButtonText));
                    }
                }

                if (profile != null) {
                    avatarId = profile.getAvatar();
                }
                // On the viewer's own profile the avatar comes from the ParseUser rather than the
                // cached profile, so a newly chosen avatar is shown.
                if (currentUser != null && currentUser.getObjectId().equals(userId)) {
                    avatarId = Utils.getAvatarId(currentUser);
                }

                final List accessories = profile.getAccessories();

                applyAccessories(avatarId, accessories);

                int coins = 0;
                if (profile != null) {
                    coins = profile.getRating();
                }
                // The rating is formatted as currency with no decimals, reduced by
                // keepNumericChars, prefixed with a fixed currency sign and underlined.
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                formatter.setMaximumFractionDigits(0);
                String coinLabel = Utils.keepNumericChars(formatter.format(coins));
                coinsText.setText(Html.fromHtml("<u>" + "\u20ad" + coinLabel + "</u>"));
                int coinColor = 0;

                // The checks run from high to low, so the last matching one wins: 15000 gets level
                // 4, 5000 pink, 500 the background color and 50 the deselected color.
                if (coins >= 10000) {
                    coinColor = getResources().getColor(R.color.dCoinColorLevel4);
                }

                if (coins < 10000) {
                    coinColor = getResources().getColor(R.color.lImportantPinkLabel);
                }

                if (coins < 1000) {
                    coinColor = getResources().getColor(R.color.lBackground);
                }

                if (coins < 100) {
                    coinColor = getResources().getColor(R.color.lTextColorDeSelected);
                }
                coinsText.setTextColor(coinColor);
                int verified = 0;
                if (profile != null) {
                    verified = profile.getVerified();
                }
                if (verified == 1) {
                    verifiedBadge.setVisibility(View.VISIBLE);
                } else {
                    verifiedBadge.setVisibility(View.GONE);
                }
                // Badges are refreshed on every redraw; updateCountBadges posts its own UI task.
                updateCountBadges();
            }
        });

    }

    /**
     * Draws the avatar with its accessories, but only when the avatar id or the filtered list
     * differs from the last one drawn; a failed bitmap build is caught and the old image stays.
     */
    private void applyAccessories(int avatarId, List accessories) {
        if (accessories == null) {
            accessories = new ArrayList();
        }
        if (accessoryIds == null) {
            accessoryIds = new ArrayList();
        }
        // Both lists pass through KUtilsKt.filterAccessories before comparison, and null inputs
        // become empty lists so equals never sees null.
        accessories = KUtilsKt.filterAccessories(accessories);
        accessoryIds = KUtilsKt.filterAccessories(accessoryIds);
        // Fall back to the accessories passed in the intent when the profile has none
        if (!accessoryIds.isEmpty() && accessories.isEmpty()) {
            accessories = accessoryIds;
        }
        // List equals compares contents, so the same accessories in the same order do not redraw;
        // onPause clears the stored values, forcing a redraw on the next resume unless the avatar
        // is 0 with no accessories.
        if (avatarId != currentAccessoryId || !accessories.equals(appliedAccessories)) {
            currentAccessoryId = avatarId;
            appliedAccessories = accessories;
            try {
                final Bitmap bmp = AccessoryUtilsKt.buildAvatarBitmap(avatarId, accessories, this, 1.f, 1, null);
                avatarImage.setImageBitmap(bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a status line in the place of the gift label and request status; used for ban
     * descriptions.
     */
    private void showStatusText(String text) {
        giftLabel.setVisibility(View.GONE);
        requestStatusText.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(text);
    }

    /**
     * Decodes the diamond gift bitmap once, guarded by its loaded flag.
     */
    private void loadDiamondGift() {

        if (!diamondGiftLoaded) {
            diamondGiftLoaded = true;
            diamondGiftIcon.setImageBitmap(BitmapUtilsKt.loadRawBitmap("gift_diamond", this, 1.0F));
        }
    }

    /**
     * Decodes the heart gift bitmap once, guarded by its loaded flag.
     */
    private void loadHeartGift() {

        if (!heartGiftLoaded) {
            heartGiftLoaded = true;
            heartGiftIcon.setImageBitmap(BitmapUtilsKt.loadRawBitmap("gift_heart", this, 1.0F));
        }
    }

    /**
     * Decodes the moderator gift bitmap once; the isModerator flag it sets also switches gift slot
     * 1 to the moderator label.
     */
    private void loadModeratorGift() {

        if (!isModerator) {
            isModerator = true;
            moderatorGiftIcon.setImageBitmap(BitmapUtilsKt.loadRawBitmap("gift_moderator", this, 1.0F));
        }
    }

    /**
     * Sets the rose bitmap on the same icon the moderator gift uses, decoded once through its own
     * flag.
     */
    private void loadRoseGift() {

        if (!roseGiftLoaded) {
            roseGiftLoaded = true;
            moderatorGiftIcon.setImageBitmap(BitmapUtilsKt.loadRawBitmap("gift_rose", this, 1.0F));
        }
    }

    /**
     * Called when the login finishes: stores the user and binds the screen, then loads the
     * dialogue list and mate state for other users' profiles once the activity is at least
     * CREATED.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        this.currentUser = user;
        bindProfileUi();
        // A user loaded after onCreate has returned also loads the dialogue list and the mate
        // state that onCreate skipped without one.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED) && !isOwnProfile) {
            dialogues = dbHelper.getDialogues(currentUser.getObjectId(), false, false);
            loadMateState();
        }
    }

    /**
     * Binds listeners and picks the own-profile or other-profile layout; needs userId and
     * currentUser to be set, and is called from onCreate and onUserLoaded.
     */
    public void bindProfileUi() {
        if (userId == null) return;
        // Messaging starts disabled; updateProfileViews enables it once the profile shows the
        // viewer meets the karma rule or shares a dialogue.
        messageButton.setEnabled(false);

        hideTranslateButtons();
        superPowersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileView.this, SuperPowersActivity.class);
                startActivity(intent);
            }
        });
        // The four gift icons route to updateGiftSlots with slot numbers 1 to 4; the moderator
        // icon also carries the rose gift.
        moderatorGiftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateGiftSlots(1);
            }
        });
        teddyGiftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateGiftSlots(2);
            }
        });
        heartGiftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateGiftSlots(3);
            }
        });
        diamondGiftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateGiftSlots(4);
            }
        });
        // The karma info box opens a tutorial page in the app's web view, with the locale code in
        // its path.
        karmaInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String linkUrl = "https://www.messenger.example/" + KUtilsKt.getRootLocaleCode() + "/tutorial.htm#karma";
                Utils.openWebView(linkUrl, ProfileView.this);
            }
        });
        // Own profile: the about text comes from the ParseUser's "aboutMe" field, translation is
        // hidden, and taps open the editor and avatar chooser.
        if (userId.equals(currentUser.getObjectId())) {
            isOwnProfile = true;
            String aboutMe = currentUser.getString("aboutMe");
            if (aboutMe == null) {
                aboutMe = getString(R.string.default_about_me);
            }
            aboutMeText.setText(aboutMe);
            translateButton.setVisibility(View.GONE);
            translateProgressLayout.setVisibility(View.GONE);
            translatedText.setVisibility(View.GONE);
            aboutSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile();
                }
            });
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfileActivity("profilename");
                }
            });
            avatarImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileView.this, AvatarChooserActivity.class);
                    intent.putExtra("my_avatar", avatarId);
                    // Request code 2312 is the one onActivityResult checks to apply the chosen
                    // avatar.
                    startActivityForResult(intent, 2312);
                }
            });
            superPowersButton.setVisibility(View.VISIBLE);
            superPowersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileView.this, SuperPowersActivity.class);
                    startActivity(intent);
                }
            });
            accessoriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileView.this, Accesories.class);
                    startActivity(intent);
                }
            });
            accessoriesButton.setVisibility(View.VISIBLE);
            roseButton.setVisibility(View.GONE);
            blockUserButton.setVisibility(View.GONE);
            unblockUserButton.setVisibility(View.GONE);
            adminComplainButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            ownProfileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (profile != null) {
                        Utils.startSendGiftActivity(false, dialogueId, profile.getUserId(), ProfileView.this, true, "own_prof");
                    } else {
                        Utils.showStatusMessage(ProfileView.this, getString(R.string.profile_text_translation_blocked), 2);
                    }
                }
            });
        } else {
            avatarImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentUser != null && currentUser.getBoolean("isAdmin")) {
                        if (profile != null) {
                            String profileUrl = KUtilsKt.buildProfileUrl(profile.getUserId());
                            KUtilsKt.copyToClipboard(ProfileView.this, profileUrl);
                        }
                    }
                }
            });
            nameText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = nameText.getText().toString();
                    KUtilsKt.copyToClipboard(ProfileView.this, name);
                }
            });
            // With a dialogue id, the viewer becomes an admin viewer when they founded that
            // dialogue or carry the isAdmin flag; the flag is checked only if the dialogue is
            // cached locally.
            if (dialogueId != null) {
                String myId = currentUser.getObjectId();
                List dialogues = dbHelper.getDialogues(dialogueId, null);
                if (dialogues != null && !dialogues.isEmpty()) {
                    SDialogue dialogue = (SDialogue) dialogues.get(0);
                    if (dialogue.getFounderId() != null && dialogue.getFounderId().equals(myId)) {
                        isAdminViewer = true;
                    }
                    if (currentUser.getBoolean("isAdmin")) {
                        isAdminViewer = true;
                    }
                }
            }
            ownProfileButton.setVisibility(View.GONE);
            // Private mode offers the report button; public mode offers block and unblock.
            if (isPrivate) {
                unblockButton.setVisibility(View.GONE);
                blockButton.setVisibility(View.GONE);
                reportButton.setVisibility(View.VISIBLE);
                reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is hidden while the reason dialog is open; onSuccess from the
                        // dialog shows it again.
                        reportButton.setVisibility(View.INVISIBLE);
                        CompliantReasonsMenuAlertDialog dialogBuilder = new CompliantReasonsMenuAlertDialog(isAdminViewer, false, null, null, new CustomCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                reportButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onFinished(Object result) {
                                if (result instanceof String) {
                                    String complainText = (String) result;
                                    // Each non-null piece of the last content is reported with the
                                    // chosen reason, so when both a photo and a message exist two
                                    // complaints go out and onComplaintSent runs twice.
                                    if (lastPhoto != null) {
                                        Utils.sendComplaint(dialogueId, lastPhoto, userId, true, complainText, ProfileView.this, new CustomCallback() {
                                            @Override
                                            public void onFinished(Object result) {
                                                onComplaintSent();
                                            }
                                        });

                                    }
                                    if (lastMessage != null) {
                                        Utils.sendComplaint(dialogueId, lastMessage, userId, true, complainText, ProfileView.this, new CustomCallback() {
                                            @Override
                                            public void onFinished(Object result) {
                                                onComplaintSent();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        dialogBuilder.build(ProfileView.this).show();
                    }
                });
            } else {
                blockButton.setVisibility(View.VISIBLE);
                unblockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unblockUser();
                    }
                });
                blockButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        blockUser();
                    }
                });
            }
            roseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (profile != null) {
                        Utils.openSendGift(isPrivate, dialogueId, profile.getUserId(), ProfileView.this, "oth_prof");
                    } else {
                        Utils.showStatusMessage(ProfileView.this, getString(R.string.profile_text_translation_blocked), 2);
                    }
                }
            });
            if (isPrivate) {
                blockUserButton.setVisibility(View.GONE);
                adminComplainButton.setVisibility(View.VISIBLE);
            } else {
                blockUserButton.setVisibility(View.VISIBLE);
                adminComplainButton.setVisibility(View.GONE);
            }
            // The local block list drives the first draw at once, then the Parse Cloud "getBlock"
            // answer redraws the buttons and brings the local list in line with the server.
            if (userId != null) {
                List blockedUsers = dbHelper.getBlockedUserIds(currentUser.getObjectId());
                if (blockedUsers.contains(userId)) {
                    updateBlockState();
                } else {
                    updateActionButtons();
                }

                Map<String, String> params = new HashMap<>();
                params.put("blockedId", userId);
                params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
                params.put("androidFlavor", Utils.getAndroidFlavor());
                ParseCloud.callFunctionInBackground("getBlock", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, ParseException e) {
                        if (e == null) {
                            boolean isBlocked = false;
                            if (result instanceof HashMap) {
                                HashMap response = (HashMap) result;
                                if (response.containsKey("blocked")) {
                                    // A missing "blocked" key or a response that is not a HashMap
                                    // counts as not blocked.
                                    isBlocked = (Boolean) response.get("blocked");
                                }
                            }
                            if (isBlocked) {
                                updateBlockState();
                                // Local database writes run on new threads to keep them off the
                                // main thread the callback may run on.
                                new Thread(new Runnable() {
                                    public void run() {
                                        dbHelper.addBlockedUser(userId, currentUser.getObjectId());
                                    }
                                }).start();
                            } else {
                                updateActionButtons();
                                new Thread(new Runnable() {
                                    public void run() {
                                        dbHelper.removeBlockedUser(userId, currentUser.getObjectId());
                                    }
                                }).start();
                            }
                        } else {
                            Utils.handleParseError(e, ProfileView.this);
                        }
                    }
                });
            }
            blockUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blockUser();
                }
            });
            unblockUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unblockUser();
                }
            });
            // Opens the conversation with the profile owner through Utils.refreshMessages; with no
            // profile or viewer it shows the blocked status message.
            messageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (profile != null && currentUser != null) {
                        String name = profile.getName();
                        Utils.refreshMessages(userId, name, ProfileView.this, false, false);
                    } else {
                        Utils.showStatusMessage(ProfileView.this, getString(R.string.profile_text_translation_blocked), 2);
                    }
                }
            });
            adminComplainButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Admin viewers complain at once with the fixed reason "admin_complain";
                    // others pick a reason from the dialog first.
                    if (isAdminViewer) {
                        Utils.sendComplaint(dialogueId, messageId, userId, false, "admin_complain", ProfileView.this, new CustomCallback() {
                            @Override
                            public void onFinished(Object result) {
                                onComplaintSent();
                            }
                        });
                    } else {
                        CompliantReasonsMenuAlertDialog dialogBuilder = new CompliantReasonsMenuAlertDialog(isAdminViewer, false, null, null, new CustomCallback() {
                            @Override
                            public void onFinished(Object result) {
                                if (result instanceof String) {
                                    String complainText = (String) result;
                                    Utils.sendComplaint(dialogueId, messageId, userId, false, complainText, ProfileView.this, new CustomCallback() {
                                        @Override
                                        public void onFinished(Object result) {
                                            onComplaintSent();
                                        }
                                    });
                                }
                            }
                        });
                        dialogBuilder.build(ProfileView.this).show();
                    }
                }
            });
            reportUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CompliantReasonsMenuAlertDialog dialogBuilder = new CompliantReasonsMenuAlertDialog(isAdminViewer, false, null, null, new CustomCallback() {
                        @Override
                        public void onFinished(Object result) {
                            if (result instanceof String) {
                                // The reason picked here goes to KUtilsKt.banUser with the message
                                // and dialogue context; the report button is shown on success,
                                // hidden on failure, and the result text is shown when the call
                                // finishes.
                                KUtilsKt.banUser((String) result, userId, dialogueId, messageId, message, ProfileView.this, new CustomCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        reportUserButton.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFailure(Object result) {
                                        reportUserButton.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onFinished(Object result) {
                                        showResultMessage(result);
                                    }
                                });
                            }
                        }
                    });
                    dialogBuilder.build(ProfileView.this).show();
                }
            });
            accessoriesButton.setVisibility(View.GONE);
        }
        // VIP viewers get the VIP button styles on the gift, own-profile and super powers buttons,
        // in either layout.
        if (currentUser.getBoolean("isVIP")) {
            roseButton.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.custom_button_vip));
            roseButton.setTextColor(getResources().getColor(R.color.dBPrimaryButtonText));
            ownProfileButton.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.custom_button_vip));
            ownProfileButton.setTextColor(getResources().getColor(R.color.dBPrimaryButtonText));
            superPowersButton.setBackground(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.gold_button_round));
            superPowersButton.setTextColor(getResources().getColor(R.color.lProgressPurpleIsh));
        }
    }

    /**
     * Handles results from started screens; only RESULT_OK is acted on.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 503 closes this screen, but only when it was opened for a dialogue.
            if (requestCode == 503) {
                if (dialogueId != null) {
                    finish();
                }
            }
            // A new avatar from the chooser is drawn with no accessory list, so applyAccessories
            // falls back to the intent accessories, and it is saved to the profile and
            // preferences; avatar 0 or a missing profile is ignored.
            if (requestCode == 2312) {
                int avatar = data.getIntExtra("avatar", 0);
                if (avatar != 0 && profile != null) {
                    applyAccessories(avatar, null);
                    profile.setAvatar(avatar);
                    PrefsRepository.getInstance().setAvatar(avatar);
                }
            }
        }
    }

    /**
     * Returns the complaint flag, user id and message text to the caller as RESULT_OK before
     * finishing, whatever happened on the screen.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("complained", hasComplained);
        returnIntent.putExtra("userId", userId);
        returnIntent.putExtra("msgtext", message);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Picks the layout by the new-design flag, finds the views, reads the intent extras, then
     * binds the UI if a user is already known or starts the login otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ExtensionsKt.isNewDesignEnabled()) {
            setContentView(R.layout.activity_contact);
        } else {
            setContentView(R.layout.activity_contact_d);
            setupBottomMenu();
        }
        final RemoteConfigManager cfgMgr = RemoteConfigManager.getInstance();
        // Without a RemoteConfigManager instance the about-me feature is treated as off.
        if (cfgMgr == null) {
            aboutMeEnabled = false;
        } else {
            aboutMeEnabled = cfgMgr.isAboutMeEnabled();
        }
        dbHelper = DBHelper.getInstance(this);
        nameText = (TextView) findViewById(R.id.name);
        avatarImage = (ImageView) findViewById(R.id.user_avatar);
        ageText = (TextView) findViewById(R.id.age_number);
        genderText = (TextView) findViewById(R.id.gender);
        coinsText = (TextView) findViewById(R.id.coinsLabel);
        ownProfileButton = (Button) findViewById(R.id.own_profile_button);
        blockButton = (Button) findViewById(R.id.block_button);
        messageButton = (Button) findViewById(R.id.sendmessage_button);
        adminComplainButton = (Button) findViewById(R.id.complain_button);
        reportButton = (Button) findViewById(R.id.report_button);
        reportUserButton = (Button) findViewById(R.id.reportuser_button);
        blockUserButton = (Button) findViewById(R.id.blockuser_button);
        unblockUserButton = (Button) findViewById(R.id.unblock_useraction);
        extraButton = (Button) findViewById(R.id.extra_button);
        unblockButton = (Button) findViewById(R.id.unblock_button);
        superPowersButton = (Button) findViewById(R.id.super_powers_button);
        accessoriesButton = (Button) findViewById(R.id.accesories_button);
        requestStatusText = (TextView) findViewById(R.id.request_status);
        statusText = (TextView) findViewById(R.id.status);
        karmaRequirementText = (TextView) findViewById(R.id.karma_requirement);
        statusIcon = (ImageView) findViewById(R.id.status_dot);
        translateActionButton = (Button) findViewById(R.id.translate_action_button);
        translateRetryButton = (Button) findViewById(R.id.translate_retry_button);
        translateHintButton = (Button) findViewById(R.id.translate_hint_button);
        giftsButton = (Button) findViewById(R.id.gift_action_button);
        extraActionButton = (Button) findViewById(R.id.extra_action_button);
        giftLabel = (TextView) findViewById(R.id.gift_label);
        pointsText = (TextView) findViewById(R.id.points);
        followerCountText = (TextView) findViewById(R.id.followers_number);
        moderatorGiftIcon = (ImageView) findViewById(R.id.moderator_gift_icon);
        teddyGiftIcon = (ImageView) findViewById(R.id.teddy_gift_icon);
        heartGiftIcon = (ImageView) findViewById(R.id.heart_gift_icon);
        diamondGiftIcon = (ImageView) findViewById(R.id.diamond_gift_icon);
        aboutSection = (ConstraintLayout) findViewById(R.id.about_session);
        coinStoreLayout = (FrameLayout) findViewById(R.id.coin_store_layout);
        karmaInfoLayout = (FrameLayout) findViewById(R.id.karma_info_layout);
        superPowersLayout = (FrameLayout) findViewById(R.id.super_powers_layout);
        roseCountBadge = (TextView) findViewById(R.id.rose_count);
        teddyCountBadge = (TextView) findViewById(R.id.teddy_count);
        heartCountBadge = (TextView) findViewById(R.id.heart_count);
        diamondCountBadge = (TextView) findViewById(R.id.diamond_count);
        roseButton = (Button) findViewById(R.id.rose_button);
        roseGiftSlot = (ImageView) findViewById(R.id.rose_gift_slot);
        teddyGiftSlot = (ImageView) findViewById(R.id.teddy_gift_slot);
        heartGiftSlot = (ImageView) findViewById(R.id.heart_gift_slot);
        diamondGiftSlot = (ImageView) findViewById(R.id.diamond_gift_slot);
        verifiedBadge = (ImageView) findViewById(R.id.verified_icon);
        translateButton = (Button) findViewById(R.id.translate_about_me);
        View translateSection = findViewById(R.id.about_me_section);
        aboutMeText = (TextView) findViewById(R.id.about_me_text);
        secondaryText = (TextView) findViewById(R.id.about_me_secondary_text);
        translateProgressLayout = (FrameLayout) findViewById(R.id.about_me_progress);
        translateProgress = (ProgressBar) findViewById(R.id.about_me_progress_bar);
        translatedText = (TextView) findViewById(R.id.about_me_features);
        emptyStateText = (TextView) findViewById(R.id.empty_state);
        nameText.setMovementMethod(new ScrollingMovementMethod());

        dbHelper = DBHelper.getInstance(this);

        userId = getIntent().getStringExtra("userId");
        messageId = getIntent().getStringExtra("messageId");
        avatarId = getIntent().getIntExtra("avatar", 0);
        // Only the integer 1 means private; a missing extra defaults to 0, so the screen opens in
        // public mode.
        isPrivate = (getIntent().getIntExtra("private", 0) == 1);
        final String accessories = getIntent().getStringExtra("accesories");
        if (accessories != null && !accessories.isEmpty()) {
            // The extra is read as a printed list: "[h9, a2]" becomes "h9,a2" and then the list
            // ["h9", "a2"].
            accessoryIds = Arrays.asList(accessories.replace("[", "").replace("]", "").replace(" ", "").split(","));
        }
        // Starting the stored accessory id at the intent avatar means the first applyAccessories
        // call redraws only when the accessories differ.
        currentAccessoryId = avatarId;
        Utils.logDebug("opened profile userId: " + userId);
        lastMessage = getIntent().getStringExtra("last_message");
        lastPhoto = getIntent().getStringExtra("last_photo");
        message = getIntent().getStringExtra("message");
        dialogueId = getIntent().getStringExtra("dialogueId");
        if (!aboutMeEnabled) {
            translateSection.setVisibility(View.GONE);
            secondaryText.setVisibility(View.GONE);
            translateButton.setVisibility(View.GONE);
        } else {
            secondaryText.setVisibility(View.VISIBLE);
            translateSection.setVisibility(View.VISIBLE);
        }
        reportUserButton.setVisibility(View.GONE);
        unblockUserButton.setVisibility(View.GONE);
        isOwnProfile = false;
        isModerator = false;
        // With a user already known the screen is bound now; otherwise Utils.ensureLoggedIn is
        // called and binding waits for onUserLoaded.
        if (currentUser != null) {
            if (userId != null) {
                if (userId.equals(currentUser.getObjectId())) {
                    isOwnProfile = true;
                }
            }
            bindProfileUi();
        } else {
            Utils.ensureLoggedIn(this);
        }
        if (isOwnProfile) {
            FlurryAgent.logEvent("MyProfile_DidAppear");
        } else {
            // Without a user, the dialogue list and the mate state are loaded in onUserLoaded
            // once the login ends.
            if (currentUser == null) {
                return;
            }
            // The viewer's dialogue list is loaded here so hasSharedDialogue can let them message
            // a user they already chat with.
            dialogues = dbHelper.getDialogues(currentUser.getObjectId(), false, false);
            FlurryAgent.logEvent("OtherProfile_DidAppear");
        }
        // Reached for the own profile or a known viewer; updateMenuMateIcon hides the mate item on
        // the own profile anyway.
        loadMateState();
    }

    /**
     * Inflates the menu and keeps a reference so later mate state results can change its icon; the
     * mate item starts hidden until a state arrives.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        optionsMenu = menu;
        favoriteMenuItem = menu.findItem(R.id.menu_favorite);
        menu.findItem(R.id.menu_mate).setVisible(false);
        if (isOwnProfile) {
            menu.findItem(R.id.create_menu_item).setVisible(true);
            menu.findItem(R.id.invite_friend).setVisible(true);
            menu.findItem(R.id.purchase_menu_item).setVisible(true);
            favoriteMenuItem.setVisible(false);
        } else {
            menu.findItem(R.id.purchase_menu_item).setVisible(false);
            if (isPrivate) {
                if (currentUser != null && dialogueId != null) {
                    // Favorite lookup reads the database on a worker thread and only switches the
                    // star icon on the UI thread when dialogueId is found.
                    new Thread(new Runnable() {
                        public void run() {
                            List<String> favorites = dbHelper.getFavouriteDialogueIds(currentUser.getObjectId());
                            for (String id : favorites) {
                                if (id != null && id.equals(dialogueId)) {
                                    isFavorite = true;
                                    if (favoriteMenuItem != null) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                favoriteMenuItem.setIcon(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.ic_star_cycle));
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }).start();
                }
            } else {
                favoriteMenuItem.setVisible(false);
            }
            // Only admin viewers see the copy-link item for other users' profiles.
            if (currentUser != null && currentUser.getBoolean("isAdmin")) {
                menu.findItem(R.id.menu_copy_link).setVisible(true);
            }
            // Applies a mate state that may have arrived before the menu existed.
            updateMenuMateIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs the chosen menu action and then passes the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.create_menu_item:
                // The editor opens only once a profile with a non-zero age has loaded.
                if (profile != null && profile.getAge() != 0) {
                    openProfile();
                }
                break;
            case R.id.purchase_menu_item:
                openCoinStore();
                break;
            case R.id.menu_favorite:
                if (dialogueId != null && currentUser != null) {
                    // The favorite toggle writes through FavoritesRepository on a worker thread,
                    // then flips isFavorite and swaps the star icon on the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            if (isFavorite) {
                                FavoritesRepository.getInstance().removeFavourite(dialogueId, currentUser.getObjectId());
                                isFavorite = false;
                                if (favoriteMenuItem != null) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            favoriteMenuItem.setIcon(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.ic_star_cycle_border));
                                        }
                                    });
                                }
                            } else {
                                FavoritesRepository.getInstance().addFavourite(dialogueId, currentUser.getObjectId());
                                isFavorite = true;
                                if (favoriteMenuItem != null) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            favoriteMenuItem.setIcon(ExtensionsKt.getDrawableCompat(ProfileView.this, R.drawable.ic_star_cycle));
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                }
                break;
            case R.id.menu_mate:
                changeMateState();
                break;
            case R.id.menu_copy_link:
                if (profile != null) {
                    String profileUrl = KUtilsKt.buildProfileUrl(profile.getUserId());
                    KUtilsKt.copyToClipboard(ProfileView.this, profileUrl);
                }
                break;
            case R.id.invite_friend:
                // Shares a link to the viewer's own profile through the system chooser, with the
                // link as subject and the invite text plus link as body.
                if (currentUser != null) {
                    String linkUrl = KUtilsKt.buildProfileUrl(currentUser.getObjectId());
                    final String inviteText = getString(R.string.invite);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, linkUrl);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, inviteText + " " + linkUrl);
                    Intent shareIntent = Intent.createChooser(intent, "Share with");
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(shareIntent);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the stored avatar and accessory state so the next resume redraws the avatar, and
     * stops the screen tag and debug logging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        currentAccessoryId = 0;
        appliedAccessories = new ArrayList();
        Utils.currentScreen = "none";
        Utils.debugLogging = false;
    }

    /**
     * Reloads the current user and the profile on every resume, so changes made in other screens
     * show on return, and turns on debug logging for this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentUser = Utils.getCurrentParseUser();
        loadProfileInBackground();
        Utils.currentScreen = "profile_view";
        Utils.debugLogging = true;
    }

}
