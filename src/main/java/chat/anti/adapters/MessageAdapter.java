/*
 * Binds a list of chat messages to list rows. getView reuses a row's cached widgets from
 * ViewHolder, or inflates and caches them, then picks the bottom widget set for the current user's
 * own messages or the top set for everyone else's. It stores that choice in shared instance fields
 * and then fills text, photo or video, hearts, accessory avatar, bubble colour, date or send
 * status, and stickers, in that order. Photo bytes already on the message go straight to
 * decodeImage and MediaDecoder; missing bytes are fetched by MediaFetcher, which hands them back
 * through onMediaLoaded, and pendingMediaIds stops a second fetch for the same message meanwhile.
 * setFilterActive and the allowed-user list decide whether a sender's photos are drawn or replaced
 * by a confirm button.
 */
package chat.anti.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.asynctasks.MediaDecoder;
import chat.anti.asynctasks.MediaFetcher;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.helpers.assets.StickerImageItem;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.DateCheckResult;
import chat.anti.objects.Message;
import chat.anti.objects.MessageColor;
import chat.anti.objects.SDate;
import chat.anti.repositories.PrefsRepository;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the message list it was constructed with directly in getCount, getView and the click
 * handlers, so changes made through replaceMessage or by the caller appear after
 * notifyDataSetChanged.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    private final DBHelper dbHelper;
    private final ClickHandler clickHandler;
    private final LayoutInflater inflater;
    /**
     * Ids of messages whose remote fetch has started; getView adds an id before calling fetchImage
     * and onMediaLoaded removes it, so rebinding the row while the fetch runs does not start a
     * second one.
     */
    private final List pendingMediaIds;
    protected Context context;
    /**
     * The same list instance that is handed to the superclass; replaceMessage writes into it and
     * getMessages returns it as is.
     */
    protected List messages;
    private final Activity activity;
    /**
     * readOnly makes other users' avatars unclickable; restrictToList is read from preferences
     * once at construction and, while the filter is active, limits photo display to senders in
     * allowedUserIds.
     */
    private final boolean readOnly, restrictToList;
    /**
     * Captured at construction; getView returns a row with only its click listeners set while it
     * is null, and the heart click handler re-reads it before acting.
     */
    private ParseUser currentUser;

    /* ---------- views of the row currently being bound ---------- */
    private TextView thumbText, messageText;
    /**
     * These fields are reassigned on every getView call and hold the views of the row bound most
     * recently. Helpers that read them, such as showTextOnly, showVideoThumb and fetchImage, run
     * within getView and so act on that row.
     */
    private ImageView thumbImage, photoView;
    /**
     * Like thumbImage and photoView, these point at the top or bottom set chosen by the latest
     * getView call, so the helpers that use them are only meaningful during that call.
     */
    private RelativeLayout photoContainer, stickerContainer;
    private ProgressBar photoProgress;
    private ImageView stickerView;

    /**
     * May be null; the confirm button replaces it with a fresh list from the database on a
     * background thread.
     */
    private List allowedUserIds;
    /**
     * Palette indexed by a message's colour number in getBubbleColor; index 0 is treated as "no
     * colour chosen".
     */
    private final List colors;
    /**
     * Selects the alternate row layout and switches bubble colouring from
     * GradientDrawable.setColor to a background tint list.
     */
    private boolean useAltLayout;
    /**
     * Starts false and changes only through setFilterActive; while true, photos from senders not
     * on the allowed list are held back, own photos get a hint overlay and heart bars are hidden.
     */
    private boolean filterActive;
    /**
     * Invoked without a null check whenever the last position is bound, so it must be non-null.
     */
    private OnInflateCallback inflateCallback;

    /**
     * Called from getView on the UI thread after the row at the last position has been bound.
     */
    public interface OnInflateCallback {
        void onInflated();
    }

    /**
     * onRowClick comes from a row's root layout; onBubbleClick comes from either bubble, with
     * isMedia worked out from the message text at click time.
     */
    public interface ClickHandler {
        void onBubbleClick(View v, int position, boolean isMedia);
        void onRowClick(int position);
    }

    /**
     * Reads the current user, the media restriction preference, the colour palette and the
     * database helper once here; later preference changes are not seen by this adapter.
     */
    public MessageAdapter(Context context, List messages, Activity activity,
                          boolean readOnly, List allowedIds, boolean alt,
                          ClickHandler handler, OnInflateCallback inflateCallback) {

        // The superclass gets layout_row_chat_t, but getView inflates its own choice of layout and
        // never asks the superclass for a view.
        super(context, R.layout.layout_row_chat_t, messages);
        this.context       = context;
        this.messages      = messages;
        this.activity      = activity;
        this.currentUser   = Utils.getCurrentParseUser();
        this.readOnly      = readOnly;
        this.allowedUserIds= allowedIds;
        this.clickHandler  = handler;
        this.useAltLayout  = alt;
        this.restrictToList= PrefsRepository.getInstance().restrictMediaToAllowedUsers();
        this.colors        = Utils.getMessageColors(context);
        this.pendingMediaIds   = new ArrayList();
        this.inflater      = LayoutInflater.from(context);
        this.dbHelper      = DBHelper.getInstance(context);
        this.filterActive  = false;
        this.inflateCallback = inflateCallback;
    }

    /* ---------- ViewHolder (nested) ---------- */
    public static class ViewHolder {

        /* top-row widgets */
        ConstraintLayout topRoot;
        /**
         * Widgets whose names start with top form the set used for other users' messages; the
         * bottom ones below are used for the current user's own messages.
         */
        FrameLayout     topBubble;
        RelativeLayout  photoContainer;
        ProgressBar     photoProgress;
        ImageView       topPhoto, topBadge, topHeart;
        TextView        topText, topTimeText, nameLabel;
        ImageView       avatar;

        /* bottom-row widgets */
        FrameLayout     bottomBubble;
        /**
         * The bottom set, chosen in getView when the sender id equals the current user's object
         * id.
         */
        RelativeLayout  bottomPhotoContainer;
        ProgressBar     bottomProgress;
        ImageView       bottomPhoto, bottomBadge, bottomHeart;
        TextView        bottomText;

        /* thumb & confirm overlay */
        ImageView       thumbImage;
        TextView        thumbText;
        /**
         * Shown together with confirmButton when a photo's sender fails the allowed-user check.
         */
        RelativeLayout  confirmRow;
        Button          confirmButton;
        /**
         * Shown instead of a photo when the activity reports media as disabled and the sender is
         * someone else; getView null-checks it before use.
         */
        TextView        blockedLabel;
        /**
         * heartBar, heartCount and heartIcon belong to own messages; topHeartBar, topHeartCount
         * and topHeartIcon belong to other users' messages.
         */
        LinearLayout    heartBar, topHeartBar, extraRow;
        TextView        heartCount, topHeartCount;
        ImageView       heartIcon, topHeartIcon;

        /* sticker rows */
        RelativeLayout  stickerRowBottom, stickerRowTop;
        /**
         * stickerBottom sits in stickerRowBottom for own messages and stickerTop in stickerRowTop
         * for others.
         */
        ImageView       stickerBottom, stickerTop;

        /* bookkeeping */
        public int rowPosition;
    }

    /* ==========================================================
       MEDIA LOADING
       ========================================================== */
    private void decodeImage(byte[] data, final ImageView img, final Message msg,
            final String uid, final ProgressBar pb, ViewHolder vh, final int pos) {
        // The hint overlay is set through runOnUiThread so that its visibility change runs on the
        // UI thread whichever thread calls decodeImage; it works on the holder passed in, not the
        // shared fields, so it reaches the row the bind was for.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the filter is active, own photos get a hint overlay
                if (msg.getText().startsWith("[photo]")) {
                    String senderId = msg.getSenderId();
                    // getView passes the current user's object id as uid, so on that path the hint
                    // appears only on the current user's own photos.
                    if (filterActive && senderId != null && senderId.equals(uid)) {
                        String language = KUtilsKt.getRootLocaleCode();
                        // Root locale codes other than ru and en get the image hint and ru or en
                        // get the text hint; for example "de" shows thumbImage.
                        if (!language.equals("ru") && !language.equals("en")) {
                            vh.thumbImage.setVisibility(View.VISIBLE);
                        } else {
                            vh.thumbText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // The decode runs in MediaDecoder, which also receives the progress bar and the holder and
        // position this bind was made for.
        MediaDecoder decoder = new MediaDecoder(2, img, msg, data, context);
        decoder.setProgressBar(pb);
        decoder.setViewHolder(vh, pos);
        decoder.execute(new String[0]);
    }

    private void fetchImage(final ImageView img, final Message msg,
                            ViewHolder vh, final int pos) {
        // Receives this adapter, whose onMediaLoaded takes fetched bytes back to the decoder; the
        // progress bar comes from the shared photoProgress field, so this must be called during
        // getView after that field has been set.
        MediaFetcher fetcher = new MediaFetcher(img, msg, context, this);
        fetcher.setProgressBar(photoProgress);
        fetcher.setViewHolder(vh, pos);
        fetcher.execute(new String[0]);
    }

    /**
     * The sticker name is cut out of the message text in getView and loaded through the
     * application-wide image loader.
     */
    private void loadSticker(final String stickerName, final ImageView target) {
        StickerImageItem item = new StickerImageItem(stickerName);
        MainApplication.imageLoader.load(item, target);
    }

    /* ---------- bubble colour ---------- */
    private int getBubbleColor(Message msg, String userId) {

        /* an explicit hex colour on the message wins */
        if (msg.getColorHex() != null) return Color.parseColor(msg.getColorHex());

        // Without a hex colour, the message's colour number is used; an own message with number 0
        // falls back to the current user's stored "color" value.
        int colorNumber = msg.getColor();
        if (colorNumber == 0 && userId.equals(currentUser.getObjectId()))
            colorNumber = currentUser.getInt("color");

        // Default colour, which is returned unless the palette check below replaces it.
        int nameColor = Utils.getMessageColor(context, msg);

        // isVip holds the result of Utils.isVipExpired for the current user.
        final boolean isVip = Utils.isVipExpired(currentUser);
        // The palette entry is used only for a number from 1 to colors.size() - 1, and for own
        // messages only when isVip is false. For example, with 10 colours, number 3 from another
        // user gives colors[3], while number 12 keeps the default.
        if (colorNumber != 0 && colorNumber < colors.size() &&
            ( !userId.equals(currentUser.getObjectId()) || !isVip )) {

            nameColor = Color.parseColor(((MessageColor) colors.get(colorNumber)).getColorHex());
        }

        return nameColor;
    }

    /**
     * Hides every media view of the set chosen for the current row and shows its text, so it must
     * run after getView has assigned the shared fields.
     */
    private void showTextOnly() {

        messageText.setVisibility(View.VISIBLE);
        photoView.setVisibility(View.GONE);
        stickerView.setVisibility(View.GONE);
        stickerContainer.setVisibility(View.GONE);
        photoContainer.setVisibility(View.GONE);
        photoProgress.setVisibility(View.GONE);
    }

    /**
     * The callback's onFinished or onFailure tells the caller that the love request has ended.
     */
    private void showConfirmation(Activity activity, Message message, CustomCallback callback ) {
        KUtilsKt.loveMessage(activity, message, callback);
    }

    /**
     * Chooses the accessory id to draw and the heart's visibility; when no bitmap can be built,
     * the recycled view keeps the image it already had.
     */
    private void drawAccessory(ImageView av, ImageView heart, int accId, List all, boolean blessed, String userId) {

        // Accessory 2002 never shows the heart and is drawn from accId itself.
        if (accId == 2002) blessed = false;
        // Whenever findLastMessageByUser returns a value for this sender, that value is drawn in
        // place of accId, except for accessory 2002.
        Integer lastAvatar = ExtensionsKt.findLastMessageByUser(messages, userId);
        // Accessory 2002 ignores any per-user override.
        Bitmap bmp = accId != 2002 && lastAvatar != null ?  AccessoryUtilsKt.buildAvatarBitmap(lastAvatar, all, context, 0.3f, 0, null) : AccessoryUtilsKt.buildAvatarBitmap(accId, all, context, 0.3f, 0, null);

        // The heart is toggled on each bind because the row may be recycled from a blessed
        // message.
        if (blessed) {
            heart.setVisibility(View.VISIBLE);
        } else {
            heart.setVisibility(View.GONE);
        }

        // If we managed to build a Bitmap, show it.
        if (bmp != null) {
            av.setImageBitmap(bmp);
        }

    }

    /**
     * Scales the decoded bitmap from 160 dpi to the screen density, then sizes the view to three
     * fifths of the result.
     */
    private void showScaledBitmap(byte[] data, int densityDpi, ImageView sView) {

        // Decode scaled from mdpi to the screen density.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = 160;
        options.inTargetDensity = densityDpi;
        options.inScaled = true;

        // On a 480 dpi screen, a 100 by 100 pixel image decodes to 300 by 300.
        Bitmap finalBitmap = BitmapFactory.decodeByteArray(data, 0 , data.length, options);
        int imgHeight = finalBitmap.getHeight();
        int imgWidth = finalBitmap.getWidth();

        // Show the bitmap at three fifths of its size.
        sView.setVisibility(View.VISIBLE);
        sView.setImageBitmap(finalBitmap);
        // The division comes first and truncates: a 300 pixel side gives 300 / 5 * 3 = 180, while
        // 302 gives 60 * 3 = 180 as well.
        sView.getLayoutParams().height = imgHeight / 5 * 3;
        sView.getLayoutParams().width = imgWidth / 5 * 3;
    }

    /**
     * Sizes the shared photoView for a video placeholder; if the raw "video_thumb" bitmap cannot
     * be loaded, the view keeps its previous size and image.
     */
    private void showVideoThumb() {
        Bitmap srcBmp = BitmapUtilsKt.loadRawBitmap("video_thumb", context, 0.25F);
        if (srcBmp == null) return;

        int scaledWidth = srcBmp.getWidth();
        int scaledHeight = srcBmp.getHeight();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;

        // Fit the thumbnail into a densityDpi x densityDpi box, keeping its aspect ratio.
        int targetWidth;
        int targetHeight;

        // Calculate what the width would be based on the height
        int potentialTargetWidth = (scaledWidth * densityDpi) / scaledHeight;

        // Example at 420 dpi: a 200 by 100 source gives 840, which is over 420, so the size is 420
        // by 210; a 100 by 200 source gives 210, so the size is 210 by 420.
        if (potentialTargetWidth > densityDpi) {
            // If the calculated width is too big, fix the width and calculate the height.
            targetWidth = densityDpi;
            targetHeight = (scaledHeight * densityDpi) / scaledWidth;
        } else {
            // Otherwise, fix the height and use the calculated width.
            targetHeight = densityDpi;
            targetWidth = potentialTargetWidth;
        }

        // The corner radius is one tenth of the source width, for example 20 for a 200 pixel wide
        // bitmap.
        final Bitmap roundedBitmap = Utils.roundBitmap(srcBmp, (srcBmp.getWidth() / 10));
        photoView.getLayoutParams().width = targetWidth;
        photoView.getLayoutParams().height = targetHeight;
        photoView.setImageBitmap(roundedBitmap);
    }

    @Override
    public int getCount() {
        // Counts the list field directly, so it matches what getView indexes into.
        return messages.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only the last row shows the date or send status and triggers inflateCallback.
        final boolean isLastRow = position == messages.size() - 1;
        final Message message = (Message) messages.get(position);
        // Kept in a final local so the heart-bar click handlers use the id captured at bind time.
        final String messageIdCopy = message.getMessageId();
        String userId = message.getSenderId();
        // A recycled convertView keeps whichever layout it was inflated with; only a null
        // convertView uses this choice.
        int layout = useAltLayout ? R.layout.layout_row_chat_t_alt : R.layout.layout_row_chat_t;
        /* ------------------------------------------------------------------
           1. One-time ViewHolder setup
           ------------------------------------------------------------------ */
        if (convertView == null) {
            // Inflated without a parent, so the ListView attaches it itself.
            convertView = inflater.inflate(layout, null);

            ViewHolder h = new ViewHolder();
            h.topRoot = convertView.findViewById(R.id.RootMessageLayout);
            h.topBubble = convertView.findViewById(R.id.MessageLayout);
            h.photoContainer = convertView.findViewById(R.id.rlSMPhotoAdd);
            // The progress bar and the photo are looked up inside their own container, not across
            // the whole row.
            h.photoProgress = h.photoContainer.findViewById(R.id.rlSMProgressAdd);
            h.topPhoto = h.photoContainer.findViewById(R.id.sentPhotoAdd);
            h.topText = convertView.findViewById(R.id.txtSMMessageAdd);
            h.topBadge = convertView.findViewById(R.id.lcRcBadge);
            h.topHeart = convertView.findViewById(R.id.lcRcHeart);
            h.topTimeText = convertView.findViewById(R.id.tvlcRcGDate);

            h.bottomBubble = convertView.findViewById(R.id.rlLcRcBubble);
            h.bottomPhotoContainer = convertView.findViewById(R.id.rlSMPhotoDefault);
            h.bottomProgress = h.bottomPhotoContainer.findViewById(R.id.rlSMProgressDefault);
            h.bottomPhoto = h.bottomPhotoContainer.findViewById(R.id.sentPhotoDefault);
            h.bottomText = convertView.findViewById(R.id.txtSMMessageDefault);
            h.bottomBadge = convertView.findViewById(R.id.lcRcBadge2);
            h.bottomHeart = convertView.findViewById(R.id.lcRcHeart2);

            h.nameLabel = convertView.findViewById(R.id.tvLcRcName);
            h.avatar = convertView.findViewById(R.id.chatAtCNaccessory);

            h.thumbImage = convertView.findViewById(R.id.chatThumbImageView);
            h.thumbText = convertView.findViewById(R.id.chatThumbTextView);

            h.confirmRow = convertView.findViewById(R.id.rlSMLoadPhotoText);
            h.confirmButton = convertView.findViewById(R.id.btnSMLoadPhoto);
            h.blockedLabel = convertView.findViewById(R.id.tvSMFromBlocked);

            h.heartBar = convertView.findViewById(R.id.rlLcRcHeart);
            h.heartCount = convertView.findViewById(R.id.text1);
            h.heartIcon = convertView.findViewById(R.id.imageView1);

            h.topHeartBar = convertView.findViewById(R.id.TopHeartLayout);
            h.topHeartCount = convertView.findViewById(R.id.TopTextHeartView);
            h.topHeartIcon = convertView.findViewById(R.id.TopHeartImage);

            h.stickerRowBottom = convertView.findViewById(R.id.rlLcRcStickerDefault);
            h.stickerBottom = convertView.findViewById(R.id.lcRcStickerDefault);
            h.stickerRowTop = convertView.findViewById(R.id.rlLcRcStickerAdd);
            h.stickerTop = convertView.findViewById(R.id.LcRcStickerAdd);

            // The holder's position is refreshed on every bind, both here and when the view is
            // reused.
            h.rowPosition = position;
            convertView.setTag(h);
        } else {
            ViewHolder h = (ViewHolder) convertView.getTag();
            h.rowPosition = position;
        }

        final ViewHolder vh = (ViewHolder) convertView.getTag();

        // Listeners are set again on every bind so that they capture this call's position and not
        // the one from an earlier use of the view.
        vh.topRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandler.onRowClick(position);
            }
        });

        vh.topBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is read again from the list when clicked, so a replacement made
                // after binding is what gets checked.
                final Message clickedMessage = (Message) messages.get(position);
                final boolean isMedia = Utils.isMediaMessage(clickedMessage.getText());
                clickHandler.onBubbleClick(v, position, isMedia);
            }
        });

        vh.bottomBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Message clickedMessage = (Message) messages.get(position);
                final boolean isMedia = Utils.isMediaMessage(clickedMessage.getText());
                clickHandler.onBubbleClick(v, position, isMedia);
            }
        });

        // Long clicks are not consumed here
        vh.topBubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        vh.bottomBubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });


        // A missing sender id becomes "" so the equals checks below cannot throw.
        if (userId == null) userId = "";
        // Without a current user, the row keeps its recycled contents and only its click listeners
        // are updated.
        if (currentUser == null) return convertView;


        /* ------------------------------------------------------------------
           2. Decide top/bottom sub-layout based on current user
           ------------------------------------------------------------------ */
        TextView timeText;
        ImageView avatar;
        ImageView heartImg;
        TextView nameLabel;
        LinearLayout heartLayer;
        TextView heartCount;
        ImageView heartIcon;
        boolean isCurrentUser;


        // timeText and nameLabel are shared by both sets; everything else below depends on whether
        // the current user sent the message.
        if (userId.equals(currentUser.getObjectId())) {
            /* --- current user is the sender --- */
            photoContainer = vh.bottomPhotoContainer;
            photoProgress = vh.bottomProgress;
            photoView = vh.bottomPhoto;
            messageText = vh.bottomText;
            avatar = vh.bottomBadge;
            timeText = vh.topTimeText;
            nameLabel = vh.nameLabel;
            heartImg = vh.bottomHeart;
            heartLayer = vh.heartBar;
            heartCount = vh.heartCount;
            heartIcon = vh.heartIcon;
            stickerView = vh.stickerBottom;
            stickerContainer = vh.stickerRowBottom;

            // Hides the other set's widgets so a row recycled from the opposite side shows no
            // leftovers.
            vh.photoContainer.setVisibility(View.GONE);
            vh.photoProgress.setVisibility(View.GONE);
            vh.topPhoto.setVisibility(View.GONE);
            vh.topText.setVisibility(View.GONE);
            vh.topBadge.setVisibility(View.GONE);
            vh.nameLabel.setVisibility(View.GONE);
            vh.topHeart.setVisibility(View.GONE);
            vh.stickerBottom.setVisibility(View.GONE);
            vh.stickerRowBottom.setVisibility(View.GONE);
            vh.bottomText.setVisibility(View.VISIBLE);
            vh.bottomBadge.setVisibility(View.VISIBLE);
            isCurrentUser = true;

        } else {
            /* --- someone else --- */
            photoContainer = vh.photoContainer;
            photoProgress = vh.photoProgress;
            photoView = vh.topPhoto;
            messageText = vh.topText;
            avatar = vh.topBadge;
            timeText = vh.topTimeText;
            heartImg = vh.topHeart;
            nameLabel = vh.nameLabel;
            heartLayer = vh.topHeartBar;
            heartCount = vh.topHeartCount;
            heartIcon = vh.topHeartIcon;
            stickerView = vh.stickerTop;
            stickerContainer = vh.stickerRowTop;

            vh.bottomPhotoContainer.setVisibility(View.GONE);
            vh.bottomProgress.setVisibility(View.GONE);
            vh.bottomPhoto.setVisibility(View.GONE);
            vh.bottomText.setVisibility(View.GONE);
            vh.bottomBadge.setVisibility(View.GONE);
            vh.nameLabel.setVisibility(View.GONE);
            vh.bottomHeart.setVisibility(View.GONE);
            vh.stickerTop.setVisibility(View.GONE);
            vh.stickerRowTop.setVisibility(View.GONE);
            vh.topText.setVisibility(View.VISIBLE);
            vh.topBadge.setVisibility(View.VISIBLE);
            isCurrentUser = false;
        }
        // Resets stickers, heart bars, overlays, time and name for both sets; later steps show
        // only what this message needs.
        vh.stickerTop.setVisibility(View.GONE);
        vh.stickerRowTop.setVisibility(View.GONE);
        vh.stickerBottom.setVisibility(View.GONE);
        vh.stickerRowBottom.setVisibility(View.GONE);
        // INVISIBLE keeps the heart bar's space in the layout, unlike GONE.
        heartLayer.setVisibility(View.INVISIBLE);
        vh.topHeartBar.setVisibility(View.INVISIBLE);
        vh.heartBar.setVisibility(View.INVISIBLE);
        if (vh.extraRow != null) vh.extraRow.setVisibility(View.INVISIBLE);
        vh.confirmRow.setVisibility(View.GONE);
        vh.confirmButton.setVisibility(View.GONE);
        thumbImage = vh.thumbImage;
        thumbText = vh.thumbText;
        thumbImage.setVisibility(View.GONE);
        thumbText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        nameLabel.setVisibility(View.GONE);
        photoProgress.setVisibility(View.GONE);
        vh.avatar.setVisibility(View.GONE);
        convertView.setTag(vh);


        /* ------------------------------------------------------------------
           3. Text
           ------------------------------------------------------------------ */
        String msgText = KUtilsKt.decryptIfEncrypted(message.getText().trim(), message.getDialogueId());
        // msgText is the trimmed, decrypted text, and every marker check below (photo, video,
        // sticker) compares against it rather than against the raw message text.
        SpannableString ss =  Utils.toSpannableWithSpace(msgText);
        messageText.setText(ss);

        //Phone density
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Screen density, used to scale the special sender's image.
        int densityDpi = metrics.densityDpi;

        /* ------------------------------------------------------------------
           4. Photo / video content
           ------------------------------------------------------------------ */
        boolean isSpecialUser = userId.equals("sDQnEsu6TC");

        String mId = message.getMessageId();
        String senderId = message.getSenderId();
        // True when media bytes are already held on the message, so no fetch is needed.
        boolean hasPhoto = message.getMediaBytes() != null;
        String accCode = message.getMediaKey();
        // Any key longer than 10 characters qualifies, which already rules out "" and "none"; for
        // example "abc" gives false.
        boolean isAnimated = (accCode != null &&
                              !accCode.isEmpty() &&
                              !accCode.equals("none") &&
                              accCode.length() > 10);

        // Never null, so the equals and contains checks on it cannot throw.
        String uid = senderId == null ? "" : senderId;


        boolean isPhoto;
        // Only text that is exactly "[photo]" or "[video]" counts; "[photo] hi" is plain text.
        if (!msgText.equals("[photo]") && !msgText.equals("[video]")) {
            isPhoto = false;
        } else {
            isPhoto = true;
        }

        // Media is drawn when the text is a photo or video marker and either the media key
        // qualifies or bytes are present from a sender other than the special id.
        if (isPhoto &&
            (isAnimated || (hasPhoto && !isSpecialUser)) && !msgText.equals("*****")) {

            photoContainer.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);

            // Locked content / blocked-sender overlay logic
            if (!((ConversationActivityUtils) activity).isMediaEnabled() && !uid.equals(currentUser.getObjectId())) {
                // Applies when the activity reports media as disabled and someone else sent the
                // message; the photo is cleared so a recycled image is not shown.
                if (vh.blockedLabel != null) vh.blockedLabel.setVisibility(View.VISIBLE);
                photoView.setImageDrawable(null);
            } else {
                if (vh.blockedLabel != null) vh.blockedLabel.setVisibility(View.GONE);

                // Allowed when the filter is off, or the restriction preference is off, or the
                // sender is in the list. With the filter and the restriction both on and an empty
                // list, only the user's own photos pass.
                boolean isSenderAllowed = !filterActive ||
                        !restrictToList ||
                        (allowedUserIds != null && !allowedUserIds.isEmpty() &&
                         allowedUserIds.contains(uid));

                if (uid.equals(currentUser.getObjectId())) isSenderAllowed = true;


                if (!isSenderAllowed) {
                    photoView.setImageDrawable(null);
                    vh.confirmRow.setVisibility(View.VISIBLE);
                    vh.confirmButton.setVisibility(View.VISIBLE);

                    // Writes the sender to the allowed list and reloads it on a background thread,
                    // then rebinds all rows on the UI thread so the photo can load.
                    vh.confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dbHelper.addAllowedUser(uid, currentUser.getObjectId());
                                    allowedUserIds = dbHelper.getAllowedUsers(currentUser.getObjectId());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                } else {
                    // Videos are not decoded here; step 7 gives them a thumbnail.
                    byte[] imgBytes = message.getMediaBytes();
                    if (!msgText.equals("[video]")) {
                        if (imgBytes != null) {
                            decodeImage(imgBytes, photoView,
                                    message, currentUser.getObjectId(),
                                    photoProgress, vh, position);
                        } else {
                            // With no bytes yet, a spinner stands in and a single fetch is started
                            // per message id; the id is cleared in onMediaLoaded.
                            photoProgress.setVisibility(View.VISIBLE);
                            photoView.setImageDrawable(null);
                            photoView.setVisibility(View.GONE);
                            if (!pendingMediaIds.contains(mId)) {
                                pendingMediaIds.add(mId);
                                fetchImage(photoView, message, vh, position);
                            }
                        }
                    }
                }
            }
        } else {
            // The special sender's image bytes are drawn scaled into the holder's avatar view, not
            // the photo bubble.
            if (isSpecialUser) {
                byte[] imgBytes = message.getMediaBytes();
                if (imgBytes != null) {
                    showScaledBitmap(imgBytes, densityDpi, vh.avatar);
                }
            }

            // A photo or video marker without displayable media still shows the photo area with a
            // spinner.
            if (isPhoto) {
                messageText.setVisibility(View.GONE);
                photoProgress.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);
                photoContainer.setVisibility(View.VISIBLE);
            } else {
                messageText.setVisibility(View.VISIBLE);
                photoContainer.setVisibility(View.GONE);
                photoProgress.setVisibility(View.GONE);
                photoView.setVisibility(View.GONE);
            }
        }
/* ---------- (5) LIKE-HEART + ACCESSORY + NAME COLOUR + AVATAR ---------- */

        int loves = message.getLoves();
        // Stores "none" on the message itself, so later binds see a non-null key.
        if (message.getMediaKey() == null) message.setMediaKey("none");

        // Media is available as bytes or as a remote reference
        final boolean isMedia = message.getMediaBytes() != null || !message.getPhotoUrl().equals("none");

        // Heart bar starts visible
        heartLayer.setVisibility(View.VISIBLE);
        // The count is shown by default and hidden below for zero loves or when the filter
        // applies.
        heartCount.setVisibility(View.VISIBLE);
        final boolean liked = message.isLoved();

        // A message the current user has loved never shows a count of 0; it shows at least 1.
        if (liked && loves == 0) { loves = 1; }

        // The count is drawn black on a black_10 bar, or blue on a red_4 bar when the current user
        // loved the message; the bar is recoloured only when its background is a GradientDrawable.
        if (loves > 0) {
            Spanned span = Html.fromHtml("<b><font color=\"#000000\">" + loves + "</font></b>");
            int heartBarColor = ContextCompat.getColor(context, R.color.black_10);

            if (liked || message.isLovedBy(currentUser.getObjectId())) {
                span = Html.fromHtml("<b><font color=\"#027eff\">" + loves + "</font></b>");
                heartBarColor = ContextCompat.getColor(context, R.color.red_4);
            }

            Drawable bg = heartLayer.getBackground();
            if (bg instanceof GradientDrawable) ((GradientDrawable) bg).setColor(heartBarColor);

            heartCount.setText(span);
            heartIcon.setImageBitmap(BitmapUtilsKt.loadRawBitmap("heart", context, 0.25F));

        } else {
            // With no loves, the bar gets red_4 and the gray heart goes into the top set's icon;
            // own messages then hide the bar, keeping its space.
            int likeColor = ContextCompat.getColor(context, R.color.red_4);

            Drawable bg = heartLayer.getBackground();
            if (bg instanceof GradientDrawable) ((GradientDrawable) bg).setColor(likeColor);

            Bitmap heart = BitmapUtilsKt.loadRawBitmap("heart_gray", context, 0.25F);
            vh.topHeartIcon.setImageBitmap(heart);
            heartCount.setVisibility(View.GONE);
            if (isCurrentUser) { heartLayer.setVisibility(View.INVISIBLE); }
        }

        // The filter and the special sender both remove the heart bar from the layout entirely.
        if (filterActive) {
            heartLayer.setVisibility(View.GONE);
            heartCount.setVisibility(View.GONE);
        }
        if (userId.equals("sDQnEsu6TC")) {
            heartLayer.setVisibility(View.GONE);
            heartCount.setVisibility(View.GONE);
        }

        /* accessory + avatar */
        final int accId = message.getAvatar();
        boolean blessed = message.isBlessed();

        // Any Throwable while drawing the accessory is caught, leaving the avatar as it was; a
        // null sender id reaching the check below ends up here too.
        try {
            final List all = message.getAccessories();

            // Apply default accessory if needed
            int finalAccId = accId;
            // An id of 0 or 2002 becomes 2002 for admin or special-sender messages; otherwise it
            // is kept, so 0 from a non-admin is passed through as 0.
            if (finalAccId == 0 || accId == 2002) {
                if (message.isAdmin() || message.getSenderId().equals("sDQnEsu6TC"))
                    finalAccId = 2002;
            }

            drawAccessory(avatar, heartImg, finalAccId, all, blessed, uid);

        } catch (Throwable e) {
            // Accessory rendering failures are ignored.
        }


        // Bubble colour
        int bubbleColor = getBubbleColor(message, uid);

        // The default layout's text background must be a GradientDrawable for this cast.
        if (!useAltLayout) {
            GradientDrawable gd = (GradientDrawable) messageText.getBackground();
            gd.setColor(bubbleColor);
            // Unsent messages with no id are darkened with a gray multiply filter; the filter is
            // cleared otherwise because a recycled drawable may still carry it.
            if (message.getMessageId() == null) {
                gd.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            } else {
                gd.setColorFilter(null);
            }
        } else {
            // The alternate layout is tinted instead of recoloured.
            messageText.setBackgroundTintList(ColorStateList.valueOf(bubbleColor));
        }

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ConversationActivityUtils) activity).openProfile(message);
            }
        });
        // Keeps the avatar drawn above overlapping bubble views.
        avatar.bringToFront();

        /* ------------------------------------------------------------------
           6. Show date / send status only on last row
           ------------------------------------------------------------------ */
        timeText.setVisibility(View.GONE);
        nameLabel.setVisibility(View.GONE);

        // On an own last row, a message with an id shows the statusInProgress text; one without an
        // id shows statusFlood in orange when its error starts with "flood", and statusError in
        // red otherwise.
        if (isLastRow) {
            timeText.setVisibility(View.VISIBLE);
            Date date = message.getCreatedAt();

            if (userId.equals(currentUser.getObjectId())) {

                String nameKey = context.getString(R.string.statusInProgress);

                if (message.getMessageId() == null) {

                    String errCode = message.getError();

                    if (errCode != null && errCode.startsWith("flood")) {
                        nameKey = context.getString(R.string.statusFlood);
                        nameLabel.setTextColor(context.getResources().getColor(R.color.orange_1));
                    } else {
                        nameKey = context.getString(R.string.statusError);
                        nameLabel.setTextColor(context.getResources().getColor(R.color.red_3));
                    }
                }

                nameLabel.setVisibility(View.VISIBLE);
                nameLabel.setText(nameKey);

            }

            // checkDate receives the date even when it is null, but text is set only for a
            // non-null date: TODAY shows the time, anything else shows the date.
            DateCheckResult res = SDate.checkDate(date);
            if (date != null) {
                SDate helper = SDate.fromDate(date);
                String txt = (res == DateCheckResult.TODAY) ? helper.formatTime() : helper.formatDate();
                timeText.setText(txt);
            }
        } else {
            timeText.setVisibility(View.GONE);
            nameLabel.setVisibility(View.GONE);
        }

        // Avatars of the special sender, and of others in read-only mode, are made unclickable
        // after the listener set above.
        if (isSpecialUser || (readOnly && !userId.equals(currentUser.getObjectId()))) {
            avatar.setOnClickListener(null);    // disable
            avatar.setClickable(false);
        }

        if (currentUser != null && uid.equals(currentUser.getObjectId())) {

            // Own message: open the lovers list when it has loves
            if (loves > 0) {
                // Own messages with loves open the list of lovers for the id captured at bind
                // time.
                heartLayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the id captured at bind, so the click targets the message that was
                        // bound here.
                        KUtilsKt.fetchMessageLovers(messageIdCopy, activity);
                    }
                });
            }
        } else {

            // Message from someone else
            if (message.isLoved()) {

                // Already loved: open the lovers list
                heartLayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KUtilsKt.fetchMessageLovers(messageIdCopy, activity);
                    }
                });
            } else {

                heartLayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current user is re-read at click time, and the click is ignored
                        // without one.
                        currentUser = Utils.getCurrentParseUser();
                        if (currentUser == null) return;

                        // A rating of 0 or below shows the karma notice instead of loving the
                        // message.
                        if (currentUser.getInt("rating") <= 0) {
                            int rating = currentUser.getInt("rating");
                            Utils.showKarmaNoticeWithFlag(activity, 1, rating, false);
                        } else {
                            // Once the like notice has been accepted, a tap loves the message at
                            // once; otherwise the confirm dialog comes first, and accepting it
                            // records the acceptance.
                            if (PrefsRepository.getInstance().hasAcceptedLikeNotice()) {
                                // Hides the tapped bar right away; success and failure both mark
                                // the message loved and rebind, so the bar comes back showing a
                                // count of at least 1.
                                v.setVisibility(View.GONE);
                                MessageAdapter.this.showConfirmation(MessageAdapter.this.activity, message, new CustomCallback() {
                                    @Override
                                    public void onFailure(final Object result) {
                                        message.setLoved(true);
                                        MessageAdapter.this.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFinished(final Object result) {
                                        message.setLoved(true);
                                        MessageAdapter.this.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                // The confirm text is the logic_like_text string followed by "
                                // (K1)".
                                Utils.showConfirmDialog(null, context.getString(R.string.logic_like_text) + " (K1)", true, activity, new CustomCallback() {
                                    @Override
                                    public void onFinished(Object result) {
                                        v.setVisibility(View.GONE);

                                        PrefsRepository.getInstance().setLikeNoticeAccepted(true);
                                        MessageAdapter.this.showConfirmation(MessageAdapter.this.activity, message, new CustomCallback() {
                                            @Override
                                            public void onFailure(final Object result) {
                                                message.setLoved(true);
                                                MessageAdapter.this.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFinished(final Object result) {
                                                message.setLoved(true);
                                                MessageAdapter.this.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }


        /* ------------------------------------------------------------------
           7. Row-type switches: media vs. plain text vs. sticker
           ------------------------------------------------------------------ */
        boolean isVideo = msgText.equals("[video]");
        // Invisible by default here; it is shown again below only for photos without media.
        photoProgress.setVisibility(View.INVISIBLE);

        // For plain text, all media views are hidden first, then a sticker marker swaps the text
        // for the sticker.
        if (!isPhoto) {
            showTextOnly();

            if (msgText.startsWith("[sticker=")) {
                // Strips the prefix and every "]": "[sticker=cat]" gives "cat", and "[sticker=a]b"
                // gives "ab".
                String sName = msgText.replace("[sticker=", "").replace("]", "");
                heartLayer.setVisibility(View.INVISIBLE);
                messageText.setVisibility(View.GONE);
                stickerContainer.setVisibility(View.VISIBLE);
                stickerView.setVisibility(View.VISIBLE);
                loadSticker(sName, stickerView);
            }
        } else {
            // INVISIBLE keeps the text's space in the layout under the photo.
            messageText.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);
            photoContainer.setVisibility(View.VISIBLE);

            // Videos get the placeholder thumbnail and hide the heart bar, whether or not media
            // bytes exist.
            if (isVideo) {
                photoView.setVisibility(View.VISIBLE);
                heartLayer.setVisibility(View.INVISIBLE);
                showVideoThumb();
            } else if (!isMedia) {
                photoProgress.setVisibility(View.VISIBLE);
                photoView.setImageResource(android.R.color.transparent);
            }
        }

        /* notify once the last row is bound */
        if (isLastRow) {
            // Runs every time the last position is bound, which can happen many times as rows are
            // rebound.
            inflateCallback.onInflated();
        }

        return convertView;
    }

    /**
     * Returns the current list of messages in the adapter.
     */
    public List getMessages() {
        // Returns the live list, so changes to it affect this adapter directly.
        return this.messages;
    }

    /**
     * Hands fetched media bytes to the decoder.
     */
    public void onMediaLoaded(byte[] data, ImageView view, Message message,
                              String userId, ProgressBar progress,
                              ViewHolder holder, int position) {

        // Clearing the id lets a later bind start a new fetch for this message if it needs one.
        pendingMediaIds.remove(message.getMessageId());

        decodeImage(data, view, message, userId, progress, holder, position);

        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Runs after the decoder has been started, on the UI thread.
                progress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Replaces the message at the given position.
     */
    public void replaceMessage(int position, Message newMessage) {
        // Changes the list without notifying; call notifyDataSetChanged afterwards to rebind. An
        // out-of-range position throws from List.set.
        messages.set(position, newMessage);
    }

    public void setFilterActive(boolean active) {
        // Takes effect on the next bind; nothing is rebound here.
        this.filterActive = active;
    }
}
