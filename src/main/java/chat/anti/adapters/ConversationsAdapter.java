/*
 * Binds conversation rows for a list, reading each row's dialogue from the ConversationsFilter
 * built in the constructor, so getCount and getView follow the filter's current list rather than
 * the list passed in. getView picks one of two row layouts from layoutType. It compares the
 * dialogue's founder and guest ids with the current Parse user's id to decide the unread styling
 * and which side's accessories form the avatar, then applies theme-dependent colors. In the
 * standard layout, a row's selected flag drives a scale animation between its right panel and a
 * swipe action view, and the left panel's background records which of the two is showing. Taps on
 * either view reach MainSliderActivity through selectPosition.
 */
package chat.anti.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.activities.MainSliderActivity;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.objects.DateCheckResult;
import chat.anti.objects.SDate;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;
import chat.anti.views.RoundedImageView;

import chat.anti.R;
import com.parse.ParseUser;

import java.util.List;

/**
 * Dialogue list view adapter; the row layout depends on the 'layoutType' parameter.
 */

public class ConversationsAdapter extends ArrayAdapter<SDialogue>
{
    /**
     * Supplies resources and strings to getView, and receives row taps when it is a
     * MainSliderActivity.
     */
    protected Activity activity;
    /**
     * Passed both to the ArrayAdapter superclass and to the filter; rows themselves are read
     * through the filter.
     */
    protected List dialogues;
    /**
     * Recomputed at the start of every getView call from layoutType; true only for value 345,
     * which selects the top-list row styling.
     */
    boolean altLayout = false;
    private final int layoutType;
    /**
     * Its object id is compared with each dialogue's founder and guest ids; getView fetches the
     * current Parse user again whenever this is null.
     */
    private ParseUser user;
    private LayoutInflater inflater;
    private ConversationsFilter filter;
    private String listTheme;
    /**
     * Holds the same list reference as dialogues; both are handed to the filter.
     */
    private final List unfilteredDialogues;

    /**
     * Read only in getView, so a change shows on each row's next bind.
     */
    private boolean selectionMode = false;

    /**
     * Static entry point used by the row click listeners, which pass the position captured when
     * the row was last bound.
     */
    static void selectPosition(ConversationsAdapter self, int position) {
        self.showInSlider(position);
    }

    // MARK: Constructors

    public ConversationsAdapter(Activity activity, List dialogues, int layoutType)
    {
        super(activity, R.layout.list_item_dialogue, dialogues);
        this.activity = activity;
        this.dialogues = dialogues;
        this.layoutType = layoutType;
        this.user = Utils.getCurrentParseUser();
        this.inflater = LayoutInflater.from(activity);
        // The list theme decides text weight and colors in getView. When no theme is stored, a
        // string resource is used, so listTheme is never null after construction.
        this.listTheme = PrefsRepository.getInstance().getListTheme();

        if(listTheme == null)
        {
            listTheme = activity.getString(R.string.theme_toggle_dark);
        }

        unfilteredDialogues = dialogues;

        this.filter = new ConversationsFilter(dialogues, unfilteredDialogues, this);
    }

    /**
     * Taps are forwarded only when the hosting activity is a MainSliderActivity; with any other
     * host they are dropped.
     */
    private void showInSlider(int position) {
        if (activity != null && activity instanceof MainSliderActivity) {
            ((MainSliderActivity) activity).onDialogueClicked(position);
        }
    }

    /**
     * inView is made visible and collapsed to zero width at once (duration 0). outView shrinks
     * over 100 ms, and inView grows back over 100 ms after a 100 ms delay, so the swap takes about
     * 200 ms. outView stays visible at scaleX 0 rather than being hidden.
     */
    private void animateSwap(final View outView, final View inView) {
        inView.setVisibility(View.VISIBLE);

        ObjectAnimator animatorA = ObjectAnimator.ofFloat(inView, "scaleX", 1f, 0f);
        animatorA.setInterpolator(new DecelerateInterpolator());
        animatorA.setDuration(0);
        animatorA.start();

        ObjectAnimator animatorB = ObjectAnimator.ofFloat(outView, "scaleX", 1f, 0f);
        animatorB.setInterpolator(new DecelerateInterpolator());
        animatorB.setDuration(100);
        animatorB.start();

        ObjectAnimator animatorC = ObjectAnimator.ofFloat(inView, "scaleX", 0f, 1f);
        animatorC.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorC.setDuration(100);
        animatorC.setStartDelay(100);
        animatorC.start();
    }

    // MARK: Accessors

    public List getFilteredDialogues()
    {
        // Returns the filter's current list, the same one getCount sizes and getView indexes.
        return filter.getDialogues();
    }

    public void setUser(ParseUser user)
    {
        // No refresh is triggered here; rows pick up the new user on their next bind.
        this.user = user;
    }

    public void setSelectionMode(boolean newMode)
    {
        this.selectionMode = newMode;
    }

    // MARK: Filterable

    @Override
    public int getCount()
    {
        // Returns 0 when the filter or its list is null, so the list shows no rows instead of
        // failing.
        int size = 0;

        List filteredDialogues = null;

        if(filter != null) {
            filteredDialogues = filter.getDialogues();
        }

        if(filteredDialogues != null) {
            size = filteredDialogues.size();
        }

        return size;
    }

    @Override
    public Filter getFilter()
    {
        // The constructor already creates the filter, so a new one is built here only if the field
        // has been cleared.
        if (filter == null)
        {
            filter = new ConversationsFilter(dialogues, unfilteredDialogues, this);
        }

        return filter;
    }

    // MARK: View

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Builds or reuses a row and resets its state, because recycled views keep whatever the
        // previous dialogue left. 346 selects list_item_dialogue and 345 selects
        // top_list_item_dialogue with altLayout.
        View view;
        int rLayout = 0;

        if(layoutType == 346)
        {
            altLayout = false;
            rLayout = R.layout.list_item_dialogue;
        }

        if(layoutType == 345)
        {
            altLayout = true;
            rLayout = R.layout.top_list_item_dialogue;
        }
        // intialize an indexed UI holder
        if (convertView == null)
        {
            // Inflation and view lookups happen only for new rows; the holder caches them for
            // later reuse.
            view = inflater.inflate(rLayout, null);

            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.position = position;

            viewHolder.title = (TextView) view.findViewById(R.id.conversation_item_preview);
            viewHolder.time = (TextView) view.findViewById(R.id.conversation_item_time);
            viewHolder.summary = (TextView) view.findViewById(R.id.conversation_item_name);
            viewHolder.emojiText = (TextView) view.findViewById(R.id.emoji_text);
            viewHolder.badge = (TextView) view.findViewById(R.id.badge);

            viewHolder.leftPanel = (RelativeLayout) view.findViewById(R.id.conversation_item_left);
            viewHolder.rightPanel = (RelativeLayout) view.findViewById(R.id.conversation_item_right);

            viewHolder.accessoryIcon = (ImageView) view.findViewById(R.id.conversation_item_accessory);
            viewHolder.emojiBackground = (ImageView) view.findViewById(R.id.emoji_background);
            viewHolder.favoriteIcon = (ImageView) view.findViewById(R.id.favorite_icon);
            viewHolder.unreadIcon = (ImageView) view.findViewById(R.id.unread_icon);
            viewHolder.swipeAction = (ImageView) view.findViewById(R.id.swipe_action);
            viewHolder.avatar = (RoundedImageView) view.findViewById(R.id.avatar);
            viewHolder.stickerIcon = (ImageView) view.findViewById(R.id.sticker_icon);
            viewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);

            view.setTag(viewHolder);
        }
        else
        {
            // Reused rows keep their holder, but its position is refreshed to the row now being
            // bound.
            view = convertView;
            ((ViewHolder)view.getTag()).position = position;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();

        // Position indexes the filtered list, not the constructor's list.
        final SDialogue dialogue = (SDialogue) filter.getDialogues().get(position);

        final boolean selected = dialogue.isSelected();
        String rawSummary = dialogue.getLastMessage();

        if(rawSummary != null) {
            // Runs of tabs and line breaks collapse to one space, so "hi\n\nthere" previews as "hi
            // there".
            rawSummary = rawSummary.replaceAll("[\\t\\n\\r]+"," ");
        }

        String category = dialogue.getDialogueId();
        if (category == null) category = "";

        // A dialogue id that contains either string resource marks a channel row: no badge, time,
        // click handling or selection box, and an emoji in place of the avatar.
        boolean specialDialogue = category.contains(activity.getString(R.string.explore)) ||
                category.contains(activity.getString(R.string.send_randoms));

        boolean isPrivate = (dialogue.getPrivateChat() == 1);

        dialogue.getStatus();

        String leftId = dialogue.getFounderId();
        String rightId = dialogue.getGuestId();
        String leftName = dialogue.getFounderName();
        String rightName = dialogue.getTitle();

        if (user == null) {
            user = Utils.getCurrentParseUser();
        }

        String me = "";

        if (user != null) {
            me = user.getObjectId();
        }

        int rightUnread = dialogue.getRightUnread();
        int leftUnread = dialogue.getLeftUnread();

        // The current user counts as having a new message when they are the guest and rightUnread
        // is 1, or the founder and leftUnread is 1.
        boolean isNewMessage = (rightId != null && rightId.equals(me) && rightUnread == 1);
        boolean isNewMessageLeft = (leftId != null && leftId.equals(me) && leftUnread == 1);

        if (isNewMessageLeft) {
            isNewMessage = true;
        }

        // When both unread flags are 1, the row is new whoever the current user is.
        if (rightUnread == 1 && leftUnread == 1) {
            isNewMessage = true;
        }

        // Visibility is reset before branching so a recycled row shows none of the previous
        // dialogue's avatar, text circle or hidden time. The text circle's color is then set from
        // the dialogue id.
        if (holder.avatar != null) {
            holder.avatar.setVisibility(View.INVISIBLE);
        }

        holder.time.setVisibility(View.VISIBLE);
        holder.rightPanel.setVisibility(View.VISIBLE);
        holder.emojiBackground.setVisibility(View.GONE);
        holder.emojiText.setVisibility(View.GONE);

        // category color
        int categoryColor = Utils.getCategoryColor(dialogue.getDialogueId(), activity);
        ((GradientDrawable) holder.emojiBackground.getDrawable()).setColor(categoryColor);

        // Private chats show the other participant's accessory avatar and mark new messages with
        // the round avatar view. Other chats always show a name circle.
        if(isPrivate)
        {
            holder.accessoryIcon.setVisibility(View.VISIBLE);

            int avatar = 0;

            // The icon shows the other participant's accessories. When the current user matches
            // both ids, the left check below wins and the right side's avatar is used.
            if (rightId != null && rightId.equals(me)) {
                // When the current user matches neither id, avatar stays 0 and the row falls back
                // to the text circle.
                avatar = dialogue.getLeftAccessoryCount();
            }

            if (leftId != null && leftId.equals(me)) {
                avatar = dialogue.getRightAccessoryCount();
            }

            // With no avatar, the row falls back to a name in a colored circle.
            if(avatar == 0) // no avatar
            {
                // display the name as text instead
                try
                {
                    holder.emojiBackground.setVisibility(View.VISIBLE);
                    holder.emojiText.setVisibility(View.VISIBLE);
                    holder.accessoryIcon.setVisibility(View.INVISIBLE);

                    // The circle's label is derived from the founder and title fields relative to
                    // the current user, then passed through sanitizeName.
                    String toExtract = Utils.placeholderIfEmpty(leftId, leftName, isPrivate, rightName, me);

                    String nameToDisplay = Utils.sanitizeName(toExtract);

                    holder.emojiText.setText(nameToDisplay);
                    holder.emojiText.setGravity(Gravity.CENTER);
                }
                catch(Exception e)
                {
                    // A failure while building the text circle is logged and the row keeps
                    // whatever visibility was already set.
                    e.printStackTrace();
                }
            }
            else
            {
                // Takes the accessories of the side that is not the current user, matching the
                // count chosen above.
                List emojis = null;

                if (leftId != null && leftId.equals(me)) {
                    emojis = dialogue.getRightAccessories();
                }
                else
                {
                    emojis = dialogue.getLeftAccessories();
                }

                Bitmap b = AccessoryUtilsKt.buildAvatarBitmap(avatar, emojis, activity, 0.3f, 0, null);
                holder.accessoryIcon.setImageBitmap(b);
            }

            if (holder.avatar != null) {
                if (isNewMessage) {
                    holder.avatar.setVisibility(View.VISIBLE);
                } else {
                    holder.avatar.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            try
            {
                // Group rows always use the name circle, built from the dialogue title.
                holder.emojiBackground.setVisibility(View.VISIBLE);
                holder.emojiText.setVisibility(View.VISIBLE);
                holder.accessoryIcon.setVisibility(View.INVISIBLE);

                String nameToDisplay = Utils.sanitizeName(rightName);

                holder.emojiText.setText(nameToDisplay);
                holder.emojiText.setGravity(Gravity.CENTER);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // special channels
        if (specialDialogue)
        {
            // Runs after the private and group branches and overwrites their circle text with a
            // fixed emoji for the channel.
            if (category.contains(activity.getString(R.string.explore))) {
                holder.emojiBackground.setVisibility(View.VISIBLE);
                holder.emojiText.setVisibility(View.VISIBLE);
                holder.accessoryIcon.setVisibility(View.INVISIBLE);
                holder.emojiText.setText("👥");
            } else if (category.contains(activity.getString(R.string.send_randoms))) {
                holder.emojiBackground.setVisibility(View.VISIBLE);
                holder.emojiText.setVisibility(View.VISIBLE);
                holder.accessoryIcon.setVisibility(View.INVISIBLE);
                holder.emojiText.setText("🎲");
            }
        }

        // Longer previews are allowed for channel rows. A preview is cut only when it exceeds
        // maxSummary + 1 characters: with 20, a 21-character text stays whole, while a
        // 25-character one becomes its first 20 characters plus "...".
        int maxSummary = 20;

        if (specialDialogue) maxSummary = 50;

        // Decryption depends on the dialogue id and happens before truncation, so the length check
        // applies to the readable text.
        rawSummary = KUtilsKt.decryptIfEncrypted(rawSummary, category);
        if (rawSummary.length() > (maxSummary + 1)) {
            rawSummary = rawSummary.substring(0, maxSummary) + "...";
        }

        // These prefix checks run after truncation; the longest prefix is 9 characters, shorter
        // than either limit, so it survives the cut.
        if (rawSummary.startsWith("[photo]")) rawSummary = "New Photo";
        if (rawSummary.startsWith("[video]")) rawSummary = "New Video";
        if (rawSummary.startsWith("[sticker=")) rawSummary = "New Sticker";

        SpannableString toDisplay = Utils.toSpannableWithSpace(rawSummary);

        holder.title.setText(toDisplay);

        // time
        int hh = dialogue.getDate().getHours();
        int mm = dialogue.getDate().getMinutes();
        // Hours and minutes are zero-padded, so 9 and 5 give "09:05".
        String hhStr = String.valueOf(hh);

        if(hh < 10)
        {
            hhStr = "0" + hhStr;
        }

        String mmStr = String.valueOf(mm);

        if(mm < 10)
        {
            mmStr = "0" + mmStr;
        }

        String timeStr = hhStr + ":" + mmStr;

        // Dialogues not dated today show the day number and month name instead of the clock time.
        if (SDate.checkDate(dialogue.getDate()) != DateCheckResult.TODAY)
        {
            int monthIndex = dialogue.getDate().getMonth();
            timeStr = dialogue.getDate().getDate() + " " + SDate.getMonthName(monthIndex);
        }

        holder.time.setText(timeStr);

        // Badge state 0 shows the badge for ordinary rows only; any other state hides it.
        if(dialogue.getBadgeState() == 0)
        {
            if(!specialDialogue) holder.badge.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.badge.setVisibility(View.INVISIBLE);
        }

       // The bold name line uses the same name source as the text circle, decrypted with the
       // dialogue id and with leading symbols stripped.
       String summaryText = KUtilsKt.decryptIfEncrypted(
               Utils.placeholderIfEmpty(leftId, leftName, isPrivate, rightName, me), category);
       summaryText = KUtilsKt.stripLeadingSymbols(summaryText);

        holder.summary.setText(summaryText);

        if(specialDialogue)
        {
            holder.time.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.time.setVisibility(View.VISIBLE);
        }

        // Standard layout: new messages, muted dialogues and all others each get their own colors,
        // with a light-theme override in each branch.
        if(!altLayout) {
            if (isNewMessage) {
                holder.summary.setTextColor(activity.getResources().getColor(R.color.new_message_name));
                holder.summary.setTypeface(null, Typeface.BOLD);
                holder.title.setTextColor(activity.getResources().getColor(R.color.saving_highlight));
                holder.badge.setBackgroundResource(R.drawable.ic_badge_new);

                // In the light theme a new-message name keeps its highlight color but drops the
                // bold weight.
                if (listTheme.equals(activity.getString(R.string.theme_toggle_light))) {
                    holder.summary.setTypeface(null, Typeface.NORMAL);
                }
            } else if (dialogue.isMuted()) {
                holder.summary.setTextColor(activity.getResources().getColor(R.color.muted_name));
                holder.summary.setTypeface(null, Typeface.NORMAL);
                holder.title.setTextColor(activity.getResources().getColor(R.color.gray));
                holder.badge.setBackgroundResource(R.drawable.ic_badge);

                if (listTheme.equals(activity.getString(R.string.theme_toggle_light))) {
                    holder.summary.setTypeface(null, Typeface.NORMAL);
                    holder.title.setTextColor(activity.getResources().getColor(R.color.medium_gray));
                    holder.badge.setBackgroundResource(R.drawable.ic_badge);
                }
            } else {
                holder.summary.setTextColor(activity.getResources().getColor(R.color.white_smoke));
                holder.summary.setTypeface(null, Typeface.NORMAL);
                holder.title.setTextColor(activity.getResources().getColor(R.color.gray));
                holder.badge.setBackgroundResource(R.drawable.ic_badge);

                // The sticker icon is set only for rows that are neither new nor muted, and
                // cleared when the dialogue has no sticker.
                if (dialogue.hasSticker()) {
                    holder.stickerIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_sticker));
                } else {
                    holder.stickerIcon.setImageDrawable(null);
                }

                if (listTheme.equals(activity.getString(R.string.theme_toggle_light))) {
                    holder.summary.setTextColor(activity.getResources().getColor(R.color.light_gray));
                    holder.summary.setTypeface(null, Typeface.NORMAL);
                    holder.title.setTextColor(activity.getResources().getColor(R.color.medium_gray));
                    holder.badge.setBackgroundResource(R.drawable.ic_badge);
                }
            }

            // Hidden first so a recycled row never keeps another dialogue's unread mark.
            holder.unreadIcon.setVisibility(View.INVISIBLE);

            if (dialogue.getUnreadMark() == 1) {
                holder.unreadIcon.setVisibility(View.VISIBLE);
            }

            if (dialogue.getFavorite() == 1) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.GONE);
            }

            if (!specialDialogue) {
                // New listeners replace the old ones on each bind, so a recycled row reports its
                // current position.
                holder.rightPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPosition(ConversationsAdapter.this, position);
                    }
                });

                holder.swipeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPosition(ConversationsAdapter.this, position);
                    }
                });


                // A null left-panel background means the right panel is showing; a gray background
                // means the swipe action is showing. The swap is animated only when that state
                // disagrees with the selected flag: selected with a null background swaps forward,
                // unselected with a background swaps back. Rebinding a row whose state already
                // matches does not animate again.
                boolean swapView = false;

                if (holder.leftPanel.getBackground() == null) {
                    swapView = true;
                }

                if (swapView && selected) {
                    dialogue.setAnimated(true);
                    animateSwap(holder.rightPanel, holder.swipeAction);
                    holder.leftPanel.setBackgroundColor(activity.getResources().getColor(R.color.medium_gray));
                } else {
                    if(!swapView && !selected)
                    {
                        dialogue.setAnimated(true);
                        animateSwap(holder.swipeAction, holder.rightPanel);
                        holder.leftPanel.setBackground(null);
                    }
                }
            } else {
                // Channel rows drop the click handling and are put directly into the unswapped
                // state without animation.
                holder.rightPanel.setOnClickListener(null);
                holder.rightPanel.setClickable(false);
                holder.swipeAction.setOnClickListener(null);
                holder.swipeAction.setClickable(false);
                holder.leftPanel.setBackground(null);
                holder.rightPanel.setScaleX(1f);
                holder.swipeAction.setScaleX(0f);
            }
        }
        else
        {
            // The top-list layout styles only the name and preview colors and the badge; unread,
            // favorite and swipe views are left untouched here.
            if(dialogue.isMuted()) {
                holder.summary.setTextColor(activity.getResources().getColor(R.color.muted_name));
                holder.summary.setTypeface(null, Typeface.BOLD);
                holder.title.setTextColor(activity.getResources().getColor(R.color.medium_gray));
                holder.badge.setBackgroundResource(R.drawable.ic_badge);
            }
            else
            {
                boolean newDesignEnabled = ExtensionsKt.isNewDesignEnabled();
                if (!newDesignEnabled) {
                    holder.summary.setTextColor(activity.getResources().getColor(R.color.top_chats_name_old));
                } else {
                    holder.summary.setTextColor(activity.getResources().getColor(R.color.top_chats_name_new));
                }
                holder.summary.setTypeface(null, Typeface.BOLD);
                if (!newDesignEnabled) {
                    holder.title.setTextColor(activity.getResources().getColor(R.color.medium_gray));
                } else {
                    holder.title.setTextColor(activity.getResources().getColor(R.color.gray));
                }
                holder.badge.setBackgroundResource(R.drawable.ic_badge);
            }
        }

        // selection checkbox
        if(holder.selectBox != null)
        {
            // Hidden by default, then shown only for ordinary rows while selection mode is on;
            // time and badge are hidden while it shows.
            holder.selectBox.setVisibility(View.GONE);

            if(!specialDialogue && selectionMode)
            {
                holder.selectBox.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.INVISIBLE);
                holder.badge.setVisibility(View.INVISIBLE);

                // The checkbox mirrors the dialogue's selected flag, the same flag that drives the
                // swipe state.
                holder.selectBox.setChecked(selected);
            }
        }

        return view;
    }

    // holds references to the row views
    public static class ViewHolder
    {
        TextView summary;
        TextView title;
        TextView time;
        TextView emojiText;
        TextView badge;

        ImageView accessoryIcon;
        ImageView emojiBackground;
        ImageView favoriteIcon;
        ImageView unreadIcon;
        ImageView swipeAction;
        RoundedImageView avatar;
        ImageView stickerIcon;

        RelativeLayout leftPanel;
        RelativeLayout rightPanel;
        CheckBox selectBox;

        /**
         * Set on creation and refreshed each time the row is rebound to another position.
         */
        public int position;
    }
}
